package de.vw.exam.client.utilities.hibernate.project.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.util.log.Log;

/**
 * The project configuration file: the database properties of a report project as a properties
 * file in the project directory, readable and writable while the project is closed (the
 * project's persistent properties are not). It travels with the project directory on export and
 * import.
 */
public final class ProjectConfigurationHelper {

    /** Name of the configuration file in the project directory. */
    public static final String FILE_NAME = ".reportproject.properties";

    private static final String[] KEYS = { "USER", "PWD", "HOST", "PORT", "SCHEMA", "DBKIND", "DBPLUGINBUNDLENAME",
            "SERVICE_OR_SID" };

    private ProjectConfigurationHelper() {
    }

    /**
     * @return true if the project's configuration file exists
     */
    public static boolean isProjectConfigurationFileExisting(IProject project) {
        File file = getFile(project);
        return file != null && file.isFile();
    }

    /**
     * @return the value stored in the configuration file, null if the file or key is missing
     */
    public static String readReportPropertyFromConfigurationFile(IProject project, String key) {
        return load(project).getProperty(key);
    }

    /**
     * Stores a value in the configuration file (created if missing); null removes the key.
     */
    public static void writeReportPropertyIntoConfigurationFile(IProject project, String key, String value) {
        Properties properties = load(project);
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        store(project, properties);
    }

    /**
     * Writes the database properties of the open project into its configuration file.
     */
    public static void syncProjectConfigurationFromOpenedProjectToFile(IProject project) {
        if (project == null || !project.isOpen()) {
            return;
        }
        Properties properties = load(project);
        for (String key : KEYS) {
            String value = DbFactory.getProjectProperty(project, key);
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
        store(project, properties);
    }

    /**
     * Copies the configuration file (possibly edited while the project was closed) into the
     * database properties of the project, which must be open again.
     */
    public static void syncProjectConfigurationFromFileToClosedProject(IProject project) {
        Properties properties = load(project);
        try {
            for (String key : KEYS) {
                String value = properties.getProperty(key);
                if (value != null) {
                    DbFactory.setProjectProperty(project, key, value);
                }
            }
        } catch (CoreException e) {
            Log.logger(ProjectConfigurationHelper.class).error(
                    "Could not store the configuration of project " + project.getName() + ".", e);
        }
    }

    private static File getFile(IProject project) {
        IPath location = project == null ? null : project.getLocation();
        return location == null ? null : new File(location.toFile(), FILE_NAME);
    }

    private static Properties load(IProject project) {
        Properties properties = new Properties();
        File file = getFile(project);
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.logger(ProjectConfigurationHelper.class).error("Could not read " + file + ".", e);
            }
        }
        return properties;
    }

    private static void store(IProject project, Properties properties) {
        File file = getFile(project);
        if (file == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "Report project database configuration");
        } catch (IOException e) {
            Log.logger(ProjectConfigurationHelper.class).error("Could not write " + file + ".", e);
            return;
        }
        if (project.isOpen()) {
            try {
                project.getFile(FILE_NAME).refreshLocal(IResource.DEPTH_ZERO, null);
            } catch (CoreException e) {
                // the file is written; the workspace notices it at the next refresh
            }
        }
    }
}
