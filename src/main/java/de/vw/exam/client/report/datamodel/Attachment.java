/*
 * A persistent bean with an attachment's name, description, uuid, binary content and the owner it
 * hangs on; only getRightsParent has logic.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.sql.Blob;

/**
 * A file attached to a report, a test or a subtest; the file content is stored compressed.
 */
public class Attachment extends ReportModelEntity {

    private String name;
    private String description;
    private String uuid;
    /**
     * The content is held as a java.sql.Blob, so it is read as a stream rather than kept as a byte
     * array in the bean.
     */
    private Blob attachData;
    /**
     * Report, test and subtest are three separate owner references; getRightsParent picks the most
     * specific one that is set.
     */
    private Report report;
    private Test test;
    private Subtest subtest;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Blob getAttachData() {
        return attachData;
    }

    public void setAttachData(Blob attachData) {
        this.attachData = attachData;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Test getTest() {
        return test;
    }

    public void setTest(Test test) {
        this.test = test;
    }

    public Subtest getSubtest() {
        return subtest;
    }

    public void setSubtest(Subtest subtest) {
        this.subtest = subtest;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Order of preference is subtest, then test, then report; e.g. an attachment with both a
        // test and a subtest takes its rights from the subtest. With all three null the result is
        // null.
        return subtest != null ? subtest : test != null ? test : report;
    }
}
