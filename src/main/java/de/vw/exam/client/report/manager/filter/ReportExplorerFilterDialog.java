/*
 * Lets the user create, delete and edit named report filters, and sets which one the report
 * explorer view uses. The constructor loads the filter list from the preference store, and the SWT
 * list shows the filter names in the same order, so one index addresses both. Selecting a name
 * makes initFilter copy that filter's excluded types, excluded valuations and test case search
 * settings into the check boxes and text field. Toggling a check box writes at once into the
 * selected ReportExplorerFilter through the two button maps. On OK all filters are saved, and the
 * selected one is stored as the active filter and handed to the view.
 */
package de.vw.exam.client.report.manager.filter;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class implements a dialog for managing report filters.
 */
public class ReportExplorerFilterDialog extends TrayDialog {

    /**
     * Left column of contentArea: the name list with the New and Remove buttons beside it.
     */
    private Composite filterComposite = null;

    private Composite contentArea = null;

    /**
     * Right column holding the three detail groups; it is enabled only while a filter is selected.
     */
    private Composite filterDetailsComposite = null;

    private Group valuationsGroup;

    private Group typeGroup;

    private Group testcaseGroup;

    /**
     * The list of user defined filters.
     */
    protected List filterList = null;

    private Button newFilterbutton = null;

    private Button removeFilterButton = null;

    private Button group;

    private Button test;

    private Button adminTest;

    private Button measuredata;

    private Button measurement;

    private Button measureview;

    private Button subtest;

    private Button attachment;

    private Button valuationError;

    private Button valuationFail;

    private Button valuationInfo;

    private Button valuationOpen;

    private Button valuationPass;

    private Text tcSearchString;

    private Button tcCaseSensitive;

    private Label filterLabel = null;

    /**
     * Links each of the eight type check boxes to the type it excludes; initFilter,
     * uncheckAllButtons, addFilter and removeFilter all look buttons up here. It is filled only
     * after the buttons exist, because the keys are the button objects.
     */
    private final Map<Button, FilterableTypeEnum> buttonTypeMap = new HashMap<Button, FilterableTypeEnum>();

    /**
     * Links each of the five valuation check boxes to the valuation it excludes; it is filled and
     * used the same way as buttonTypeMap.
     */
    private final Map<Button, ValuationEnum> buttonValuationMap = new HashMap<Button, ValuationEnum>();

    /**
     * This is the main list of filters.
     * 
     * <p>
     * Changes on the filterList are also applied to this list.
     * </p>
     */
    protected final java.util.List<ReportExplorerFilter> filters;

    /**
     * The user defined filter.
     */
    private ReportExplorerFilter filter = null;

    /**
     * The report explorer view.
     */
    protected final ReportExplorerView view;

    /**
     * Shared by all thirteen type and valuation check boxes but not the case-sensitive box.
     * getSelection already returns the new state, so checking a box adds its enum to the filter
     * and unchecking removes it.
     */
    private final SelectionListener buttonListener = new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent event) {
            // Only Button sources are handled, since the cast below needs a Button.
            if (event.getSource() instanceof Button) {
                Button button = (Button) event.getSource();
                if (button.getSelection()) {
                    addFilter(button);
                } else {
                    removeFilter(button);
                }
            }
        }
    };

    /**
     * Creates the filter dialog.
     * 
     * @param shell
     *            the shell for this dialog.
     * @param view
     *            the view to reset the filter.
     */
    public ReportExplorerFilterDialog(Shell shell, ReportExplorerView view) {
        // The filters are loaded here, before any widget exists, because createFilterComposite
        // fills the name list from this list.
        super(shell);
        this.view = view;
        this.filters = FilterHelper.deserializeFromPreferenceStore();
        // Resizable and maximizable
        int shellStyle = getShellStyle();
        // Adds the resize and maximize bits to the default style; it must run before the shell is
        // created to take effect.
        setShellStyle(shellStyle | SWT.RESIZE | SWT.MAX);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Configure Filters");
        newShell.setImage(Activator.getDefault().getImage("icons/elcl16/filter.gif"));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Root (parent): Neither Layout nor LayoutData are set here
        // SWT.NONE: transparent composite, SWT.BORDER would be visible

        this.contentArea = new Composite(parent, SWT.NONE);
        // Create the Layout of contentArea
        GridLayout layout = new GridLayout(2, false);// number of Columns
        // Dialog units are converted to pixels for the current font, so margins and spacing scale
        // with it.
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        this.contentArea.setLayout(layout);
        // Data for contentArea in Parent
        this.contentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Now create children of contentArea make two main components.
        createFilterComposite();
        // Both composites must be built before the maps are filled. If it ran the other way, every
        // key would still be null, the HashMap would keep only one null entry, and initFilter
        // could not find any box.
        createFilterDetailsGroup();

        // fill button maps here, see initFilter()
        this.buttonTypeMap.put(this.group, FilterableTypeEnum.GRP);
        this.buttonTypeMap.put(this.test, FilterableTypeEnum.TEST);
        this.buttonTypeMap.put(this.adminTest, FilterableTypeEnum.ADMINTEST);
        this.buttonTypeMap.put(this.subtest, FilterableTypeEnum.SUBTEST);
        this.buttonTypeMap.put(this.attachment, FilterableTypeEnum.ATTACHMENT);
        this.buttonTypeMap.put(this.measuredata, FilterableTypeEnum.MEASUREDATA);
        this.buttonTypeMap.put(this.measurement, FilterableTypeEnum.MEASUREMENT);
        this.buttonTypeMap.put(this.measureview, FilterableTypeEnum.MEASUREVIEW);

        // ERROR, INFO, OPEN, FAIL and PASS each get their own box, so each valuation maps to
        // exactly one button.
        this.buttonValuationMap.put(this.valuationError, ValuationEnum.ERROR);
        this.buttonValuationMap.put(this.valuationInfo, ValuationEnum.INFO);
        this.buttonValuationMap.put(this.valuationOpen, ValuationEnum.OPEN);
        this.buttonValuationMap.put(this.valuationFail, ValuationEnum.FAIL);
        this.buttonValuationMap.put(this.valuationPass, ValuationEnum.PASS);

        // Add the Help listener to the shell
        RCPTools.setExamHelp(this.contentArea, this);
        // Runs last because it needs every widget and both maps. The list starts with no
        // selection, so the dialog opens with the details disabled.
        initFilter();
        return this.contentArea;
    }

    /**
     * create filter list and buttons.
     */
    private void createFilterComposite() {
        // Two-column grid: the list fills the first column over two rows, and New and Remove are
        // stacked in the second.
        this.filterComposite = new Composite(this.contentArea, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.numColumns = 2;
        this.filterComposite.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Keeps the list at least 200 by 300 pixels, so it stays usable when the resizable shell
        // is made small.
        gd.minimumWidth = 200;
        gd.minimumHeight = 300;
        this.filterComposite.setLayoutData(gd);

        this.filterLabel = new Label(this.filterComposite, SWT.NONE);
        this.filterLabel.setText("User Filters:");
        gd = new GridData();
        gd.horizontalSpan = 2;
        this.filterLabel.setLayoutData(gd);

        this.filterList = new List(this.filterComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.verticalSpan = 2;

        this.filterList.setLayoutData(gd);
        // Names are added in list order, so list item i is filters.get(i). initFilter, Remove and
        // okPressed all rely on this parallel indexing.
        for (ReportExplorerFilter f : this.filters) {
            this.filterList.add(f.getName());
        }
        // Each time the user picks a name, the detail controls are reloaded from that filter.
        this.filterList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                initFilter();
            }
        });

        this.newFilterbutton = new Button(this.filterComposite, SWT.NONE);
        this.newFilterbutton.setText("New");
        gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        this.newFilterbutton.setLayoutData(gd);
        this.newFilterbutton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Prompts with the default text New Filter. The validator below keeps OK disabled
                // while the text is invalid.
                InputDialog id = new InputDialog(getShell(), "Add New Filter", "Select Filter Name", "New Filter",
                        new IInputValidator() {

                            // Rejects an empty name and any name equal to an existing list item.
                            // The check uses case-sensitive equals, so with New Filter present,
                            // new filter is accepted but the default text is not.
                            public String isValid(String newText) {
                                if (newText.length() == 0) {
                                    return "Name must not be empty";
                                }
                                for (int i = 0; i < ReportExplorerFilterDialog.this.filterList.getItemCount(); i++) {
                                    if (newText.equals(ReportExplorerFilterDialog.this.filterList.getItem(i))) {
                                        return "Name must be unique";
                                    }
                                }
                                return null;
                            }
                        });
                if (id.open() == Window.OK) {
                    // The name is appended to the list and a new empty filter to filters, so both
                    // grow by one and their indices stay aligned.
                    ReportExplorerFilterDialog.this.filterList.add(id.getValue());
                    ReportExplorerFilterDialog.this.filters.add(new ReportExplorerFilter(id.getValue()));

                    // The new entry is last in both sequences, so selecting the last item selects
                    // it. A programmatic select sends no selection event, which is why initFilter
                    // is called directly afterwards.
                    ReportExplorerFilterDialog.this.filterList.select(ReportExplorerFilterDialog.this.filterList
                            .getItemCount() - 1);
                    initFilter();
                }
            }
        });
        this.removeFilterButton = new Button(this.filterComposite, SWT.NONE);
        this.removeFilterButton.setText("Remove");
        gd = new GridData(SWT.CENTER, SWT.BEGINNING, false, false);
        this.removeFilterButton.setLayoutData(gd);
        this.removeFilterButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Is -1 when nothing is selected.
                int index = ReportExplorerFilterDialog.this.filterList.getSelectionIndex();
                try {
                    // With index -1, filters.get throws IndexOutOfBoundsException, which is caught
                    // below. Otherwise, if the filter being removed has the same name as the
                    // stored selected filter, both the stored choice and the view fall back to the
                    // default filter.
                    if (ReportExplorerFilterDialog.this.filters.get(index).getName().equals(
                            FilterHelper.getSelectedFilter().getName())) {
                        FilterHelper.saveSelectedFilter(FilterHelper.getDefaultFilter());

                        // The view is checked for null before use, so the dialog also works
                        // without a view.
                        if (view != null) {
                            ReportExplorerFilterDialog.this.view.setFilter(FilterHelper.getDefaultFilter());
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // no filter selected
                }
                // Removing at the same index from filters and from the list keeps them aligned.
                // With index -1 nothing is removed.
                if ((index >= 0)) {
                    ReportExplorerFilterDialog.this.filters.remove(index);
                    ReportExplorerFilterDialog.this.filterList.remove(index);
                }
                // Re-reads whatever selection the list now reports and enables or disables the
                // details to match.
                initFilter();
            }
        });
    }

    /**
     * create filter details in right side.
     */
    private void createFilterDetailsGroup() {
        // Stacks three groups vertically with 10 pixels between them: excluded types, excluded
        // valuations and the comment search.
        this.filterDetailsComposite = new Composite(this.contentArea, SWT.NONE);
        GridLayout gl = new GridLayout();
        gl.verticalSpacing = 10;
        this.filterDetailsComposite.setLayout(gl);
        this.filterDetailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // create Excluded Types
        this.typeGroup = new Group(this.filterDetailsComposite, SWT.NONE);
        this.typeGroup.setText("Excluded Types");
        this.typeGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // define layout
        GridLayout layout = new GridLayout(3, true);
        this.typeGroup.setLayout(layout);
        // add buttons
        this.group = new Button(this.typeGroup, SWT.CHECK);
        this.group.setText("Group");
        this.group.setImage(Activator.getDefault().getImage("icons/obj16/group.gif"));
        this.group.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        // Every type box shares buttonListener, which writes straight into the selected filter.
        this.group.addSelectionListener(this.buttonListener);

        this.test = new Button(this.typeGroup, SWT.CHECK);
        this.test.setText("Test");
        this.test.setImage(Activator.getDefault().getImage("icons/obj16/testcase.gif"));
        this.test.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.test.addSelectionListener(this.buttonListener);

        this.adminTest = new Button(this.typeGroup, SWT.CHECK);
        this.adminTest.setText("AdminTest");
        this.adminTest.setImage(Activator.getDefault().getImage("icons/obj16/administrativecase.gif"));
        this.adminTest.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.adminTest.addSelectionListener(this.buttonListener);

        // The only type box created without an image.
        this.subtest = new Button(this.typeGroup, SWT.CHECK);
        this.subtest.setText("Subtest");
        this.subtest.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.subtest.addSelectionListener(this.buttonListener);

        this.attachment = new Button(this.typeGroup, SWT.CHECK);
        this.attachment.setText("Attachment");
        this.attachment.setImage(Activator.getDefault().getImage("icons/obj16/attachment.gif"));
        this.attachment.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.attachment.addSelectionListener(this.buttonListener);

        this.measuredata = new Button(this.typeGroup, SWT.CHECK);
        this.measuredata.setText("Measuredata");
        this.measuredata.setImage(Activator.getDefault().getImage("icons/obj16/measuredata.gif"));
        this.measuredata.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.measuredata.addSelectionListener(this.buttonListener);

        this.measurement = new Button(this.typeGroup, SWT.CHECK);
        this.measurement.setText("Measurement");
        this.measurement.setImage(Activator.getDefault().getImage("icons/obj16/measurement.gif"));
        this.measurement.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.measurement.addSelectionListener(this.buttonListener);

        this.measureview = new Button(this.typeGroup, SWT.CHECK);
        this.measureview.setText("Measureview");
        this.measureview.setImage(Activator.getDefault().getImage("icons/obj16/measureview.gif"));
        this.measureview.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.measureview.addSelectionListener(this.buttonListener);

        // create Excluded Test Valuations
        this.valuationsGroup = new Group(this.filterDetailsComposite, SWT.NONE);
        this.valuationsGroup.setText("Excluded Test Valuations");
        this.valuationsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // define layout
        GridLayout valuationsLayout = new GridLayout(4, true);
        this.valuationsGroup.setLayout(valuationsLayout);
        // add buttons
        this.valuationError = new Button(this.valuationsGroup, SWT.CHECK);
        this.valuationError.setText("Error");
        this.valuationError.setImage(Activator.getDefault().getImage("icons/obj16/subtest_error.gif"));
        this.valuationError.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.valuationError.addSelectionListener(this.buttonListener);

        this.valuationFail = new Button(this.valuationsGroup, SWT.CHECK);
        this.valuationFail.setText("Fail");
        this.valuationFail.setImage(Activator.getDefault().getImage("icons/obj16/subtest_fail.gif"));
        this.valuationFail.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.valuationFail.addSelectionListener(this.buttonListener);

        this.valuationInfo = new Button(this.valuationsGroup, SWT.CHECK);
        this.valuationInfo.setText("Info");
        this.valuationInfo.setImage(Activator.getDefault().getImage("icons/obj16/subtest_info.gif"));
        this.valuationInfo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.valuationInfo.addSelectionListener(this.buttonListener);

        this.valuationOpen = new Button(this.valuationsGroup, SWT.CHECK);
        this.valuationOpen.setText("Open");
        this.valuationOpen.setImage(Activator.getDefault().getImage("icons/obj16/subtest_open.gif"));
        this.valuationOpen.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.valuationOpen.addSelectionListener(this.buttonListener);

        this.valuationPass = new Button(this.valuationsGroup, SWT.CHECK);
        this.valuationPass.setText("Pass");
        this.valuationPass.setImage(Activator.getDefault().getImage("icons/obj16/subtest_pass.gif"));
        this.valuationPass.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
        this.valuationPass.addSelectionListener(this.buttonListener);

        // create metadata filter for test cases
        this.testcaseGroup = new Group(this.filterDetailsComposite, SWT.NONE);
        this.testcaseGroup.setText("Included TestCase Comment");
        this.testcaseGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // define layout
        GridLayout testcaseLayout = new GridLayout(2, false);
        this.testcaseGroup.setLayout(testcaseLayout);
        // add Label and textfield for search
        Label searchString = new Label(this.testcaseGroup, SWT.NONE);
        searchString.setText("Search String");
        searchString.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        this.tcSearchString = new Text(this.testcaseGroup, SWT.BORDER);
        this.tcSearchString.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // The search text is written to the filter when the field loses focus or OK is pressed,
        // not on every keystroke.
        this.tcSearchString.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                modifyTestCaseFilter();
            }
        });
        // add Checkbox for case Sensitive in usage of filter
        this.tcCaseSensitive = new Button(this.testcaseGroup, SWT.CHECK);
        this.tcCaseSensitive.setText("Case Sensitive");
        GridData gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        gd.horizontalSpan = 2;
        this.tcCaseSensitive.setLayoutData(gd);
        // Toggling case sensitivity also writes the current search text, because
        // modifyTestCaseFilter always writes both values together.
        this.tcCaseSensitive.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                modifyTestCaseFilter();
            }
        });
    }

    /**
     * initialize the filter details from the selected user filter.
     */
    protected void initFilter() {
        // Clears every box first, so boxes from the previously shown filter do not stay checked;
        // below, only boxes present in the new filter are set again.
        uncheckAllButtons();
        // A selection index of -1 means no filter is selected, and then every editing control is
        // disabled.
        boolean active = this.filterList.getSelectionIndex() >= 0;
        this.removeFilterButton.setEnabled(active);
        // The composite, both groups and every child are each disabled, so no box can change
        // this.filter while no list entry is selected.
        this.filterDetailsComposite.setEnabled(active);
        this.typeGroup.setEnabled(active);
        this.group.setEnabled(active);
        this.test.setEnabled(active);
        this.adminTest.setEnabled(active);
        this.measuredata.setEnabled(active);
        this.measurement.setEnabled(active);
        this.measureview.setEnabled(active);
        this.subtest.setEnabled(active);
        this.attachment.setEnabled(active);
        this.valuationsGroup.setEnabled(active);
        this.valuationError.setEnabled(active);
        this.valuationFail.setEnabled(active);
        this.valuationInfo.setEnabled(active);
        this.valuationOpen.setEnabled(active);
        this.valuationPass.setEnabled(active);
        this.tcSearchString.setEnabled(active);
        this.tcCaseSensitive.setEnabled(active);
        // With nothing selected the method stops here. this.filter keeps its previous value, and
        // the search text field keeps its old text, which uncheckAllButtons does not clear.
        if (!active) {
            return;
        }
        // Relies on the parallel indexing of filterList and filters.
        this.filter = this.filters.get(this.filterList.getSelectionIndex());
        // For each excluded type, scans the map and checks the box mapped to it. setSelection
        // sends no selection event, so buttonListener does not add the type again.
        for (FilterableTypeEnum type : this.filter.getTypeFilter()) {
            for (Button b : this.buttonTypeMap.keySet()) {
                if (type.equals(this.buttonTypeMap.get(b))) {
                    b.setSelection(true);
                }
            }
        }
        for (ValuationEnum valuation : this.filter.getValuationFilter()) {
            for (Button b : this.buttonValuationMap.keySet()) {
                if (valuation.equals(this.buttonValuationMap.get(b))) {
                    b.setSelection(true);
                }
            }
        }
        // Loads the search text and case flag from the filter, so the fields show that filter's
        // stored values.
        TestCaseFilter testCaseFilter = this.filter.getTestCaseFilter();
        this.tcSearchString.setText(testCaseFilter.getSearchString());
        this.tcCaseSensitive.setSelection(testCaseFilter.isCaseSensitive());
    }

    /**
     * Clears all thirteen mapped boxes and the case-sensitive box; the search text is set
     * separately by initFilter.
     */
    private void uncheckAllButtons() {
        for (Button b : this.buttonTypeMap.keySet()) {
            b.setSelection(false);
        }
        for (Button b : this.buttonValuationMap.keySet()) {
            b.setSelection(false);
        }
        this.tcCaseSensitive.setSelection(false);
    }

    @Override
    protected void okPressed() {
        // Writes the text field into the selected filter, so text typed without leaving the field
        // is kept. It is skipped when nothing is selected, because this.filter would not belong to
        // a selected entry.
        if (this.filterList.getSelectionIndex() >= 0) {
            modifyTestCaseFilter();
        }
        // The whole list is saved even when no filter is selected, so additions and removals
        // persist.
        FilterHelper.serializeToPreferenceStore(this.filters);
        try {
            // With no selection the index is -1, get throws, and the exception is swallowed. The
            // stored selected filter and the view then stay unchanged while the dialog still
            // closes.
            ReportExplorerFilter f = this.filters.get(this.filterList.getSelectionIndex());
            FilterHelper.saveSelectedFilter(f);
            this.view.setFilter(f);
        } catch (IndexOutOfBoundsException e) {
            // Do nothing
        }
        // Closes the dialog with the OK return code.
        super.okPressed();
    }

    /**
     * Add the filter depending on the checked type button to the selected
     * filter object.
     * 
     * @param button
     *            the button that was selected.
     */
    protected void addFilter(Button button) {
        // Each button is in at most one map, so exactly one branch applies. this.filter is the
        // entry that initFilter loaded, because the boxes are enabled only while a filter is
        // selected.
        if (this.buttonTypeMap.containsKey(button)) {
            this.filter.addFilterableType(this.buttonTypeMap.get(button));
        }
        if (this.buttonValuationMap.containsKey(button)) {
            this.filter.addValuation(this.buttonValuationMap.get(button));
        }
    }

    /**
     * Remove the filter depending on the unchecked type button from the
     * selected filter object.
     * 
     * @param button
     *            the button thats was deselected.
     */
    protected void removeFilter(Button button) {
        // Mirrors addFilter: the mapped type or valuation is removed from the selected filter.
        if (this.buttonTypeMap.containsKey(button)) {
            this.filter.removeFilterableType(this.buttonTypeMap.get(button));
        }
        if (this.buttonValuationMap.containsKey(button)) {
            this.filter.removeValuation(this.buttonValuationMap.get(button));
        }
    }

    /**
     * Modify the filter depending on the test case filter settings.
     */
    protected void modifyTestCaseFilter() {
        // Both setters clear the generated-pattern flag in TestCaseFilter, so the next find or
        // getSearchPattern call rebuilds the regular expression from the new text and case mode.
        this.filter.getTestCaseFilter().setCaseSensitive(this.tcCaseSensitive.getSelection());
        this.filter.getTestCaseFilter().setSearchString(this.tcSearchString.getText());
    }

}
