/*
 * Adds a named y-axis to the chart in the active chart editor. The user enters a label, which
 * becomes a new Signalsystem on the editor input. On success the signal explorer view is redrawn
 * for that editor and the editor is marked dirty.
 */
package de.vw.exam.client.report.manager.measure.action;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.editor.ChartEditor;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;
import de.vw.exam.client.report.manager.measure.view.SignalExplorerView;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class NewYAxis extends Action {

	public static final String ID = "de.vw.exam.client.report.manager.measure.action.NewYAxis";
	
	public NewYAxis() {
		super();
		setId(ID);
		setText("New Y-Axis...");
		setToolTipText("New Y-Axis...");
		setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/new_y_axis.gif"));
	}
	
	public void run() {
		try {
			IEditorPart editor = RCPTools.getActiveEditor();
			if (editor instanceof ChartEditor) {
				ChartEditor chartEditor = (ChartEditor) editor;
				ChartEditorInput input = chartEditor.getInput();

				Shell shell = new Shell(Display.getCurrent());
				// The suggested label counts the existing axes, so with two axes it reads yAxis3.
				InputDialog dialog = new InputDialog(shell, "New Y-Axis", "Label:", "yAxis" + (input.getYAxis().length + 1),
						null);
				dialog.open();
				if (dialog.getReturnCode() == InputDialog.OK) {
					Signalsystem yAxis = new Signalsystem();
					yAxis.setSystem(dialog.getValue());
					// On a false result only a warning is shown; the view is not redrawn and the
					// editor is not marked dirty.
					if (!input.addSignalsystem(yAxis)) {
						MessageBox message = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						message.setText("Warning");
						message.setMessage("Y-Axis could not be created.\nLabel already exists.");
						message.open();
					} else {
						SignalExplorerView signalView = (SignalExplorerView) RCPTools
								.showView("view.report.manager.signalExplorer.nonRestricted");
						signalView.drawView(chartEditor);
						chartEditor.setDirty();
					}
				}
			}
		} catch (Throwable e) {
			// Any error, including a failed cast of the shown view, is logged rather than passed
			// on to the caller of run.
			Log.logger(this).error(e.toString(), e);
		}
	}
}
