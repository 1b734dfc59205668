/*
 * Keeps a registry of one DbConnection per project and builds each from the project's persistent
 * properties. createDbConnection takes a per-project lock and reuses a registered connection.
 * Otherwise it syncs the configuration file, builds Hibernate settings in newConnection, connects,
 * registers the result, logs any failure and fires a dbconnection property change.
 * DbConnection.dispose calls back into removeDbConnection, which unregisters the connection,
 * remembers it in PREVIOUS and fires again, so a later reconnect can pass the old connection to
 * listeners.
 */
package de.vw.exam.client.utilities.hibernate;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.hibernate.cfg.Environment;

import de.vw.exam.client.utilities.hibernate.project.ProjectStub;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectLifecycleNotifier;

/**
 * Holds one {@link DbConnection} per project and builds it from the project's properties USER,
 * PWD (encrypted, see {@link #encryptString(String)}), HOST, PORT, SCHEMA, DBKIND (a {@link DbKind}
 * name) and SERVICE_OR_SID. The properties are persistent properties of the project; its
 * configuration file, when present, is copied into them before connecting.
 */
public final class DbFactory {

    static final String PLUGIN_ID = "de.vw.exam.client.utilities.hibernate";

    /** Connection property that turns on the validation of the schema against the mapping. */
    public static final String SCHEMA_VALIDATION = "de.vw.exam.client.utilities.hibernate.schema.validation";

    private static final String QUALIFIER = "de.vw.exam.client.utilities.hibernate";
    /**
     * GCM nonce length in bytes; encrypted values start with this many bytes of random IV.
     */
    private static final int IV_LENGTH = 12;
    /** The password key is derived from this text of the code's own. */
    private static final String KEY_SOURCE = "de.vw.exam.client.utilities.hibernate.DbFactory.passwords";
    /**
     * Holds registered connections, including failed ones, so a failed project stays in error
     * until its connection is disposed.
     */
    private static final Map<IProject, DbConnection> CONNECTIONS = new ConcurrentHashMap<>();
    /**
     * One lock object per project, created on first use and never removed; createDbConnection and
     * getDbConnection synchronize on it.
     */
    private static final Map<IProject, Object> LOCKS = new ConcurrentHashMap<>();
    /** The last disposed connection of each project, handed to listeners when it reconnects. */
    private static final Map<IProject, DbConnection> PREVIOUS = new ConcurrentHashMap<>();
    /** Project property change fired when a project's connection is set or removed. */
    private static final String DBCONNECTION = "dbconnection";

    private DbFactory() {
    }

    /**
     * Connects the project unless it already has a connection. A failed connect still yields a
     * (registered) connection, in error with the failure as status.
     *
     * @param properties
     *            connection properties: {@link #SCHEMA_VALIDATION}, further Hibernate settings
     * @param monitor
     *            progress, may be null
     * @return the connection, null if the project is closed
     */
    public static DbConnection createDbConnection(IProject project, Properties properties, IProgressMonitor monitor) {
        if (project == null || !project.isOpen()) {
            return null;
        }
        SubMonitor progress = SubMonitor.convert(monitor, "Connecting to the database of " + project.getName(), 1);
        DbConnection connection;
        DbConnection previous;
        // computeIfAbsent returns the same lock to every caller for a project, so two threads
        // cannot both build its connection; the second waits and then returns the first one's
        // result.
        synchronized (LOCKS.computeIfAbsent(project, p -> new Object())) {
            connection = CONNECTIONS.get(project);
            if (connection != null) {
                return connection;
            }
            // A ProjectStub skips the file sync. For other projects, the file's values are copied
            // into the persistent properties that newConnection reads next.
            if (!(project instanceof ProjectStub)
                    && ProjectConfigurationHelper.isProjectConfigurationFileExisting(project)) {
                ProjectConfigurationHelper.syncProjectConfigurationFromFileToClosedProject(project);
            }
            connection = newConnection(project, properties == null ? new Properties() : properties);
            CONNECTIONS.put(project, connection);
            // Taken while still holding the lock, so a previous connection is handed to only one
            // reconnect.
            previous = PREVIOUS.remove(project);
        }
        // Progress and firing happen after the lock is released. Firing may wait in syncExec for
        // the UI thread, so holding the lock then could block a UI-thread getDbConnection for this
        // project.
        progress.worked(1);
        // The connection is registered and returned even when in error; the failure is only logged
        // here.
        if (connection.isInError()) {
            Log.logger(DbFactory.class).error("Project " + project.getName() + ": "
                    + connection.getStatus().getMessage(), connection.getStatus().getException());
        }
        // a reconnect replaces the disposed connection: listeners move their objects over
        fireConnectionChange(project, previous, connection);
        return connection;
    }

    private static DbConnection newConnection(IProject project, Properties properties) {
        String kindName = getProjectProperty(project, "DBKIND");
        String schema = getProjectProperty(project, "SCHEMA");
        DbKind kind;
        try {
            // A null DBKIND makes valueOf throw NullPointerException and an unknown name throws
            // IllegalArgumentException. Both give a connection with an empty url that never
            // connects and only carries the error status.
            kind = DbKind.valueOf(kindName);
        } catch (IllegalArgumentException | NullPointerException e) {
            DbConnection connection = new DbConnection(project, "", schema);
            connection.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, "Unknown database kind '" + kindName + "'"));
            return connection;
        }
        String portText = getProjectProperty(project, "PORT");
        int port = -1;
        try {
            // Trimmed before parsing: ' 5432 ' gives 5432, a missing value gives -1, and text such
            // as 'abc' also leaves -1.
            port = portText == null ? -1 : Integer.parseInt(portText.trim());
        } catch (NumberFormatException e) {
            // no port: the driver's default
        }
        // The url comes from the DbKind with host, port, service or SID and schema; -1 is passed
        // when no port was parsed.
        String url = kind.getUrl(getProjectProperty(project, "HOST"), port, getProjectProperty(project, "SERVICE_OR_SID"),
                getProjectProperty(project, "SCHEMA"));
        Properties settings = new Properties();
        settings.setProperty(Environment.DRIVER, kind.getDriverClass());
        settings.setProperty(Environment.URL, url);
        settings.setProperty(Environment.DIALECT, kind.getDialect());
        String user = getProjectProperty(project, "USER");
        if (user != null) {
            settings.setProperty(Environment.USER, user);
        }
        // decryptString returns an empty string for a value it cannot decrypt, so a corrupt PWD
        // still sets an empty password rather than none.
        String password = decryptString(getProjectProperty(project, "PWD"));
        if (password != null) {
            settings.setProperty(Environment.PASS, password);
        }
        if (schema != null && !schema.isEmpty()) {
            settings.setProperty(Environment.DEFAULT_SCHEMA, schema);
        }
        // parseBoolean accepts only 'true', ignoring case; any other value or an absent key leaves
        // schema validation off.
        if (Boolean.parseBoolean(properties.getProperty(SCHEMA_VALIDATION))) {
            settings.setProperty(Environment.HBM2DDL_AUTO, "validate");
        }
        // Caller properties are copied last and override every computed setting, including driver,
        // url and credentials; the SCHEMA_VALIDATION key itself is copied along too.
        settings.putAll(properties);
        DbConnection connection = new DbConnection(project, url, schema);
        // connect catches exceptions and linkage errors and records them in the status, so
        // newConnection always returns a connection.
        connection.connect(settings);
        return connection;
    }

    /**
     * {@link #createDbConnection(IProject, Properties, IProgressMonitor)} in a modal progress dialog.
     * Must run in the UI thread.
     *
     * @return the connection, null if the project is closed
     */
    public static DbConnection createDbConnectionShowingProgressDialog(final IProject project,
            final Properties properties, Shell shell) throws InvocationTargetException, InterruptedException {
        final DbConnection[] result = new DbConnection[1];
        // fork true runs the work off the UI thread while the dialog shows progress, and
        // cancelable false means the user cannot cancel. Exceptions thrown by the work arrive
        // wrapped in InvocationTargetException.
        new ProgressMonitorDialog(shell).run(true, false,
                monitor -> result[0] = createDbConnection(project, properties, monitor));
        return result[0];
    }

    /**
     * @return the project's connection, null if it has none; waits while it is being created
     */
    public static DbConnection getDbConnection(IProject project) {
        if (project == null) {
            return null;
        }
        // Synchronizing on the project's lock makes this wait until a running createDbConnection
        // for the same project has registered its result.
        synchronized (LOCKS.computeIfAbsent(project, p -> new Object())) {
            return CONNECTIONS.get(project);
        }
    }

    /**
     * @return the project's connection, null if it has none or it is still being created; never
     *         waits (for the UI thread)
     */
    public static DbConnection getDbConnectionUnsafe(IProject project) {
        return project == null ? null : CONNECTIONS.get(project);
    }

    static void removeDbConnection(DbConnection connection) {
        IProject project = connection.getProject();
        // The two-argument remove drops only this exact connection. Disposing an old connection
        // after a reconnect therefore leaves the new one registered and fires nothing.
        if (CONNECTIONS.remove(project, connection)) {
            // Remembered so the next createDbConnection for the project passes it to listeners as
            // the old value.
            PREVIOUS.put(project, connection);
            fireConnectionChange(project, connection, null);
        }
    }

    /**
     * Fires "dbconnection" for the project; in the UI thread while the workbench runs, as the
     * listeners update views.
     */
    private static void fireConnectionChange(IProject project, DbConnection oldValue, DbConnection newValue) {
        Runnable fire = () -> ProjectLifecycleNotifier.firePropertyChange(project, DBCONNECTION, oldValue, newValue);
        Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
        // syncExec blocks until the listeners have run in the UI thread. When already on that
        // thread, or with no workbench or a disposed display, the listeners run directly in this
        // thread.
        if (display != null && !display.isDisposed() && display.getThread() != Thread.currentThread()) {
            display.syncExec(fire);
        } else {
            fire.run();
        }
    }

    /**
     * Stores a persistent property of the (open) project.
     */
    public static void setProjectProperty(IProject project, String key, String value) throws CoreException {
        project.setPersistentProperty(new QualifiedName(QUALIFIER, key), value);
    }

    /**
     * Stores the value encrypted, see {@link #encryptString(String)}.
     */
    public static void encryptProjectProperty(IProject project, String key, String value) throws CoreException {
        setProjectProperty(project, key, encryptString(value));
    }

    /**
     * @return a persistent property of the project, null if unset or the project is closed
     */
    public static String getProjectProperty(IProject project, String key) {
        try {
            // A CoreException, as for a closed project, becomes null, so callers cannot tell an
            // unset property from an unreadable one.
            return project.getPersistentProperty(new QualifiedName(QUALIFIER, key));
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Encrypts a password for storing (AES-GCM, Base64). Null and "" stay as they are.
     */
    public static String encryptString(String plain) {
        if (plain == null || plain.isEmpty()) {
            return plain;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV per call means the same password gives different text each time,
            // as GCM needs a unique IV per key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the ciphertext with its 16-byte tag: 'abcde' gives 12 + 5
            // + 16 = 33 bytes, which Base64 writes as 44 characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses {@link #encryptString(String)}. Null and "" stay as they are; text that was not
     * encrypted by it gives "" (logged).
     */
    public static String decryptString(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return encrypted;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            // A value of at most 12 bytes cannot hold any ciphertext, so it is rejected before the
            // cipher runs.
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.logger(DbFactory.class).error("Stored password cannot be decrypted.", e);
            return "";
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        // The SHA-256 digest of the fixed KEY_SOURCE text gives 32 bytes, an AES-256 key that is
        // the same on every call, so values encrypted earlier stay decryptable.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
