/*
 * Extends the metadata tree page with a third, image-only column for PDF export check states, a
 * button per metadata validator, and import/export actions for the export flags. createTreeColumns
 * installs the report content provider, a value label provider that also holds validation results,
 * and the checkbox column, whose edits go through ReportMetaDataEditingSupport. Validators come
 * from an extension point. Each button optionally saves the editor, validates the report and
 * passes the result to highlight. highlight first creates the categories and items the result
 * reports as missing, inside one database transaction, then marks the failed items, expands and
 * selects them, and refreshes. The widths of the three columns are saved to and restored from
 * dialog settings.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.DataModelFinder;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.editors.BasicEditor;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.action.ExportPdfExportFlagAction;
import de.vw.exam.client.report.manager.editors.action.ImportPdfExportFlagAction;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.report.manager.provider.ReportMetaDataLabelProvider;
import de.vw.exam.client.report.manager.util.IMetadataDecorator;
import de.vw.exam.client.report.manager.util.IMetadataValidator;
import de.vw.exam.client.report.manager.util.ValidationResult;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.image.ImageConstants;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Configures columns specific for report metadata. Adds a 'pdf export' column
 * that can be configured for every single value of this tree.
 * <p>
 * Furthermore it enables the tooltip support on the tree.
 */
public class ReportMetaDataPage extends MetaDataPage implements
        IMetadataDecorator {

    /**
     * Extension point id whose contributions getExtensions instantiates as validators.
     */
    private static final String VALIDATOR_EXTENSION = "de.vw.exam.client.report.manager.metadatavalidator";

    /**
     * Configuration attribute that names each validator's implementation class.
     */
    private static final String CLASS_ATTRIBUTE = "class";

    /**
     * Dialog-settings keys, one per column, used by both saveState and restoreState.
     */
    private static final String KEY_COLUMN_WIDTH = "ReportMetaDataPage.keyColumnWidth"; //$NON-NLS-1$

    private static final String VALUE_COLUMN_WIDTH = "ReportMetaDataPage.valueColumnWidth"; //$NON-NLS-1$

    private static final String PDFEXPORT_COLUMN_WIDTH = "ReportMetaDataPage.pdfexportColumnWidth"; //$NON-NLS-1$

    private ImportPdfExportFlagAction importPdfExportFlagAction;

    private ExportPdfExportFlagAction exportPdfExportFlagAction;

    /**
     * Kept as a field because highlight reads and updates the validation state it holds.
     */
    private ReportMetaDataLabelProvider valueLabelProvider;

    public ReportMetaDataPage(FormEditor editor) {
        super(editor);
    }

    @Override
    protected void createTreeColumns() {

        // the key and value column
        super.createTreeColumns();

        // Replaces the content provider configured by the superclass.
        metaDataTree
                .setContentProvider(new ReportMetadataContentProvider());

        // Needed so that tooltips supplied by the column label providers, such as the value
        // provider, are shown in the tree.
        ColumnViewerToolTipSupport.enableFor(metaDataTree);

        valueLabelProvider = new ReportMetaDataLabelProvider();
        valueColumn.setLabelProvider(valueLabelProvider);

        // create tree column
        TreeViewerColumn pdfExportColumn = new TreeViewerColumn(metaDataTree,
                SWT.LEFT);
        pdfExportColumn.getColumn().setWidth(250);
        pdfExportColumn.getColumn().setText("Show in PDF Export"); //$NON-NLS-1$
        // Maps the export and gray flags to four images: export and not gray is checked, export
        // and gray is partially checked, no export and gray is partially unchecked, and neither is
        // unchecked. ReportMetaDataEditingSupport sets gray on a parent when any child is gray or
        // its export flag differs from the parent's.
        pdfExportColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public Image getImage(Object element) {

                if (element instanceof Metadata) {
                    Metadata elmt = (Metadata) element;
                    if (elmt.getExport() && !elmt.isGray()) {
                        return ImageHelper.getImage(ImageConstants.CHECKED_WIN);
                    } else if (elmt.getExport() && elmt.isGray()) {
                        return ImageHelper.getImage(ImageConstants.PARTIAL_CHECKED_WIN);
                    } else if (!elmt.getExport() && elmt.isGray()) {
                        return ImageHelper.getImage(ImageConstants.PARTIAL_UNCHECKED_WIN);
                    } else {
                        return ImageHelper.getImage(ImageConstants.UNCHECKED_WIN);
                    }
                }

                return null;
            }

            @Override
            public String getText(Object element) {
                return null;
            }
        });
        // Edits toggle the flag, push it down to the children, recompute the parents' gray state
        // and mark the editor dirty. The cast assumes the hosting editor is a BasicEditor.
        pdfExportColumn
                .setEditingSupport(new ReportMetaDataEditingSupport(
                        metaDataTree, (BasicEditor) getEditor()));
    }

    @Override
    protected Composite createButtonArea(FormToolkit toolkit, Composite client) {
        Composite buttonClient = super.createButtonArea(toolkit, client);
        // An empty label takes one cell of the button area before the validator buttons are added.
        toolkit.createLabel(buttonClient, null);
        // getExtensions runs each time the area is built, so every call creates new validator
        // instances, one button each.
        for (IMetadataValidator validator : getExtensions()) {
            createValidateButton(toolkit, buttonClient, validator);
        }
        return buttonClient;
    }

    private void createValidateButton(FormToolkit toolkit,
            Composite buttonClient, final IMetadataValidator validator) {

        Button button = toolkit.createButton(buttonClient, validator
                .getCaption(), SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.TOP, false, false);
        button.setLayoutData(layoutData);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                try {
                    // The user is offered a save only when the editor is dirty. Validation runs
                    // whether or not they accept.
                    if (getEditor().isDirty()
                            && MessageDialog.openQuestion(null, "Save editor",
                                    "The editor contains unsaved changes which will not be considered during the Metadata check. Do you want to save the editor first?")) {
                        getEditor().doSave(null);
                    }

                    Report report = ((ReportEditorInput) getEditorInput())
                            .getReport();
                    ValidationResult result = validator.validate(report);
                    // highlight is called for valid results too, so marks from an earlier failed
                    // run are cleared.
                    highlight(result);
                    if (result.getResult()) {
                        MessageDialog.openInformation(RCPTools.getActiveShell(), "Metadata valid",
                                "Metadata validation was successful.");
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException is logged, while a cancelled validation is
                    // ignored silently. Other runtime exceptions, including those rethrown by
                    // addMissingItems, are not caught here.
                    Log.logger(this).error(e.getMessage(), e);
                } catch (OperationCanceledException e) {
                    // validation was cancelled, ignored
                }
            }
        });
    }

    /**
     * Instantiates each contribution to the extension point. A wrong type or a CoreException is
     * logged as a warning and skipped, so one broken contribution does not stop the others from
     * loading.
     */
    private Collection<IMetadataValidator> getExtensions() {
        Collection<IMetadataValidator> validators = new ArrayList<IMetadataValidator>();
        IExtensionPoint point = Platform.getExtensionRegistry()
                .getExtensionPoint(VALIDATOR_EXTENSION);
        for (IConfigurationElement configurationElement : point
                .getConfigurationElements()) {

            // The message names the contributing bundle and is shared by both failure paths.
            String message = "Could not add MetadataValidator from " //$NON-NLS-1$
                    + configurationElement.getContributor().getName();
            try {
                Object o = configurationElement
                        .createExecutableExtension(CLASS_ATTRIBUTE);
                if (o instanceof IMetadataValidator) {
                    IMetadataValidator action = (IMetadataValidator) o;
                    validators.add(action);
                } else {
                    Log.logger(this).warn(
                            message + ". Wrong type " //$NON-NLS-1$
                                    + o.getClass().getName());
                }
            } catch (CoreException e) {
                Log.logger(this).warn(message, e);
            }
        }
        return validators;
    }

    @Override
    protected int getColumnCount() {
        // The key, value and PDF export columns.
        return 3;
    }

    /**
     * Restores the metaDataTree from the settings.
     */
    @Override
    protected void restoreState() {

        // restore tree columns width
        if (settings != null) {
            // Column indices 0 to 2 match the three settings keys. A missing key makes getInt
            // throw NumberFormatException, so on first use nothing is restored. If one key is
            // missing, the columns after it keep their default widths.
            try {
                metaDataTree.getTree().getColumn(0).setWidth(
                        settings.getInt(KEY_COLUMN_WIDTH));
                metaDataTree.getTree().getColumn(1).setWidth(
                        settings.getInt(VALUE_COLUMN_WIDTH));
                metaDataTree.getTree().getColumn(2).setWidth(
                        settings.getInt(PDFEXPORT_COLUMN_WIDTH));
            } catch (NumberFormatException e) {
                // nothing to restore, exception is ignored
            }
        }
    }

    /**
     * Saves the metaDataTree to the settings.
     */
    @Override
    protected void saveState() {

        // save tree columns width
        settings
                .put(KEY_COLUMN_WIDTH, metaDataTree.getTree().getColumn(0)
                        .getWidth());
        settings
                .put(VALUE_COLUMN_WIDTH, metaDataTree.getTree().getColumn(1)
                        .getWidth());
        settings.put(PDFEXPORT_COLUMN_WIDTH, metaDataTree.getTree().getColumn(2)
                .getWidth());
    }

    /**
     * Overrides {@link super#makeActions()}. <br>
     * {@inheritDoc}
     */
    @Override
    protected void makeActions() {
        super.makeActions();
        // Both actions must exist before makeContextMenu adds them to the menu. They receive this
        // page as their metadata decorator.
        importPdfExportFlagAction = new ImportPdfExportFlagAction(getSite()
                .getWorkbenchWindow(), this);
        exportPdfExportFlagAction = new ExportPdfExportFlagAction(getSite()
                .getWorkbenchWindow(), this);
    }

    /**
     * Overrides {@link super#makeContextMenu()} <br>
     * {@inheritDoc}
     */
    @Override
    protected MenuManager makeContextMenu() {
        MenuManager menuManager = super.makeContextMenu();
        menuManager.add(importPdfExportFlagAction);
        menuManager.add(exportPdfExportFlagAction);
        return menuManager;
    }

    @Override
    protected ViewerFilter[] getFilters() {
        // The cast assumes the filter service is a ReportmanagerFilterService.
        ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager
                .getFilterService();
        return svc.getReportMetadataFilter();
    }

    @Override
    public void highlight(ValidationResult result) {
        // With no earlier validation result there is nothing to clear. A valid result then returns
        // at once, and even missing items are not created.
        if (!valueLabelProvider.hasValidationResult()
                && result.getResult()) {
            // nothing to show if there has been no previous validation and
            // the result is valid
            return;
        }

        // Missing items are created first so they exist in the tree and can be expanded and
        // selected. For example, with two missing paths, one of which already exists, and one
        // error item, failedItems ends up with two entries.
        Set<Metadataitem> failedItems = addMissingItems(result);
        failedItems.addAll(result.getErrors().keySet());
        valueLabelProvider.setValidationResult(result.getErrors(), failedItems);
        for (Metadataitem metadataitem : failedItems) {
            // Expands each failed item fully so it is visible.
            metaDataTree.expandToLevel(metadataitem,
                    AbstractTreeViewer.ALL_LEVELS);
        }
        if (!failedItems.isEmpty()) {
            // The set is a HashSet, so which failed item is selected depends on its iteration
            // order.
            metaDataTree.setSelection(new StructuredSelection(failedItems.iterator().next()));
        }

        // Repaints the labels so the label provider's new validation marks appear.
        refresh();
    }

    private Set<Metadataitem> addMissingItems(ValidationResult result) {
        // No transaction is opened when nothing is missing.
        if (result.getMissingItems().isEmpty()) {
            // No items to add
            return new HashSet<Metadataitem>();
        }
        Report report = ((ReportEditorInput) getEditorInput())
                .getReport();
        Set<Metadataitem> addedItems = new HashSet<Metadataitem>();

        DbSession session = report.getDbSession();
        // An exception rolls back the items saved before it. The editor is marked dirty only when
        // every path has been processed.
        try {
            session.beginTransaction();
            // Each missing item is a path. All elements but the last are category names walked
            // down from the report, and the last is the item label. For example, {"A","B","x"}
            // puts item x in category B under top-level category A.
            for (String[] missingItem : result.getMissingItems()) {

                Metadata metadata = getOrCreateMetadata(session, missingItem);

                createMetadataitem(session,
                        missingItem[(missingItem.length - 1)], metadata,
                        addedItems);

            }
            ((BasicEditor) getEditor()).setDirty();
            // Committed only after every path is processed and the editor is marked dirty.
            session.commitTransaction();
        } catch (RuntimeException e) {
            session.rollbackTransaction();
            // Rethrown after the rollback so the caller sees the failure.
            throw e;
        }

        return addedItems;
    }

    private static void createMetadataitem(DbSession session, String label,
            Metadata metadata, Set<Metadataitem> addedItems) {
        // An existing item with the same label is reused and not added to addedItems, so only
        // newly created items count as added.
        Metadataitem metadataItem = DataModelFinder.findMetadataItem(metadata,
                label);
        if (metadataItem == null) {
            // Create missing metadataitem
            metadataItem = new Metadataitem();
            metadataItem.setLabel(label);
            metadataItem.setMetadata(metadata);
            metadata.addMetadataitem(metadataItem);
            // Saved within the transaction opened by addMissingItems.
            session.save(metadataItem);
            addedItems.add(metadataItem);
        }

    }

    /**
     * Walks the category part of the path and returns the last category, creating any that are not
     * found. For a one-element path the loop does not run and null is returned.
     */
    private Metadata getOrCreateMetadata(DbSession session, String[] missingItem) {
        Metadata metadata = null;
        Report report = ((ReportEditorInput) getEditorInput()).getReport();
        // modelEntity starts at the report and moves to each found or created category. New
        // categories attach to the report at the top level and to the parent category below it.
        ReportModelEntity modelEntity = report;
        // Traverse through categories that we know already
        for (int i = 0; i < missingItem.length - 1; i++) {
            metadata = DataModelFinder.findMetadata(modelEntity,
                    missingItem[i]);
            if (metadata == null) {
                // Create missing category that isn't found
                metadata = new Metadata();
                metadata.setCategory(missingItem[i]);
                if (modelEntity instanceof Report) {
                    metadata.setReport(report);
                    report.addMetadata(metadata);
                } else {
                    metadata.setParent((Metadata) modelEntity);
                    ((Metadata) modelEntity).addMetadata(metadata);
                }
                // Saved within the caller's transaction, so a later failure rolls it back as well.
                session.save(metadata);
            }
            modelEntity = metadata;
        }
        return metadata;
    }
}
