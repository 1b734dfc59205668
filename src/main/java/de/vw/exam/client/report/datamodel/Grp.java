/*
 * A persistent bean for a group node in a report's test tree. A group points to its parent group
 * and its report and holds lists of child groups and tests; getChildrenInOrder merges both lists
 * into one sequence by serialize number. Rights come from the report and never from the parent
 * group.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A group of tests and sub-groups in a report. Each report has one root group (no parent);
 * children and tests are ordered by their serialize number.
 */
public class Grp extends TimedEntity {

    private String name;
    private String description;
    private String executionTime;
    private String state;
    /**
     * The position among siblings; getChildrenInOrder sorts groups and tests together by this
     * number, so the two are interleaved by it.
     */
    private Integer serialize;
    private ValuationEnum valuation;
    private ValuationEnum initialValuation;
    private Grp parent;
    private Report report;
    /**
     * Initialised empty so a new group never returns null lists; the getters hand out these same
     * lists, so callers change them directly.
     */
    private List<Grp> children = new ArrayList<Grp>();
    private List<Test> tests = new ArrayList<Test>();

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

    public String getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(String executionTime) {
        this.executionTime = executionTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getSerialize() {
        return serialize;
    }

    public void setSerialize(Integer serialize) {
        this.serialize = serialize;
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

    public Grp getParent() {
        return parent;
    }

    public void setParent(Grp parent) {
        this.parent = parent;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public List<Grp> getChildren() {
        return children;
    }

    public List<Test> getTests() {
        return tests;
    }

    /**
     * @return the sub-groups and tests of this group merged into one list ordered by serialize
     *         (entries without serialize last)
     */
    public List<ReportModelEntity> getChildrenInOrder() {
        // A new list is built, so sorting never reorders the stored children or tests.
        List<ReportModelEntity> result = new ArrayList<ReportModelEntity>(children);
        result.addAll(tests);
        // The sort is stable, so entries with equal serialize keep groups before tests; e.g.
        // children group 2 and group null plus tests test 1 and test null give test 1, group 2,
        // group null, test null.
        result.sort(Comparator.comparing(Grp::serializeOf, Comparator.nullsLast(Comparator.naturalOrder())));
        return result;
    }

    private static Integer serializeOf(ReportModelEntity entity) {
        // Anything that is not a Grp is cast to Test, so only groups and tests may be in the
        // merged list; a Test subclass such as AdminTest also works.
        return entity instanceof Grp ? ((Grp) entity).getSerialize() : ((Test) entity).getSerialize();
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Even nested groups take their rights from the report; with no report set the result is
        // null.
        return report;
    }
}
