/*
 * Shows and edits the database connection settings of one selected report project, stored as
 * string keys in the project's configuration file through ProjectConfigurationHelper. setInput
 * must run first to set the project. refresh then reads every key into the widgets, and focusLost
 * writes the one widget that lost focus back under its key. While the project is open the fields
 * are locked: refresh disables the type combo and focusGained makes text fields read-only. The
 * password is decrypted for display and encrypted again before it is stored, both through
 * DbFactory, and Escape reloads all fields from the file.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class DatabaseSection extends AbstractBasePropertySection implements FocusListener, KeyListener
{
	
    /**
     * Set by setInput and null when the selection isn't exactly one element; every read and write
     * of the configuration goes through it.
     */
    private IProject project;
    
    private Form form;
    
    private CCombo dbType;
    
    private Text host;
    
    private Text port;
    
    private Text schema;
    
    private Text serviceOrSID;
    
    /**
     * Its caption depends on the database kind and is set in refresh, so it is created empty.
     */
    private Label serviceOrSIDLabel;
    
    private Text username;
    
    private Text password;
    
    /**
     * Builds the form header and toolbar, then the field grid; the widgets exist only after this,
     * so refresh must not run earlier.
     */
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
    {
        super.createControls(parent, aTabbedPropertySheetPage);
        TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage.getWidgetFactory();
        this.form = factory.createForm(parent);
        this.form.setText("Report Project");
        this.form.setImage(Activator.getDefault().getImage("icons/obj16/reportproject.gif"));
        this.form.getBody().setLayout(new TableWrapLayout());
        addHelpActionToToolBarManager(this.form, getClass());
        this.form.updateToolBar();
        createDatabaseSection(factory);
    }
    
    private void createDatabaseSection(TabbedPropertySheetWidgetFactory aFactory)
    {
        Section section = aFactory.createSection(this.form.getBody(), Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Database");
        
        TableWrapData twd = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
        section.setLayoutData(twd);
        Composite clientArea = aFactory.createComposite(section);
        clientArea.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
        GridLayout layout = new GridLayout();
        // Three columns: each label takes one cell and each input spans the other two, so every
        // field sits on its own row.
        layout.numColumns = 3;
        layout.makeColumnsEqualWidth = false;
        clientArea.setLayout(layout);
        section.setClient(clientArea);
        aFactory.paintBordersFor(clientArea);

        Label label = aFactory.createLabel(clientArea, "Type:");
        label.setLayoutData(new GridData());
        this.dbType = aFactory.createCCombo(clientArea);
        this.dbType.setItems(DbKind.getUserStrings());
        this.dbType.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        // Each input sends focus and key events to this section: focus drives locking and saving,
        // and the key listener handles Escape.
        this.dbType.addFocusListener(this);
        this.dbType.addKeyListener(this);
        
        label = aFactory.createLabel(clientArea, "Host:");
        label.setLayoutData(new GridData());
        this.host = aFactory.createText(clientArea, null);
        this.host.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        this.host.addFocusListener(this);
        this.host.addKeyListener(this);

        label = aFactory.createLabel(clientArea, "Port:");
        label.setLayoutData(new GridData());
        this.port = aFactory.createText(clientArea, null);
        this.port.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        this.port.addFocusListener(this);
        this.port.addKeyListener(this);
        
        this.serviceOrSIDLabel = aFactory.createLabel(clientArea, "");
        this.serviceOrSIDLabel.setLayoutData(new GridData());
        this.serviceOrSID = aFactory.createText(clientArea, null);
        this.serviceOrSID.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        this.serviceOrSID.addFocusListener(this);
        this.serviceOrSID.addKeyListener(this);

        label = aFactory.createLabel(clientArea, "Schema:");
        label.setLayoutData(new GridData());
        this.schema = aFactory.createText(clientArea, null);
        this.schema.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        this.schema.addFocusListener(this);
        this.schema.addKeyListener(this);
        
        label = aFactory.createLabel(clientArea, "Username:");
        label.setLayoutData(new GridData());
        this.username = aFactory.createText(clientArea, null);
        this.username.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        this.username.addFocusListener(this);
        this.username.addKeyListener(this);
        
        label = aFactory.createLabel(clientArea, "Password:");
        label.setLayoutData(new GridData());
        // Created with the PASSWORD style so typed characters are masked.
        this.password = aFactory.createText(clientArea, null, SWT.PASSWORD);
        this.password.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        this.password.addFocusListener(this);
        this.password.addKeyListener(this);
    }
    
    public void refresh()
    {
        // Puts the user string of the stored kind into the combo and returns it, or "" when none
        // is stored; the loop below matches against this value.
        String dbTypeName = setCComboSelection(this.dbType, "DBKIND");
        // Default caption for when no kind matches; the loop replaces it for the two Oracle
        // variants and keeps it for any other matched kind.
        this.serviceOrSIDLabel.setText("(Oracle SID)");
        for (DbKind dbKind : DbKind.values()) {
        	if (dbKind.getUserString().equals(dbTypeName)) {
                this.dbType.setText(dbKind.getUserString());
                if (dbKind == DbKind.ORACLE_SERVICE) {
                	this.serviceOrSIDLabel.setText("Service:");
                } else if (dbKind == DbKind.ORACLE_SID) {
                	this.serviceOrSIDLabel.setText("SID:");
                }
        		break;
        	}
        }

        // The type can only be changed while the project is closed; the text fields get the same
        // rule in focusGained.
        if (ProjectHelper.isOpen(this.project)) {
            this.form.setImage(Activator.getDefault().getImage("icons/obj16/reportproject.gif"));
            this.dbType.setEnabled(false);
        } else {
            this.form.setImage(Activator.getDefault().getImage("icons/obj16/reportproject_closed.gif"));
        	this.dbType.setEnabled(true);
        }

        setPrjText(this.host, "HOST");
        setPrjText(this.port, "PORT");
        setPrjText(this.schema, "SCHEMA");
        setPrjText(this.serviceOrSID, "SERVICE_OR_SID");
        setPrjText(this.username, "USER");
        String text = getProjectPropertyText("PWD");
        // The stored value is encrypted, so it is decrypted before it is shown; focusLost encrypts
        // it again when writing.
        this.password.setText(DbFactory.decryptString(text));
    }
    
    private String setPrjText(Text aWidget, String aKey) {
        String text = getProjectPropertyText(aKey);
        aWidget.setText(text);
        return text;
    }
    
    private String setCComboSelection(CCombo aWidget, String aKey) {
        String text = getProjectPropertyText(aKey);
        // The file keeps the enum constant name for DBKIND, which is mapped to its user string for
        // display, and a name that matches no constant makes valueOf throw. Empty or missing
        // values are shown as "" unchanged.
        if ("DBKIND".equals(aKey) && text != null && !text.isEmpty()) {
        	DbKind kind = DbKind.valueOf(text);
        	text = kind.getUserString();
        }
        aWidget.setText(text);
        return text;
    }
    
    /**
     * Returns "" rather than null when the configuration file is missing or has no such key, so
     * callers can pass the result straight to setText.
     */
    private String getProjectPropertyText(String aKey) {
        String text = null;
        if (ProjectConfigurationHelper.isProjectConfigurationFileExisting(this.project)) {
            text = ProjectConfigurationHelper.readReportPropertyFromConfigurationFile(this.project, aKey);
        }
        if (text == null) {
            text = "";
        }
        return text;
    }
    
    public void setInput(IWorkbenchPart part, ISelection selection)
    {
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        // Only a single selected element is taken, and it must be an IReportProject or the cast
        // fails; any other selection clears both the input and the project.
        if (structuredSelection != null && structuredSelection.size() == 1) {
            super.setInput(part, selection);
            this.project = ((IReportProject) structuredSelection.getFirstElement()).convert();
        } else {
            super.setInput(part, null);
            this.project = null;
        }
    }
    
    @Override
    public void focusGained(FocusEvent e)
    {
        // The CCombo isn't a Text, so it is skipped here; its lock comes from setEnabled in
        // refresh. Locking at focus time means the project's open state is checked each time a
        // field is entered.
        if (e.widget instanceof Text) {
            if (ProjectHelper.isOpen(this.project)) {
                ((Text) e.widget).setEditable(false);
            } else {
                ((Text) e.widget).setEditable(true);
            }
        }
    }

    @Override
    public void focusLost(FocusEvent e)
    {
        // Stays null for a widget with no key, which skips the write below.
        String key = null;
        String value = null;
        if (e.widget == this.dbType) {
            // The value written is the enum name, not the displayed user string, so refresh can
            // map it back with valueOf. Nothing is written while no item is chosen.
            int index = this.dbType.getSelectionIndex();
            if (index >= 0) {
                key = "DBKIND";
                String userString = this.dbType.getItem(index);
                DbKind kind = DbKind.fromUserString(userString);
                value = kind.name();
            }
        }
        if (e.widget == this.host) {
            key = "HOST";
            value = this.host.getText();
        }
        if (e.widget == this.port) {
            key = "PORT";
            value = this.port.getText();
        }
        if (e.widget == this.schema) {
            key = "SCHEMA";
            value = this.schema.getText();
        }
        if (e.widget == this.serviceOrSID) {
        	key = "SERVICE_OR_SID";
        	value = this.serviceOrSID.getText();
        }
        if (e.widget == this.username) {
            key = "USER";
            value = this.username.getText();
        }
        if (e.widget == this.password) {
            key = "PWD";
            // Only the encrypted form of the password is stored.
            value = DbFactory.encryptString(this.password.getText());
        }
        if (key != null) {
            ProjectConfigurationHelper.writeReportPropertyIntoConfigurationFile(this.project, key, value);
        }
    }

    /**
     * Left empty because this section loads values in refresh and saves them in focusLost.
     */
    @Override
    public void synchModelToWidgets() {}
    
    @Override
    public void synchWidgetsToModel(TypedEvent arg0) {}
    
    @Override
    public void keyPressed(KeyEvent arg0) {}
    
    @Override
    public void keyReleased(KeyEvent aKeyEvent)
    {
        // Escape discards the edits and reloads the stored values
        if (aKeyEvent.character == 0x1B) {
            refresh();
        }
    }
}
