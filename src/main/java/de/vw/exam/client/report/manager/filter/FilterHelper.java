package de.vw.exam.client.report.manager.filter;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.api.filter.NamedViewerFilter;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.util.TextUtil;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.internal.preferences.Base64;
import org.eclipse.core.runtime.IPath;

/**
 * This filter helper class provides static methods for de/serialization of
 * filters and report views and for storing the selected ones.
 * 
 */
public class FilterHelper {

    /** Default filter for everybody. */
    private final static ReportExplorerFilter DEFAULT_FILTER = new ReportExplorerFilter();

    /** Default view. */
    private final static ReportView DEFAULT_VIEW = new ReportView();

    /**
     * Utility class: disabled constructor.
     */
    private FilterHelper() {
    }

    /**
     * Delivers the default filter.
     * 
     * @return the default filter.
     */
    public static ReportExplorerFilter getDefaultFilter() {
	// Every call returns the same instance, so changing it changes it for all callers.
	return DEFAULT_FILTER;
    }

    /**
     * Delivers the default view.
     * 
     * @return the default view.
     */
    public static ReportView getDefaultView() {
	return DEFAULT_VIEW;
    }

    /**
     * Saves the list of filters into the preferenceStore.
     * 
     * @param filters
     *            the list of filters.
     */
    public static void serializeToPreferenceStore(
	    List<ReportExplorerFilter> filters) {
	byte[] wr;
	ByteArrayOutputStream out;
	ObjectOutputStream oos;
	try {
	    out = new ByteArrayOutputStream();
	    oos = new ObjectOutputStream(out);
	    // The whole list goes in as one serialized object, then Base64 into a string preference.
	    // That key is what FilterContributionItem listens for.
	    oos.writeObject(filters);
	    oos.close();
	    out.close();
	    // Closing the object stream flushes it first; the byte array stays readable after close.
	    wr = out.toByteArray();
	    Activator.getDefault().getPreferenceStore()
	    .setValue("ReportExplorerViewFilter",
		    TextUtil.byteArray2String(Base64.encode(wr)));
	} catch (IOException e) {
	    Log.logger(FilterHelper.class).error(
		    "Unable to save filter settings.\n" + e.getMessage(),
		    e);
	}
    }

    /**
     * Saves the views into a file which is located in the statelocation of
     * the plugin. <br>
     * The old file will be overwritten.
     * 
     * @param views
     *            the list of views.
     */
    public static void serializeToFile(List<ReportView> views) {

	// Get the path to the locations.
	IPath path = null;
	Logger logger = Log.logger(FilterHelper.class);

	// Without a state location, nothing is written and the error is only logged.
	try {
	    path = Activator.getDefault().getStateLocation();
	} catch (IllegalStateException e) {
	    logger.error(
		    "Could not save Report Views. " + e.getMessage(), e);
	    return;
	}
	if (path == null) {
	    logger.error("Could not save Report Views", null);
	    return;
	}
	// Binary store; the XML variant uses "reportviews.xml" and is kept apart from it.
	String filename = path.toFile().getAbsolutePath() + File.separator
	+ "reportviews";

	// Serialize into byte array and write it to file.
	byte[] wr;
	ByteArrayOutputStream out;
	ObjectOutputStream oos;
	try {
	    out = new ByteArrayOutputStream();
	    oos = new ObjectOutputStream(out);
	    oos.writeObject(views);
	    oos.close();
	    out.close();
	    wr = out.toByteArray();

	    File file = new File(filename);
	    if (!file.exists()) {
		file.createNewFile();
	    }

	    // Rewrite it to file.
	    FileTools.writeByteArrayInFile(file, wr, false, logger);
	} catch (IOException e) {
	    logger.error(
		    "Could not save Report Views. " + e.getMessage(), e);
	}
    }

    /**
     * Saves the views into an XML file which is located in the statelocation
     * of the plugin. <br>
     * The old file will be overwritten.
     * 
     * @param views
     *            the list of views.
     */
    public static void serializeToXMLFile(List<ReportView> views) {

	// Get the path to the locations.
	IPath path = null;

	try {
	    path = Activator.getDefault().getStateLocation();
	} catch (IllegalStateException e) {
	    Log.logger(FilterHelper.class).error(
		    "Could not save Report Views. " + e.getMessage(), e);
	    return;
	}
	if (path == null) {
	    Log.logger(FilterHelper.class).error(
	    "Could not save Report Views", null);
	    return;
	}
	String filename = path.toFile().getAbsolutePath() + File.separator
	+ "reportviews" + ".xml";

	// encode with xml
	XMLEncoder encoder;
	try {
	    // A missing or unwritable path throws FileNotFoundException, an IOException, and is caught
	    // below.
	    encoder = new XMLEncoder(new BufferedOutputStream(
		    new FileOutputStream(filename)));
	    encoder.writeObject(views);
	    encoder.close();
	} catch (IOException e) {
	    Log.logger(FilterHelper.class).error(
		    "Could not save Report Views. " + e.getMessage(), e);
	}
    }

    /**
     * Loads a list of views from the File located in the statelocation of the
     * plugin.
     * 
     * @return a list of Report Views.
     */
    @SuppressWarnings("unchecked")
    public static List<ReportView> deserializeFromFile() {

	// On any load failure this empty list is returned.
	List<ReportView> result = new ArrayList<ReportView>();

	// Get the path to the locations.
	IPath path = null;

	try {
	    path = Activator.getDefault().getStateLocation();
	} catch (IllegalStateException e) {
	    Log.logger(FilterHelper.class).error(
		    "Could not load Report Views. " + e.getMessage(), e);
	    return result;
	}
	if (path == null) {
	    Log.logger(FilterHelper.class).error(
	    "Could not load Report Views", null);
	    return result;
	}
	String filename = path.toFile().getAbsolutePath() + File.separator
	+ "reportviews";

	File file = new File(filename);
	if (file.exists()) {
	    Object obj;
	    FileInputStream is = null;
	    try {
		is = new FileInputStream(file);
		ObjectInputStream ois = new ObjectInputStream(is);
		obj = ois.readObject();
		is.close();
		ois.close();
		// The cast is unchecked; elements of a wrong type only fail where they are used.
		result = (List<ReportView>) obj;
	    } catch (IOException e) {
		Log.logger(FilterHelper.class).error(
			"Could not load Report Views. " + e.getMessage(), e);
	    } catch (ClassNotFoundException e) {
		Log.logger(FilterHelper.class).error(
			"Could not load Report Views. " + e.getMessage(), e);
	    }
	}

	return result;
    }

    /**
     * Loads a list of views from the XML file located in the statelocation of
     * the plugin, using the plugin's class loader for decoding.
     * 
     * @return a list of Report Views.
     */
    @SuppressWarnings("unchecked")
    public static List<ReportView> deserializeFromXMLFile() {

	List<ReportView> result = new ArrayList<ReportView>();

	// Get the path to the locations.
	IPath path = null;

	try {
	    path = Activator.getDefault().getStateLocation();
	} catch (IllegalStateException e) {
	    Log.logger(FilterHelper.class).error(
		    "Could not load Report Views. " + e.getMessage(), e);
	    return result;
	}
	if (path == null) {
	    Log.logger(FilterHelper.class).error(
	    "Could not load Report Views", null);
	    return result;
	}
	String filename = path.toFile().getAbsolutePath() + File.separator
	+ "reportviews" + ".xml";

	File file = new File(filename);
	if (file.exists()) {

	    Thread currentThread = Thread.currentThread();
	    ClassLoader oldCcl = Thread.currentThread()
	    .getContextClassLoader();
	    try {
		ClassLoader classLoader = Activator.class.getClassLoader();
		// XMLDecoder resolves classes through the thread context class loader; the plugin loader
		// lets it find the report view classes. The finally block restores the old loader even if
		// decoding throws.
		currentThread.setContextClassLoader(classLoader);
		try {
		    XMLDecoder decoder = new XMLDecoder(
			    new BufferedInputStream(new FileInputStream(
			    filename)));

		    // Errors inside the XML reach this listener and are logged instead of thrown.
		    decoder.setExceptionListener(new ExceptionListener() {

			@Override
			public void exceptionThrown(Exception e) {
			    Log
			    .logger(this)
			    .error(
				    "Could not decode XML"
				    + e.getMessage(), e);
			}
		    });

		    result = (List<ReportView>) decoder.readObject();
		    decoder.close();
		} catch (IOException e) {
		    Log.logger(FilterHelper.class).error(
			    "Could not load Report Views. " + e.getMessage(),
			    e);
		}
	    } finally {
		Thread.currentThread().setContextClassLoader(oldCcl);
	    }
	}
	return result;
    }

    /**
     * Loads a list of filters from the preferenceStore. <br>
     * <br>
     * 
     * 
     * @return a list of ReportExplorerFilters.
     */
    @SuppressWarnings("unchecked")//$NON-NLS-1$
    public static List<ReportExplorerFilter> deserializeFromPreferenceStore() {
	String value = Activator.getDefault().getPreferenceStore().getString(
	"ReportExplorerViewFilter");
	ArrayList<ReportExplorerFilter> list = new ArrayList<ReportExplorerFilter>();

	// An empty or one-character value counts as nothing stored. An unset key reads as "".
	if (value.length() > 1) {

	    ObjectInputStream ois = null;
	    InputStream in = null;

	    try {
		byte[] pick = Base64.decode(value.getBytes());

		in = new ByteArrayInputStream(pick);
		ois = new ObjectInputStream(in);

		list = (ArrayList<ReportExplorerFilter>) ois.readObject();

	    } catch (Exception e) {
		Log.logger(FilterHelper.class).error(
			"Unable to load filter settings.\n" + e.getMessage(),
			e);
	    } finally {
		try {
		    if (ois != null) {
			ois.close();
		    }
		} catch (IOException ex) {
		}
		try {
		    if (in != null) {
			in.close();
		    }
		} catch (IOException ex) {
		}
	    }
	}

	// remove all entries without name
	ListIterator<ReportExplorerFilter> i = list.listIterator();
	// Nameless filters are dropped so later getName().equals calls cannot throw.
	while (i.hasNext()) {
	    ReportExplorerFilter e = i.next();
	    if (e.getName() == null) {
		i.remove();
	    }
	}

	// add default filters if no filter found
	if (list.isEmpty()) {

	    // add a default filter -> shows initially failed Tests
	    ReportExplorerFilter failOnly = new ReportExplorerFilter();
	    // The defaults are built only when nothing usable was loaded, and are not written back
	    // here. FAIL is the one value left out of this list.
	    failOnly.setName("FailOnly");
	    List<ValuationEnum> valuationList = new ArrayList<ValuationEnum>();
	    valuationList.add(ValuationEnum.INFO);
	    valuationList.add(ValuationEnum.OPEN);
	    valuationList.add(ValuationEnum.PASS);
	    valuationList.add(ValuationEnum.ERROR);
	    failOnly.setValuationFilter(valuationList);

	    list.add(failOnly);

	    // add a default filter -> shows initially open Tests
	    ReportExplorerFilter openOnly = new ReportExplorerFilter();
	    // Here OPEN is the value left out.
	    openOnly.setName("OpenOnly");
	    valuationList = new ArrayList<ValuationEnum>();
	    valuationList.add(ValuationEnum.INFO);
	    valuationList.add(ValuationEnum.FAIL);
	    valuationList.add(ValuationEnum.PASS);
	    valuationList.add(ValuationEnum.ERROR);
	    openOnly.setValuationFilter(valuationList);

	    list.add(openOnly);
	}

	// if the TestCaseFilter in the filter is null we
	// use the default
	for (ReportExplorerFilter filter : list) {
	    // Each filter missing a test case filter gets its own defaults.
	    if (filter.getTestCaseFilter() == null) {
		filter.setTestCaseFilter(filter.getDefaultTestCaseFilters());
	    }
	}

	return list;
    }

    /**
     * Returns the selected NamedViewerFilter from the PreferenceStore.
     * 
     * @return the selected NamedViewerFilter.
     */
    public static NamedViewerFilter getSelectedFilter() {
	String filtername = Activator.getDefault().getPreferenceStore()
	.getString("SelectedReportExplorerViewFilter");
	// An empty name means nothing was selected, so no deserialization is needed.
	if (filtername.equals("")) {
	    return FilterHelper.getDefaultFilter();
	}

	// Saved filters are searched before plugin filters, so a saved one wins on equal names. Since
	// deserializing adds the defaults when nothing is stored, "FailOnly" resolves even then.
	List<ReportExplorerFilter> filters = FilterHelper
	.deserializeFromPreferenceStore();
	for (ReportExplorerFilter filter : filters) {
	    if (filter.getName().equals(filtername)) {
		return filter;
	    }
	}

	ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager
	.getFilterService();
	for (NamedViewerFilter filter : svc.getReportExplorerFilter()) {
	    if (filter.getName().equals(filtername)) {
		return filter;
	    }
	}

	// A name matching nothing, e.g. from a removed plugin, falls back to the default.
	return FilterHelper.getDefaultFilter();
    }

    /**
     * Returns the selected View from the PreferenceStore.
     * 
     * @return the selected view.
     */
    public static ReportView getSelectedView() {
	String filtername = Activator.getDefault().getPreferenceStore()
	.getString("SelectedReportExplorerReportView");

	if (filtername.equals("")) {
	    return FilterHelper.getDefaultView();
	}

	// Views are looked up in the binary file only, not the XML one.
	List<ReportView> views = deserializeFromFile();
	for (ReportView view : views) {
	    if (view.getName().equals(filtername)) {
		return view;
	    }
	}

	return FilterHelper.getDefaultView();
    }

    /**
     * Saves a selected ViewerFilter to the PreferenceStore.
     * 
     * @param filter
     *            the NamedViewerFilter to save.
     */
    public static void saveSelectedFilter(NamedViewerFilter filter) {
	// Only the name is stored; see getSelectedFilter for how it is resolved.
	Activator.getDefault().getPreferenceStore().setValue(
		"SelectedReportExplorerViewFilter", filter.getName());
    }

    /**
     * Saves a selected View to the PreferenceStore.
     * 
     * @param view
     *            the view to save.
     */
    public static void saveSelectedView(ReportView view) {
	Activator.getDefault().getPreferenceStore().setValue(
		"SelectedReportExplorerReportView", view.getName());
    }
}
