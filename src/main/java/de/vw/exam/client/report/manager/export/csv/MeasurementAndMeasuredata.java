package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link List List's} of {@link Measuredata} and {@link Measurement}.
 *
 */
public class MeasurementAndMeasuredata {

    /**
     * Insertion-ordered lists without duplicates. Duplicates are rejected via contains, that is by
     * equals.
     */
    private List<Measurement> measurements;

    private List<Measuredata> measuredatas;

    private DbSession session;

    /**
     * Constructor. Initializes {@link #measurements} and {@link #measuredatas}.
     */
    public MeasurementAndMeasuredata() {
        measurements = new ArrayList<>();
        measuredatas = new ArrayList<>();
    }

    /**
     * @return {@link #measurements}
     */
    public List<Measurement> getMeasurements() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(measurements);
    }

    /**
     * @return {@link #measuredatas}
     */
    public List<Measuredata> getMeasuredata() {
        return new ArrayList<>(measuredatas);
    }

    /**
     * This method adds a object to {@link #measurements} or {@link #measuredatas}.
     * If the obj is not an {@link Measurement} or {@link Measuredata}:
     * <ul>
     * <li>If obj is an instance of {@link Report}, {@link Grp} or {@link Test},
     * all {@link Measuredata Measuredatas} and {@link Measurement Measurements}
     * from the groups and tests are added.</li>
     * <li>Otherwise a warning is logged.</li>
     * </ul>
     *
     * @param obj
     *            the object to be added to {@link #measurements} or {@link #measuredatas}.
     */
    public void addMeasurementOrMeasureData(Object obj) {
        // obj must not be null, because the invalid-object path calls getClass on it. Report, Grp
        // and Test are expanded through the database; Measuredata and Measurement are added
        // directly.
        if (obj instanceof ReportModelEntity) {
            if ((obj instanceof Report) || obj instanceof Grp || obj instanceof Test) {
                addMeasurementOrMeasureDataWithDB((ReportModelEntity) obj);
            } else {
                if (obj instanceof Measuredata) {
                    addMeasuredata((Measuredata) obj);
                } else if (obj instanceof Measurement) {
                    addMeasurement((Measurement) obj);
                } else {
                    handleInvalidExportObject(obj);
                }
            }
        } else {
            handleInvalidExportObject(obj);
        }
    }

    /**
     * Removes a {@link Measuredata} or a {@link Measurement} from
     * {@link #measuredatas} or {@link #measurements}. Does nothing, if the
     * object is neither a {@link Measuredata} nor a {@link Measurement}.
     *
     * @param obj
     *            the {@link Measuredata} or {@link Measurement} to be removed.
     */
    public void removeMeasurementOrMeasureData(Object obj) {
        if (obj instanceof Measurement) {
            measurements.remove(obj);
        } else if (obj instanceof Measuredata) {
            measuredatas.remove(obj);
        }
    }

    /**
     * @return <code>true</code>, if {@link #measurements} and
     *         {@link #measuredatas} are empty. Otherwise <code>false</code>.
     */
    public boolean isEmpty() {
        if (measurements.isEmpty() && measuredatas.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * @return Number of {@link Measuredata Measuredatas} and
     *         {@link Measurement Measurements} stored.
     */
    public int size() {
        return measurements.size() + measuredatas.size();
    }

    private void addMeasurementOrMeasureDataWithDB(ReportModelEntity obj) {
        DbConnection dbConnection = obj.getDbConnection();
        // Entities without a connection are skipped silently, and nothing is added.
        if (dbConnection == null) {
            return;
        }

        // Kept in a field so the recursive helpers reload through the same session. Auto-flush is
        // off because this path only reads.
        session = dbConnection.createSession();
        session.setAutoFlushAtCommit(false);
        try {
            session.beginTransaction();
            if (obj instanceof Report) {
                addMeasurementAndMeasureDataOfReport((Report) obj);
            } else if (obj instanceof Grp) {
                addMeasurementAndMeasureDataOfGroup((Grp) obj);
            } else if (obj instanceof Test) {
                addMeasurementAndMeasureDataOfTest((Test) obj);
            }
        } finally {
            session.commitTransaction();
        }
    }

    private void handleInvalidExportObject(Object obj) {
        Logger logger = Log.logger(this);
        StringBuilder builder = new StringBuilder();
        builder.append("Can only export Measuredatas, Measurements, ");
        builder.append("Tests, Groups or Reports. ");
        builder.append("Unable to export ");
        builder.append(obj.getClass().getSimpleName());
        builder.append(".");
        logger.warn(builder.toString());
    }

    // Adds all measurement and measuredata of a report and its child groups to
    // measurement and measuredata list.
    private void addMeasurementAndMeasureDataOfReport(Report report) {
        if (report == null) {
            return;
        }
        // Entities are reloaded through the current session before their collections are walked.
        Report tmpReport = (Report) session.reload(report);
        for (Grp child : tmpReport.getGrps()) {
            if (child.getParent() != null) { // only groups with a parent are added
                addMeasurementAndMeasureDataOfGroup(child);
            }
        }
    }

    // Adds all measurement and measuredata of a group and its child groups and
    // its tests to measurement and measuredata list.
    private void addMeasurementAndMeasureDataOfGroup(Grp group) {
        if (group == null) {
            return;
        }
        Grp tmpGroup = (Grp) session.reload(group);
        // Add all Measurements and Measuredatas of child groups
        for (Grp child : tmpGroup.getChildren()) {
            addMeasurementAndMeasureDataOfGroup(child);
        }
        // Add all Measurements and Measuredatas of tests
        for (Test test : tmpGroup.getTests()) {
            addMeasurementAndMeasureDataOfTest(test);
        }
    }

    // Adds all measurement and measuredata of a test to measurement and
    // measuredata list.
    private void addMeasurementAndMeasureDataOfTest(Test test) {
        if (test == null) {
            return;
        }
        Test tmpTest = (Test) session.reload(test);
        // Within a test, measurements are added before measuredata. Entries already present are
        // skipped.
        for (Measurement mm : tmpTest.getMeasurements()) {
            addMeasurement(mm);
        }
        for (Measuredata md : tmpTest.getMeasuredatas()) {
            addMeasuredata(md);
        }
    }

    private void addMeasurement(Measurement measurement) {
        // The contains check is linear, so each add costs O(n) in the list size.
        if (!measurements.contains(measurement)) {
            measurements.add(measurement);
        }
    }

    private void addMeasuredata(Measuredata measuredata) {
        if (!measuredatas.contains(measuredata)) {
            measuredatas.add(measuredata);
        }
    }
}
