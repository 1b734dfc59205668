/*
 * Carries two reports and their precomputed difference list to CompareReportEditor, which uses the
 * reports' names as column titles and the list as tree input. The editor name and tooltip are both
 * built from the two report names. The input reports that it does not exist, has no persistable
 * element and offers no adapters, so it is not restored with the workbench.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.compare.ReportDifferenceItem;
import de.vw.exam.client.report.manager.internal.Activator;

import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CompareReportEditorInput implements IEditorInput {

    /**
     * Its name titles the first column and comes first in the editor name.
     */
    private Report left;
    private Report right;
    /**
     * Stored as given, without a copy; the editor shows exactly this list.
     */
    private List<ReportDifferenceItem> differences;

    public CompareReportEditorInput (final Report left, final Report right,
            final List<ReportDifferenceItem> differences) {
        this.left = left;
        this.right = right;
        this.differences = differences;

    }

    public List<ReportDifferenceItem> getDifferences () {
        return this.differences;
    }

    public Report getLeft () {
        return this.left;
    }

    public Report getRight () {
        return this.right;
    }

    @Override
    public boolean exists () {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor () {
        // The icon is loaded from this plug-in's bundle through its activator.
        return Activator.getDefault ().getImageDescriptor ("icons/view16/compare_editor.gif");
    }

    @Override
    public String getName () {
        // For reports named "A" and "B" this gives "Compare Report 'A' with 'B'".
        return "Compare Report '" + this.left.getName () + "' with '" + this.right.getName () + "'";
    }

    @Override
    public IPersistableElement getPersistable () {
        return null;
    }

    @Override
    public String getToolTipText () {
        // Same text as getName, so the tab tooltip repeats the title.
        return "Compare Report '" + this.left.getName () + "' with '" + this.right.getName ()
                + "'";
    }

    @Override
    public Object getAdapter (final Class adapter) {
        return null;
    }

}
