/*
 * Describes one replay item by identifier, test name and call stack, carries its data as a JDBC
 * Blob and the name of a source file, and takes its rights from the owning replay data.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.sql.Blob;

/**
 * One item of replay data: identifier, test and call stack with its data (stored compressed)
 * or the name of the file it came from.
 */
public class Teachdataitem extends ReportModelEntity {

    private String identifier;
    private String test;
    private String callstack;
    private String filename;
    /**
     * Per JDBC, a Blob may be readable only within the transaction that produced it, so read its
     * bytes while that is still open.
     */
    private Blob data;
    private Teachdata teachdata;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTest() {
        return test;
    }

    public void setTest(String test) {
        this.test = test;
    }

    public String getCallstack() {
        return callstack;
    }

    public void setCallstack(String callstack) {
        this.callstack = callstack;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Blob getData() {
        return data;
    }

    public void setData(Blob data) {
        this.data = data;
    }

    public Teachdata getTeachdata() {
        return teachdata;
    }

    public void setTeachdata(Teachdata teachdata) {
        this.teachdata = teachdata;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Null until the item is added through Teachdata.addTeachdataitem or setTeachdata.
        return teachdata;
    }
}
