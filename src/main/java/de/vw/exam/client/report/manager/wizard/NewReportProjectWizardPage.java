/*
 * Wizard page that collects a new report project's name and its report-database connection
 * settings, validates them on each edit and can test the connection. createControl builds the
 * widgets and calls performDefaults to fill them from the default fields. Key listeners on the
 * text fields call checkData, which sets the error message and page completeness. Changing the
 * database type runs onDbKindChanged and then checkData. setLinkDefaultValues replaces the
 * defaults and reapplies them to the widgets, so it needs createControl to have run first.
 * checkReportDatabase validates first and only tries a connection when no error remains.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.common.ui.controls.FieldDecorator;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbKind;
import de.vw.exam.client.utilities.hibernate.project.ProjectStub;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The wizard page to create a new Project.
 */
public class NewReportProjectWizardPage
        extends AbstractReportmanagerWizardPage {

    /* view */
    private Text nameText;
    /**
     * The combo's selection index is used directly as a DbKind ordinal in getType,
     * checkReportDatabase and onDbKindChanged, so its item order must match DbKind.values().
     */
    private CCombo databaseCombo;
    private Text serverText;
    private Text portText;
    /**
     * Kept as a field so the label can be enabled and disabled together with the service/SID
     * field.
     */
    private Label sidLabel;
    private Text serviceOrSIDText;
    private Text schemaText;
    private Text dbusernameText;
    private Text pwdText;

    /**
     * Shared by every text field: each key release re-runs checkData on the owning page, so the
     * error message and Finish state follow typing.
     */
    private static class KeyAdapterCheckData extends KeyAdapter {
        private NewReportProjectWizardPage page;

        public KeyAdapterCheckData(NewReportProjectWizardPage page) {
            this.page = page;
        }

        @Override
        public void keyReleased(KeyEvent e) {
            page.checkData();
        }
    }

    /* model */
    private int defaultDatabaseType = DbKind.ORACLE_SID.ordinal();
    /**
     * "localhost" works as a marker: performDefaults replaces it with the machine's canonical host
     * name before showing it.
     */
    private String defaultServerName = "localhost";
    private String defaultSID = "";
    /**
     * Matches defaultDatabaseType, so the initial port is the default port of ORACLE_SID.
     */
    private String defaultPort = String.valueOf(DbKind.ORACLE_SID
            .getDefaultPort());
    private String defaultSchema = "";
    /**
     * The user name and password always start empty, even after setLinkDefaultValues.
     */
    private final static String DEFAULT_USER_NAME = "";
    private final static String DEFAULT_PASSWORD = "";

    /**
     * Constructor for this Page.
     * 
     * @param pageName
     *            Name of this page.
     * @param title
     *            Title of this page.
     * @param titleImage
     *            PageImage.
     */
    public NewReportProjectWizardPage(String pageName, String title,
            ImageDescriptor titleImage) {
        super(pageName, title, titleImage);

        setDescription("Create a new ReportProject.");
        // Finish stays disabled until checkData has passed at least once.
        setPageComplete(false);
        setImageDescriptor(Activator.getDefault().getImageDescriptor(
                "icons/wizban/newreportproject_wiz.png"));
    }

    @Override
    public void createControl(Composite parent) {
        /* some initialization */
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Two columns: a label and its input on each row.
        layout.numColumns = 2;
        container.setLayout(layout);

        /* name of project */
        Label label = new Label(container, SWT.NONE);
        label.setText("Name:");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        nameText = new Text(container, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        nameText.addKeyListener(new KeyAdapterCheckData(this));
        FieldDecorator.decorateFieldAsRequired(nameText);

        /* report database */
        Group databaseReportGroup = new Group(container, SWT.NONE);
        databaseReportGroup.setText("Report database: ");
        databaseReportGroup.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
                true, false, 2, 1));
        // Three columns: the type row holds label, combo and test button, and the other rows hold
        // a label plus a field spanning two columns.
        databaseReportGroup.setLayout(new GridLayout(3, false));

        /* database type here */
        Label databaseLabel = new Label(databaseReportGroup, SWT.NONE);
        databaseLabel.setText("Type of database:");
        databaseCombo = new CCombo(databaseReportGroup, SWT.BORDER);
        databaseCombo.setEditable(false);
        // Item order defines the index-to-DbKind mapping used everywhere else.
        databaseCombo.setItems(DbKind.getUserStrings());
        databaseCombo.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                onDbKindChanged();
                // onDbKindChanged runs first so that checkData validates the port and host it has
                // just rewritten.
                checkData();
            }
        });
        // A provisional selection. performDefaults later selects defaultDatabaseType, and a
        // programmatic select in SWT fires no selection listener.
        databaseCombo.select(0);
        FieldDecorator.decorateFieldAsRequired(databaseCombo);

        /* button for testing database */
        Button testDatabase = new Button(databaseReportGroup, SWT.NONE);
        testDatabase.setText("Test connection");
        testDatabase.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
                false));
        testDatabase.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                checkReportDatabase();
            }
        });

        /* server text field */
        Label serverLabel = new Label(databaseReportGroup, SWT.NONE);
        serverLabel.setText("Host:");
        serverText = new Text(databaseReportGroup, SWT.BORDER);
        serverText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false,
                2, 1));
        serverText.addKeyListener(new KeyAdapterCheckData(this));
        FieldDecorator.decorateFieldAsRequired(serverText);

        /* port text field */
        Label portLabel = new Label(databaseReportGroup, SWT.NONE);
        portLabel.setText("Port:");
        portText = new Text(databaseReportGroup, SWT.BORDER);
        portText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2,
                1));
        portText.addKeyListener(new KeyAdapterCheckData(this));
        // A provisional value from the first DbKind constant. performDefaults overwrites it with
        // defaultPort.
        portText.setText(String.valueOf(DbKind.values()[0].getDefaultPort()));
        FieldDecorator.decorateFieldAsRequired(portText);

        /* SID text field */
        sidLabel = new Label(databaseReportGroup, SWT.NONE);
        sidLabel.setText("Service or SID:");
        serviceOrSIDText = new Text(databaseReportGroup, SWT.BORDER);
        serviceOrSIDText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
                false, 2, 1));
        serviceOrSIDText.addKeyListener(new KeyAdapterCheckData(this));
        FieldDecorator.decorateFieldAsRequired(serviceOrSIDText);

        /* schema text field */
        Label schemaLabel = new Label(databaseReportGroup, SWT.NONE);
        schemaLabel.setText("Schema:");
        schemaText = new Text(databaseReportGroup, SWT.BORDER);
        schemaText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false,
                2, 1));
        schemaText.addKeyListener(new KeyAdapterCheckData(this));
        FieldDecorator.decorateFieldAsRequired(schemaText);

        /* db user name text field */
        Label dbusernameLabel = new Label(databaseReportGroup, SWT.NONE);
        dbusernameLabel.setText("DB user name:");
        dbusernameText = new Text(databaseReportGroup, SWT.BORDER);
        dbusernameText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
                false, 2, 1));
        dbusernameText.addKeyListener(new KeyAdapterCheckData(this));
        FieldDecorator.decorateFieldAsRequired(dbusernameText);

        /* db password text field */
        Label pwdLabel = new Label(databaseReportGroup, SWT.NONE);
        pwdLabel.setText("DB user password:");
        pwdText = new Text(databaseReportGroup, SWT.PASSWORD | SWT.BORDER);
        pwdText.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2,
                1));
        pwdText.addKeyListener(new KeyAdapterCheckData(this));
        FieldDecorator.decorateFieldAsRequired(pwdText);

        /* init the persistent data and layout here */
        performDefaults();

        this.setControl(container);
        // Attaches context help to the page control, so it must follow setControl.
        RCPTools.setExamHelp(getControl(), getHelp());
    }

    /**
     * Determines the local host name. If it fails it returns "localhost".
     * 
     * @return the local host name
     */
    private static String getLocalHost() {
        String host = "localhost";
        try {
            final InetAddress addr = InetAddress.getLocalHost();
            // May yield a fully qualified name, or the IP address text if no name resolves.
            host = addr.getCanonicalHostName();
        } catch (final UnknownHostException e) {
            // ignore and return localhost
        }
        return host;
    }

    /**
     * Init the persistent data and user interface.
     */
    private void performDefaults() {
        /* if local host then get real host name */
        if (defaultServerName.equals("localhost")) {
            // Runs only while the marker value is still set. After setLinkDefaultValues the given
            // server, or an empty string, is kept as is.
            try {
                final InetAddress addr = InetAddress.getLocalHost();
                defaultServerName = addr.getCanonicalHostName();
            } catch (final UnknownHostException e) {
                /* ignore */
            }
        }

        // This select fires no listener, so the SID enabling that onDbKindChanged would do is
        // repeated below.
        databaseCombo.select(defaultDatabaseType);
        serverText.setText(defaultServerName);
        serviceOrSIDText.setText(defaultSID);
        // Service/SID input is enabled only for the two Oracle kinds.
        if (defaultDatabaseType == DbKind.ORACLE_SERVICE.ordinal()
                || defaultDatabaseType == DbKind.ORACLE_SID.ordinal()) {
            sidLabel.setEnabled(true);
            serviceOrSIDText.setEnabled(true);
        } else {
            sidLabel.setEnabled(false);
            serviceOrSIDText.setEnabled(false);
        }
        portText.setText(defaultPort);
        schemaText.setText(defaultSchema);
        dbusernameText.setText(DEFAULT_USER_NAME);
        pwdText.setText(DEFAULT_PASSWORD);
    }

    /**
     * Check data and set page state an correspondent messages.
     */
    protected void checkData() {
        // The checks run in sequence, and each failure overwrites message, so the last failing
        // check is the one shown. For example, an empty name plus an empty schema shows the schema
        // message.
        boolean valid = true;
        String message = null;
        // The host may be empty only for ORACLE_SERVICE.
        if (serverText.getText().trim().length() <= 0
                && !getType().equals(DbKind.ORACLE_SERVICE)) {
            message = "Enter a valid database server name.";
            valid = false;
        }
        /* check the port */
        if (!getType().equals(DbKind.ORACLE_SERVICE)) {
            try {
                // Only the integer format is checked, on the untrimmed text: "1521" passes, while
                // "15a1" or " 1521" fail.
                Integer.parseInt(portText.getText());
            } catch (NumberFormatException e) {
                valid = false;
                message = "Enter a valid database port.";
            }
        } else {
            try {
                // For ORACLE_SERVICE an empty port is allowed, but any text entered must still
                // parse.
                if (!portText.getText().trim().isEmpty()) {
                    Integer.parseInt(portText.getText());
                }

            } catch (NumberFormatException e) {
                valid = false;
                message = "Enter a valid database port.";
            }
        }
        /* check name and others */
        if (nameText.getText().trim().length() <= 0) {
            message = "Enter a valid name for the connection.";
            valid = false;
        }
        // Service or SID is required only for the two Oracle kinds. The getter trims, so
        // whitespace alone counts as empty.
        if (getServiceOrSID().length() == 0
                && (getType().equals(DbKind.ORACLE_SERVICE) || getType().equals(
                        DbKind.ORACLE_SID))) {
            message = "Enter a service or SID.";
            valid = false;
        }
        if (getDbUsername().length() == 0) {
            message = "Enter a database user name.";
            valid = false;
        }
        if (getSchema().length() == 0) {
            message = "Enter a database schema name.";
            valid = false;
        }

        /* check if already exist */
        if (valid) {
            // The existence check runs only after every field check has passed. It uses the name
            // exactly as typed, without trimming.
            final IWorkspaceRoot root = ResourcesPlugin.getWorkspace()
                    .getRoot();
            final IProject project = root.getProject(nameText.getText());
            if (project.exists()) {
                message = "A Project with the given name already exists";
                valid = false;
            }
        }
        // A null message clears any earlier error. Completeness follows valid.
        setErrorMessage(message);
        setPageComplete(valid);
    }

    /**
     * Check the connection to the report database.
     */
    protected void checkReportDatabase() {
        // Reuses the page validation. getErrorMessage then carries its result, and a connection is
        // tried only when it is null.
        checkData();
        String message = getErrorMessage();
        if (message == null) {
            DbConnection connection = null;
            try {
                IProject project;

                // reading values from UI
                String server = serverText.getText().trim();
                // Same index-to-enum mapping as getType.
                DbKind type = DbKind.values()[databaseCombo.getSelectionIndex()];
                String port = portText.getText().trim();
                // Stays empty for non-Oracle kinds, whatever the hidden field holds.
                String sid = "";
                if (type.equals(DbKind.ORACLE_SID)
                        || type.equals(DbKind.ORACLE_SERVICE)) {
                    sid = serviceOrSIDText.getText();
                }
                // Remains -1 when the port is empty (allowed for ORACLE_SERVICE) or does not
                // parse.
                int p = -1;
                try {
                    p = Integer.parseInt(port);
                } catch (Exception e) {
                    // ignore and keep -1
                }

                // create dummy project with db driver
                project = new ProjectStub(type, "de.vw.exam.client.report.datamodel",
                        server, p, sid, schemaText.getText(),
                        dbusernameText.getText(),
                        DbFactory.encryptString(pwdText.getText()));

                // test connection using this dummy project
                Properties props = new Properties();
                // Turns on schema validation for this test connection, so a wrong schema should
                // surface as a failure and not only an unreachable server.
                props.setProperty("de.vw.exam.client.utilities.hibernate.schema.validation",
                        Boolean.TRUE.toString());
                // A null result means no connection object was produced. The user is then pointed
                // to the error log.
                connection = DbFactory.createDbConnectionShowingProgressDialog(
                        project, props, getShell());
                if (connection != null) {
                    // A connection counts as failed if it reports an error or is not connected,
                    // and its status message becomes the reported reason.
                    if (connection.isInError() || !connection.isConnected()) {
                        message = connection.getStatus().getMessage();
                    }
                } else {
                    message = "Please consult the error log view for more details.";
                }

            } catch (Exception e) {
                // Any exception while building or opening the connection is logged and shown, and
                // the page error message is also set.
                message = "Connection attempt failed. " + e.getMessage();
                setErrorMessage(message);
                Log.logger(this).error(message, e);
            } finally {
                // Disposing in finally releases the test connection on success, failure and
                // exception alike.
                if (connection != null) {
                    connection.dispose();
                }
            }
        }
        // A validation error from checkData also ends up here and is shown in the error dialog.
        if (message == null) {
            MessageDialog.openInformation(getShell(), "Test connection",
                    "Connection test successful.");
        } else {
            MessageDialog.openError(getShell(), "Test connection",
                    "Connection attempt failed. " + message);
        }
    }

    /**
     * Get the name of the project for creation.
     * 
     * @return Name of project or its id.
     */
    public String getProjectName() {
        return nameText.getText();
    }

    /**
     * Get the database type for creation.
     * 
     * @return the selected database type.
     */
    public DbKind getType() {
        // A selection index of -1 would throw here. The combo is non-editable and gets a selection
        // in createControl.
        return DbKind.values()[databaseCombo.getSelectionIndex()];
    }

    /**
     * Get report database server. May be an IP address...
     * 
     * @return name of the server.
     */
    public String getServer() {
        // Returned untrimmed, unlike the schema, user and service getters.
        return serverText.getText();
    }

    /**
     * Get the report data base port.
     * 
     * @return the port to contact the server.
     */
    public String getPort() {
        return portText.getText();
    }

    /**
     * Get optional the SID or service name of the report database.
     * 
     * @return the service name or the SID.
     */
    public String getServiceOrSID() {
        // Trimmed, so surrounding blanks never reach the caller or the emptiness check in
        // checkData.
        return serviceOrSIDText.getText().trim();
    }

    /**
     * Get database schema to be used as source or target.
     * 
     * @return the schema text.
     */
    public String getSchema() {
        return schemaText.getText().trim();
    }

    /**
     * Get a user name for the new Project.
     * 
     * @return the user name.
     */
    public String getDbUsername() {
        return dbusernameText.getText().trim();
    }

    /**
     * Get the password for the new Project.
     * 
     * @return the db password.
     */
    public String getPwd() {
        // Trimmed here. The connection test encrypts the raw field text instead.
        return pwdText.getText().trim();
    }

    /**
     * Set an external data source.
     * 
     * @param server
     *            Server with the source data base.
     * @param port
     *            The port to contact the server.
     * @param schema
     *            The source or target schema that will be linked.
     * @param serviceName
     *            The SID or service name.
     */
    public void setLinkDefaultValues(String server, String port,
            String schema, String serviceName) {
        /* set default values and select db type */
        defaultServerName = "";
        // A null argument becomes an empty string. For server this skips the localhost lookup in
        // performDefaults.
        if (server != null) {
            defaultServerName = server;
        }
        defaultPort = "";
        if (port != null) {
            defaultPort = port;
        }
        defaultSchema = schema;
        defaultSID = "";
        if (serviceName != null) {
            defaultSID = serviceName;
        }

        // The type is inferred from the port: the first DbKind in values() whose default port
        // equals the given text wins. If none matches, the previous default type is kept. For
        // example, with two kinds sharing a default port, the earlier constant is chosen.
        if (port != null) {
            for (final DbKind type : DbKind.values()) {
                if (port.equals(String.valueOf(type.getDefaultPort()))) {
                    defaultDatabaseType = type.ordinal();
                    break;
                }
            }
        } else {
            // without a port default to oracle service
            defaultDatabaseType = DbKind.ORACLE_SERVICE.ordinal();
        }

        // performDefaults refills the widgets, then onDbKindChanged is called explicitly because
        // the programmatic select fired no listener. For ORACLE_SERVICE it then empties the host
        // and port just set, and for other kinds it resets the port to that kind's default.
        performDefaults();
        onDbKindChanged();
    }

    /**
     * Do dependent changes that are necessary when db type changes.
     */
    protected void onDbKindChanged() {
        // Computed for every kind, but used only by the non-service branches.
        int port = DbKind.values()[databaseCombo.getSelectionIndex()]
                .getDefaultPort();
        if (getType().equals(DbKind.ORACLE_SID)) {
            sidLabel.setEnabled(true);
            serviceOrSIDText.setEnabled(true);
            // Any port the user typed is replaced by the kind's default on each type change.
            portText.setText("" + port);
            if (serverText.getText().trim().isEmpty()) {
                // Fills the host only when it is empty, so a host typed by the user survives a
                // type switch.
                serverText.setText(getLocalHost());
            }
        } else if (getType().equals(DbKind.ORACLE_SERVICE)) {
            sidLabel.setEnabled(true);
            // Host and port are both optional for ORACLE_SERVICE in checkData, so both are cleared
            // here.
            portText.setText("");
            serviceOrSIDText.setEnabled(true);
            serverText.setText("");
        } else {
            sidLabel.setEnabled(false);
            // Clears the SID before disabling the field, so a hidden stale value cannot remain.
            serviceOrSIDText.setText("");
            serviceOrSIDText.setEnabled(false);
            portText.setText("" + port);
            if (serverText.getText().trim().isEmpty()) {
                serverText.setText(getLocalHost());
            }
        }
    }
}
