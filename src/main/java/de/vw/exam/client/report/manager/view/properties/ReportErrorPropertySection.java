/*
 * Shows the errors of a selected Report or Test in a three-column table (name, time, test name)
 * inside a tabbed property-sheet form, and opens an error's test in an editor on double click.
 * refresh passes the first element of the current selection to the table. ErrorContentProvider
 * then reloads that Report or Test in a short database session to read its errors.
 * ErrorLabelProvider reloads each Error in its own session to produce each cell's text. Sorting by
 * name or time is done by TableColumnSorter subclasses, and nothing is written back to the model.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.common.ui.viewer.TableColumnSorter;
import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property Sheet Section listing the errors of a {@link Report }
 * or {@link Test }. Double clicking an error opens its test.
 */
public class ReportErrorPropertySection extends AbstractBasePropertySection {
    
    /**
     * LabelProvider for {@link TableViewer}s associated with {@link Error}s.
     * 
     */
    protected static class ErrorLabelProvider extends LabelProvider implements ITableLabelProvider {

        @Override
        public Image getColumnImage(final Object element, final int columnIndex) {
            // Only the first (Name) column gets the error icon; the other columns have no image.
            if (columnIndex == 0) {
                return Activator.getDefault().getImage(
                        "icons/view16/error_log_view.gif");
            }
            return null;
        }

        @Override
        public String getColumnText(final Object element, final int columnIndex) {
            // Non-Error elements give null text; for an Error, each call opens its own session, so
            // every cell costs one reload.
            if (element instanceof Error) {
                Error error = (Error) element;
                String result = "";
                DbSession session = error.getDbConnection().createSession();
                // Flushing at commit is turned off, as this session is only used for reading.
                session.setAutoFlushAtCommit(false);
                try {
                    session.beginTransaction();
                    // The reloaded Error replaces the passed one, so every getter below reads
                    // through this session.
                    error = error.reload(session);

                    // Column indexes follow the TableColumns created in createControls: 0 is Name,
                    // 1 is Time and 2 is Test; any other index gives an empty string.
                    switch (columnIndex) {
                    case 0:
                        result = error.getName();
                        break;
                    case 1:
                        result = TimeCalculator.getTimeString(error.getTime());
                        break;
                    case 2:
                        // An Error without a test leaves the Test cell as "".
                        if (error.getTest() != null) {
                            result = error.getTest().getName();    
                        }
                        break;
                    default:
                        break;
                    }

                } finally {
                    // The commit sits in finally, so the transaction ends even if reading a column
                    // throws.
                    session.commitTransaction();
                }
                return result;
            }
            return null;
        }

        public String getText(final Object element) {
            // Plain text for an element is its Name column.
            return getColumnText(element, 0);
        }
    }

    /**
     * A ReportManager-ErrorContentProvider
     *
     */
    protected static class ErrorContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(final Object inputElement) {
            // Any input other than a Report or Test, including null, yields this empty array and
            // leaves the table empty.
            Object[] ret = new Object[0];
            if (inputElement instanceof Report) {
                Report report = (Report) inputElement;
                DbSession session = report.getDbConnection().createSession();
                session.setAutoFlushAtCommit(false);
                try {
                    session.beginTransaction();
                    // The Report is reloaded in this session and its errors are copied to an array
                    // before commit; the label provider later reloads each Error again for
                    // display.
                    report = report.reload(session);
                    ret = report.getErrors().toArray();
                } finally {
                    session.commitTransaction();
                }
                return ret;
            } else if (inputElement instanceof Test) {
                Test test = (Test) inputElement;
                DbSession session = test.getDbConnection().createSession();
                session.setAutoFlushAtCommit(false);
                try {
                    session.beginTransaction();
                    // Same pattern as for a Report, but reading the Test's errors.
                    test = test.reload(session);
                    ret = test.getErrors().toArray();
                } finally {
                    session.commitTransaction();
                }
                return ret;
            }
            return ret;
        }

        /**
         * Nothing to release; elements are fetched fresh on every getElements call.
         */
        public void dispose() {
        }

        /**
         * No listener is attached to the input, so changes show only when the viewer refreshes or
         * gets a new input.
         */
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
        }

    }
	

    private Form                   form;
    private Section           	   section = null;		
    /**
     * Its input is set by refresh to the first selected element.
     */
    private TableViewer       	   errorTable;

    @Override
    public void createControls(final Composite parent,
            final TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage
            .getWidgetFactory();

        // create form view
        form = factory.createForm(parent);
        form.setText("Errors");
        GridLayout layout = new GridLayout();
        form.getBody().setLayout(layout);

        // add help
        addHelpActionToToolBarManager(form, this.getClass());
        // Same icon as the one shown in the table's first column.
        form.setImage(Activator.getDefault().getImage("icons/view16/error_log_view.gif"));
        form.updateToolBar();
        
        // create section
        section = factory.createSection(form
            .getBody(), ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
        section.setText("Report Errors");
        section
            .setDescription("All Errors for this Report");
        GridData twd = new GridData(SWT.FILL, SWT.FILL, true, true);
        section.setLayoutData(twd);
        
        // create section client
        Composite clientArea = factory.createComposite(section);
        clientArea.setLayout(new GridLayout());
        section.setClient(clientArea);
        clientArea.setLayoutData(new GridData(SWT.FILL));
        GridLayout gl = new GridLayout();
        layout.numColumns = 2;
        clientArea.setLayout(gl);
        factory.paintBordersFor(clientArea);
        
        // create error table
        errorTable = new TableViewer(clientArea, SWT.V_SCROLL
                | SWT.FULL_SELECTION);      

        Table reportTable = errorTable.getTable();
        reportTable.setHeaderVisible(true);
        reportTable.setLinesVisible(false); 
        // Marks the table so the forms toolkit border painter, enabled on clientArea above, draws
        // a text-style border around it.
        reportTable.setData("FormWidgetFactory.drawBorder", "textBorder");
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // A 50-pixel height hint keeps the preferred height small, while the fill and grab
        // settings still let the table grow with the section.
        gd.heightHint = 50;
        reportTable.setLayoutData(gd);

        // Column creation order must match the indexes used in ErrorLabelProvider.getColumnText.
        TableColumn reportColumn = new TableColumn(reportTable, SWT.NONE);
        reportColumn.setWidth(220);
        reportColumn.setText("Name");

        TableColumn timeColumn = new TableColumn(reportTable, SWT.NONE);
        timeColumn.setWidth(130);
        timeColumn.setText("Time");
        
        TableColumn pathColumn = new TableColumn(reportTable, SWT.NONE);
        pathColumn.setWidth(220);
        pathColumn.setText("Test");
        
        errorTable.setContentProvider(new ErrorContentProvider());
        errorTable.setLabelProvider(new ErrorLabelProvider());

        @SuppressWarnings("unused")
        TableColumnSorter sorterWell = new TableColumnSorter(
                errorTable, reportColumn) {
            @Override
            public int doCompare(final Viewer tableViewer, final Object e1,
                    final Object e2) {
                Error err1 = (Error) e1;
                Error err2 = (Error) e2;

                // Case-insensitive comparison, so for example "abc" and "ABC" compare as equal.
                return err1.getName().compareToIgnoreCase(err2.getName());
            }
        };

        TableColumnSorter sorter = new TableColumnSorter(errorTable,
                timeColumn) {
            @Override
            public int doCompare(final Viewer tableViewer, final Object e1,
                    final Object e2) {
                Error err1 = (Error) e1;
                Error err2 = (Error) e2;
                // Orders errors by their time values using the time's own compareTo.
                return err1.getTime().compareTo(err2.getTime());
            }
        };
        // Only the time column's sorter is activated here; the name sorter is only created.
        sorter.activate(1);
        
        // add input and listeners
        errorTable.setInput(null);
        
        
        /*
         * open selected object on double click
         */
        errorTable.addDoubleClickListener(event -> {
            // get selected Error
            if (!(event.getSelection() instanceof IStructuredSelection)) {
                // Double clicks whose selection is not structured are ignored.
                return;
            }
            
            Object node = ((IStructuredSelection) event.getSelection()).getFirstElement();
            
            if (!(node instanceof Error)) {
                // Only Error rows are handled; any other element does nothing.
                return;
            }
            
            // load error and open linked test
            Error error = (Error) node;
            DbSession session = error.getDbConnection().createSession();
            // Auto-close at commit is off; the finally block closes the session itself, whether or
            // not opening the editor fails.
            session.setAutoCloseAtCommit(false);
            session.setAutoFlushAtCommit(false);
            
            try {
                session.beginTransaction();
                error = error.reload(session);
                // An error without a test opens nothing, but the transaction is still committed.
                if (error.getTest() != null) {
                    TestCaseEditorInput input = new TestCaseEditorInput(error.getTest());
                    // The editor is opened while the transaction is active, using the test loaded
                    // through this session.
                    RCPTools.openEditor(input, "editor.report.testCase.nonRestricted");
                }
                session.commitTransaction();
            } catch (PartInitException e) {
                // A PartInitException from opening the editor is printed and skips the commit; the
                // finally block still closes the session.
                e.printStackTrace();
            } finally {
                    session.close();
            }
        });
    }
    
    /**
     * Nothing is written back, because the table is read-only.
     */
    @Override
    public void synchWidgetsToModel(final TypedEvent e) {
        // nothing to do here
    }
    
    /**
     * The table is filled through refresh and the content provider instead.
     */
    @Override
    public void synchModelToWidgets() {
        // nothing to do here
    }

    @Override
    public void refresh() {
        super.refresh();

        final ISelection incoming = getSelection();
        
        // process an incoming update, null is invalid selection
        if (incoming instanceof IStructuredSelection) {
            IStructuredSelection selection = (IStructuredSelection) incoming;
            Object treeNode = selection.getFirstElement();
            // Only the first selected element is shown, and any others are ignored; setting the
            // input makes the viewer fetch elements through ErrorContentProvider again.
            errorTable.setInput(treeNode);            
        }
    }
}
