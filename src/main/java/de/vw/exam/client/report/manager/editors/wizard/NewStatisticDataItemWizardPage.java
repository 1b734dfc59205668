/*
 * Two-column page for the label and value of a statistic data item. Both fields call modifyText on
 * change, but only the label decides completeness, so the value may stay empty. The wizard reads
 * both texts exactly as typed.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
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
 * Wizard Page which handles the creation of new statistic data items.
 * 
 */
public class NewStatisticDataItemWizardPage extends WizardPage implements
		ModifyListener {

	private Text label;
	private Text value;

	/**
	 * Creates the new page
	 * 
	 * @param pageName
	 *            the name
	 * @param title
	 *            the title
	 * @param titleImage
	 *            the image
	 */
	public NewStatisticDataItemWizardPage(final String pageName,
			final String title, final ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		setDescription("Create a new Statistic Data Item");
		// Starts incomplete because the label is still empty, so Finish stays disabled until a
		// label is typed.
		setPageComplete(false);
		setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/newstatistic_wiz.png"));
	}

	@Override
	public void createControl(final Composite p) {
		final Composite container = new Composite(p, SWT.NULL);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		final Label labelLabel = new Label(container, SWT.NULL);
		labelLabel.setText("Label:");
		labelLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		// Both text fields take the remaining width of the second column.
		label = new Text(container, SWT.BORDER);
		label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				false));
		label.addModifyListener(this);

		final Label valueLabel = new Label(container, SWT.NULL);
		valueLabel.setText("Value:");
		valueLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		value = new Text(container, SWT.BORDER);
		value.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				false));
		value.addModifyListener(this);

		setControl(container);
	}

	@Override
	public void modifyText(final ModifyEvent e) {
		// Runs on every change in either field. A label made only of spaces counts as filled, and
		// clearing the label shows the error again.
		if (label.getText() != null && !label.getText().equals("")) {
			setPageComplete(true);
			setErrorMessage(null);
		} else {
			setPageComplete(false);
			setErrorMessage("Enter a Label Text. The Label can't be empty.");
		}
	}

	/**
	 * Returns the label
	 * 
	 * @return label text
	 */
	public String getLabel() {
		// Returned as typed, without trimming.
		return label.getText();
	}

	/**
	 * Returns the value
	 * 
	 * @return value
	 */
	public String getValue() {
		// May be empty, since the completeness check ignores this field.
		return value.getText();
	}
}
