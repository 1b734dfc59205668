/*
 * Builds a form-editor page that lists the report's statistic data items in a two-column, sortable
 * table with a label prefix filter, and connects Add, Edit and Delete to three actions.
 * createFormContent lays out the filter, the table and the buttons, then calls makeActions to
 * create the actions, the key bindings and the context menu. The table's selection is stored in
 * the selection field and passed to all three actions. checkButtonState works out which buttons
 * are enabled from that field and from whether the editor input may be modified. refresh and
 * selectObject let the actions and other callers update the table after the data changes.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.common.ui.viewer.TableColumnSorter;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.manager.editors.BasicEditorInput;
import de.vw.exam.client.report.manager.editors.ISelectableEditorPage;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.action.DeleteStatisticDataItemAction;
import de.vw.exam.client.report.manager.editors.action.EditStatisticDataItemAction;
import de.vw.exam.client.report.manager.editors.action.NewStatisticDataItemAction;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Editor page for the statistic data of the report.
 * 
 * 
 */
public class StatisticDataPage extends AbstractEditorPage implements ISelectableEditorPage {

    /**
     * Serves as the page id, the tab title and the form heading text.
     */
    public static final String STATISTICDATA_TAB = "StatisticData"; //$NON-NLS-1$

    protected TableViewer tableViewer;

    private Button addButton;
    private Button editButton;
    private Button deleteButton;

    protected Text filter;

    protected NewStatisticDataItemAction newStatisticDataItemAction;
    protected EditStatisticDataItemAction editStatisticDataItemAction;
    protected DeleteStatisticDataItemAction deleteStatisticDataItemAction;

    /**
     * Holds the last structured selection reported by the table. It is null until the first
     * selection event, and checkButtonState treats null like an empty selection.
     */
    protected StructuredSelection selection;

    /**
     * Supplies rows only when the viewer input is a ReportEditorInput; any other input gives an
     * empty table.
     */
    protected class StatisticDataContentProvider implements IStructuredContentProvider {
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof ReportEditorInput) {
                // Reads the data through the editor's current input rather than the inputElement
                // argument. The viewer input is set from the same getEditor().getEditorInput()
                // call, so in this setup both refer to the same input.
                ReportEditorInput input = (ReportEditorInput) getEditor().getEditorInput();
                return input.getStatisticData();
            } else {
                return new Object[0];
            }
        }

        public void dispose() {
            // empty
        }

        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            // empty
        }
    }

    protected static class StatisticDataLabelProvider extends LabelProvider implements ITableLabelProvider {

        /**
         * Column 0 shows the item's label and column 1 its value. These are the only two columns
         * the table creates.
         */
        public String getColumnText(Object obj, int index) {
            switch (index) {
            case 0:
                return ((Statisticdataitem) obj).getLabel();
            case 1:
                return ((Statisticdataitem) obj).getValue();
            }
            return null;
        }

        public Image getColumnImage(Object obj, int index) {
            return null;
        }
    }

    /**
     * Constructor.
     * 
     * @param editor The form editor.
     */
    public StatisticDataPage(FormEditor editor) {
        // Passes the tab constant as both the page id and the page title.
        super(editor, STATISTICDATA_TAB, STATISTICDATA_TAB);
    }

    /**
     * Builds the page from the top down: a heading with a help action, a section whose client is a
     * two-column grid, a filter row, the table and a button column, and finally the actions
     * through makeActions.
     */
    protected void createFormContent(IManagedForm managedForm) {
        final ScrolledForm form = managedForm.getForm();
        FormToolkit toolkit = managedForm.getToolkit();
        form.setText(STATISTICDATA_TAB);
        toolkit.decorateFormHeading(form.getForm());
        addHelpActionToToolBarManager(form, getClass());
        // Updates the toolbar after the help action is added, so the heading shows it.
        form.updateToolBar();

        form.getBody().setLayout(new GridLayout());
        form.getBody().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        Composite topclient = toolkit.createComposite(form.getBody(), Section.EXPANDED);
        topclient.setLayout(new GridLayout());
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        topclient.setLayoutData(gd);

        final Section section = toolkit.createSection(topclient, Section.NO_TITLE | Section.EXPANDED);
        section.setText("Statistic Data"); //$NON-NLS-1$
        section.setLayout(new GridLayout());
        section.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        final Composite client = toolkit.createComposite(section, Section.EXPANDED);
        GridLayout layout = new GridLayout();
        // The first row of this two-column grid holds the filter composite and an empty label; the
        // second row holds the table and the button column.
        layout.numColumns = 2;
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        client.setLayout(layout);
        section.setClient(client);
        toolkit.paintBordersFor(client);

        // create filter composite
        Composite filterClient = toolkit.createComposite(client, Section.EXPANDED);
        GridLayout filterLayout = new GridLayout();
        filterLayout.numColumns = 2;
        filterLayout.marginWidth = 2;
        filterLayout.marginHeight = 2;
        filterClient.setLayout(filterLayout);
        filterClient.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        toolkit.paintBordersFor(filterClient);

        Label filterLabel = toolkit.createLabel(filterClient, "Filter: "); //$NON-NLS-1$
        filterLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        // add filter
        this.filter = toolkit.createText(filterClient, "", SWT.SINGLE); //$NON-NLS-1$
        filter.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

        filter.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // Clearing the filters first makes each edit replace the previous filter instead
                // of adding another one. With empty text no filter is installed, so all items
                // show.
                tableViewer.resetFilters();
                // if there is a filter text
                if (!("".equals(filter.getText()))) { //$NON-NLS-1$
                    ViewerFilter f = new ViewerFilter() {

                        // Keeps an item when its lowercased label starts with the lowercased
                        // filter text. The text is read on every call, so the current field
                        // content is always used; for example "ab" keeps "Abc" but drops "cab".
                        public boolean select(Viewer viewer, Object parentElement, Object element) {
                            // test if the current element is matching the filter text
                            // -> match the start of the label
                            if (((Statisticdataitem) element).getLabel().toLowerCase().startsWith(filter.getText().toLowerCase())) {
                                return true;
                            }
                            return false;
                        }
                    };
                    tableViewer.setFilters(new ViewerFilter[]{f});
                }
            }
        });

        // Empty placeholder that fills the second cell of the filter row, so the table starts the
        // next row next to the button column.
        Label l = toolkit.createLabel(client, null);
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        this.tableViewer = new TableViewer(client, SWT.FULL_SELECTION);
        Table t = tableViewer.getTable();
        GridData gd1 = new GridData(GridData.FILL_BOTH);
        // Small size hints keep the table's preferred size low, and FILL_BOTH then lets it grow
        // into the space the section has.
        gd1.heightHint = 20;
        gd1.widthHint = 100;
        t.setLayoutData(gd1);
        t.setHeaderVisible(true);
        t.setLinesVisible(true);
        TableColumn labelCol = new TableColumn(t, SWT.LEFT);
        labelCol.setText("Label"); //$NON-NLS-1$
        labelCol.setWidth(250);
        new TableColumnSorter(tableViewer, labelCol, true) {

            // Orders rows by label with String.compareTo, which is case-sensitive. A pair that is
            // not made of two statistic data items compares as equal.
            protected int doCompare(Viewer v, Object e1, Object e2) {
                if (e1 instanceof Statisticdataitem && e2 instanceof Statisticdataitem) {
                    return ((Statisticdataitem) e1).getLabel().compareTo(((Statisticdataitem) e2).getLabel());
                }
                return 0;
            }
        };
        TableColumn valueCol = new TableColumn(t, SWT.LEFT);
        valueCol.setText("Value"); //$NON-NLS-1$
        valueCol.setWidth(250);
        new TableColumnSorter(tableViewer, valueCol, true) {

            // Compares values as strings, not numbers, so "10" sorts before "9".
            protected int doCompare(Viewer v, Object e1, Object e2) {
                if (e1 instanceof Statisticdataitem && e2 instanceof Statisticdataitem) {
                    return ((Statisticdataitem) e1).getValue().compareTo(((Statisticdataitem) e2).getValue());
                }
                return 0;
            }
        };

        tableViewer.setContentProvider(new StatisticDataContentProvider());
        tableViewer.setLabelProvider(new StatisticDataLabelProvider());
        // The input is set after both providers because setInput asks the content provider for the
        // elements straight away.
        tableViewer.setInput(getEditor().getEditorInput());

        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                // Only structured selections are stored; any other kind of selection leaves the
                // field and the actions unchanged.
                if (event.getSelection() instanceof StructuredSelection) {
                    // Selection is the selected TableRow Object
                    selection = (StructuredSelection) event.getSelection();
                    // Update Selection for every Action
                    newStatisticDataItemAction.selectionChanged(getEditor(), selection);
                    editStatisticDataItemAction.selectionChanged(getEditor(), selection);
                    deleteStatisticDataItemAction.selectionChanged(getEditor(), selection);
                    // Works out again whether Edit and Delete are enabled for the new selection.
                    checkButtonState();
                }
            }
        });

        tableViewer.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {
                // A double-click runs the edit action directly, whatever state the Edit button is
                // in.
                editStatisticDataItemAction.run();
            }
        });

        // The button column goes in the second cell of the table row; marginTop moves the buttons
        // down by 20 pixels.
        Composite buttonClient = toolkit.createComposite(client, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.marginTop = 20;
        buttonClient.setLayout(gl);
        gd = new GridData(GridData.BEGINNING, SWT.TOP, false, false);
        buttonClient.setLayoutData(gd);

        addButton = toolkit.createButton(buttonClient, "Add...", SWT.NONE); //$NON-NLS-1$
        addButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
        addButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                newStatisticDataItemAction.run();
            }
        });

        editButton = toolkit.createButton(buttonClient, "Edit...", SWT.NONE); //$NON-NLS-1$
        editButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
        editButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                editStatisticDataItemAction.run();
            }
        });
        deleteButton = toolkit.createButton(buttonClient, "Delete", SWT.NONE); //$NON-NLS-1$
        deleteButton.setLayoutData(new GridData(GridData.FILL, SWT.TOP, false, false));
        deleteButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                deleteStatisticDataItemAction.run();
            }
        });

        // Must run after the table and all buttons exist. makeActions attaches a listener to the
        // table control and ends with checkButtonState, which uses every button.
        makeActions();

        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), form, this);
    }

    /**
     * Creates the three actions for this page, binds keyboard shortcuts and a context menu on the
     * table, and sets the first button states. The selection, double-click, button and key
     * listeners all read the action fields, so they only work once this method has run.
     */
    private void makeActions() {
        this.newStatisticDataItemAction = new NewStatisticDataItemAction(getSite().getWorkbenchWindow(), this);
        this.editStatisticDataItemAction = new EditStatisticDataItemAction(getSite().getWorkbenchWindow(), this);
        this.deleteStatisticDataItemAction = new DeleteStatisticDataItemAction(getSite().getWorkbenchWindow(), this);
        this.tableViewer.getControl().addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent e) {
                // Character 127 with no modifier runs delete. The check is in keyReleased, so it
                // fires once per key release.
                if (e.character == 127 && e.stateMask == 0) {
                    deleteStatisticDataItemAction.run();
                }
                if (e.keyCode == SWT.F2) {
                    editStatisticDataItemAction.run();
                }
                if (e.keyCode == 'n' && e.stateMask == (SWT.CTRL | SWT.ALT)) { // ctrl + alt + n
                    newStatisticDataItemAction.run();
                }
            }
        });

        final MenuManager manager = new MenuManager("statisticdata"); //$NON-NLS-1$
        manager.add(this.newStatisticDataItemAction);
        manager.add(this.editStatisticDataItemAction);
        manager.add(this.deleteStatisticDataItemAction);
        // Named group markers and the "additions" separator give places where contributed menu
        // items can go.
        manager.add(new GroupMarker("op")); //$NON-NLS-1$
        manager.add(new GroupMarker("show")); //$NON-NLS-1$
        manager.add(new Separator("additions")); //$NON-NLS-1$

        final Menu menu = manager.createContextMenu(this.tableViewer.getControl());
        this.tableViewer.getControl().setMenu(menu);
        // Registering with the site lets the workbench add contributed items to this menu, with
        // the table viewer as the selection provider.
        getSite().registerContextMenu(manager, this.tableViewer);

        // set enabled status of the buttons
        checkButtonState();
    }

    /**
     * Disables all three buttons when the input is a BasicEditorInput that cannot be modified.
     * Otherwise Edit and Delete are enabled only when the first selected element is a
     * Statisticdataitem, and Add is left in whatever state it already has.
     */
    protected void checkButtonState() {
        if (getEditorInput() instanceof BasicEditorInput && !((BasicEditorInput) getEditorInput()).canModify()) {
            addButton.setEnabled(false);
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            if (selection != null && !selection.isEmpty()) {
                if (selection.getFirstElement() instanceof Statisticdataitem) {
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                } else {
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                }
            } else {
                editButton.setEnabled(false);
                deleteButton.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes the TableViewer and updates theButtons. Executes asyncron in display thread.
     * 
     */
    public void refresh() {
        // Runs later on the display thread through asyncExec, so any thread can call refresh. The
        // table is not yet refreshed when this method returns.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

            public void run() {
                tableViewer.refresh();
                checkButtonState();
            }
        });
    }

    /**
     * Select a object.
     * 
     * @param object Object to select.
     */
    public void selectObject(Object object) {
        // Selects and reveals the object; the selection event that follows updates the actions and
        // the buttons. Focus then moves to the table so its keyboard shortcuts apply.
        tableViewer.setSelection(new StructuredSelection(object), true);
        tableViewer.getTable().setFocus();
    }
}
