/*
 * Builds the one page of the metadata-namespace export wizard and keeps its completion state in
 * step with the user's choices. A checkable table lists the MetadataNamespaces of the given report
 * project. Two radio buttons choose between exporting only the configurations those namespaces
 * need or every configuration, and a file field takes the target path. Check toggles, the select,
 * deselect and invert buttons, both radio buttons and each edit of the path text all lead to
 * validateInput, which enables or blocks Finish. ExportMetadataNamespaceWizard.performFinish then
 * reads the four getters to build its export job.
 */
package de.vw.exam.client.report.manager.export.metadatanamespace;

import de.vw.exam.client.common.ui.controls.FileFieldEditor;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;
import de.vw.exam.client.report.manager.editors.page.metadataconfiguration.MetadataNamespaceContentProvider;
import de.vw.exam.client.report.manager.editors.page.metadataconfiguration.MetadataNamespaceLabelProvider;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.MetadataConfigUtil;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.shared.common.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page to provide information to the {@link ExportMetadataNamespaceWizard}
 */
public class ExportMetadataNamespaceWizardPage extends AbstractReportmanagerWizardPage implements ModifyListener {

    /**
     * These controls are created in createControl, and the getters and validateInput read them, so
     * none of those may run before the page control exists.
     */
    protected TableViewer metadataNamespaceTable;
    protected Button exportRequiredMetadataConfigurationsCheckBox;
    protected Button exportAllMetadataConfigurationsCheckBox;
    protected FileFieldEditor targetFileEditor;
    /**
     * May be null when the wizard found no single project; the table then gets no input and stays
     * empty, so only the export-all option can pass validation.
     */
    private IReportProject reportProject;

    /**
     * Constructor for the page to select a .emdd file to export to.
     *
     * @param pageName
     *            the page name
     * @param reportProject
     *            initially preselected reportproject (can be {@code null})
     */
    protected ExportMetadataNamespaceWizardPage(final String pageName, final IReportProject reportProject) {
        super(pageName);
        setDescription("Export MetadataNamespaces to a MetadataDefinition file.");
        setTitle(pageName);

        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/expImpMetDatNamespace_wiz.png"));
        this.reportProject = reportProject;
    }

    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);
        setControl(container);

        // The layout has three columns, so the groups and spacer labels use a horizontal span of 3
        // to fill the full width.
        final GridLayout layout = new GridLayout(3, false);
        container.setLayout(layout);

        // upper composite: metadata namespace selector
        final Group namespaceGroup = new Group(container, SWT.NONE);
        namespaceGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
        namespaceGroup.setLayout(new GridLayout(2, false));
        namespaceGroup.setText("MetadataNamespaces to export");

        // create metadata namespace table
        this.metadataNamespaceTable = new TableViewer(namespaceGroup, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        // Spanning one column and three rows leaves the group's second column for the three
        // buttons, one per row, beside the table.
        this.metadataNamespaceTable.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 3));
        this.metadataNamespaceTable.setLabelProvider(new MetadataNamespaceLabelProvider());
        this.metadataNamespaceTable.setContentProvider(new MetadataNamespaceContentProvider());
        if (this.reportProject != null) {
            this.metadataNamespaceTable.setInput(new MetadataConfigurationEditorInput(this.reportProject));
        }
        this.metadataNamespaceTable.getTable().addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The table also reports plain row selection; the CHECK bit in detail marks a
                // checkbox toggle, which is the only kind of event that changes what validateInput
                // sees.
                if ((e.detail & SWT.CHECK) != 0) {
                    // state of check box was modified -> verify page.
                    validateInput();
                }
            }
        });

        // add select / deselect all
        Button selectAllButton = new Button(namespaceGroup, SWT.NONE);
        // Bottom, center and top alignment in the three rows the table spans pulls the buttons
        // together toward the middle of the table's height.
        selectAllButton.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, false, false, 1, 1));
        selectAllButton.setText("Select All");
        selectAllButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                selectAll();
            }

        });

        Button deselectAllButton = new Button(namespaceGroup, SWT.NONE);
        deselectAllButton.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false, 1, 1));
        deselectAllButton.setText("Deselect All");
        deselectAllButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                deselectAll();
            }

        });

        Button invertSelectionButton = new Button(namespaceGroup, SWT.NONE);
        invertSelectionButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false, 1, 1));
        invertSelectionButton.setText("Invert Selection");
        invertSelectionButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                invertSelection();
            }

        });

        // dummy empty line
        Label dummyLabel = new Label(container, SWT.NONE);
        dummyLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1));

        // middle composite: metadata configuration options
        final Group configurationGroup = new Group(container, SWT.NONE);
        configurationGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1));
        configurationGroup.setLayout(new GridLayout(1, false));
        configurationGroup.setText("MetadataConfigurations to export");

        // required MetadataConfiguration option
        this.exportRequiredMetadataConfigurationsCheckBox = new Button(configurationGroup, SWT.RADIO);
        this.exportRequiredMetadataConfigurationsCheckBox.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false,
            1, 1));
        this.exportRequiredMetadataConfigurationsCheckBox
            .setText("Export MetadataConfigurations required for selected MetadataNamespaces");

        // listener for both option button that will jointly trigger the wizard validation
        final SelectionAdapter selectionListener = new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                validateInput();
            }

        };
        this.exportRequiredMetadataConfigurationsCheckBox.addSelectionListener(selectionListener);
        // Preselecting this option means isExportAllMetadataConfigurations starts false, so at
        // first the page needs at least one checked namespace.
        this.exportRequiredMetadataConfigurationsCheckBox.setSelection(true);

        // all MetadataConfiguration option
        this.exportAllMetadataConfigurationsCheckBox = new Button(configurationGroup, SWT.RADIO);
        this.exportAllMetadataConfigurationsCheckBox.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
        this.exportAllMetadataConfigurationsCheckBox.setText("Export all MetadataConfigurations in report database");
        this.exportAllMetadataConfigurationsCheckBox.addSelectionListener(selectionListener);

        // dummy empty line
        dummyLabel = new Label(container, SWT.NONE);
        dummyLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 3, 1));

        // lower composite: target file selection
        this.targetFileEditor = new FileFieldEditor("MetadataDefinitionFile", "To file:", container, SWT.SAVE);
        this.targetFileEditor.getLabelControl(container).setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, false,
            1, 1));

        // open file system to save a file for export
        this.targetFileEditor.setFilterExtensions(MetadataConfigUtil.IMPORT_EXPORT_FILE_FILTER);
        this.targetFileEditor.setEmptyStringAllowed(false); // a file selection is mandatory for export

        // initialize the file field editor text control
        final Text targetFileText = this.targetFileEditor.getTextControl(container);
        targetFileText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
        targetFileText.setToolTipText("Select a *.emdd file to export to.");
        // The page itself is the ModifyListener, so every change to the path text runs modifyText
        // and revalidates.
        targetFileText.addModifyListener(this);

        // validate the page
        validateInput();
    }

    @Override
    public void modifyText(final ModifyEvent e) {
        // text of target file field editor has been modified -> validate page
        validateInput();
    }

    /**
     * Walks the table rows in display order and returns a new list of the element behind each
     * checked row. With no input or nothing checked the list is empty, which validateInput rejects
     * unless export-all is chosen.
     */
    public List<MetadataNamespace> getMetadataNamespacesToExport() {
        final TableItem[] items = this.metadataNamespaceTable.getTable().getItems();
        final List<MetadataNamespace> result = new ArrayList<>();
        for (final TableItem tableItem : items) {
            if (tableItem.getChecked()) {
                // The cast assumes the content provider yields MetadataNamespace elements; any
                // other element would throw ClassCastException.
                result.add((MetadataNamespace)tableItem.getData());
            }
        }
        return result;
    }

    public boolean isExportAllMetadataConfigurations() {
        // Only the export-all radio is read; the two radios share one group, so false means the
        // required-configurations option is in effect.
        return this.exportAllMetadataConfigurationsCheckBox.getSelection();
    }

    public String getTargetFile() {
        // Returns the raw path text, which may be empty or relative; validateInput checks it, this
        // getter does not.
        return this.targetFileEditor.getStringValue();
    }

    public IReportProject getReportProject() {
        return this.reportProject;
    }

    /**
     * Verifies the user input on the page. If validation succeeds, the
     * wizard's finish button will be enabled, {@link #setErrorMessage(String)}
     * with {@code null}, {@link #setPageComplete(boolean)} with {@code true}.
     * <p>
     * Otherwise {@link #setPageComplete(boolean)} should be called with
     * {@code false} and {@link #setErrorMessage(String)} should be called with
     * an appropriate device-independent error message.
     * </p>
     */
    protected void validateInput() {
        // The checks run in order and the first failure wins. For example, with the required
        // option on, no namespace checked and an empty path, only the namespace message appears.
        // With export-all on and a path to an existing file, the page completes but shows a
        // warning.
        if (!isExportAllMetadataConfigurations() && getMetadataNamespacesToExport().isEmpty()) {
            setErrorMessage("Please select MetadataNamespaces to export with their\n MetadataConfigurations or export all MetadataConfigurations.");
            setPageComplete(false);
        } else if (StringUtil.isEmpty(getTargetFile())) {
            setErrorMessage("Please specify a *.emdd file to export to.");
            setPageComplete(false);
        } else if (new File(getTargetFile()).exists()) {
            // The error message is cleared first, because while one is set it hides the warning
            // set next.
            setErrorMessage(null);
            setMessage("Existing *.emdd file will be overwritten: " + getTargetFile(), IMessageProvider.WARNING);
            setPageComplete(true);
        } else {
            setErrorMessage(null);
            // Clearing the message removes an overwrite warning left over from an earlier path
            // that named an existing file.
            setMessage(null);
            setPageComplete(true);
        }
    }

    /**
     * Setting check state from code sends no selection event, so the table listener does not run;
     * validateInput is called here instead.
     */
    protected void selectAll() {
        final TableItem[] items = this.metadataNamespaceTable.getTable().getItems();
        for (final TableItem tableItem : items) {
            tableItem.setChecked(true);
        }
        validateInput();
    }

    protected void deselectAll() {
        // Unchecks every row and revalidates explicitly, as selectAll does; with the required
        // option on, this leaves the page incomplete.
        final TableItem[] items = this.metadataNamespaceTable.getTable().getItems();
        for (final TableItem tableItem : items) {
            tableItem.setChecked(false);
        }
        validateInput();
    }

    protected void invertSelection() {
        // Flips each row's check state, e.g. checked, unchecked, unchecked becomes unchecked,
        // checked, checked, then revalidates for the same reason as selectAll.
        final TableItem[] items = this.metadataNamespaceTable.getTable().getItems();
        for (final TableItem tableItem : items) {
            tableItem.setChecked(!tableItem.getChecked());
        }
        validateInput();
    }

}
