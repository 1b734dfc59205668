/*
 * Details page for a comment subtest: it shows the creation time read-only and lets the user edit
 * the comment in a multi-line text. A selection from the master part sets the current subtest, and
 * refresh copies its comment and time into the widgets. Typing marks the page dirty only when the
 * text differs from the stored comment. commit writes the text back to the subtest and asks the
 * master details page to refresh that entry.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class CommentSubtestPage extends BasicSubtestPage {

	private static final String	COMMENT_LABEL	= "Comment: ";
	protected CommentSubtest	subtest;
	protected Text				text;
	private Text				timeStamp;
	/**
	 * One focus listener instance, added to the comment text in createContents.
	 */
	private final FocusListener	fl				= new MultilineTextFocusListener();

	@Override
	public void createContents(final Composite parent) {
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		final FormToolkit toolkit = mform.getToolkit();
		final Section s1 = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		s1.marginWidth = 10;
		s1.setText("Comment SubTest Details");
		s1.setDescription("Details for the selected Comment SubTest.");
		s1.setLayout(new GridLayout());
		s1.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Composite client = toolkit.createComposite(s1);
		// Two columns: a label on the left and its field on the right.
		final GridLayout glContainer = new GridLayout(2, false);
		client.setLayout(glContainer);
		client.setLayoutData(new GridData(GridData.FILL_BOTH));

		final Label timeStampLabel = toolkit.createLabel(client, BasicSubtestPage.CREATION_TIME_LABEL, SWT.NONE);
		timeStampLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		timeStamp = toolkit.createText(client, null);
		timeStamp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		timeStamp.setEditable(false);

		final Label commentLabel = toolkit.createLabel(client, CommentSubtestPage.COMMENT_LABEL);
		commentLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		commentLabel.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		text = toolkit.createText(client, null, SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		final GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 50;
		gd.heightHint = 50;
		text.setLayoutData(gd);
		text.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				// The comparison uses equal, so line-break differences alone do not mark the page
				// dirty. This also keeps refresh, which sets the text to the stored comment, from
				// marking the page dirty. subtest must be non-null whenever the text changes.
				if(!CommentSubtestPage.this.equal(CommentSubtestPage.this.text.getText(), CommentSubtestPage.this.subtest.getComment())) {
					CommentSubtestPage.this.setDirty();
				}
			}

		});
		text.addFocusListener(fl);
		toolkit.paintBordersFor(client);
		s1.setClient(client);
	}

	/**
	 * Sets the comment
	 */
	@Override
	public void commit(final boolean onSave) {
		// Clears the dirty flag first, then stores the text in the subtest.
		super.commit(onSave);
		subtest.setComment(text.getText());
		final SubtestMasterDetailsPage page = (SubtestMasterDetailsPage) mform.getContainer();
		// Lets the master list redraw the entry with the new comment.
		page.refresh(subtest);
	}

	@Override
	public void refresh() {
		// With no subtest selected, the widgets keep their previous contents.
		if(subtest != null) {
			text.setText(subtest.getComment());

			try {
				// If formatting the time throws a NullPointerException, the creation time is shown
				// empty instead.
				timeStamp.setText(TimeCalculator.getTimeString(subtest.getTime()));
			} catch (final NullPointerException e) {
				timeStamp.setText("");
			}
		}
	}

	@Override
	public void selectionChanged(final IFormPart part, final ISelection selection) {
		if(selection instanceof IStructuredSelection) {
			final IStructuredSelection s = (IStructuredSelection) selection;
			// A structured selection whose first element is not a comment subtest leaves the
			// previous subtest in place; only a non-structured selection clears it.
			if(s.getFirstElement() instanceof CommentSubtest) {
				subtest = (CommentSubtest) s.getFirstElement();
			}
		} else {
			subtest = null;
		}
		refresh();
	}

}
