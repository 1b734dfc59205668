/*
 * Builds the form editor page that shows an input's metadata as a filterable two-column tree of
 * categories (Metadata) and their items (Metadataitem), with Add/Edit/Delete/Up/Down buttons
 * beside it, a context menu, key shortcuts and drop support. createFormContent wires everything
 * together. Each tree selection event is stored in the shared selection field and passed to all
 * eight actions, and then checkButtonState sets which buttons are enabled from that same field.
 * The buttons, the shortcuts and double-click only forward to those actions. Column widths are
 * kept in a dialog-settings section: restoreState loads them at startup, and saveState writes them
 * on every column resize.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.util.ModelConfigUtil;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.editors.BasicEditorInput;
import de.vw.exam.client.report.manager.editors.ISelectableEditorPage;
import de.vw.exam.client.report.manager.editors.action.CopyMetadataAction;
import de.vw.exam.client.report.manager.editors.action.DeleteMetaDataAction;
import de.vw.exam.client.report.manager.editors.action.EditMetaDataAction;
import de.vw.exam.client.report.manager.editors.action.MoveDownMetaDataItemAction;
import de.vw.exam.client.report.manager.editors.action.MoveUpMetaDataItemAction;
import de.vw.exam.client.report.manager.editors.action.NewCategoryAction;
import de.vw.exam.client.report.manager.editors.action.NewMetaDataItemAction;
import de.vw.exam.client.report.manager.editors.action.PasteMetadataAction;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.report.manager.provider.MetaDataEditorContentProvider;
import de.vw.exam.client.report.manager.provider.MetaDataLabelProvider;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The form part for editing a dataset's meta data.
 */
public class MetaDataPage extends AbstractEditorPage implements ISelectableEditorPage {
    
    /**
     * Name of the plugin dialog-settings section that holds the two column widths stored under the
     * keys below.
     */
    private static final String METADATA_PROPERTY_SECTION = "MetaDataPage.metaDataPropertySection";
    private static final String KEY_COLUMN_WIDTH = "MetaDataPage.keyColumnWidth";
    private static final String VALUE_COLUMN_WIDTH = "MetaDataPage.valueColumnWidth";
    
    /**
     * Serves as the tab title, as both superclass string arguments and as the form heading.
     */
    public static final String METADATA_TAB = "Meta Data";
    
    /**
     * Viewer that the FilteredTree creates. Every other member reads the tree, its columns and its
     * selection through this field.
     */
    protected TreeViewer metaDataTree;
    
    protected TreeViewerColumn valueColumn;
    
    private Button addButton;
    private Button editButton;
    private Button deleteButton;
    
    private Button upButton;
    
    private Button downButton;
    
    /**
     * Last structured selection reported by the viewer. It is null until the first selection
     * event. checkButtonState and the double-click handler read it instead of querying the viewer.
     */
    protected StructuredSelection selection;
    
    protected DeleteMetaDataAction deleteMetaDataAction;
    protected EditMetaDataAction editMetaDataAction;
    protected MoveDownMetaDataItemAction moveDownMetaDataItemAction;
    protected MoveUpMetaDataItemAction moveUpMetaDataItemAction;
    protected NewMetaDataItemAction newMetaDataItemAction;
    protected NewCategoryAction newCategoryAction;
    protected CopyMetadataAction copyMetadataAction;
    protected PasteMetadataAction pasteMetadataAction;
    
    /**
     * Non-null once createFormContent has started, because that method gets the section or creates
     * it.
     */
    protected IDialogSettings settings;
    
    /**
     * Constructor.
     * 
     * @param editor
     */
    public MetaDataPage(FormEditor editor) {
        // Uses METADATA_TAB for both of the superclass's string arguments.
        super(editor, METADATA_TAB, METADATA_TAB);
    }
    
    @Override
    protected void createFormContent(final IManagedForm managedForm) {
        
        // The section is fetched or created here so that saveState can later put widths into it
        // without checking for null.
        final IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
        settings = workbenchSettings
                .getSection(METADATA_PROPERTY_SECTION);
        
        if (settings == null) {
            settings = workbenchSettings
                    .addNewSection(METADATA_PROPERTY_SECTION);
        }
        
        final ScrolledForm form = managedForm.getForm();
        FormToolkit toolkit = managedForm.getToolkit();
        form.setText(METADATA_TAB);
        toolkit.decorateFormHeading(form.getForm());
        addHelpActionToToolBarManager(form, getClass());
        form.updateToolBar();
        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite topclient = toolkit.createComposite(form.getBody(), SWT.WRAP);
        topclient.setLayout(new GridLayout());
        topclient.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Section section = toolkit.createSection(topclient, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("All Metadatas");
        section.setLayout(new GridLayout());
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite client = toolkit.createComposite(section, SWT.NONE);
        client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        final GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 8;
        // With the default of 2 columns, the filtered tree and the button area created later sit
        // side by side in this grid.
        gridLayout.numColumns = getColumnCount();
        client.setLayout(gridLayout);
        
        section.setClient(client);
        
        // for filtering add a filtered tree instead of treeviewer
        FilteredTree filteredTree = new FilteredTree(client,
                SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, new PatternFilter() {
                    // The casts assume that column 0 has a ColumnLabelProvider, as set in
                    // createTreeColumns. An override of that method must keep a
                    // ColumnLabelProvider on the first column, or filtering fails with a
                    // ClassCastException.
                    @Override
                    protected boolean isLeafMatch(Viewer viewer, Object element) {
                        // The viewer has no label provider of its own, so the key column's text is matched.
                        return wordMatches(((ColumnLabelProvider) ((ColumnViewer) viewer).getLabelProvider(0)).getText(element));
                    }
                },
                true);
        metaDataTree = filteredTree.getViewer();
        metaDataTree.getTree().setData("name", "metadataViewer");
        
        metaDataTree.setContentProvider(new MetaDataEditorContentProvider());
        // Columns carry the label providers, so they are created before the input is set and rows
        // are rendered.
        createTreeColumns();
        
        final Tree tree = metaDataTree.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        
        // Needs metaDataTree to be assigned already, because the adapter is built on the viewer.
        initMetaDataDropTargetAdapter();
        
        final IEditorInput input = getEditor().getEditorInput();
        // The editor input itself is the viewer input. MetaDataEditorContentProvider derives the
        // category and item rows from it.
        metaDataTree.setInput(input);
        for (ViewerFilter filter : getFilters()) {
            metaDataTree.addFilter(filter);
        }
        
        // The buttons must exist before makeActions runs, because makeActions ends with
        // checkButtonState, which dereferences every button field.
        createButtonArea(toolkit, client);
        
        metaDataTree.addSelectionChangedListener(new ISelectionChangedListener() {
            
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Other selection types are ignored, which leaves the stored selection and the
                // button states unchanged.
                if (event.getSelection() instanceof StructuredSelection) {
                    selection = getNewSelection(event);
                    // Each action gets the editor and the new selection so it can update its own
                    // enablement. The action fields are assigned only later, in makeActions, so no
                    // selection event may reach this listener before that call.
                    deleteMetaDataAction.selectionChanged(getEditor(), selection);
                    editMetaDataAction.selectionChanged(getEditor(), selection);
                    moveDownMetaDataItemAction.selectionChanged(getEditor(), selection);
                    moveUpMetaDataItemAction.selectionChanged(getEditor(), selection);
                    newMetaDataItemAction.selectionChanged(getEditor(), selection);
                    newCategoryAction.selectionChanged(getEditor(), selection);
                    copyMetadataAction.selectionChanged(getEditor(), selection);
                    pasteMetadataAction.selectionChanged(getEditor(), selection);
                    
                    checkButtonState();
                }
            }
        });
        
        makeActions();
        
        // Built after makeActions because the menu holds the action instances themselves.
        final MenuManager contextMenu = makeContextMenu();
        
        Menu menu = contextMenu.createContextMenu(metaDataTree.getControl());
        metaDataTree.getControl().setMenu(menu);
        // Registering the menu with the viewer as selection provider lets workbench contributions
        // fill the empty groups and the additions separator.
        getSite().registerContextMenu(contextMenu, metaDataTree);
        
        // Runs before the resize listener is attached, so the setWidth calls made while restoring
        // do not immediately trigger saveState.
        restoreState();
        
        // A resize of either column writes both widths.
        final ControlListener controlListener = new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                saveState();
            }
        };
        
        for (final TreeColumn treeColumn : tree.getColumns()) {
            treeColumn.addControlListener(controlListener);
        }
        
        // context help
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), form, this);
        
        metaDataTree.getTree().addMouseListener(new MouseListener() {
            
            @Override
            public void mouseUp(MouseEvent e) {
                
            }
            
            @Override
            public void mouseDown(MouseEvent e) {
                Point point = new Point(e.x, e.y);
                // getItem returns null when the press lands on empty space below or beside the
                // rows.
                TreeItem item = metaDataTree.getTree().getItem(point);
                if (item == null) {
                    // A click on empty space clears the viewer selection. Copy is also disabled
                    // explicitly here.
                    metaDataTree.setSelection(null);
                    copyMetadataAction.setEnabled(false);
                }
            }
            
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                
                // Double-click runs Edit unless the stored selection is a model-config category or
                // an item inside one. Those stay read-only here as they do for the buttons.
                if (selection.getFirstElement() instanceof Metadataitem) {
                    Metadataitem metaDataItem = (Metadataitem) selection.getFirstElement();
                    Metadata parent = metaDataItem.getMetadata();
                    if (ModelConfigUtil.isModelConfigCategory(parent)) {
                        return;
                    }
                } else if (selection.getFirstElement() instanceof Metadata) {
                    Metadata metaData = (Metadata) selection.getFirstElement();
                    if (ModelConfigUtil.isModelConfigCategory(metaData)) {
                        return;
                    }
                }
                
                editMetaDataAction.run();
            }
        });
    }
    
    /**
     * Creates the Add/Edit/Delete/Up/Down buttons beside the meta data tree.
     * 
     * @param toolkit
     * @param client
     * @return the composite holding the buttons
     */
    protected Composite createButtonArea(final FormToolkit toolkit, Composite client) {
        // Single-column grid, so the buttons stack vertically at the top, 20 pixels down from the
        // tree header.
        Composite buttonClient = toolkit.createComposite(client, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginTop = 20;
        buttonClient.setLayout(gl);
        buttonClient.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
        
        // Every button forwards to the matching action field. Those fields are assigned later in
        // makeActions, and the buttons are only usable after that.
        addButton = toolkit.createButton(buttonClient, "Add...", SWT.NONE);
        addButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                newMetaDataItemAction.run();
            }
        });
        
        editButton = toolkit.createButton(buttonClient, "Edit...", SWT.NONE);
        editButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        editButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editMetaDataAction.run();
            }
        });

        deleteButton = toolkit.createButton(buttonClient, "Delete", SWT.NONE);
        deleteButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        deleteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteMetaDataAction.run();
            }
        });
        
        // An empty label acts as a spacer that separates Add/Edit/Delete from Up/Down.
        toolkit.createLabel(buttonClient, null);
        
        upButton = toolkit.createButton(buttonClient, "Up", SWT.NONE);
        upButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        upButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                MetaDataPage.this.moveUpMetaDataItemAction.run();
            }
        });
        
        downButton = toolkit.createButton(buttonClient, "Down", SWT.NONE);
        downButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        downButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                MetaDataPage.this.moveDownMetaDataItemAction.run();
            }
        });
        
        return buttonClient;
    }
    
    /**
     * Adds the drag and drop support for the {@link #metaDataTree}
     */
    protected void initMetaDataDropTargetAdapter() {
        // The adapter instance is not kept. Only categories (Metadata) are accepted as drop
        // targets, and items and null are rejected.
        new MetaDataDropTargetAdapter(metaDataTree, this) {
            @Override
            public boolean isValidTarget(Object target) {
                if (target == null) {
                    return false;
                }
                return target instanceof Metadata;
            }
            
            @Override
            public Metadata getMetadata(Object target) {
                // The cast relies on isValidTarget having accepted only Metadata targets.
                return (Metadata) target;
            }
        };
    }
    
    /**
     * @param event
     * @return the selection of the event
     */
    protected StructuredSelection getNewSelection(SelectionChangedEvent event) {
        // The only caller within this class invokes this after checking that the selection is a
        // StructuredSelection.
        return (StructuredSelection) event.getSelection();
        
    }
    
    /**
     * Template method: should return the number of Columns.
     * 
     * @return number of columns
     */
    protected int getColumnCount() {
        // Two columns: the filtered tree and the button area.
        return 2;
    }
    
    /**
     * Creates the {@link TreeViewerColumn}s for the meta data viewer. Override
     * this method.
     */
    protected void createTreeColumns() {
        
        // Key column. The default width of 250 applies until restoreState finds stored widths.
        TreeViewerColumn keyColumn = new TreeViewerColumn(metaDataTree, SWT.LEFT);
        keyColumn.getColumn().setWidth(250);
        keyColumn.getColumn().setText("Key");
        keyColumn.setLabelProvider(new ColumnLabelProvider() {
            
            @Override
            public Image getImage(Object element) {
                if (element instanceof Metadata) {
                    return Activator.getDefault()
                            .getImage("icons/obj16/hierarchical_layout.gif");
                } else {
                    return null;
                }
            }
            
            @Override
            public String getText(Object element) {
                // Categories show their category name, and a null or empty name is shown as
                // "(default)". Items show their label.
                if (element instanceof Metadata) {
                    String category = ((Metadata) element).getCategory();
                    if (category == null || category.equals("")) {
                        category = "(default)";
                    }
                    return category;
                } else if (element instanceof Metadataitem) {
                    Metadataitem metaData = (Metadataitem) element;
                    return metaData.getLabel();
                }
                // Elements of any other type get no text, so the pattern filter matches them
                // against null.
                return null;
            }
        });
        
        valueColumn = new TreeViewerColumn(metaDataTree, SWT.LEFT);
        valueColumn.getColumn().setWidth(250);
        valueColumn.getColumn().setText("Value");
        
        // The value column's text comes entirely from MetaDataLabelProvider.
        valueColumn.setLabelProvider(new MetaDataLabelProvider());
    }
    
    /**
     * Saves the column size of tree.
     */
    protected void saveState() {
        // Assumes that the tree has at least two columns, with the key column at index 0 and the
        // value column at index 1.
        settings.put(KEY_COLUMN_WIDTH, metaDataTree.getTree().getColumn(0)
                .getWidth());
        settings.put(VALUE_COLUMN_WIDTH, metaDataTree.getTree().getColumn(1)
                .getWidth());
    }
    
    /**
     * Restores the column size of tree.
     * 
     */
    protected void restoreState() {
        // The first time the page opens, no widths are stored. IDialogSettings.getInt then throws
        // NumberFormatException, and the 250-pixel defaults remain. If only the second key is
        // missing, the key column is restored and the value column keeps its default.
        if (settings != null) {
            try {
                metaDataTree.getTree().getColumn(0)
                        .setWidth(settings.getInt(KEY_COLUMN_WIDTH));
                metaDataTree.getTree().getColumn(1)
                        .setWidth(settings.getInt(VALUE_COLUMN_WIDTH));
            } catch (NumberFormatException e) {
                // no problem just use the default
            }
        }
    }
    
    /**
     * Creates the actions and their key bindings.
     */
    protected void makeActions() {
        // Each action gets the workbench window and this page.
        deleteMetaDataAction = new DeleteMetaDataAction(
                getSite().getWorkbenchWindow(), this);
        
        editMetaDataAction = new EditMetaDataAction(getSite()
                .getWorkbenchWindow(), this);
        moveDownMetaDataItemAction = new MoveDownMetaDataItemAction(
                getSite().getWorkbenchWindow(), this);
        moveUpMetaDataItemAction = new MoveUpMetaDataItemAction(getSite()
                .getWorkbenchWindow(), this);
        newMetaDataItemAction = new NewMetaDataItemAction(getSite()
                .getWorkbenchWindow(), this);
        newCategoryAction = new NewCategoryAction(getSite()
                .getWorkbenchWindow(), this);
        copyMetadataAction = new CopyMetadataAction(getSite().getWorkbenchWindow(), this);
        pasteMetadataAction = new PasteMetadataAction(getSite().getWorkbenchWindow(), this);
        
        metaDataTree.getControl().addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Delete works only with no modifier held. F2 works with any modifier. Copy and
                // paste need Ctrl as the only modifier, so Ctrl+Shift+C does nothing. SWT reports
                // letter key codes in lower case, hence 'c' and 'v'.
                if (e.character == SWT.DEL && e.stateMask == 0) {
                    deleteMetaDataAction.run();
                }
                if (e.keyCode == SWT.F2) {
                    editMetaDataAction.run();
                }
                if ((e.stateMask == SWT.CTRL) && (e.keyCode == 'c')) {
                    copyMetadataAction.run();
                }
                if ((e.stateMask == SWT.CTRL) && (e.keyCode == 'v')) {
                    pasteMetadataAction.run();
                }
            }
        });
        
        // Sets the initial state. No selection has normally arrived yet, so Edit, Delete, Up and
        // Down start disabled, and Add keeps its default enabled state.
        checkButtonState();
    }
    
    /**
     * Creates the context menu and handling.
     * 
     * @return the context menu
     */
    protected MenuManager makeContextMenu() {
        // Order: a New submenu (category, item), the empty op and show groups, copy/paste,
        // edit/delete, up/down, then the standard additions slot for contributions.
        final MenuManager manager = new MenuManager();
        
        // context menu
        manager.add(new GroupMarker("newGroup"));
        // Gives the submenu the workbench's standard New id.
        MenuManager newMenu = new MenuManager("New", ActionFactory.NEW.getId());
        newMenu.add(newCategoryAction);
        newMenu.add(newMetaDataItemAction);

        manager.appendToGroup("newGroup", newMenu);
        
        manager.add(new Separator());
        manager.add(new GroupMarker("op"));
        manager.add(new GroupMarker("show"));
        manager.add(new Separator("editSep"));
        manager.add(new GroupMarker("edit_actions"));
        manager.appendToGroup("edit_actions", copyMetadataAction);
        manager.appendToGroup("edit_actions", pasteMetadataAction);
        manager.add(new Separator());
        manager.add(new GroupMarker("edit"));
        manager.appendToGroup("edit", editMetaDataAction);
        manager.appendToGroup("edit", deleteMetaDataAction);
        manager.add(new Separator());
        manager.add(moveUpMetaDataItemAction);
        manager.add(moveDownMetaDataItemAction);
        manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        
        return manager;
    }
    
    /**
     * Enables/Disables the Up/Down/Edit/Delete buttons depending of size and
     * position .
     * 
     */
    protected void checkButtonState() {
        // A BasicEditorInput that cannot be modified disables all five buttons and returns,
        // ignoring the selection. Other input types skip this check.
        if (getEditorInput() instanceof BasicEditorInput) {
            if (!((BasicEditorInput) getEditorInput()).canModify()) {
                addButton.setEnabled(false);
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
                upButton.setEnabled(false);
                downButton.setEnabled(false);
                return;
            }
        }
        
        // Add is enabled by any non-empty selection. With an empty selection, the last branch
        // leaves Add in whatever state it had.
        if (selection != null && !selection.isEmpty()) {
            addButton.setEnabled(true);
            if (selection.getFirstElement() instanceof Metadataitem) {
                final Metadataitem metaDataItem = (Metadataitem) selection
                        .getFirstElement();
                final Metadata parent = metaDataItem.getMetadata();
                // Up/Down depend on the item's index among its siblings. For example, with three
                // items, index 0 gives Up off and Down on, index 2 gives Up on and Down off, and a
                // single item has both off.
                final int pos = parent.getMetadataitems().indexOf(metaDataItem);
                
                if (pos == 0) {
                    upButton.setEnabled(false);
                    
                } else {
                    upButton.setEnabled(true);
                }
                
                if ((parent.getMetadataitems().size() - 1) == pos) {
                    downButton.setEnabled(false);
                    
                } else {
                    downButton.setEnabled(true);
                }
                
                editButton.setEnabled(true);
                deleteButton.setEnabled(true);
                // Items of a model-config category are read-only, so all five buttons are turned
                // off after the positional checks.
                if (ModelConfigUtil.isModelConfigCategory(parent)) {
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    upButton.setEnabled(false);
                    downButton.setEnabled(false);
                    addButton.setEnabled(false);
                }
            } else {
                // Only the first element of a multi-selection decides the state.
                if (selection.getFirstElement() instanceof Metadata) {
                    final Metadata metaData = (Metadata) selection.getFirstElement();
                    
                    // A category with a null or empty name cannot be edited (renamed) but can be deleted.
                    editButton.setEnabled(metaData.getCategory() != null && !metaData.getCategory().equals(""));
                    deleteButton.setEnabled(true);
                    if (ModelConfigUtil.isModelConfigCategory(metaData)) {
                        editButton.setEnabled(false);
                        deleteButton.setEnabled(false);
                        upButton.setEnabled(false);
                        downButton.setEnabled(false);
                    }
                }
                // Categories can never be moved, so Up and Down are turned off for any selection
                // whose first element is not an item.
                upButton.setEnabled(false);
                downButton.setEnabled(false);
            }
        } else {
            // Nothing is selected. Add keeps its previous state.
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
            upButton.setEnabled(false);
            downButton.setEnabled(false);
        }
    }
    
    @Override
    public void refresh() {
        // asyncExec defers the work to the UI thread after the current event. Callers off that
        // thread can therefore use refresh, and the tree and buttons update together.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                metaDataTree.refresh();
                checkButtonState();
            }
        });
    }
    
    @Override
    public void setFocus() {
        metaDataTree.getControl().setFocus();
    }
    
    /**
     * @see de.vw.exam.client.report.manager.editors.ISelectableEditorPage#selectObject(java.lang.Object)
     * 
     */
    @Override
    public void selectObject(Object object) {
        // The object must be a Metadataitem or a Metadata. Anything else fails the cast. An item's
        // parent category is expanded, while a category expands itself to show its children.
        if (object instanceof Metadataitem) {
            expand(((Metadataitem) object).getMetadata());
        } else {
            expand((Metadata) object);
        }
        // The second argument reveals the element by scrolling it into view.
        metaDataTree.setSelection(new StructuredSelection(object), true);
        metaDataTree.getTree().setFocus();
    }
    
    /**
     * Recurses to the top-most parent first, so expansion runs from the root down. Each ancestor
     * is then expanded one level, which makes the path to the target visible.
     */
    private void expand(Metadata data) {
        if (data.getParent() != null) {
            expand(data.getParent());
        }
        metaDataTree.expandToLevel(data, 1);
    }
    
    /**
     * The filters come from the report-manager filter service, cast to its concrete type. They are
     * added after the input is set in createFormContent.
     */
    protected ViewerFilter[] getFilters() {
        ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager
                .getFilterService();
        return svc.getTestMetadataFilter();
    }
    
}
