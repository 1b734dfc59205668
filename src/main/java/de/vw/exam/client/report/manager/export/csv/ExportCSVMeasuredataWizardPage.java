/*
 * Builds the wizard page where the user assembles a set of measurements and measuredata, picks a
 * destination and CSV options, and then starts a background CSV export. The constructor fills one
 * shared MeasurementAndMeasuredata set from the initial selection. The tree viewer shows that same
 * set through ExportContentLabelProvider, and the Add and Remove buttons change the set, refresh
 * the viewer and re-check completion. createControl builds the widgets before it restores saved
 * settings and checks completion, because both steps read those widgets. finish checks the
 * destination, saves the settings and passes the set, the path, the overwrite flag and the
 * delimiter to ExportCSVMeasuredataJob.
 */
package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.report.common.labelprovider.ValuationWorkbenchLabelProvider;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingContentProvider;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.export.AbstractExportWizardPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

public class ExportCSVMeasuredataWizardPage extends AbstractExportWizardPage implements SelectionListener {
    /**
     * Dialog-settings keys that restoreWidgetValues reads and internalSaveWidgetValues writes;
     * renaming a key means previously stored choices are no longer found.
     */
    private static final String STORE_OVERWRITE_EXISTING_FILES_ID = "ExportCSVMeasuredataWizardPage.STORE_OVERWRITE_EXISTING_FILES_ID";
    private static final String STORE_CSV_DELIMITER = "ExportCSVMeasuredataWizardPage.STORE_CSV_DELIMITER";

    private final IStructuredSelection selection;

    /**
     * The single export set for this page; the viewer's input is this object, so changes to it
     * appear only after viewer.refresh().
     */
    private final MeasurementAndMeasuredata measures;
    protected TreeViewer viewer;
    private Button removeMeasuredatas;
    private Button addMeasuredatas;

    private Button overwriteExistingFilesCheckbox;
    private Text delimiterText;

    /**
     * Each selected object goes through addMeasurementOrMeasureData, so a Report, Grp or Test
     * expands into its contained items and anything unsupported is only logged; a null selection
     * leaves the set empty and the page incomplete.
     */
    protected ExportCSVMeasuredataWizardPage(String pageName, IStructuredSelection selection) {
        super(pageName);
        setDescription("Export Measuredata to a CSV file.");
        setTitle("Export CSV Measuredata");
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/exportcsv_wiz.png"));
        this.selection = selection;
        this.measures = new MeasurementAndMeasuredata();
        if (this.selection != null) {
            for (Object o : selection.toList()) {
                this.measures.addMeasurementOrMeasureData(o);
            }
        }
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setFont(parent.getFont());

        createMeasuredataGroup(composite);
        createDestinationGroup(composite);
        createOptionsGroup(composite);

        // Must run after the groups are built, because it writes stored values into the overwrite
        // checkbox and the delimiter field.
        restoreWidgetValues();

        updatePageCompletion();

        // This clears any message set by the completion check just above, so a fresh page can be
        // incomplete yet show no error until the user changes something.
        setErrorMessage(null);
        setControl(composite);
    }

    protected final void createMeasuredataGroup(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        composite.setFont(parent.getFont());

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = false;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Content and label provider are two instances of the same stateless class; with
        // this.measures as input, the tree lists the measuredata first and then the measurements.
        viewer = new TreeViewer(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new ExportContentLabelProvider());
        viewer.setLabelProvider(new ExportContentLabelProvider());
        viewer.setInput(this.measures);
        viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite buttonComposite = new Composite(composite, SWT.NULL);
        buttonComposite.setLayout(new GridLayout());
        buttonComposite
            .setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
        this.addMeasuredatas = new Button(buttonComposite, SWT.NONE);
        this.addMeasuredatas.setText("Add...");
        this.addMeasuredatas.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        // Both buttons share this page as listener, and widgetSelected tells them apart by event
        // source.
        this.addMeasuredatas.addSelectionListener(this);
        this.removeMeasuredatas = new Button(buttonComposite, SWT.NONE);
        this.removeMeasuredatas.setText("Remove");
        this.removeMeasuredatas.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        this.removeMeasuredatas.addSelectionListener(this);
    }

    @Override
    protected void createOptionsGroupButtons(Group optionsGroup) {
        Font font = optionsGroup.getFont();

        createOverwriteExisting(optionsGroup, font);
        createDelimiterOption(optionsGroup, font);
    }

    protected void createOverwriteExisting(Group optionsGroup, Font font) {
        overwriteExistingFilesCheckbox = new Button(optionsGroup, SWT.CHECK | SWT.LEFT);
        overwriteExistingFilesCheckbox.setText("Overwrite existing files without warning");
        overwriteExistingFilesCheckbox.setFont(font);
    }

    /**
     * Create the CSV-Delimiter option.
     *
     * @param optionsGroup
     *            the group to create the option in
     * @param font
     *            the font to use
     */
    protected void createDelimiterOption(Group optionsGroup, Font font) {
        Composite delimiterComposite = new Composite(optionsGroup, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;

        delimiterComposite.setLayout(layout);
        delimiterComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        delimiterComposite.setFont(font);

        Label label = new Label(delimiterComposite, SWT.NULL);
        label.setFont(font);
        label.setText("Delimiter: ");

        this.delimiterText = new Text(delimiterComposite, SWT.BORDER);
        this.delimiterText.setFont(font);
        this.delimiterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Default shown until restoreWidgetValues replaces it with a stored delimiter, if there is
        // one.
        this.delimiterText.setText(";");

        // Re-checks completion on every keystroke, so typing the decimal separator as delimiter
        // disables Finish at once.
        ModifyListener modifyListener = e -> updatePageCompletion();
        this.delimiterText.addModifyListener(modifyListener);
    }

    /**
     * Returns false and keeps the wizard open when the destination is missing or rejected;
     * otherwise it returns true as soon as the job is scheduled, before any file is written, and
     * settings are stored even if the job later fails.
     */
    public boolean finish() {
        String targetPath = getDestinationValue();
        if (targetPath == null || !ensureTargetIsValid(new File(targetPath))) {
            return false;
        }

        saveAllEditors();
        internalSaveWidgetValues();

        // The job gets the live measures object rather than a copy.
        ExportCSVMeasuredataJob job = new ExportCSVMeasuredataJob(measures, targetPath, this);
        job.setOverwriteFiles(this.overwriteExistingFilesCheckbox.getSelection());
        job.setDelimiter(delimiterText.getText());
        // Marks the job as user-initiated in the Eclipse Jobs API, so its progress is shown to the
        // user.
        job.setUser(true);
        job.schedule();
        return true;
    }

    @Override
    protected void updatePageCompletion() {
        // The error is cleared only on success; on failure determinePageCompletion has already set
        // the matching message.
        boolean pageComplete = determinePageCompletion();
        setPageComplete(pageComplete);
        if (pageComplete) {
            setErrorMessage(null);
        }
    }

    /**
     * Checks run in order and the first failure decides the message; for example, with an empty
     * set and no destination, only the "select a Measuredata or Test" message appears.
     */
    protected boolean determinePageCompletion() {
        if (measures.isEmpty()) {
            setErrorMessage("Please select a Measuredata or Test to export.");
            return false;
        }

        // Only an exactly empty field fails here; the path itself is checked later in finish
        // through ensureTargetIsValid.
        if (destinationNameField.getText().equals("")) {
            setErrorMessage("Please select destination directory for the export.");
            return false;
        }

        // Whole-string comparison: with "," as decimal separator, the delimiter "," fails but ", "
        // passes.
        if (delimiterText.getText().equals(ExportCSVMeasuredataJob.getDecimalSeparator())) {
            setErrorMessage("Please select a csv delimiter different from the decimal separator.");
            return false;
        }

        return true;
    }

    @Override
    protected void restoreWidgetValues() {
        super.restoreWidgetValues();

        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            // Overwrite files settings
            boolean overwrite = settings.getBoolean(STORE_OVERWRITE_EXISTING_FILES_ID);
            this.overwriteExistingFilesCheckbox.setSelection(overwrite);
            // Delimiter setting
            String delimiter = settings.get(STORE_CSV_DELIMITER);
            // Keeps the ";" default when no delimiter has been stored yet.
            if (delimiter != null) {
                this.delimiterText.setText(delimiter);
            }
        }
    }

    @Override
    protected void internalSaveWidgetValues() {
        super.internalSaveWidgetValues();

        IDialogSettings settings = getDialogSettings();
        if (settings != null) {
            // Called only from finish, so option changes made before a cancel are not remembered.
            String id = STORE_OVERWRITE_EXISTING_FILES_ID;
            settings.put(id, this.overwriteExistingFilesCheckbox.getSelection());
            settings.put(STORE_CSV_DELIMITER, this.delimiterText.getText());
        }
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The source can match at most one button, so at most one handler runs.
        if (e.getSource() == removeMeasuredatas) {
            clickOnRemove();
        }
        if (e.getSource() == addMeasuredatas) {
            clickOnAdd();
        }
    }

    /**
     * The filter shows open report projects and the model types, so users can drill down from the
     * workspace root; chosen Report, Grp or Test objects expand into their items, duplicates are
     * skipped, and a chosen Project or report project is only logged by
     * addMeasurementOrMeasureData.
     */
    private void clickOnAdd() {
        DecoratingLabelProvider provider = new DecoratingLabelProvider(new ValuationWorkbenchLabelProvider(), Activator
            .getDefault().getWorkbench().getDecoratorManager().getLabelDecorator());
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), provider, new LazyLoadingContentProvider());
        dialog.setInput(ReportProjectRootHelper.getInstance().getRoot());
        dialog.setTitle("Select the Measuredatas...");
        dialog.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer view, Object parentElement, Object element) {
                if (element instanceof IReportProject) {
                    IProject p = ((IReportProject) element).convert();
                    return ProjectHelper.isOpen(p);
                } else if ((element instanceof Project) || (element instanceof Report) || (element instanceof Grp)
                    || (element instanceof Test) || (element instanceof Measuredata) || (element instanceof Measurement)) {
                    return true;
                }
                return false;
            }
        });
        dialog.setMessage("Select the Measuredatas to export.");
        if (dialog.open() == Window.OK) {
            for (Object o : dialog.getResult()) {
                measures.addMeasurementOrMeasureData(o);
            }
        }
        // Runs even when the dialog is cancelled, which just redraws the unchanged set.
        viewer.refresh();
        updatePageCompletion();
    }

    private void clickOnRemove() {
        // The tree holds only Measuredata and Measurement items, so each selected item maps
        // directly to a removal from the matching list.
        IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
        for (Object o : sel.toList()) {
            this.measures.removeMeasurementOrMeasureData(o);
        }
        viewer.refresh();
        updatePageCompletion();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }
}
