/*
 * Builds a master-details block for a test case. The master is a table of the test case's
 * subtests, each with an icon for its valuation, and the details part shows an editor page chosen
 * by the selected subtest's class. Table selections are passed to the managed form, which drives
 * the details part. The split orientation is kept in the plug-in's dialog settings:
 * createMasterPart restores it, and the two toolbar actions save it when the user switches.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Block to input the Subtests.
 * 
 */
public class SubtestBlock extends MasterDetailsBlock {

    /**
     * Dialog settings section that holds this block's preferences; it is created the first time it
     * is needed.
     */
    private static final String SUBTEST_EDITOR_PAGE_SECTION = "de.vw.exam.client.report.manager.subtestEditorPage.propertySection"; //$NON-NLS-1$
    /**
     * Key under which the sash orientation is stored as an SWT orientation constant.
     */
    private static final String SASH_ORIENTATION = "de.vw.exam.client.report.manager.subtestEditorPage.sashOrientation"; //$NON-NLS-1$

    protected final FormPage page;
    private TableViewer viewer;
    /**
     * Set in createMasterPart, which is why the toolbar actions and restoreSashOrientation check
     * it for null.
     */
    private IDialogSettings settings;

    /**
     * Default Contructor.
     * 
     * @param page
     *            Container editor page.
     */
    public SubtestBlock(FormPage page) {
        this.page = page;
    }

    /**
     * Content provider for the Subtest Block.
     * 
     * 
     */
    class SubtestContentProvider implements IStructuredContentProvider {

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
         */
        public Object[] getElements(Object inputElement) {
            // Returns the subtests only when the input is a TestCaseEditorInput; any other input
            // gives an empty table.
            if (inputElement instanceof TestCaseEditorInput) {
                TestCaseEditorInput input = (TestCaseEditorInput) page.getEditor().getEditorInput();
                return input.getSubTests();
            } else {
                return new Object[0];
            }
        }

        // nothing to do
        public void dispose() {
        }

        // nothing to do
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }
    }

    /**
     * Label provider of the Subtest Block.
     * 
     * 
     */
    protected static class SubtestLabelProvider extends LabelProvider implements ITableLabelProvider {

        /**
         * Every column shows the subtest's name.
         */
        public String getColumnText(Object obj, int index) {
            return ((Subtest) obj).getName();
        }

        /**
         * Maps the subtest's valuation to an icon path and loads that icon through the plug-in
         * activator. A valuation outside the five handled values throws
         * UnsupportedOperationException, and an object that is not a subtest gets no image.
         */
        public Image getColumnImage(Object obj, int index) {

            if (obj instanceof Subtest) {
                Subtest s = (Subtest) obj;
                String imageKey = "icons/obj16/subtest_info.gif"; //$NON-NLS-1$
                switch (s.getValuation()) {
                case INFO:
                    imageKey = "icons/obj16/subtest_info.gif"; //$NON-NLS-1$
                    break;
                case PASS:
                    imageKey = "icons/obj16/subtest_pass.gif"; //$NON-NLS-1$
                    break;
                case OPEN:
                    imageKey = "icons/obj16/subtest_open.gif"; //$NON-NLS-1$
                    break;
                case FAIL:
                    imageKey = "icons/obj16/subtest_fail.gif"; //$NON-NLS-1$
                    break;
                case ERROR:
                    imageKey = "icons/obj16/subtest_error.gif"; //$NON-NLS-1$
                    break;
                default:
                    throw new UnsupportedOperationException();
                }
                return Activator.getDefault().getImage(imageKey);
            }

            return null;
        }
    }

    /**
     * Makes sure the settings section exists, builds the section holding the subtest table, and
     * connects the table to the form. It ends by applying the stored sash orientation and
     * reflowing the form.
     */
    protected void createMasterPart(final IManagedForm managedForm, Composite parent) {

        // dialog settings
        IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
        this.settings = workbenchSettings.getSection(SUBTEST_EDITOR_PAGE_SECTION);
        if (this.settings == null) {
            // When the section is missing it is created here, so settings is not null after this
            // point.
            this.settings = workbenchSettings.addNewSection(SUBTEST_EDITOR_PAGE_SECTION);
        }

        // creates controls
        FormToolkit toolkit = managedForm.getToolkit();
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
        section.setText("All SubTests"); //$NON-NLS-1$
        section.setDescription("Shows all Subtests for this TestCase."); //$NON-NLS-1$
        section.marginWidth = 10;
        section.marginHeight = 5;
        Composite client = toolkit.createComposite(section, Section.EXPANDED);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        client.setLayout(layout);
        Table t = toolkit.createTable(client, SWT.NULL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 20;
        gd.widthHint = 100;
        t.setLayoutData(gd);
        toolkit.paintBordersFor(client);
        section.setClient(client);
        // Adds the SectionPart to the managed form so that selections can be fired with it as
        // their source.
        final SectionPart spart = new SectionPart(section);
        managedForm.addPart(spart);

        this.viewer = new TableViewer(t);
        // Tags the table with a name in its widget data under the key "name".
        this.viewer.getTable().setData("name", "subtestViewer");
        this.viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                // Passing the selection through the managed form lets the details part switch to
                // the page registered for the selected element's class.
                managedForm.fireSelectionChanged(spart, event.getSelection());
            }
        });
        this.viewer.setContentProvider(new SubtestContentProvider());
        this.viewer.setLabelProvider(new SubtestLabelProvider());
        // The input is set after both providers because setInput fetches the elements straight
        // away.
        this.viewer.setInput(this.page.getEditor().getEditorInput());

        ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager.getFilterService();
        // Takes the filters from the report manager's filter service; setFilters replaces any
        // filters already on the viewer.
        this.viewer.setFilters(svc.getSubtestFilter());

        // restore sash orientation
        this.sashForm.setOrientation(restoreSashOrientation());

        // forces the layout of the form to reflow
        managedForm.getForm().reflow(true);
    }

    /**
     * Adds two radio actions to the form toolbar, one for a horizontal and one for a vertical
     * split. Each one applies its orientation, reflows the form and stores the choice. Their
     * checked state comes from the sash form's orientation at the time this method runs.
     */
    protected void createToolBarActions(IManagedForm managedForm) {
        final ScrolledForm form = managedForm.getForm();

        Action haction = new Action(null, Action.AS_RADIO_BUTTON) {

            public void run() {
                sashForm.setOrientation(SWT.HORIZONTAL);
                form.reflow(true);
                // save sash orientation
                if (settings != null) {
                    settings.put(SASH_ORIENTATION, SWT.HORIZONTAL);
                }
            }
        };
        haction.setChecked(this.sashForm.getOrientation() == SWT.HORIZONTAL);
        haction.setToolTipText("Horizontal orientation"); //$NON-NLS-1$
        haction.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/th_horizontal.gif")); //$NON-NLS-1$

        Action vaction = new Action(null, Action.AS_RADIO_BUTTON) {

            public void run() {
                sashForm.setOrientation(SWT.VERTICAL);
                form.reflow(true);
                // save sash orientation
                if (settings != null) {
                    settings.put(SASH_ORIENTATION, SWT.VERTICAL);
                }
            }
        };
        vaction.setChecked(this.sashForm.getOrientation() == SWT.VERTICAL);
        vaction.setToolTipText("Vertical orientation"); //$NON-NLS-1$
        vaction.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/elcl16/th_vertical.gif")); //$NON-NLS-1$

        form.getToolBarManager().add(haction);
        form.getToolBarManager().add(vaction);
    }

    /**
     * The details part picks a page by the selected object's class. TableSubtest and FreeSubtest
     * share FreeSubtestPage, which is told which class it serves.
     */
    protected void registerPages(DetailsPart det) {
        det.registerPage(TableSubtest.class, new FreeSubtestPage(TableSubtest.class));
        det.registerPage(FreeSubtest.class, new FreeSubtestPage(FreeSubtest.class));
        det.registerPage(NewSubtest.class, new NewSubtestPage());
        det.registerPage(CommentSubtest.class, new CommentSubtestPage());
        det.registerPage(SimpleSubtest.class, new SimpleSubtestPage());
    }

    /**
     * Refresh the input viewer.
     * 
     * @param s The subtest which needs a refresh.
     */
    public void refresh(Subtest s) {
        // Refreshes only the row of the given subtest, for example after its name or valuation
        // changes.
        this.viewer.refresh(s);
    }

    /**
     * Select an element inside the viewer.
     * 
     * @param object The element which should be selected.
     */
    public void select(Object object) {
        // Selects and reveals the element, which fires a selection event and so updates the
        // details part, then gives the table focus.
        this.viewer.setSelection(new StructuredSelection(object), true);
        this.viewer.getTable().setFocus();
    }

    /**
     * Defaults to HORIZONTAL. getInt throws NumberFormatException when the key has no value or a
     * value that is not a number, and the catch then keeps the default. The actions only ever
     * store SWT.HORIZONTAL or SWT.VERTICAL.
     */
    private int restoreSashOrientation() {
        int orientation = SWT.HORIZONTAL;
        if (this.settings != null) {
            try {
                orientation = this.settings.getInt(SASH_ORIENTATION);
            } catch (NumberFormatException ex) {
                // nothing to do
            }
        }
        return orientation;
    }
}
