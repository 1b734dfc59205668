/*
 * Minimal details-page base for subtest pages: most IDetailsPage methods do nothing, and the
 * managed form from initialize plus a private dirty flag carry the shared state. setDirty marks
 * the owning test case editor dirty, sets the flag and notifies the form; commit clears the flag
 * again.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.manager.editors.TestCaseEditor;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;

public abstract class BasicSubtestPage implements IDetailsPage {

	protected IManagedForm					mform;
	protected static final String	CREATION_TIME_LABEL	= "Creation Time :";
	private boolean							dirty				= false;

	protected void setDirty() {
		// The form's container must be a SubtestMasterDetailsPage whose editor is a
		// TestCaseEditor, or these casts fail.
		final SubtestMasterDetailsPage page = (SubtestMasterDetailsPage) mform.getContainer();
		((TestCaseEditor) page.getEditor()).setDirty();
		dirty = true;
		// Tells the managed form to query isDirty again, which now returns true.
		mform.dirtyStateChanged();
	}

	@Override
	public void dispose() {}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isStale() {
		return false;
	}

	@Override
	public void refresh() {}

	@Override
	public void selectionChanged(final IFormPart part, final ISelection selection) {}

	@Override
	public void setFocus() {}

	@Override
	public boolean setFormInput(final Object input) {
		return false;
	}

	@Override
	public void initialize(final IManagedForm form) {
		this.mform = form;
	}

	@Override
	public void createContents(final Composite parent) {}

	/**
	 * Sets whether the dirty flag is set as false. The commit() implementation
	 * for subclasses should look like the following: <tt>
	 * super.commit(onSave);
	 * <br>... // Do more commit stuff here
     * </tt>
	 */
	@Override
	public void commit(final boolean onSave) {
		dirty = false;
	}

	/**
	 * Treats each line break as one space before comparing, so "a\r\nb" and "a b" count as equal.
	 * Both arguments must be non-null, because replaceAll is called on each.
	 */
	protected boolean equal(final String s1, final String s2) {
		final String s1NoNewlines = s1.replaceAll("\\r\\n|\\r|\\n", " ");
		final String s2NoNewlines = s2.replaceAll("\\r\\n|\\r|\\n", " ");
		return s1NoNewlines.equals(s2NoNewlines);
	}

}
