package de.vw.exam.client.report.manager.imp.project;

import de.vw.exam.client.report.common.lazyloading.CreateDbConnectionJob;
import de.vw.exam.client.report.common.lazyloading.LazyLoadingPreferences;
import de.vw.exam.client.report.datamodel.project.ReportProjectRootHelper;
import de.vw.exam.client.report.manager.api.IReportManagerGlobalKeys;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.ZipTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IExportedPreferences;
import org.eclipse.core.runtime.preferences.IPreferenceFilter;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Import wizard that imports complete report projects from an archive to the workspace
 */
public class ImportReportProjectWizard extends AbstractReportmanagerWizard
		implements IImportWizard {

	protected ImportReportProjectWizardPage page;
	protected boolean success;

	protected SubMonitor progress;

	private static final String IMPORT_REPORT_PROJECT_SECTION = "ImportReportProjectWizard";

	public ImportReportProjectWizard() {
		setWindowTitle("Import ReportProjects");

		IDialogSettings workbenchSettings = Activator.getDefault()
				.getDialogSettings();

		// Reuses the stored section when present, so values saved by the page, such as the last
		// archive path, survive between wizard runs.
		IDialogSettings section = workbenchSettings
				.getSection(IMPORT_REPORT_PROJECT_SECTION);
		if (section == null) {
			section = workbenchSettings.addNewSection(IMPORT_REPORT_PROJECT_SECTION);
		}
		setDialogSettings(section);

		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		page = new ImportReportProjectWizardPage("Import ReportProjects");
		// helpID is set in init, so init must have run before addPages.
		page.setHelp(helpID);

		addPage(page);

		super.addPages();
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// For this class the ID is de.vw.exam.client.assistance.help.ImportReportProjectWizard. A
		// subclass gets its own ID, because getClass() is used.
		helpID = "de.vw.exam.client.assistance.help."
				+ getClass().getSimpleName();
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		RCPTools.setExamHelp(getContainer().getShell(), helpID);
	}

	@Override
	public boolean performFinish() {
		// The runnable sets this to false on every early exit, and performFinish returns it so the
		// wizard stays open. Exceptions thrown by the runnable are only logged and leave the value
		// unchanged.
		success = true;

		// this creates a dialog to show the progress of the operation
		try {
			// The runnable is neither forked nor cancelable, so it runs on the UI thread. That is
			// why it can call setErrorMessage on the page directly.
			getContainer().run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {

					String filename = page.getTargetFile();
					final File file = new File(filename);
					if (!file.exists()) {
						page.setErrorMessage("Could not import. File '"
								+ filename + "' does not exist.");
						success = false;
						return;
					}

					// progress monitor
					progress = SubMonitor.convert(monitor);

					// get the selected projects and options
					final ImportReportProjectWizardPage.ImportOptions options = page.getOptions();
					// One unit per selected project and per chosen option. For example, two
					// projects plus preferences give 3, and the unzip unit added below makes 4.
					int work = 0;
					work += page.getProjects().size();
					if (options.loadPreferences)
						work++;
					if (options.loadDialogSettings)
						work++;
					if (options.loadReportViews)
						work++;
					// This is checked before the unzip unit is added, so an empty selection is
					// caught and nothing is extracted.
					if (work == 0) {
						Log.logger(this).warn(
								"Nothing selected for import. ",
								null);
						success = false;
						return;
					}

					work++; // unzip
					progress.beginTask("Importing: ", work);

					progress.subTask("Unzipping " + file);

					// create a temporary directory
					final File tempdir = FileTools
							.createSystemTempEntry(IReportManagerGlobalKeys.TEMP_DIR_NAME);

					// Every entry must resolve inside tempdir before anything is extracted. An
					// archive that fails this check is never unzipped, and the wizard stays open
					// with the error shown.
					if (!entriesStayInside(file.getAbsolutePath(), tempdir)) {
						page.setErrorMessage("Could not import. Archive '"
								+ filename + "' contains invalid entries.");
						success = false;
						return;
					}

					// unzip the archive in the temporary directory
					ZipTools.unzip(file.getAbsolutePath(),
							tempdir.getAbsolutePath());
					progress.worked(1);

					// create the projects
					createProjects(tempdir);

					// import all options
					importOptions(tempdir, file.getAbsolutePath());

					// remember the selected file
					page.finish();
				}
			});

		} catch (InvocationTargetException ite) {
			Log.logger(this).error(ite.getMessage(), ite);

		} catch (InterruptedException ie) {
			Log.logger(this).error(ie.getMessage(), ie);
		}

		return success;
	}

	/**
	 * Checks that all entries of the archive resolve to a location inside the
	 * given directory
	 * 
	 * @param zipfile
	 *            the path of the archive
	 * @param baseDir
	 *            the directory the archive is unzipped to
	 * @return true if no entry leaves the directory
	 */
	private static boolean entriesStayInside(String zipfile, File baseDir) {
		try {
			final String base = baseDir.getCanonicalPath() + File.separator;
			for (ZipEntry entry : ZipTools.listEntries(zipfile)) {
				final String target = new File(baseDir, entry.getName())
						.getCanonicalPath();
				// The separator is appended to both sides so that a sibling such as /tmp/imp2/a
				// does not match the base /tmp/imp/. An entry that resolves to the directory
				// itself still matches.
				if (!(target + File.separator).startsWith(base)) {
					return false;
				}
			}
		} catch (final IOException e) {
			// An entry whose canonical path cannot be resolved counts as leaving the directory.
			return false;
		}
		return true;
	}

	/**
	 * Imports preferences, dialog_settings and report views from the unzipped
	 * archive into the plugin state location
	 * 
	 * @param sourceLocation
	 *            the location of the unzipped archive
	 * @param zipfile
	 *            the path of the archive
	 */
	protected void importOptions(File sourceLocation, String zipfile) {

		final ImportReportProjectWizardPage.ImportOptions options = page.getOptions();
		// Imported settings are written into this plugin's state location.
		final IPath pluginDir = Activator.getDefault().getStateLocation();

		// preferences
		if (options.loadPreferences) {
			importPreferences(sourceLocation);
		}

		// the dialog settings
		if (options.loadDialogSettings) {
			SubMonitor monitor = progress.newChild(1, 4);
			monitor.beginTask("dialog settings", 1);

			String dialogSettings = "";
			// The first entry ending in dialog_settings.xml is used, keeping its path inside the
			// archive as the copy source under the unzip directory.
			for (ZipEntry entry : ZipTools.listEntries(zipfile)) {
				final String name = entry.getName();
				if (name.endsWith("dialog_settings.xml")) {
					dialogSettings = name;
					break;
				}
			}
			File source = new File(sourceLocation.getAbsolutePath()
					+ File.separator + dialogSettings);
			File target = new File(pluginDir.toOSString() + File.separator
					+ "dialog_settings.xml");

			// copy the directory
			try {
				FileTools.copyDirectory(source, target, true);
			} catch (final IOException e) {
				Log.logger(this)
						.error("Could not import dialog settings. "
								+ e.getMessage(), e);
			}

			monitor.worked(1);
		}

		// the report views
		if (options.loadReportViews) {

			String reportViewsFile = "";
			for (ZipEntry entry : ZipTools.listEntries(zipfile)) {
				final String name = entry.getName();
				if (name.endsWith("reportviews")) {
					reportViewsFile = name;
					break;
				}
			}
			importReportViews(sourceLocation, pluginDir, reportViewsFile);
		}
	}

	/**
	 * Imports report views from source to plugin
	 * 
	 * @param sourceLocation
	 * @param pluginDir
	 * @param reportViewsFile
	 */
	private void importReportViews(File sourceLocation, IPath pluginDir,
			String reportViewsFile) {
		SubMonitor monitor = progress.newChild(1, 4);
		// Four units, matching the four worked calls below.
		monitor.beginTask("report views", 4);

		File source = new File(sourceLocation.getAbsolutePath()
				+ File.separator + reportViewsFile);
		File target = new File(pluginDir.toOSString() + File.separator
				+ "reportviews");

		// The current views are read before the copy so they can be written back if the copy
		// fails, or merged with the imported ones once it succeeds.
		List<ReportView> reportViews = FilterHelper.deserializeFromFile();

		try {
			// copy the directory
			FileTools.copyDirectory(source, target, true);
		} catch (final IOException e) {
			Log.logger(this)
					.error("Could not import report views. " + e.getMessage(),
							e);

			// write old report views back to the file
			FilterHelper.serializeToFile(reportViews);
			return;
		}
		monitor.worked(1);
		List<ReportView> newReportViews = FilterHelper.deserializeFromFile();
		monitor.worked(1);

		// merge report views
		for (ReportView view : newReportViews) {
			// Relies on ReportView equality: an imported view equal to an existing one replaces it
			// and ends up at the end of the list.
			if (reportViews.contains(view))
				reportViews.remove(view);

			reportViews.add(view);
		}
		monitor.worked(1);
		FilterHelper.serializeToFile(reportViews);
		monitor.worked(1);
	}

	/**
	 * Imports preferences from the unzipped archive
	 * 
	 * @param sourceLocation
	 */
	private void importPreferences(File sourceLocation) {
		SubMonitor monitor = progress.newChild(1, 4);
		monitor.beginTask("preferences", 2);

		File importFile = new File(sourceLocation.getAbsolutePath()
				+ File.separator + "preferences.epf");
		FileInputStream fis = null;

		// Only the instance and configuration scopes from the file are applied. A null mapping
		// transfers each of those scopes unchanged.
		IPreferenceFilter[] filters = new IPreferenceFilter[] { new IPreferenceFilter() {
			@SuppressWarnings("rawtypes")
			@Override
			public Map getMapping(String scope) {
				return null;
			}

			@Override
			public String[] getScopes() {
				return new String[] { InstanceScope.SCOPE,
						ConfigurationScope.SCOPE };
			}
		} };

		monitor.worked(1);

		try {
			fis = new FileInputStream(importFile);
		} catch (final FileNotFoundException e) {
			Log.logger(this)
					.error("Could not import preferences. " + e.getMessage(), e);
			// A missing preferences.epf ends only this step; the dialog settings and report views
			// are still imported afterwards.
			return;
		}

		// import preferences and restore them
		final IPreferencesService service = Platform.getPreferencesService();
		IExportedPreferences prefs;
		try {
			prefs = service.readPreferences(fis);
			service.applyPreferences(prefs, filters);
		} catch (final CoreException e) {
			Log.logger(this)
					.error("Could not import preferences. " + e.getMessage(), e);
			return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException e) {
					// ignore this
				}
			}
		}
		monitor.worked(1);
	}

	/**
	 * Creates the specified projects to the workspace
	 * 
	 * @param sourceLocation
	 */
	protected void createProjects(File sourceLocation) {
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		for (String project : page.getProjects()) {
			SubMonitor monitor = progress.newChild(1, 4);
			// Six units: description, copy, open (child monitor), configuration sync, DB
			// connection and view refresh.
			monitor.beginTask(project, 6);

			// create the new project
			final IProject newProject = root.getProject(project);

			// create a project description
			final IProjectDescription desc = ResourcesPlugin.getWorkspace()
					.newProjectDescription(project);
			desc.setComment("EXAM ReportManager Project");
			desc.setNatureIds(new String[] { "de.exam.reportmanager.EXAMReportProject" });
			monitor.worked(1);

			boolean created = false;
			try {
				// create a new project
				newProject.create(desc, null);
				created = true;
				// determine the path where the project was created
				IPath path = newProject.getLocation();
				// the target directory
				File target = new File(path.toOSString());
				// the source directory
				File source = new File(sourceLocation.getAbsolutePath()
						+ File.separator + project);

				// copy the directory
				FileTools.copyDirectory(source, target, true);
				monitor.worked(1);
				// open the new project
				newProject.open(monitor.newChild(1, 7));
				// sync the project configuration
				ProjectConfigurationHelper
						.syncProjectConfigurationFromFileToClosedProject(newProject);
				monitor.worked(1);
			} catch (final Exception e) {
				// delete the project in case of errors
				Log.logger(this).error(
						"Could not import project '" + project + "'. "
								+ e.getMessage(), e);
				try {
					// Removes the half-created project together with its copied content. The loop
					// then moves on, so one failing project does not stop the others, and the root
					// notification and DB connection are skipped for it.
					if (created) {
						newProject.delete(true, true, null);
					}
				} catch (final CoreException e1) {
					// ignore this
				}
				continue;
			}

			// notify the root about the created project
			ReportProjectRootHelper.getInstance().getRoot()
					.projectCreated(newProject);

			// if not in lazy mode force a DB-connection
			if (!LazyLoadingPreferences.isLazy()) {
				Job job = new CreateDbConnectionJob(newProject);
				job.setUser(true);
				job.setPriority(Job.INTERACTIVE);
				job.schedule();
				try {
					// Blocks until the connection job ends, so the browser refresh below runs
					// after it. An interrupt only ends the wait; the scheduled job itself is not
					// cancelled here.
					job.join();
				} catch (InterruptedException e) {
					// ignore this, we just don't wait
				}
			}
			monitor.worked(1);

			// refresh the report view browser
			RefreshReportModelBrowserView.refresh();
			monitor.worked(1);
		}
	}
}
