/*
 * Copies report data by reloading the source into a read-only session and building new entities
 * field by field in a target session, through the private Copier. Each public entry point
 * (copyProject, importReport, copyTest) opens one Copier per unit, commits its target transaction
 * only after the whole unit was saved, and always closes both sessions. Copier walks each tree
 * top-down, so a parent is always saved before its children. It keeps source-to-copy maps for
 * signals and signal views, which later views and cursors point back to. Cancellation is checked
 * through the static worked helper.
 */
package de.vw.exam.client.report.datamodel.util;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.datamodel.Teachdata;
import de.vw.exam.client.report.datamodel.Teachdataitem;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.Tracecursor;
import de.vw.exam.client.report.datamodel.Userauthorization;
import de.vw.exam.client.report.datamodel.Userrole;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.hibernate.Hibernate;
import org.hibernate.lob.BlobImpl;

/**
 * Copies reports, projects and tests with everything below them, within one database or into
 * another one. The source is read in a session of its own and the copy is written in one
 * transaction per report (or test), so a failure leaves no partial copy. Subclasses change the
 * behaviour (e.g. a move deletes the source afterwards).
 * <p>
 * Progress of a report copy, in ticks of the given monitor: 5, plus 2 and one per item for replay
 * data, plus 2 per test or group directly in a root group.
 */
public class CopyUtil {

    /** Name of the operation in progress texts and log messages. */
    protected String action = "Copy";

    /** The monitor given to the running operation; null if no progress is shown. */
    protected SubMonitor progress;

    /**
     * Copies the source project with its reports and sub-projects (recursively) into the
     * destination project. Within one database the copy also gets the source's access rights and
     * metadata namespaces. A report or sub-project that fails is logged and skipped.
     *
     * @param monitor the progress monitor, may be null
     * @return true if everything was copied, false if errors occurred
     */
    public boolean copyProject(Project source, Project dest, SubMonitor monitor) {
        // The recursion below receives the monitor as an argument; the field keeps it as well.
        progress = monitor;
        return copyProjectTree(source, dest, monitor);
    }

    /**
     * Copies the report with everything below it into the destination project (of any database).
     *
     * @param monitor the progress monitor, may be null
     * @return the copy (its session is closed)
     * @throws Exception if the copy failed; then nothing was written
     */
    public Report importReport(Report source, Project destProject, SubMonitor monitor) throws Exception {
        progress = monitor;
        // Unlike copyProject, a failure reaches the caller instead of being logged.
        return copyReport(source, destProject, monitor);
    }

    /**
     * Sets the datarepository link of the copied report. A copy gets none: the repository entry
     * stays with the source report.
     *
     * @param entity the copied report
     * @param link the link of the source report
     */
    protected void setDatarepositoryLink(Report entity, String link) {
        // An overridable hook; Copier.report calls it before saving the report, so whatever an
        // override sets is stored with the row. The link argument is ignored here.
        entity.setDatarepositoryLink(null);
    }

    /**
     * Copies the test with everything below it into the group (of any database) and commits it.
     * The copy keeps the source's position (serialize). Takes one tick of the monitor.
     *
     * @param parent the group to copy into
     * @param source the test to copy
     * @param monitor the progress monitor, may be null
     * @param action name of the operation for the progress text
     * @return the copy (its session is closed)
     * @throws SQLException if stored files could not be read
     */
    public static Test copyTest(Grp parent, Test source, SubMonitor monitor, String action) throws SQLException {
        if (monitor != null) {
            // Static, so neither the action field nor the progress field is used; the caller
            // passes the operation name.
            monitor.subTask(action + " test '" + source.getName() + "'");
        }
        Copier copier = new Copier(source.getDbConnection(), parent.getDbConnection());
        try {
            // Both entities are reloaded into the Copier's sessions; if either row was deleted
            // meanwhile, required throws IllegalStateException before anything is saved.
            Test src = required(source.reload(copier.source), source);
            Grp grp = required(parent.reload(copier.target), parent);
            // The report is taken from the reloaded group, so errors copied with the test point at
            // the target report.
            Test copy = copier.test(src, grp, grp.getReport());
            // Runs only after the whole tree under the test was saved; any exception skips it, and
            // the finally closes both sessions without a commit.
            copier.target.commitTransaction();
            if (monitor != null) {
                monitor.worked(1);
            }
            return copy;
        } finally {
            copier.close();
        }
    }

    /**
     * Copies one project row in its own transaction, then each report in a transaction of its own,
     * then recurses into sub-projects under the new copy. Example: a project with reports R1 and
     * R2 and one child C holding R3 opens 1 + 2 + 1 + 1 = 5 Copiers. If R2 fails, R1, C and R3 are
     * still copied and the result is false.
     */
    private boolean copyProjectTree(Project source, Project dest, SubMonitor monitor) {
        List<Report> reports;
        List<Project> children;
        Project copy;
        try {
            Copier copier = new Copier(source.getDbConnection(), dest.getDbConnection());
            try {
                Project src = required(source.reload(copier.source), source);
                // The lists are filled while the source session is open, because the lazy
                // collections can't load after it closes; copyReport and the recursion reload each
                // entry into sessions of their own.
                reports = new ArrayList<Report>(src.getReports());
                children = new ArrayList<Project>(src.getChildren());
                copy = copier.project(src, required(dest.reload(copier.target), dest));
                // The project copy is committed before its reports, so each later report Copier
                // can reload it by id in a new target session.
                copier.target.commitTransaction();
            } finally {
                copier.close();
            }
        } catch (RuntimeException e) {
            Log.logger(this).error(action + " of project '" + source.getName() + "' failed", e);
            return false;
        }
        boolean success = true;
        for (Report report : reports) {
            try {
                copyReport(report, copy, monitor);
            } catch (OperationCanceledException e) {
                throw e;
            } catch (Exception e) {
                Log.logger(this).error(action + " of report '" + report.getName() + "' failed", e);
                success = false;
            }
        }
        for (Project child : children) {
            // The non-short-circuit &= still copies every remaining child after a failure; only
            // the returned flag changes.
            success &= copyProjectTree(child, copy, monitor);
        }
        return success;
    }

    private Report copyReport(Report source, Project dest, SubMonitor monitor) throws SQLException {
        if (monitor != null) {
            monitor.subTask(action + " report '" + source.getName() + "'");
        }
        Copier copier = new Copier(source.getDbConnection(), dest.getDbConnection());
        // Only report copies give the Copier a monitor, so only they get progress ticks and
        // cancellation checks in the middle of the copy; copyTest leaves it null.
        copier.monitor = monitor;
        try {
            Report src = required(source.reload(copier.source), source);
            Report copy = copier.report(src, required(dest.reload(copier.target), dest), this);
            copier.target.commitTransaction();
            if (monitor != null) {
                // Makes the fifth of the five fixed ticks, after the four Copier.report makes. It
                // is called directly rather than through worked, so a cancel that arrives now
                // can't undo a copy that is already committed.
                monitor.worked(1);
            }
            return copy;
        } finally {
            copier.close();
        }
    }

    private static <T extends ReportModelEntity> T required(T reloaded, ReportModelEntity original) {
        // Reload returns null when the row was deleted since the caller loaded it; this turns that
        // into an IllegalStateException naming the class and id, for example "Report 42 no longer
        // exists".
        if (reloaded == null) {
            throw new IllegalStateException(original.getClass().getSimpleName() + " " + original.getId()
                    + " no longer exists");
        }
        return reloaded;
    }

    /** Reports progress; a cancelled monitor stops the copy before it is committed. */
    private static void worked(IProgressMonitor monitor, int work) {
        if (monitor != null) {
            // Cancellation is checked before the work is counted. A cancel therefore stops the
            // copy inside Copier before commitTransaction, and the exception passes through the
            // finally that closes both sessions.
            if (monitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            monitor.worked(work);
        }
    }

    /**
     * One copy operation: a read-only source session, a target session with a running
     * transaction, and the copies of signals and signal views made so far (views and cursors
     * refer to them).
     */
    private static final class Copier {

        private final DbSession source;
        private final DbSession target;
        /**
         * True when both connections share a unique key. Only then are access rights and
         * namespaces linked, because those rows must exist in the target database.
         */
        private final boolean sameDatabase;
        /**
         * Keyed by source signal through entity equality (id, class, connection), so signal views
         * from the same source session find their copy. A signal that hasn't been copied yet maps
         * to null.
         */
        private final Map<Signal, Signal> signals = new HashMap<Signal, Signal>();
        /**
         * Filled while copying a measure view's signal systems and read for that view's trace
         * cursor, which is copied after them.
         */
        private final Map<Signalview, Signalview> signalviews = new HashMap<Signalview, Signalview>();
        /**
         * Null except in copies started by copyReport; worked ignores a null monitor.
         */
        private IProgressMonitor monitor;

        Copier(DbConnection from, DbConnection to) {
            // Computed before any session is opened, so a failing key lookup leaves nothing to
            // close.
            sameDatabase = from.getUniqueKey().equals(to.getUniqueKey());
            source = from.createSession();
            // If creating the target session or beginning either transaction fails, the source
            // session is closed before the exception goes on, so it never stays open.
            try {
                source.setReadOnly();
                source.beginTransaction();
                target = to.createSession();
                target.beginTransaction();
            } catch (RuntimeException e) {
                source.close();
                throw e;
            }
        }

        void close() {
            try {
                // The target closes first; the nested finally still closes the source if closing
                // the target throws.
                target.close();
            } finally {
                source.close();
            }
        }

        /**
         * Saves the complete copy (it is not changed afterwards: a stored file is streamed from its
         * source once); with stored files the row is written at once, while the source is open.
         */
        private <T> T save(T copy, Blob... files) {
            target.save(copy);
            // The break makes one flush, however many non-null files are given; with no files, or
            // only nulls, the insert waits for a later flush or the commit.
            for (Blob file : files) {
                if (file != null) {
                    target.flush();
                    break;
                }
            }
            return copy;
        }

        private static Blob blob(Blob file) throws SQLException {
            // Wraps the source blob's stream without reading it, so the data is only read when the
            // row is flushed. The length is cast to int, so the size must fit in an int.
            return file == null ? null : new BlobImpl(file.getBinaryStream(), (int) file.length());
        }

        Project project(Project src, Project parent) {
            Project copy = new Project();
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setParent(parent);
            // Saved before its rights so the authorization rows can reference the copy.
            save(copy);
            if (sameDatabase) {
                for (Userauthorization auth : src.getUserauthorization()) {
                    Userauthorization authCopy = new Userauthorization();
                    authCopy.setProject(copy);
                    // target.reload fetches the same role row in the target session, since an
                    // entity of the source session can't be attached to the target one; this only
                    // works within one database.
                    authCopy.setUserRole((Userrole) target.reload(auth.getUserRole()));
                    authCopy.setAuthority(auth.getAuthority());
                    save(authCopy);
                }
                for (MetadataNamespace namespace : src.getMetadataNamespaces()) {
                    // Namespaces are shared rather than copied: the copy links the existing rows.
                    copy.getMetadataNamespaces().add((MetadataNamespace) target.reload(namespace));
                }
            }
            return copy;
        }

        Report report(Report src, Project project, CopyUtil owner) throws SQLException {
            Report copy = new Report();
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setUuid(src.getUuid());
            copy.setUuidSourceVersion(src.getUuidSourceVersion());
            copy.setVersion(src.getVersion());
            copy.setTestsuite(src.getTestsuite());
            copy.setState(src.getState());
            copy.setProtected(src.getProtected());
            // A copy never starts as running, whatever the source state.
            copy.setIsRunning(Boolean.FALSE);
            copy.setIsCollection(src.getIsCollection());
            copy.setValuation(src.getValuation());
            copy.setInitialValuation(src.getInitialValuation());
            copy.setTimeLongValue(src.getTimeLongValue());
            copy.setLogfile(blob(src.getLogfile()));
            copy.setProject(project);
            owner.setDatarepositoryLink(copy, src.getDatarepositoryLink());
            // Saved, and flushed when there is a log file, before any child, so the children can
            // reference the report row.
            save(copy, copy.getLogfile());
            // The first of four ticks here; the next ones follow messages and statistics,
            // metadata, attachments and errors, and measurements.
            worked(monitor, 1);

            for (Modelmessage message : src.getModelmessages()) {
                Modelmessage messageCopy = new Modelmessage();
                messageCopy.setName(message.getName());
                messageCopy.setDescription(message.getDescription());
                messageCopy.setValuation(message.getValuation());
                messageCopy.setTimeLongValue(message.getTimeLongValue());
                messageCopy.setReport(copy);
                save(messageCopy);
            }
            for (Statisticdataitem item : src.getStatisticdataitems()) {
                Statisticdataitem itemCopy = new Statisticdataitem();
                itemCopy.setLabel(item.getLabel());
                itemCopy.setValue(item.getValue());
                itemCopy.setSerialize(item.getSerialize());
                itemCopy.setReport(copy);
                save(itemCopy);
            }
            worked(monitor, 1);

            for (Metadata metadata : src.getMetadatas()) {
                metadata(metadata, copy, null, null, null);
            }
            for (Attachment attachment : src.getAttachments()) {
                attachment(attachment, copy, null, null);
            }
            // Errors that belong to a test are copied with that test, so only report-level errors
            // are taken here and none is copied twice.
            for (Error error : src.getErrors()) {
                if (error.getTest() == null) {
                    error(error, null, copy);
                }
            }
            worked(monitor, 1);

            for (Measuredata measuredata : src.getMeasuredatas()) {
                measuredata(measuredata, copy, null);
            }
            for (Measurement measurement : src.getMeasurements()) {
                measurement(measurement, copy, null);
            }
            worked(monitor, 1);

            for (Teachdata teachdata : src.getTeachdata()) {
                teachdata(teachdata, copy);
            }
            // Only root groups start a walk; nested groups are reached through their parents, so
            // each group is copied once and after its parent.
            for (Grp grp : src.getGrps()) {
                if (grp.getParent() == null) {
                    Grp root = grp(grp, copy, null);
                    // getChildrenInOrder mixes groups and tests, and anything that is not a group
                    // is cast to Test. The order keeps sibling copies saved in source order.
                    for (ReportModelEntity child : grp.getChildrenInOrder()) {
                        if (child instanceof Grp) {
                            grpTree((Grp) child, copy, root);
                        } else {
                            test((Test) child, root, copy);
                        }
                        // Two ticks per direct child of a root group, however large its subtree.
                        // Example: a root group with 3 tests and 1 subgroup adds 8 ticks.
                        worked(monitor, 2);
                    }
                }
            }
            return copy;
        }

        private Grp grp(Grp src, Report report, Grp parent) {
            Grp copy = new Grp();
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setExecutionTime(src.getExecutionTime());
            copy.setState(src.getState());
            copy.setSerialize(src.getSerialize());
            copy.setValuation(src.getValuation());
            copy.setInitialValuation(src.getInitialValuation());
            copy.setTimeLongValue(src.getTimeLongValue());
            copy.setReport(report);
            copy.setParent(parent);
            return save(copy);
        }

        private void grpTree(Grp src, Report report, Grp parent) throws SQLException {
            Grp copy = grp(src, report, parent);
            for (ReportModelEntity child : src.getChildrenInOrder()) {
                if (child instanceof Grp) {
                    grpTree((Grp) child, report, copy);
                } else {
                    test((Test) child, copy, report);
                }
            }
        }

        Test test(Test src, Grp grp, Report report) throws SQLException {
            // Creates the same subclass as the source by its simple class name; Hibernate.getClass
            // unwraps a proxy, so the proxy class's name is never used.
            Test copy = DataModelFactory.createTest(Hibernate.getClass(src).getSimpleName());
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setTestCaseId(src.getTestCaseId());
            copy.setTestComment(src.getTestComment());
            copy.setValuationComment(src.getValuationComment());
            copy.setExecutionTime(src.getExecutionTime());
            copy.setState(src.getState());
            copy.setSerialize(src.getSerialize());
            copy.setValuation(src.getValuation());
            copy.setInitialValuation(src.getInitialValuation());
            copy.setTimeLongValue(src.getTimeLongValue());
            copy.setLogfile(blob(src.getLogfile()));
            copy.setGrp(grp);
            // Saved before subtests, history and the other children, which all reference the test
            // copy.
            save(copy, copy.getLogfile());

            // Maps each source subtest to its copy so history entries can point at the copied
            // subtest; an entry whose subtest isn't among this test's subtests gets null.
            Map<Subtest, Subtest> subtests = new HashMap<Subtest, Subtest>();
            for (Subtest subtest : src.getSubtests()) {
                subtests.put(subtest, subtest(subtest, copy));
            }
            for (ValuationHistory entry : src.getHistory()) {
                ValuationHistory entryCopy = DataModelFactory.createValuationHistory(copy,
                        entry.getSubtest() == null ? null : subtests.get(entry.getSubtest()), entry.getOldvaluation(),
                        entry.getNewvaluation(), entry.getUsername(), entry.getValuationComment(), null);
                // Set after creation so the copy keeps the source entry's time.
                entryCopy.setTimeLongValue(entry.getTimeLongValue());
                save(entryCopy);
            }
            for (Testrunitem item : src.getTestrunitems()) {
                Testrunitem itemCopy = new Testrunitem();
                itemCopy.setSequenceName(item.getSequenceName());
                itemCopy.setSequenceDescription(item.getSequenceDescription());
                itemCopy.setParameterSetName(item.getParameterSetName());
                itemCopy.setParameterSetDescription(item.getParameterSetDescription());
                itemCopy.setCallStack(item.getCallStack());
                itemCopy.setTest(copy);
                save(itemCopy);
            }
            for (Error error : src.getErrors()) {
                // Errors of a test are linked to both the test copy and the target report.
                error(error, copy, report);
            }
            for (Attachment attachment : src.getAttachments()) {
                attachment(attachment, null, copy, null);
            }
            for (Metadata metadata : src.getMetadatas()) {
                metadata(metadata, null, copy, null, null);
            }
            for (Measuredata measuredata : src.getMeasuredatas()) {
                measuredata(measuredata, null, copy);
            }
            for (Measurement measurement : src.getMeasurements()) {
                measurement(measurement, null, copy);
            }
            return copy;
        }

        private Subtest subtest(Subtest src, Test test) throws SQLException {
            Subtest copy;
            // The first matching branch wins; any Subtest matching none of them is copied as a
            // FreeSubtest.
            if (src instanceof CommentSubtest) {
                CommentSubtest comment = new CommentSubtest();
                comment.setComment(((CommentSubtest) src).getComment());
                copy = comment;
            } else if (src instanceof SimpleSubtest) {
                SimpleSubtest simple = new SimpleSubtest();
                simple.setActualValue(((SimpleSubtest) src).getActualValue());
                copy = simple;
            } else if (src instanceof NewSubtest) {
                NewSubtest from = (NewSubtest) src;
                NewSubtest subtest = new NewSubtest();
                subtest.setLabel(from.getLabel());
                subtest.setActualValue(from.getActualValue());
                subtest.setRatedValue(from.getRatedValue());
                subtest.setDimension(from.getDimension());
                subtest.setComment(from.getComment());
                copy = subtest;
            } else if (src instanceof TableSubtest) {
                TableSubtest table = new TableSubtest();
                // Items are set as returned by getSubTestItems, with no copy of each item made
                // here.
                table.setSubTestItems(src.getSubTestItems());
                copy = table;
            } else {
                FreeSubtest free = new FreeSubtest();
                free.setSubTestItems(src.getSubTestItems());
                copy = free;
            }
            copy.setName(src.getName());
            copy.setState(src.getState());
            copy.setValuation(src.getValuation());
            copy.setInitialValuation(src.getInitialValuation());
            copy.setValuationComment(src.getValuationComment());
            copy.setTimeLongValue(src.getTimeLongValue());
            copy.setTest(test);
            // Saved before its attachments so they can reference it.
            save(copy);
            for (Attachment attachment : src.getAttachments()) {
                attachment(attachment, null, null, copy);
            }
            return copy;
        }

        private void error(Error src, Test test, Report report) {
            Error copy = new Error();
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setTimeLongValue(src.getTimeLongValue());
            copy.setTest(test);
            copy.setReport(report);
            save(copy);
        }

        private void attachment(Attachment src, Report report, Test test, Subtest subtest) throws SQLException {
            Attachment copy = new Attachment();
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setUuid(src.getUuid());
            copy.setAttachData(blob(src.getAttachData()));
            copy.setReport(report);
            copy.setTest(test);
            copy.setSubtest(subtest);
            save(copy, copy.getAttachData());
        }

        private void metadata(Metadata src, Report report, Test test, Measurement measurement, Metadata parent) {
            Metadata copy = new Metadata();
            copy.setCategory(src.getCategory());
            copy.setExport(src.getExport());
            copy.setReport(report);
            copy.setTest(test);
            copy.setMeasurement(measurement);
            copy.setParent(parent);
            // The node is saved before its children. Nested metadata get only the parent link,
            // with report, test and measurement null, as the recursion below passes.
            save(copy);
            for (Metadata child : src.getMetadatas()) {
                metadata(child, null, null, null, copy);
            }
            for (Metadataitem item : src.getMetadataitems()) {
                Metadataitem itemCopy = new Metadataitem();
                itemCopy.setLabel(item.getLabel());
                itemCopy.setValue(item.getValue());
                itemCopy.setSerialize(item.getSerialize());
                itemCopy.setMetadata(copy);
                save(itemCopy);
            }
        }

        private void teachdata(Teachdata src, Report report) throws SQLException {
            Teachdata copy = new Teachdata();
            copy.setTestsuite(src.getTestsuite());
            copy.setReport(report);
            save(copy);
            // Ticks here are one for the row, one per item and one at the end, giving the two plus
            // one per item of the class's progress rule. Example: 3 items give 5 ticks.
            worked(monitor, 1);
            for (Teachdataitem item : src.getItems()) {
                Teachdataitem itemCopy = new Teachdataitem();
                itemCopy.setIdentifier(item.getIdentifier());
                itemCopy.setTest(item.getTest());
                itemCopy.setCallstack(item.getCallstack());
                itemCopy.setFilename(item.getFilename());
                itemCopy.setData(blob(item.getData()));
                itemCopy.setTeachdata(copy);
                // Each item is flushed while the source session is open, so its data is streamed
                // from the source before the next item.
                save(itemCopy, itemCopy.getData());
                worked(monitor, 1);
            }
            worked(monitor, 1);
        }

        private void measuredata(Measuredata src, Report report, Test test) {
            Measuredata copy = new Measuredata();
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setTimeLongValue(src.getTimeLongValue());
            copy.setReport(report);
            copy.setTest(test);
            save(copy);
            // Signals are copied before the measure views, so the views find the copied signals in
            // the signals map.
            for (Signal signal : src.getSignals()) {
                signal(signal, copy, null);
            }
            for (Measureview view : src.getMeasureviews()) {
                measureview(view, copy, null);
            }
        }

        private void measurement(Measurement src, Report report, Test test) throws SQLException {
            Measurement copy = new Measurement();
            copy.setName(src.getName());
            copy.setDescription(src.getDescription());
            copy.setType(src.getType());
            copy.setTimeLongValue(src.getTimeLongValue());
            copy.setData(blob(src.getData()));
            copy.setReport(report);
            copy.setTest(test);
            // The row is saved before its signals, views and metadata, which all reference the
            // measurement copy.
            save(copy, copy.getData());
            // Same order as in measuredata: signals before views, so the signal lookups succeed.
            for (Signal signal : src.getSignals()) {
                signal(signal, null, copy);
            }
            for (Measureview view : src.getMeasureviews()) {
                measureview(view, null, copy);
            }
            for (Metadata metadata : src.getMetadatas()) {
                metadata(metadata, null, null, copy, null);
            }
        }

        private void signal(Signal src, Measuredata measuredata, Measurement measurement) {
            Signal copy = new Signal();
            copy.setLabel(src.getLabel());
            copy.setGroupname(src.getGroupname());
            copy.setData(src.getData());
            copy.setMeasuredata(measuredata);
            copy.setMeasurement(measurement);
            // Records the copy under its source signal for signal views copied later.
            signals.put(src, save(copy));
        }

        private void measureview(Measureview src, Measuredata measuredata, Measurement measurement) {
            Measureview copy = new Measureview();
            copy.setName(src.getName());
            copy.setShowInReport(src.getShowInReport());
            copy.setShowLegend(src.getShowLegend());
            copy.setShowMultipleSystems(src.getShowMultipleSystems());
            copy.setShowSignalsSeparate(src.getShowSignalsSeparate());
            copy.setMeasuredata(measuredata);
            copy.setMeasurement(measurement);
            // Saved before its signal systems and cursor so they can reference it.
            save(copy);
            for (Signalsystem system : src.getSignalsystems()) {
                Signalsystem systemCopy = new Signalsystem();
                systemCopy.setSystem(system.getSystem());
                systemCopy.setRangeMin(system.getRangeMin());
                systemCopy.setRangeMax(system.getRangeMax());
                systemCopy.setMeasureview(copy);
                save(systemCopy);
                for (Signalview signalview : system.getSignalviews()) {
                    Signalview signalviewCopy = new Signalview();
                    signalviewCopy.setEnable(signalview.getEnable());
                    // A signal not copied yet in this Copier, such as one of a measurement copied
                    // later, maps to null.
                    signalviewCopy.setSignal(signalview.getSignal() == null ? null : signals.get(signalview.getSignal()));
                    signalviewCopy.setSignalsystem(systemCopy);
                    // Recorded so the trace cursor below can find the copied views.
                    signalviews.put(signalview, save(signalviewCopy));
                }
            }
            Tracecursor cursor = src.getTracecursor();
            if (cursor != null) {
                Tracecursor cursorCopy = new Tracecursor();
                cursorCopy.setFreeMode(cursor.getFreeMode());
                cursorCopy.setMainCursorState(cursor.getMainCursorState());
                cursorCopy.setMainCursorX(cursor.getMainCursorX());
                cursorCopy.setMainCursorY(cursor.getMainCursorY());
                cursorCopy.setTraceCursorState(cursor.getTraceCursorState());
                cursorCopy.setTraceCursorX(cursor.getTraceCursorX());
                cursorCopy.setTraceCursorY(cursor.getTraceCursorY());
                // Looks up the cursor's signal views among those copied so far, which include this
                // view's own systems above.
                cursorCopy.setMainsignal(cursor.getMainsignal() == null ? null : signalviews.get(cursor.getMainsignal()));
                cursorCopy.setTracesignal(cursor.getTracesignal() == null ? null : signalviews.get(cursor.getTracesignal()));
                cursorCopy.setMeasureview(copy);
                // Linked on both sides before saving, so the view copy refers to its cursor.
                copy.setTracecursor(cursorCopy);
                save(cursorCopy);
            }
        }
    }
}
