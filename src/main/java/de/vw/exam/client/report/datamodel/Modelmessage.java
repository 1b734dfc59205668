/*
 * Stores one message raised by the simulation model: a name, a description, a ValuationEnum
 * valuation and the owning Report. Its time comes from TimedEntity. ReportHome filters these
 * messages by report, by valuation and by the timeLongValue property. getRightsParent hands the
 * owning report to the superclass as the rights parent.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

/**
 * A message of the simulation model recorded during the run of a report.
 */
public class Modelmessage extends TimedEntity {

    private String name;
    private String description;
    /**
     * ReportHome compares this with Restrictions.eq, so a message with a null valuation never
     * matches a query for a valuation.
     */
    private ValuationEnum valuation;
    private Report report;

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

    public ValuationEnum getValuation() {
        return valuation;
    }

    public void setValuation(ValuationEnum valuation) {
        this.valuation = valuation;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return report;
    }
}
