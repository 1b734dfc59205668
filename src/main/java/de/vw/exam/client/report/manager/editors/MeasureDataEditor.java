/*
 * Shows measurement values as a read-only virtual table. The columns are built from the input's
 * signal names. SWT then asks for each row's text only when the row is drawn, and the text is read
 * from the matching array of the input's line list. dispose closes the input before the part
 * itself is torn down.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Read-only editor of a measure data object: a table with one column per signal (the x axis
 * first) and one row per x value, as MeasureDataEditorInput lays them out.
 */
public class MeasureDataEditor extends AbstractListeningEditorPart {

    /** The editor id. */
    public static final String ID = "editor.report.measureData.nonRestricted";

    private Table table;

    @Override
    public void createPartControl(final Composite parent) {
        // The cast requires the editor to be opened with a MeasureDataEditorInput; any other input
        // fails here with a ClassCastException.
        final MeasureDataEditorInput input = (MeasureDataEditorInput) getEditorInput();
        table = new Table(parent, SWT.VIRTUAL | SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        for (final String name : input.getSignalNames()) {
            // Column i receives value i of every line, so each line is expected to hold one value
            // per signal name, in the same order.
            final TableColumn column = new TableColumn(table, SWT.RIGHT);
            column.setText(name);
            column.setWidth(120);
        }
        // Rows are filled only when they become visible, so long measurements open quickly.
        final List<double[]> lines = input.getLines();
        table.addListener(SWT.SetData, event -> {
            // event.index is the row's position, so row 3 shows lines.get(3), with its first value
            // under the first column.
            final double[] line = lines.get(event.index);
            final TableItem item = (TableItem) event.item;
            for (int i = 0; i < line.length; i++) {
                item.setText(i, String.valueOf(line[i]));
            }
        });
        // The count is set after the listener exists, so every row the table requests can be
        // filled. The count equals the number of lines, so event.index stays within the list.
        table.setItemCount(lines.size());
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), parent, this);
    }

    @Override
    public void setFocus() {
        table.setFocus();
    }

    /** Nothing can be changed here, so nothing is saved. */
    @Override
    public void doSave(final IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /** Closes the input's database session. */
    @Override
    public void dispose() {
        // The instanceof check also covers a null input, in which case nothing is closed.
        if (getEditorInput() instanceof MeasureDataEditorInput) {
            ((MeasureDataEditorInput) getEditorInput()).close();
        }
        super.dispose();
    }
}
