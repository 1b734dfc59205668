/*
 * Wizard page gathering the query parameters: the element to search for, the report project and a
 * result limit. The element comes from the first item of the initial selection or from a tree
 * selection dialog. It is kept only if it is a test case, admin case or test suite transfer
 * object, legacy or not, and is shown in a label with a type icon. modifyText serves as the page's
 * validation, setting the error message and completion state. The wizard reads the parameters
 * through the getters on finish.
 */
package de.vw.exam.client.report.manager.search.modeller;

import de.vw.exam.client.common.ui.DialogFactory;
import de.vw.exam.client.common.ui.dialog.ElementTreeSelectionDialog;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.client.utilities.util.image.ImageConstants;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.shared.ws1.base.AdminCaseTO;
import de.vw.exam.shared.ws1.base.LegacyAdminCaseTO;
import de.vw.exam.shared.ws1.base.LegacyTestCaseTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.TestCaseTO;
import de.vw.exam.shared.ws1.base.TestSuiteTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SearchForResultsWizardPage extends AbstractReportmanagerWizardPage implements ModifyListener {

    /**
     * Limit shown initially, and returned by getLimit when the text is not a valid integer.
     */
    private static final int DEFAULT_LIMIT = 100; 
    private CLabel elementLabel;
    /**
     * Current element. It stays null until a supported element is set, which keeps the page
     * incomplete.
     */
    private ModelElementTO selectedElement;
    private Combo comboProject;
    private Text limit;
    /**
     * Page for reflecting the parameter settings of the query
     * 
     * @param pagename
     * @param selection
     */
    public SearchForResultsWizardPage(String pagename, IStructuredSelection selection) {
        super(pagename);
        Object o = selection.getFirstElement();
        // The controls do not exist yet, so setElement only stores the element;
        // createSelectElementPart displays it later.
        setElement(o);
        setTitle("Search For Results");
        setDescription("Search for corresponding results in ReportProject");
        setPageComplete(false);
    }
    
    @Override
    public void modifyText(ModifyEvent e) {
        if (comboProject.getItemCount() == 0) {
            setErrorMessage("No ReportProject found"); 
            setPageComplete(false); 
        } else if (selectedElement == null) { 
            setErrorMessage("Select an Element"); 
            setPageComplete(false); 
        } else {
            setErrorMessage(null); 
            setPageComplete(true); 
        }
    }

    @Override 
    public void createControl(Composite parent) {
        Composite container = new Composite(parent,SWT.NULL);
        GridLayout layout = new GridLayout();
        // Three columns: row one holds the element label, field and Select button; row two holds
        // the project label, combo and an empty filler label; row three holds the limit label and
        // text.
        layout.numColumns = 3; 
        container.setLayout(layout); 
        
        createSelectElementPart(container);
        
        Label l = new Label(container, SWT.NONE);
        l.setText("Report Project:"); 
        
        comboProject = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        comboProject.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        List<String> names = getProjectNames();
        comboProject.setItems(names.toArray(new String[names.size()])); 
        if (! names.isEmpty()) {
            comboProject.select(0); 
        } 
        
        // This empty label fills the third cell of the project row, so Limit: starts a new row.
        l = new Label(container, SWT.NONE);
        l = new Label(container, SWT.NONE);
        l.setText("Limit:");
        
        limit = new Text(container,  SWT.BORDER);
        limit.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        limit.setText(String.valueOf(DEFAULT_LIMIT)); 
        
        setControl(container); 
        RCPTools.setExamHelp(getControl(), getHelp());
        // Sets the initial error message and completion state once the combo exists, since
        // modifyText reads it.
        modifyText(null);
    }

    public Object getSelectedElement() {
        return selectedElement;
    }

    public String getReportProject() {
        // Reads the selected combo item. The read-only combo has its first project selected at
        // creation whenever any projects exist.
        return comboProject.getItem(comboProject.getSelectionIndex());
    }

    public int getLimit() {
        // A blank or non-numeric entry such as abc or ' 50' yields 100; negative numbers parse and
        // are returned as typed.
        try {
            return Integer.parseInt(limit.getText());
        } catch (NumberFormatException e) {
            return DEFAULT_LIMIT;
        }
    }

    /**
     * @param parent
     */
    protected void createSelectElementPart(Composite parent) {
        Label l = new Label(parent, SWT.NONE);
        l.setText("Element:");
        
        elementLabel = new CLabel(parent, SWT.BORDER); 
        elementLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        Button select = new Button(parent, SWT.PUSH);
        select.setText("Select...");
        select.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // A cancelled dialog returns null, leaving the current element and page state
                // unchanged.
                Object selectedObject = selectElement();
                if (selectedObject != null) {
                    setElement(selectedObject); 
                    modifyText(null); 
                } 
            }
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // Shows the element stored by the constructor, now that elementLabel exists.
        setElement(this.selectedElement);
    }

    @SuppressWarnings("unchecked")
    protected Object selectElement() {
        Object rVal = null;
        
        // Restricts the dialog to the same five kinds that setElement accepts.
        Set<ElementKind> filter = ElementKindUtil.getShownTypesTO(
                new ElementKind[] { 
                        ElementKind.TEST_SUITE, 
                        ElementKind.LEGACY_TEST_CASE, 
                        ElementKind.LEGACY_ADMIN_CASE, 
                        ElementKind.TEST_CASE, 
                        ElementKind.ADMIN_CASE
                        });
        
        ElementTreeSelectionDialog browser = DialogFactory.createElementTreeSelectionDialog(getShell(), 
                null, filter, false, this.getClass().getSimpleName());
        browser.setExcludeProjectIfUnambiguous(false);
        browser.setTitle("Select Element");
        if (selectedElement != null) {
            browser.setInitialSelection(selectedElement); 
         } 
        int button = browser.open();
        if (button == Window.OK) {
            // Only the first chosen item is used.
            rVal = browser.getFirstResult(); 
        } 
        return rVal;
    }

    /**
     * @param o
     */
    protected void setElement(Object o) {
        if( o instanceof TestCaseTO 
                || o instanceof LegacyTestCaseTO
                || o instanceof LegacyAdminCaseTO
                || o instanceof AdminCaseTO
                || o instanceof TestSuiteTO 
                ) {
            // Objects of other types are not stored, and selectedElement keeps its previous value.
            this.selectedElement = (ModelElementTO)o;
                    
        } 
        
        if (elementLabel ==  null) {
            return; 
        } 
        
        // A null argument clears both the display and the stored element.
        if (o == null) {
            elementLabel.setImage(null); 
            elementLabel.setText("");
            this.selectedElement = null; 
        } else {
            // The label shows the stored element's name, while the icon follows the type of the
            // argument.
            elementLabel.setText(selectedElement.getName().getDisplayText()); 
            if (o instanceof LegacyTestCaseTO) {
                elementLabel.setImage(ImageHelper.getImage(ImageConstants.LEGACY_TEST_CASE)); 
            } else if (o instanceof TestCaseTO) { 
                elementLabel.setImage(ImageHelper.getImage(ImageConstants.TEST_CASE));
            } else if (o instanceof LegacyAdminCaseTO) { 
                elementLabel.setImage(ImageHelper.getImage(ImageConstants.LEGACY_ADMINISTRATIVE_CASE)); 
            } else if (o instanceof AdminCaseTO) {
                elementLabel.setImage(ImageHelper.getImage(ImageConstants.ADMINISTRATIVE_CASE));
            } else if (o instanceof TestSuiteTO) { 
                elementLabel.setImage(ImageHelper.getImage(ImageConstants.TEST_SUITE));
            } 
        } 

    }

    private static List<String> getProjectNames() {
        List<String> projectnames = new ArrayList<String>();
        // Names keep the order returned by ProjectHelper, so the first project there becomes the
        // default choice.
        IReportProject[] projects = ProjectHelper.getProjects();
        for (IReportProject prj : projects) {
            projectnames.add(prj.convert().getName());
        } 
        return projectnames;
    } 
}
