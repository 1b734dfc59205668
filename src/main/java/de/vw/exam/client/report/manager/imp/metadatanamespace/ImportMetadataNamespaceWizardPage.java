/*
 * Single wizard page holding a source-file field, an overwrite checkbox and a checkable table of
 * report projects. Editing the file text, toggling the checkbox or changing a table check mark all
 * rerun validateInput. That method sets the error message and page completeness. Projects passed
 * to the constructor are checked once, right after the table is filled. The wizard then reads the
 * path, the checked projects and the flag through the three getters.
 */
package de.vw.exam.client.report.manager.imp.metadatanamespace;

import de.vw.exam.client.common.ui.controls.FileFieldEditor;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.MetadataConfigUtil;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.shared.common.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

public class ImportMetadataNamespaceWizardPage extends AbstractReportmanagerWizardPage implements ModifyListener {

	protected FileFieldEditor sourceFileEditor;
	protected Button overwriteExistingMetadataNamespacesCheckBox;
	protected TableViewer reportProjectTable;
	private Collection<IReportProject> preselectedReportProjects;

	public ImportMetadataNamespaceWizardPage(final String pageName, final Collection<IReportProject> preselectedReportProjects) {
		super(pageName);
		setDescription("Import MetadataDefinitions from the local file system."); //$NON-NLS-1$
		setTitle(pageName);
		setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("icons/wizban/expImpMetDatNamespace_wiz.png")); //$NON-NLS-1$
		// A null collection becomes an empty list, so the preselection loop in createControl needs
		// no null check.
		this.preselectedReportProjects = preselectedReportProjects == null ? new ArrayList<IReportProject>() : preselectedReportProjects;
	}

	@Override
	public void createControl(final Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		// Three-column grid; the checkbox and the project table each span all three columns.
		container.setLayout(new GridLayout(3, false));
		setControl(container);

		this.sourceFileEditor = new FileFieldEditor("MetadataDefinitionFile", "Source file:", container, SWT.OPEN); //$NON-NLS-1$ //$NON-NLS-2$
		this.sourceFileEditor.getLabelControl(container).setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		this.sourceFileEditor.getTextControl(container).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		this.sourceFileEditor.setChangeButtonText("Browse..."); //$NON-NLS-1$
		this.sourceFileEditor.setEmptyStringAllowed(false);
		this.sourceFileEditor.setFilterExtensions(MetadataConfigUtil.IMPORT_EXPORT_FILE_FILTER);
		// Listening on the text control means every keystroke revalidates, not only choices made
		// with the browse dialog.
		this.sourceFileEditor.getTextControl(container).addModifyListener(this);

		this.overwriteExistingMetadataNamespacesCheckBox = new Button(container, SWT.CHECK);
		this.overwriteExistingMetadataNamespacesCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
		this.overwriteExistingMetadataNamespacesCheckBox.setText("Overwrite existing MetadataNamespaces in report database"); //$NON-NLS-1$
		this.overwriteExistingMetadataNamespacesCheckBox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				validateInput();
			}
		});

		this.reportProjectTable = new TableViewer(container, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		this.reportProjectTable.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		this.reportProjectTable.setContentProvider(new ReportProjectContentProvider());
		this.reportProjectTable.setLabelProvider(new ReportProjectLabelProvider());
		// The table's rows come from the content provider once an input is set. The preselection
		// loop below reads the items, so it must run after this call.
		this.reportProjectTable.setInput(new Object());
		this.reportProjectTable.getTable().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Row selection also fires this listener. Only events whose detail carries the
				// CHECK flag, which are clicks on a check box, trigger revalidation.
				if ((e.detail & SWT.CHECK) > 0) {
					validateInput();
				}
			}
		});

		//Now check all the preselected ReportProjects
		TableItem[] tableItems = this.reportProjectTable.getTable().getItems();
		// Each preselected project is compared with every row using equals; preselected projects
		// that have no row are silently ignored. Each item's data is cast to IReportProject, so
		// rows must hold report projects.
		for (final IReportProject preselectedReportProject : this.preselectedReportProjects) {
			for (final TableItem tableItem : tableItems) {
				final IReportProject tableReportProject = (IReportProject) tableItem.getData();
				if (tableReportProject.equals(preselectedReportProject)) {
					tableItem.setChecked(true);
				}
			}
		}

		// The initial validation makes a fresh page start incomplete, with a message shown, while
		// the file field is still empty.
		validateInput();
	}

	@Override
	public void modifyText(final ModifyEvent e) {
		validateInput();
	}

	public String getSourceFile() {
		return this.sourceFileEditor.getStringValue();
	}

	public List<IReportProject> getTargetReportProjects() {
		// The item count is only a capacity upper bound. The result keeps table order and holds
		// only the checked rows.
		final List<IReportProject> result = new ArrayList<>(this.reportProjectTable.getTable().getItemCount());
		for (final TableItem tableItem : this.reportProjectTable.getTable().getItems()) {
			if (tableItem.getChecked()) {
				result.add((IReportProject) tableItem.getData());
			}
		}
		return result;
	}

	public boolean isOverwriteExistingMetadataNamespaces() {
		return this.overwriteExistingMetadataNamespacesCheckBox.getSelection();
	}

	/**
	 * Checks run in order, and only the first failure is reported. For example, an empty path
	 * gives the combined message even when projects are checked. A path to an existing file with
	 * no checked project gives the third message.
	 */
	protected void validateInput() {
		if (StringUtil.isEmpty(getSourceFile())) {
			setErrorMessage("Please select an import source file (.emdd) and the destination ReportProjects."); //$NON-NLS-1$
			setPageComplete(false);
		} else if (!(new File(getSourceFile())).exists()) {
			setErrorMessage("Please select an import source file (.emdd)."); //$NON-NLS-1$
			setPageComplete(false);
		} else if (getTargetReportProjects().isEmpty()) {
			setErrorMessage("Please select the ReportProjects to import to."); //$NON-NLS-1$
			setPageComplete(false);
		} else {
			setErrorMessage(null);
			setPageComplete(true);
		}
	}
}
