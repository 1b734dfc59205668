/*
 * Dialog that copies the comment of a chosen test into the caller's text field, either replacing
 * its content or appending after Activator.CR. The choice is remembered in the preference
 * AppendTestComment. Selecting a row shows that test's comment in the preview area, and OK or a
 * double-click writes it out.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CopyTestCommentDialog extends BaseCopyCommentDialog {
	private Button appendComment;

	public CopyTestCommentDialog(Shell shell, Test test, Text text) {
		super(shell, test, text);
	}

	protected void createTextExtension(Composite parent) {
		appendComment = new Button(parent, SWT.CHECK);
		appendComment.setText("Append new comment to current comment");
		appendComment.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false,
				3, 1));
		// The check box starts from the choice stored last time.
		appendComment.setSelection(Activator.getDefault().getPreferenceStore()
				.getBoolean("AppendTestComment"));
	}

	protected void okPressed() {
		// With no selected Test nothing is copied, but the check-box state is still saved and the
		// dialog closes. The comment comes from the Test, not the preview area. For example, text
		// A, comment B and append checked give A followed by Activator.CR and B.
		if (selection != null && selection.getFirstElement() instanceof Test) {
			if (appendComment.getSelection()) {
				text.setText(text.getText() + Activator.CR
						+ ((Test) selection.getFirstElement()).getTestComment());
			} else {
				text.setText(((Test) selection.getFirstElement())
						.getTestComment());
			}
		}
		Activator.getDefault().getPreferenceStore().setValue(
				"AppendTestComment", appendComment.getSelection());
		super.okPressed();
	}

	protected String getTitle() {
		return "Copy Test Comment";
	}

	protected String getCommentTextLabel() {
		return "Test Comment:";
	}

	protected ISelectionChangedListener getSelectionListener() {
		return new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				selection = (IStructuredSelection) tableViewer.getSelection();
				// A non-Test row leaves the preview unchanged, while selection still records it.
				if (selection.getFirstElement() instanceof Test) {
					commentText.setText(((Test) selection.getFirstElement())
							.getTestComment());
				}
			}
		};
	}

}
