/*
 * Writes one Measurement to a file path as an IRunnableWithProgress, so a progress service can run
 * it off the UI thread. Checked save errors come back to the caller wrapped in
 * InvocationTargetException.
 */
package de.vw.exam.client.report.manager.export.measurement;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.util.MeasurementUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SaveMeasurementRunnable implements IRunnableWithProgress {

    private Measurement measurement;
    private final String filename;

    public SaveMeasurementRunnable(final Measurement measurement, final String filename) {
        super();
        this.measurement = measurement;
        this.filename = filename;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // Progress is shown as indeterminate.
        monitor.beginTask("Saving " + this.filename, IProgressMonitor.UNKNOWN);
        try {
            // Any IOException or SQLException from the save is wrapped, because run may only throw
            // InvocationTargetException or InterruptedException.
            MeasurementUtil.saveToFile(this.measurement, this.filename);
        } catch (IOException | SQLException e) {
            throw new InvocationTargetException(e);
        } finally {
            // done is called in finally, so the monitor ends whether the save succeeds or throws.
            monitor.done();
        }
    }

}
