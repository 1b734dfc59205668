/*
 * Base of all subtest kinds: keeps name, state, current and initial valuation, comment and
 * attachments, and stores its labelled items as one encoded text in data. Every item access goes
 * through SubtestItem.parse and SubtestItem.format, so reading yields a fresh list and writing
 * replaces the whole text. Valuation changes are recorded through addHistoryItem into the owning
 * test's history, and rights are checked through that test.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A subtest of a test. Its content is a list of labelled items (see {@link SubtestItem}) stored
 * in the text property "data"; the subclasses give named access to the items of their kind.
 */
public abstract class Subtest extends TimedEntity {

    private String name;
    private String state;
    private ValuationEnum valuation;
    private ValuationEnum initialValuation;
    private String valuationComment;
    /**
     * Encoded item text as produced by SubtestItem.format; null stands for no items, since an
     * empty list formats to null.
     */
    private String data;
    private Test test;
    private Set<Attachment> attachments = new HashSet<Attachment>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ValuationEnum getValuation() {
        return valuation;
    }

    public void setValuation(ValuationEnum valuation) {
        this.valuation = valuation;
    }

    public ValuationEnum getInitialValuation() {
        return initialValuation;
    }

    public void setInitialValuation(ValuationEnum initialValuation) {
        this.initialValuation = initialValuation;
    }

    public String getValuationComment() {
        return valuationComment;
    }

    public void setValuationComment(String valuationComment) {
        this.valuationComment = valuationComment;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public Set<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * @return the items of this subtest in their order (a new list)
     */
    public List<SubtestItem> getSubTestItems() {
        // Decodes data on every call, so edits to the returned list do not reach this subtest
        // until passed to setSubTestItems.
        return SubtestItem.parse(data);
    }

    /**
     * Replaces the items of this subtest.
     */
    protected void setSubTestItems(List<SubtestItem> items) {
        this.data = SubtestItem.format(items);
    }

    /**
     * @return the value of the first item with the given label, null if there is none
     */
    protected String getItemValue(String label) {
        // Scans in stored order, so with duplicate labels the earliest one wins; label must not be
        // null, as equals is called on it.
        for (SubtestItem item : getSubTestItems()) {
            if (label.equals(item.getKey())) {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Sets the value of the first item with the given label, appending the item if it is missing.
     */
    protected void setItemValue(String label, String value) {
        // Works on a decoded copy and re-encodes the full list once; e.g. setting "b" to 2 on
        // items a=1, b=5 yields a=1, b=2 with order kept.
        List<SubtestItem> items = getSubTestItems();
        for (int i = 0; i < items.size(); i++) {
            if (label.equals(items.get(i).getKey())) {
                items.set(i, new SubtestItem(label, value));
                setSubTestItems(items);
                return;
            }
        }
        // A missing label is appended after all existing items.
        items.add(new SubtestItem(label, value));
        setSubTestItems(items);
    }

    /**
     * Records a valuation change of this subtest in the history of its test.
     */
    public void addHistoryItem(ValuationHistory item) {
        item.setSubtest(this);
        // The subtest link is always set, but without a test the item gets no test and is added to
        // no history.
        if (test != null) {
            item.setTest(test);
            addTo(test.getHistory(), item);
        }
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return test;
    }
}
