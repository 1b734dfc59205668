/*
 * Bean for one subtest: single header values, an ordered list of items, a list of valuation
 * changes and an optional attachments block. The two lists are final and start empty. The
 * attachments block is a separate object that stays null until set.
 */
package de.vw.exam.client.report.reportfile.model.reportfile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A subtest of a test case. type is the simple class name of the data model's subtest kind
 * (e.g. "TableSubtest"); null lets the importer derive it from the item labels.
 */
public class SubTestType {

    /** The attachments block of a subtest. */
    public static class Attachments {

        /**
         * Final and empty at first, so an Attachments object that exists always has a list to add
         * to.
         */
        private final List<AttachmentType> attachment = new ArrayList<>();

        /** The live list of attachments. */
        public List<AttachmentType> getAttachment() { return attachment; }
    }

    private String id;
    private String name;
    private String type;
    private String state;
    private XMLGregorianCalendar timestamp;
    private String subTestValuation;
    /**
     * Held apart from subTestValuation; neither setter touches the other field.
     */
    private String subTestInitialValuation;
    private final List<SubTestItemType> subTestItem = new ArrayList<>();
    private final List<ValuationHistoryType> valuationHistoryItems = new ArrayList<>();
    /**
     * A wrapper object rather than a list, so having no block and having an empty block are
     * different states: null versus an Attachments whose list is empty.
     */
    private Attachments attachments;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public XMLGregorianCalendar getTimestamp() { return timestamp; }
    public void setTimestamp(XMLGregorianCalendar timestamp) { this.timestamp = timestamp; }
    public String getSubTestValuation() { return subTestValuation; }
    public void setSubTestValuation(String valuation) { this.subTestValuation = valuation; }
    public String getSubTestInitialValuation() { return subTestInitialValuation; }
    public void setSubTestInitialValuation(String valuation) { this.subTestInitialValuation = valuation; }
    /** The live list of items, in file order. */
    public List<SubTestItemType> getSubTestItem() { return subTestItem; }
    /** The live list of valuation changes of this subtest. */
    public List<ValuationHistoryType> getValuationHistoryItems() { return valuationHistoryItems; }
    /** The attachments block; null when the subtest has none. */
    public Attachments getAttachments() { return attachments; }
    public void setAttachments(Attachments attachments) { this.attachments = attachments; }
}
