/*
 * Builds the first wizard page, with a one-line name field and a multi-line description field, and
 * prefills both from an existing view in edit mode. Each change to the name field is passed to the
 * injected validator. A null reply marks the page complete and clears the error; any other reply
 * becomes the error message and blocks completion. The wizard reads the final values through the
 * trimming getters.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ConfigureReportViewWizardPage  extends AbstractReportmanagerWizardPage
	implements ModifyListener {
	
	private Text viewName;
	private Text viewDescription;
	/**
	 * Owned by the dialog that opens the wizard; it decides which names are empty or duplicate.
	 */
	private final IInputValidator validator;
	private final ReportView view;
	
	public ConfigureReportViewWizardPage(String pageName, String title, ImageDescriptor titleImage, ReportView view,
			IInputValidator validator) {
		super(pageName);
		this.validator = validator;
		this.view = view;
		
		setTitle(title);
		if (view == null) {
			setDescription("Create a new Report View");
		} else {
			setDescription("Configure a Report View");
		}
		setImageDescriptor(titleImage);
		
		// Starting incomplete keeps Finish disabled until the validator has accepted a name at
		// least once.
		setPageComplete(false);
	}
	
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);
		
		Label label = new Label(container, SWT.NULL);
		label.setText("Name:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		viewName = new Text(container, SWT.BORDER);
		viewName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The listener is registered before the prefill below, so setting an existing name already
		// runs validation and can complete the page without any typing.
		viewName.addModifyListener(this);
		
		label = new Label(container, SWT.NULL);
		label.setText("Description:");
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// MULTI, WRAP and V_SCROLL let long descriptions wrap and scroll instead of widening the
		// dialog.
		viewDescription = new Text(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Small size hints keep the preferred size modest; because the field grabs space in both
		// directions, it still grows with the dialog.
		gd.heightHint = 50;
		gd.widthHint = 50;		
		viewDescription.setLayoutData(gd);
		
		if (view != null) {
			this.viewName.setText(view.getName());
			// A null description is shown as an empty string, because an SWT Text does not accept
			// null text.
			this.viewDescription.setText(view.getDescription() == null ? "" : view.getDescription());
		}
		
		setHelp("de.vw.exam.client.assistance.help." + getClass().getSimpleName());
		RCPTools.setExamHelp(parent, getHelp());
		
		setControl(container);
	}
	
	@Override
	public void modifyText(ModifyEvent e) {
		// Only the name is validated; description edits do not trigger this listener because none
		// is registered on that field.
		String message = validator.isValid(viewName.getText());
		
		if (message == null) {
			setPageComplete(true);
			setErrorMessage(null);
		} else {
			setPageComplete(false);
			setErrorMessage(message);
		}
	}
	
	public String getViewName() {
		// Leading and trailing spaces are removed from what the wizard stores, while the validator
		// sees the raw field text.
		return viewName.getText().trim();
		
	}
	
	public String getViewDescription() {
		return viewDescription.getText().trim();
	}
	
}
