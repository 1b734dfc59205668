/*
 * Records one valuation change: the test and subtest it concerns, old and new valuation, the user
 * name and a comment; rights follow the test.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

/**
 * One change of the valuation of a test or of one of its subtests: who changed it when, from
 * which to which valuation and why.
 */
public class ValuationHistory extends TimedEntity {

    /**
     * Rights parent; Subtest.addHistoryItem sets it only when the subtest already has a test.
     */
    private Test test;
    /**
     * Set by Subtest.addHistoryItem; an entry created without that call has no subtest link.
     */
    private Subtest subtest;
    /**
     * Both valuations are stored, so the entry can be read without the state the test had at that
     * time.
     */
    private ValuationEnum oldvaluation;
    private ValuationEnum newvaluation;
    /**
     * Plain text name, not a link to Userrole.
     */
    private String username;
    private String valuationComment;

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

    public ValuationEnum getOldvaluation() {
        return oldvaluation;
    }

    public void setOldvaluation(ValuationEnum oldvaluation) {
        this.oldvaluation = oldvaluation;
    }

    public ValuationEnum getNewvaluation() {
        return newvaluation;
    }

    public void setNewvaluation(ValuationEnum newvaluation) {
        this.newvaluation = newvaluation;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getValuationComment() {
        return valuationComment;
    }

    public void setValuationComment(String valuationComment) {
        this.valuationComment = valuationComment;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return test;
    }
}
