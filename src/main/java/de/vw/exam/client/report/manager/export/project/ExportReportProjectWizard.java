/*
 * Exports the selected report projects into one zip archive, optionally with exported preferences,
 * the dialog settings file and the report views file. performFinish runs PerformFinishRunnable in
 * the UI thread. The runnable sizes the progress bar, collects paths relative to the workspace
 * root into a list, zips them under that root, and then deletes the temporary preferences file.
 * The page supplies the projects, options and target file name, and the shared success flag tells
 * the wizard whether to close. init must run before addPages, because the page and its help use
 * the selection and help ID set there.
 */
package de.vw.exam.client.report.manager.export.project;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.hibernate.project.configuration.ProjectConfigurationHelper;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.ZipTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.IPreferenceFilter;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.PreferenceFilterEntry;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportReportProjectWizard extends AbstractReportmanagerWizard implements IExportWizard {
	private IStructuredSelection selection;

	protected ExportReportProjectWizardPage page;

	protected boolean success;

	/**
	 * Name of the dialog-settings section that the constructor reuses or creates.
	 */
	private static final String EXPORT_REPORT_PROJECT_SECTION = "ExportReportProjectWizard";

	class PerformFinishRunnable implements IRunnableWithProgress {
		public void run(IProgressMonitor monitor) {
			SubMonitor progress = SubMonitor.convert(monitor);

			final ExportReportProjectWizardPage p = page;
			final ExportReportProjectOptions options = p.getOptions();

			// overall work to do
			int work = calculateWork(p.getProjects(), options);

			// With no projects and no option ticked there is nothing to archive, so no zip is
			// written and the page is not finished.
			if(work == 0) {
				Log.logger(this).warn("Nothing selected for export. ", null);
				return;
			}

			// two steps for creating the zip file
			work += 2;
			// Example: three projects with preferences and dialog settings give 3 + 2 + 1 = 6
			// units, plus 2 for the zip, so 8 in total.
			progress.beginTask("Export: ", work);

			// gather all directory information
			final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

			// The trailing separator lets the later replace calls turn absolute paths into paths
			// relative to the workspace root, which is the base passed to the zipper.
			final String ws = (root.getLocation().toOSString()) + File.separator;

			final List<String> toZip = new ArrayList<>();

			addProjectFolders(progress, p, ws, toZip);

			exportPreferences(progress, options, ws, toZip);

			exportDialogSettings(progress, options, ws, toZip);

			exportReportViews(progress, options, ws, toZip);

			// True means the user declined to overwrite, so clean-up and page finish are skipped
			// and success is already false.
			if(zipEverything(progress, p, ws, toZip)) {
				return;
			}

			deleteTemporaryPreferenceFile(progress, options, ws);

			p.finish();
		}

		private int calculateWork(List<IProject> projects, ExportReportProjectOptions options) {
			int work = projects.size();
			// preferences export and clean-up of the temporary file
			if(options.isSavePreferences()) {
				// Two units, one for writing the preferences file and one for deleting it after
				// zipping.
				work += 2;
			}
			if(options.isSaveDialogSettings()) {
				work++;
			}
			if(options.isSaveReportViews()) {
				work++;
			}
			return work;
		}

		private void addProjectFolders(SubMonitor progress, ExportReportProjectWizardPage p, String ws,
				List<String> toZip) {
			for(IProject project : p.getProjects()) {
				progress.subTask("exporting " + project.getName());
				// A closed project is opened only for the configuration sync and closed again
				// afterwards, leaving it as found; failures to open or close are ignored.
				boolean wasOpen = true;
				if(!ProjectHelper.isOpen(project)) {
					wasOpen = false;
					try {
						project.open(null);
					} catch(CoreException e) {
						// ignored
					}
				}
				ProjectConfigurationHelper.syncProjectConfigurationFromOpenedProjectToFile(project);
				IPath path = project.getLocation();
				// remove workspace from path
				if(path != null) {
					// Example: with ws C:\ws\ and location C:\ws\proj this gives proj, while a
					// location outside the workspace keeps its absolute path; a project with no
					// location still counts its unit.
					String pathStr = path.toOSString().replace(ws, "");
					toZip.add(pathStr);
				}
				progress.worked(1);
				if(!wasOpen) {
					try {
						project.close(null);
					} catch(CoreException e) {
						// ignored
					}
				}
			}
		}

		private void exportPreferences(SubMonitor progress, ExportReportProjectOptions options, String ws,
				List<String> toZip) {
			// export preferences
			if(options.isSavePreferences()) {
				progress.subTask("exporting preferences");
				// Calls the outer method, which writes preferences.epf into the workspace root;
				// the name is added to the archive list only if that write succeeded.
				final boolean success = ExportReportProjectWizard.this.exportPreferences(ws);
				if(success) {
					toZip.add("preferences.epf");
				}
				progress.worked(1);
			}
		}

		private void exportDialogSettings(SubMonitor progress, ExportReportProjectOptions options, String ws,
				List<String> toZip) {
			// export dialog settings
			if(options.isSaveDialogSettings()) {
				progress.subTask("exporting dialog settings...");
				// Null means there is no state location or no file; the step still counts its
				// unit, so the progress total stays as calculated.
				final String file = getDialogSettingsFile();
				if(file != null) {
					toZip.add(file.replace(ws, ""));
				}
				progress.worked(1);
			}
		}

		private void exportReportViews(SubMonitor progress, ExportReportProjectOptions options, String ws,
				List<String> toZip) {
			// export report views
			if(options.isSaveReportViews()) {
				progress.subTask("exporting report views...");
				final String file = getReportViewsFile();
				if(file != null) {
					toZip.add(file.replace(ws, ""));
				}
				progress.worked(1);
			}
		}

		private boolean zipEverything(SubMonitor progress, ExportReportProjectWizardPage p, String ws, List<String> toZip) {
			progress.subTask("add files to zip...");
			final String target = p.getTargetFilename();
			final File zip = new File(target);
			if(zip.exists()) {
				String msg = "Target file ''{0}'' already exists.\nDo you want to overwrite it?";
				msg = MessageFormat.format(msg, target);
				// A dialog can open here because the runnable runs in the UI thread, since
				// performFinish passes fork false.
				if(!MessageDialog.openQuestion(getShell(), "Confirm overwrite", msg)) {
					success = false;
					return true;
				}
			}
			// One unit for the overwrite check and one for the zipping itself.
			progress.worked(1);

			// zip files
			ZipTools.zipFiles(target, ws, toZip.toArray(new String[] {}));
			progress.worked(1);
			return false;
		}

		private void deleteTemporaryPreferenceFile(SubMonitor progress, ExportReportProjectOptions options, String ws) {
			// delete temporary prefs file
			if(options.isSavePreferences()) {
				progress.subTask("cleaning up...");
				// Same path that exportPreferences wrote, removed so the temporary export does not
				// remain in the workspace root.
				final File file = new File(ws + "preferences.epf");
				if(file.exists()) {
					final boolean delete = file.delete();
					if(!delete) {
					}
				}
				progress.worked(1);
			}
		}
	}

	/**
	 * Constructor for ExportReportProjectWizard.
	 */
	public ExportReportProjectWizard() {
		super();
		setWindowTitle("Export ReportProjects");

		final IDialogSettings exportSettings;
		// Reuses the stored section or creates it on first use, so page settings persist between
		// runs.
		final IDialogSettings settings = Activator.getDefault().getDialogSettings();
		exportSettings = settings.getSection(EXPORT_REPORT_PROJECT_SECTION);
		if(exportSettings == null) {
			setDialogSettings(settings.addNewSection(EXPORT_REPORT_PROJECT_SECTION));
		} else {
			setDialogSettings(exportSettings);
		}

		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		// Uses the selection stored by init, and the superclass pages are added after this one.
		page = new ExportReportProjectWizardPage("Export ReportProjects", selection);
		page.setHelp(helpID);
		addPage(page);
		super.addPages();
	}

	@Override
	public boolean performFinish() {
		// Reset before every run; only a declined overwrite sets it to false, and errors from the
		// runnable are logged without changing it.
		success = true;

		try {
			// fork false runs the export in the UI thread, and cancelable false offers no cancel
			// button.
			getContainer().run(false, false, new PerformFinishRunnable());
		} catch(InvocationTargetException e) {
			Log.logger(this).error(e.getMessage(), e);
		} catch(InterruptedException e) {
			Log.logger(this).error(e.getMessage(), e);
		}

		return success;
	}

	protected boolean exportPreferences(String workspace) {
		final IPreferenceFilter[] transfers = new IPreferenceFilter[1];

		
		// One filter covering the instance and configuration scopes; a null mapping makes it apply
		// to every node and key in those scopes.
		transfers[0] = new IPreferenceFilter() {
			@Override
			public String[] getScopes() {
				return new String[] { "instance", "configuration" };
			}

			@Override
			public Map<String, PreferenceFilterEntry[]> getMapping(String scope) {
				return null;
			}
		};

		final File exportFile = new File(workspace + "preferences.epf");
		if(exportFile.exists()) {
			final boolean delete = exportFile.delete();
			if(!delete) {
			}
		}

		if(transfers.length > 0) {
			// The stream is closed on success and on failure; an IOException or CoreException is
			// logged and reported as false, so the caller leaves the file out of the archive.
			try(FileOutputStream fos = new FileOutputStream(exportFile)) {
				final IPreferencesService service = Platform.getPreferencesService();
				service.exportPreferences(service.getRootNode(), transfers, fos);
			} catch(final IOException | CoreException e) {
				Log.logger(this).error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	protected String getDialogSettingsFile() {
		final IPath path = getStateLocation();
		if(path == null) {
			return null;
		}
		// Looks for dialog_settings.xml in this plug-in's state location; a missing file is logged
		// as a warning and returned as null, which the caller treats as nothing to add.
		final File file = new File(path.toOSString() + File.separator + "dialog_settings.xml");
		if(!file.exists()) {
			Log.logger(this).warn("No dialog settings found for export. ", null);
			return null;
		}
		return file.getAbsolutePath();
	}

	protected String getReportViewsFile() {
		final IPath path = getStateLocation();
		if(path == null) {
			return null;
		}
		// Same lookup for the reportviews entry; since only existence is checked, it may be a file
		// or a directory.
		final File file = new File(path.toOSString() + File.separator + "reportviews");
		if(!file.exists()) {
			Log.logger(this).warn("No report views found for export. ", null);
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * Shared by both lookups; when the plug-in has no state location, the IllegalStateException is
	 * logged and null is returned.
	 */
	private static IPath getStateLocation() {
		IPath path = null;
		try {
			path = Activator.getDefault().getStateLocation();
		} catch(IllegalStateException e) {
			Log.logger(ExportReportProjectWizard.class).error("Could not find workspace location: " + e.getMessage(), e);
		}
		return path;
	}

	public void init(IWorkbench workbench, IStructuredSelection sel) {
		selection = sel;

		// An empty selection falls back to the selection of the workbench window.
		if(sel.isEmpty()) {
			selection = getWindowSelection();
		}

		// The help ID is built from the runtime class name, so a subclass gets its own ID;
		// addPages and createPageControls both rely on it.
		helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();
	}

	@Override
	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		// Attaches the same help ID to the wizard's shell, in addition to the page.
		RCPTools.setExamHelp(getContainer().getShell(), helpID);
	}

}
