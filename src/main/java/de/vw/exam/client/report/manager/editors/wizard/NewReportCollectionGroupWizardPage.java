/*
 * Two-column page with a required name, prefilled as New_group, and an optional multi-line
 * description. Every change in either field runs updatePageCompletion, and the wizard reads both
 * values trimmed.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for entering the name and description of a new group.
 * 
 */
public class NewReportCollectionGroupWizardPage extends WizardPage implements
		ModifyListener {

	private Text nameText;
	private Text descriptionText;

	protected NewReportCollectionGroupWizardPage() {
		super("New group");
		setTitle("New group");
		setDescription("Create a new group in this ReportCollection.");
		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"icons/wizban/newgroup_wizban.png"));
	}

	@Override
	public void createControl(final Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		Label label;

		// name
		label = new Label(container, SWT.NONE);
		label.setText("Name:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				false));
		nameText.addModifyListener(this);
		// Setting the text after the listener is added fires modifyText at once. This works before
		// descriptionText exists because updatePageCompletion reads only nameText.
		nameText.setText("New_group");

		// description
		label = new Label(container, SWT.NONE);
		label.setText("Description:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2,
				1));

		descriptionText = new Text(container, SWT.BORDER | SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true,
				2, 1);
		// Gives the description box a preferred height of 75 pixels while it still grows with the
		// dialog.
		data.heightHint = 75;
		descriptionText.setLayoutData(data);
		descriptionText.addModifyListener(this);
		descriptionText.setText("");

		// Checks completeness once more after all widgets exist, so the page opens in the right
		// state.
		updatePageCompletion();

		setControl(container);
	}

	@Override
	public void modifyText(final ModifyEvent e) {
		updatePageCompletion();
	}

	private void updatePageCompletion() {
		// Clears any old message first so only the current problem is shown; a name made only of
		// spaces counts as empty.
		setErrorMessage(null);

		if (nameText.getText().trim().isEmpty()) {
			setErrorMessage("Please enter a name for the group.");
			setPageComplete(false);
		} else {
			setPageComplete(true);
		}
	}

	/**
	 * 
	 * @return Name of the group
	 */
	public String getGrpName() {
		// Trimmed, matching the check in updatePageCompletion.
		return nameText.getText().trim();
	}

	/**
	 * 
	 * @return Description
	 */
	public String getGrpDescription() {
		return descriptionText.getText().trim();
	}
}
