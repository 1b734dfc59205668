/*
 * Holds a report's scalar run data, the sets of its child entities and a few derived values. The
 * add methods set the child's back reference to this report before inserting it. The replay data
 * set is kept to at most one entry by setTeachdata and read by getTeachData. getProjectPath walks
 * up the project parents, getCachedValuationCounts delegates to ReportStatisticsCache, and
 * getRightsParent hands the project to the superclass as the rights parent.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.model.TimedEntity;
import de.vw.exam.client.report.datamodel.util.ReportStatisticsCache;

import java.sql.Blob;
import java.util.HashSet;
import java.util.Set;

/**
 * A test report: its run data, valuation, logfile and everything recorded below it (groups
 * with tests, attachments, errors, model messages, measurements, metadata, statistic data and
 * replay data).
 */
public class Report extends TimedEntity {

    private String name;
    private String description;
    private String uuid;
    private String uuidSourceVersion;
    private String version;
    private String testsuite;
    private String state;
    private String datarepositoryLink;
    /**
     * These Boolean wrappers may be null. isCollection maps null to false, while getProtected and
     * getIsCollection return the raw value.
     */
    private Boolean isProtected;
    private Boolean isRunning;
    private Boolean isCollection;
    private ValuationEnum valuation;
    private ValuationEnum initialValuation;
    private Blob logfile;
    private Project project;
    /**
     * Every child set starts empty so its getter never returns null. The getters expose the live
     * sets.
     */
    private Set<Grp> grps = new HashSet<Grp>();
    private Set<Metadata> metadatas = new HashSet<Metadata>();
    private Set<Attachment> attachments = new HashSet<Attachment>();
    private Set<Error> errors = new HashSet<Error>();
    private Set<Measuredata> measuredatas = new HashSet<Measuredata>();
    private Set<Measurement> measurements = new HashSet<Measurement>();
    private Set<Modelmessage> modelmessages = new HashSet<Modelmessage>();
    private Set<Statisticdataitem> statisticdataitems = new HashSet<Statisticdataitem>();
    private Set<Teachdata> teachdata = new HashSet<Teachdata>();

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

    public String getUuidSourceVersion() {
        return uuidSourceVersion;
    }

    public void setUuidSourceVersion(String uuidSourceVersion) {
        this.uuidSourceVersion = uuidSourceVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTestsuite() {
        return testsuite;
    }

    public void setTestsuite(String testsuite) {
        this.testsuite = testsuite;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDatarepositoryLink() {
        return datarepositoryLink;
    }

    public void setDatarepositoryLink(String datarepositoryLink) {
        this.datarepositoryLink = datarepositoryLink;
    }

    /**
     * Returns the wrapper, which may be null. Compare it with Boolean.TRUE rather than unboxing
     * it.
     */
    public Boolean getProtected() {
        return isProtected;
    }

    public void setProtected(Boolean isProtected) {
        this.isProtected = isProtected;
    }

    public void setIsRunning(Boolean isRunning) {
        this.isRunning = isRunning;
    }

    public Boolean getIsCollection() {
        return isCollection;
    }

    public void setIsCollection(Boolean isCollection) {
        this.isCollection = isCollection;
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

    public Blob getLogfile() {
        return logfile;
    }

    public void setLogfile(Blob logfile) {
        this.logfile = logfile;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Set<Grp> getGrps() {
        return grps;
    }

    public Set<Metadata> getMetadatas() {
        return metadatas;
    }

    public Set<Attachment> getAttachments() {
        return attachments;
    }

    public Set<Error> getErrors() {
        return errors;
    }

    public Set<Measuredata> getMeasuredatas() {
        return measuredatas;
    }

    public Set<Measurement> getMeasurements() {
        return measurements;
    }

    public Set<Modelmessage> getModelmessages() {
        return modelmessages;
    }

    public Set<Statisticdataitem> getStatisticdataitems() {
        return statisticdataitems;
    }

    public Set<Teachdata> getTeachdata() {
        return teachdata;
    }

    /**
     * @return true for a report collection (a report assembled from other reports)
     */
    public boolean isCollection() {
        // Boolean.TRUE.equals treats null like false, so an unset flag means the report is not a
        // collection.
        return Boolean.TRUE.equals(isCollection);
    }

    /**
     * @return the replay (teach) data of this report, null if it has none
     */
    public Teachdata getTeachData() {
        // Returns whichever element the set yields first. With more than one entry the HashSet
        // order decides which, so setTeachdata is the way to keep at most one.
        for (Teachdata data : teachdata) {
            return data;
        }
        return null;
    }

    /**
     * Replaces the replay data of this report by the given one (null removes it).
     */
    public void setTeachdata(Teachdata data) {
        // The set is cleared only when isReachable allows it. Otherwise the old entries stay and
        // the new data is added beside them.
        if (isReachable(teachdata)) {
            teachdata.clear();
        }
        if (data != null) {
            // Sets the back reference before adding, as the other add methods do.
            data.setReport(this);
            addTo(teachdata, data);
        }
    }

    /**
     * Adds a group of this report (each group, nested or not, belongs to its report).
     */
    public void addGrp(Grp grp) {
        // The group gets its report before it is added. Nested groups live in this set as well,
        // which is why ReportHome.getRootGroup searches it for the group without a parent.
        grp.setReport(this);
        addTo(grps, grp);
    }

    /**
     * Adds a top-level metadata category.
     */
    public void addMetadata(Metadata metadata) {
        metadata.setReport(this);
        addTo(metadatas, metadata);
    }

    public void removeMetadata(Metadata metadata) {
        // Only removes the entry from the set; the metadata keeps its report reference.
        removeFrom(metadatas, metadata);
    }

    public void addStatisticdataitem(Statisticdataitem item) {
        item.setReport(this);
        addTo(statisticdataitems, item);
    }

    public void removeStatisticdataitem(Statisticdataitem item) {
        removeFrom(statisticdataitems, item);
    }

    /**
     * @return the names of the projects from below the root project down to the report's
     *         project, each preceded by "/" ("/" for a report directly in the root project)
     */
    public String getProjectPath() {
        StringBuilder path = new StringBuilder();
        // Stops at the project whose parent is null, so the root's name is never included.
        // Example: root, then A, then B gives "/A/B". A null project also yields "/".
        for (Project p = project; p != null && p.getParent() != null; p = p.getParent()) {
            // Each step inserts the name at index 0 and then "/" in front of it: "B", "/B", "A/B",
            // "/A/B".
            path.insert(0, p.getName()).insert(0, '/');
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    /**
     * Counts the tests of this report by valuation: index = {@link ValuationEnum#ordinal()}
     * (0 info, 1 pass, 2 open, 3 fail, 4 error), kept in the {@link ReportStatisticsCache}.
     *
     * @param refresh count again even if cached counts exist
     * @param includeAdminCases whether admin tests are counted
     */
    public int[] getCachedValuationCounts(boolean refresh, boolean includeAdminCases) {
        return ReportStatisticsCache.getInstance().getValuationCounts(this, refresh, includeAdminCases);
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        // Hands the owning project to the superclass, so a report without a project returns null
        // here.
        return project;
    }
}
