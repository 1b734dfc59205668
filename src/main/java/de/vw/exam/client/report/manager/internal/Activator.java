package de.vw.exam.client.report.manager.internal;

import de.vw.exam.client.report.manager.ReportmanagerLifecycleListener;
import de.vw.exam.client.report.manager.api.util.ReportHistory;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.platform.ProtocolHandler;
import de.vw.exam.client.utilities.util.plugin.AbstractBasicUIPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator. On start it prepares the temp and xsl folders in the state location, copies
 * the overview stylesheets and registers the examrm URL protocol.
 */
public class Activator extends AbstractBasicUIPlugin {
    /**
     * A constant for a CR string
     */
    public static final String CR = System.getProperty("line.separator");
    /** A path for temporal files */
    public static final String TEMP_PATH = "temp/";
    /** The plugin id */
    public static final String PLUGIN_ID = "de.vw.exam.client.report.manager";

    // The plug-in instance
    private static Activator plugin;
    /**
     * Static but recreated by every constructor call, so listeners added before a new instance is
     * created are dropped.
     */
    private static List<IPropertyChangeListener> propertyChangeListeners;

    // The workbench lifecycle listener
    private IWorkbenchListener lifecycleListener = null;

    private static String defaultApplicationName = "EXAM";

    /**
     * The constructor
     */
    public Activator() {
        // Set here and cleared in stop. getDefault returns null outside that span, and the static
        // helpers that use it fail then.
        plugin = this;
        propertyChangeListeners = new ArrayList<IPropertyChangeListener>();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);

        // The listener is only added when a workbench is running. Otherwise it stays null and stop
        // skips removing it.
        if (PlatformUI.isWorkbenchRunning()) {
            try {
                this.lifecycleListener = new ReportmanagerLifecycleListener();
                PlatformUI.getWorkbench().addWorkbenchListener(this.lifecycleListener);
            } catch (NullPointerException e) {
                // nothing to do
            }
        }

        // check if there is a temp folder in the state location else create it
        String temp = getTempPath();

        File path = new File(temp);
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.logger(this).error("Unable to create temp folder in state location.");
            }
        }

        // clear all files in temp path
        FileTools.deleteFilesInDirectory(path);

        // check if there is a xsl folder in the state location else create it
        File xslDir = new File(getDefault().getStateLocation().toOSString() + File.separator + "xsl");

        if (!xslDir.exists()) {
            if (!xslDir.mkdirs()) {
                Log.logger(this).error("Unable to create folder for XSL stylesheets in state location.");
            }
        }

        // An IOException from either copy is only logged, so start goes on. If the first copy
        // fails, the second is not attempted.
        try {
            copyXSL("report_overview.xsl");
            copyXSL("test_overview.xsl");
        } catch (IOException e) {
            Log.logger(this).error("Unable to copy XSL stylesheets for Report and Test overview to the workspace. " + e.getMessage(), e);
        }
        // Every failure is caught and logged inside, so registration cannot abort start.
        registerProtocol();
    }

    /**
     * A file of the same name in the preferred custom folder wins over the bundled one. If neither
     * exists, nothing is copied and nothing is logged.
     */
    private void copyXSL(String path) throws IOException {
        // target xsl file in the state location of the plugin
        File reportXSL = new File(
                getDefault().getStateLocation().toOSString() + File.separator + "xsl" + File.separator + path);

        // check first if a custom folder was set in the preferences
        String customXslPath = getPreferenceStore().getString("CustomStylesheetFolder")
                + File.separator + path;
        File customXsl = new File(customXslPath);
        if (customXsl.exists()) {
            FileTools.copy(customXsl, reportXSL);
        } else {
            final URL b = FileLocator.find(getBundle(), new Path("xsl/" + path), null);
            File source = new File(FileLocator.resolve(b).getPath());
            if (source.exists()) {
                FileTools.copy(source, reportXSL);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // The finally block makes sure the instance is cleared and super.stop runs even if saving
        // the history throws.
        try {
            // Save changed report history to preference store
            ReportHistory.getInstance().serializeToPreferenceStore();

            if (this.lifecycleListener != null) {
                PlatformUI.getWorkbench().removeWorkbenchListener(this.lifecycleListener);
            }
        } finally {
            plugin = null;
            super.stop(context);
        }
    }

    /**
     * Returns the shared instance
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in relative path
     * @param path the path
     * @return the image descriptor
     */
    public ImageDescriptor getImageDescriptor(String path) {
        path = resolveIconSet(path);
        ImageDescriptor descr = plugin.getImageRegistry().getDescriptor(path);
        if (descr == null) {
            descr = imageDescriptorFromPlugin(PLUGIN_ID, path);
            plugin.getImageRegistry().put(path, descr);
        }
        return descr;
    }

    /**
     * Returns an image for the image file at the given plug-in relative path
     * @param key the key
     * @return The image object
     */
    public Image getImage(String key) {
        key = resolveIconSet(key);
        // Images are cached in the plug-in's image registry under the key. When no descriptor is
        // found, null is returned and nothing is cached, so later calls try again.
        Image image = plugin.getImageRegistry().get(key);
        if (image == null) {
            ImageDescriptor descr = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, key);
            if (descr == null) {
                return null;
            }
            image = descr.createImage();
            plugin.getImageRegistry().put(key, image);
        }
        return image;
    }

    /**
     * Get a 16x16 image filled with the given color and a black border. Caches the image.
     * @param color A resource by which a widget may be drawn
     * @return The image object
     */
    public Image getImage(Color color) {
        // Keyed by the color's string form, so colors with equal string forms share one cached
        // image.
        String colorvalue = color.toString();
        Image image = plugin.getImageRegistry().get(colorvalue);

        if (image == null) {
            // A black 16x16 fill, then a 14x14 fill at (1,1), leaves a 1-pixel border: 16 - 2*1 =
            // 14.
            image = new Image(PlatformUI.getWorkbench().getDisplay(), 16, 16);
            GC gc = new GC(image);
            gc.setBackground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(0, 0, 16, 16);
            gc.setBackground(color);
            gc.fillRectangle(1, 1, 14, 14);
            gc.dispose();
            plugin.getImageRegistry().put(colorvalue, image);
        }

        return image;
    }

    private static String resolveIconSet(String key) {
        return key;
    }

    /**
     * Get temp folder path in state location
     * @return The path where temporary files are stored
     */
    public static String getTempPath() {
        // Passing the path through Path gives it the platform's separator form.
        String pathName = getDefault().getStateLocation().toOSString() + File.separator + TEMP_PATH;
        IPath path = new Path(pathName);
        return path.toOSString();
    }

    /**
     * Method to add a propertychange listener to the list of listeners.
     * @param listener The IPropertyChangeListener to check
     */
    public static void addPropertyChangeListener(IPropertyChangeListener listener) {
        // Duplicates, judged by equals, are ignored.
        if (!propertyChangeListeners.contains(listener)) {
            propertyChangeListeners.add(listener);
        }
    }

    /**
     * Method to remove a propertychange listener from the list of listeners
     * @param listener The IPropertyChangeListener
     */
    public static void removePropertyChangeListener(IPropertyChangeListener listener) {
        propertyChangeListeners.remove(listener);
    }

    /**
     * Fire property change event
     * @param source The source object
     * @param property The name of the property
     * @param oldValue The old property value
     * @param newValue The new property value
     */
    public static void firePropertyChangeEvent(Object source, String property, Object oldValue, Object newValue) {
        // Iterates the live list, so a listener must not add or remove listeners while an event is
        // being fired. Each listener gets its own event object.
        for (IPropertyChangeListener listener : propertyChangeListeners) {
            listener.propertyChange(new PropertyChangeEvent(source, property, oldValue, newValue));
        }
    }

    /**
     * Registers the examrm protocol
     */
    private static void registerProtocol() {
        try {
            File installLocation = new File(Platform.getInstallLocation().getURL().getPath());
            File instanceLocation = new File(Platform.getInstanceLocation().getURL().getPath());
            File configLocation = new File(Platform.getConfigurationLocation().getURL().getPath());

            // Default launcher in the Windows form: the install folder plus "EXAM.exe", in quotes.
            String launcher = '"' + installLocation.getAbsolutePath() + "\\" + defaultApplicationName + ".exe" + '"';

            String command;
            String propString = System.getProperty("eclipse.commands", "");

            try {
                if (propString.contains("-launcher")) {
                    String[] properties = propString.split("\\n");
                    for (int i = 0; i < properties.length; i++) {
                        // The launcher path is on the line after "-launcher". If that line is the
                        // last one, i + 1 is out of bounds, the exception is ignored and the
                        // default is kept.
                        if (properties[i].endsWith("-launcher")) {
                            launcher = '"' + properties[i + 1] + '"';
                            break;
                        }
                    }
                }
            } catch (RuntimeException exc) {
                // ignore
            }

            command = launcher + " -data \"" + instanceLocation.getAbsolutePath() + "\" -configuration \""
                    + configLocation + "\" -o \"%1\"";

            ProtocolHandler ph = new ProtocolHandler();
            ph.registerProtocol("examrm", "URL:examrm (EXAM Reportmanager database)", command, "EXAMReportmanager",
                    "OpenLink");

        } catch (Throwable t) {
            String msg = "Could not register protocol '{0}'. {1}";
            msg = MessageFormat.format(msg, "examrm", t.getMessage());

            Log.logger(Activator.class).error(msg, t);
        }
    }

}
