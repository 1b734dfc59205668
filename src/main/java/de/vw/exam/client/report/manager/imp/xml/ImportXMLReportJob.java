package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.RefreshReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * ImportXMLReportJob imports 1 or multiple reports from a given XML file
 * resp.from the file structure of 1 or several Reportfolders.
 * 
 * It starts reading all files and recursively builds up the folder structure.
 * 
 * As this could be a time consuming activities it is easier to make this a job
 * so the user could work on something else while the import is running.
 * 
 * 
 */
public class ImportXMLReportJob extends Job {

	/**
	 * the exceptions collected from all importers of this job
	 */
	private List<Throwable> exceptions = new ArrayList<Throwable>();

	/**
	 * the target project
	 */
	private Project targetProj;

	/**
	 * the tree structure of items to import
	 */
	private List<XMLReportImportTreeNode> rootNodes;

	/**
	 * the size of the tree or 1 if only 1 XML file.
	 */
	private int treeSize = 1;

	/**
	 * List of the imported Reports to update in the Model Browser (Refresh)
	 */
	private List<Report> importedReports = new ArrayList<Report>();

	
	/**
	 * Create a JOB to import only 1 Report from the given XML file.
	 * 
	 * @param project
	 *            the Project where the report is to import to.
	 * @param reportFile
	 *            the xml file (Report) which is to import.
	 */
	public ImportXMLReportJob(Project project, String reportFile) {
		super("Import Reports to Project.");
		this.rootNodes = new ArrayList<XMLReportImportTreeNode>();
		XMLReportImportTreeNode node = new XMLReportImportTreeNode();
		node.setReportDir(true);
		node.setName(reportFile);
		this.rootNodes.add(node);
		this.targetProj = project;
		setProperty(IProgressConstants.ICON_PROPERTY,
				Activator.getDefault().getImageDescriptor(
						"icons/etool16/importxml_wiz.gif"));
	}

	/**
	 * Create a JOB to import Reports from the given XML files. Each
	 * XML-filename is packed in a "XMLReportImportTreeNode" which contains an
	 * optional structure (Tree) of child XMLReportImportTreeNode to import into
	 * the tree-structure of the model.
	 * 
	 * @param target
	 *            the project where the imported items are added as children.
	 * @param roots
	 *            a list of XMLReportImportTreeNode roots as top level nodes to
	 *            import.
	 * @param treeSize
	 *            the number of all nodes.
	 */
	public ImportXMLReportJob(Project target,
			List<XMLReportImportTreeNode> roots, int treeSize) {
		super("Import Reports to Project.");
		this.rootNodes = roots;
		this.targetProj = target;
		this.treeSize = treeSize;
		setProperty(IProgressConstants.ICON_PROPERTY,
				Activator.getDefault().getImageDescriptor(
						"icons/etool16/importxml_wiz.gif"));
	}

	/**
	 * Method to start the background operation.
	 * 
	 * @param mon
	 *            the progress monitor given by the operating system.
	 * @return the status.OK or an error status of the operation.
	 */
	@Override
	protected IStatus run(IProgressMonitor mon) {
		
		/**
		 * Try to find out if there is only 1
		 * single file to import ignoring the tree structure.
		 */
		if (this.treeSize == 1) {
			// A single root is checked for the .xml suffix here. A single plain folder node
			// carries a bare folder name, so it fails this check as well.
			final String fileName = this.rootNodes.get(0).getName();
			// check for real xml file type
			if (!fileName.endsWith(".xml")) {
				final Status status = new Status(IStatus.ERROR, getName(),
						"Error occured while importing report: Wrong file type of '"
								+ fileName + "'. Please choose a XML-Report file.");
				showErrorDialog(fileName, status);
				return status;
			}
		}
		
		// Each node is given 1000 units: folders report them with worked(1000) in prepareImport,
		// reports through the sub monitor in importReport. Three nodes give 3000.
		mon.beginTask("Importing Projects/Reports", this.treeSize * 1000);
		IStatus result = Status.OK_STATUS;
		// start the TOP level Items for import. Go down and make kids
		for (final XMLReportImportTreeNode node : this.rootNodes) {
			if (mon.isCanceled()) {
				Log.logger(this).warn("XML Import of reports was cancelled by user. ");
				return Status.CANCEL_STATUS;
			}
			final IStatus importStatus = prepareImport(mon, node, this.targetProj);
			if (importStatus.getSeverity() == IStatus.ERROR) {
				result = importStatus;
			}
		}
		
		mon.done();
		
		// refresh Model Browser
		RefreshReportModelBrowserView.refresh();

		return result;
	}

	
	/**
	 * Method to "walk" recursively through the list of XMLReportImportTreeNodes
	 * and start to import XML files - which are the representations of each
	 * node. Each node could either be a report or a folder (which are
	 * represented by new projects).
	 * 
	 * @param mon
	 *            the progress monitor of the operating system
	 * @param node
	 *            the node to import
	 * @param target
	 *            the current target project to import to.
	 * @return the status of the operation.
	 */
	private IStatus prepareImport(IProgressMonitor mon,
			XMLReportImportTreeNode node, Project target) {
		IStatus status = Status.OK_STATUS;
		if (node.isReportDir()) {
			// import the xml-file as Report-object
			status = importReport(mon, target, node.getName());
		} else {
			// a plain directory; make a new project 
			final Project subTarget = createNewProject(target, node.getName());
			mon.worked(1000);
			if (subTarget != null) {
				// has children?
				if (node.hasChildren()) {
					// next level
					for (final XMLReportImportTreeNode n : node.getChildren()) {
						// Each child overwrites status, so the value returned is the status of the
						// last child processed.
						status = prepareImport(mon, n, subTarget);
						// stop if the user cancelled
						if (mon.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
					}
				}
			} else {
				return new Status(IStatus.ERROR, getName(),
						"Error occured while importing project.");
			}
		}
		return status;
	}

	/**
	 * Method to import a report.
	 * 
	 * @param mon
	 *            the monitor to show the progress.
	 * @param target
	 *            the target project where to import the report to.
	 * @param reportFile
	 *            the file to import.
	 * @return the status of the operation.
	 */
	private IStatus importReport(IProgressMonitor mon, final Project target,
			String reportFile) {
		mon.subTask("Importing: " + reportFile);
		Report report = null;
		IXMLImporter importer = null;
		try {
			// Each report gets its own importer; its exceptions are collected in the finally block
			// for hasExceptions and getExceptions.
			importer = new ExamXMLImport(target, reportFile);
			report = importer.importReport(SubMonitor.convert(mon, 1000));
			//collect also imported report from imported directories of the tree
			if (report != null) {
				this.importedReports.add(report);
			}
			if (mon.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
		} catch (final Throwable e) {
			Log.logger(this).error(
					"Error importing Report. Report: '" + reportFile
							+ "' could not be imported.", e);
			// if we have an importer
			if (importer != null) {
				importer.addException(e);
			}
			return new Status(IStatus.ERROR, getName(),
					"Error occured while importing Report. ", e);
		} finally {
			if (importer != null) {
				this.exceptions.addAll(importer.getExceptions());
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Any exceptions thrown during the import?
	 * 
	 * @return <li><code>true</code> if the import threw errors.</li><li>
	 *         <code>false</code> if no exceptions.</li>
	 */
	public boolean hasExceptions() {
		return !this.exceptions.isEmpty();
	}

	/**
	 * get all exceptions thrown by ajob
	 * 
	 * @return an List of exceptions.
	 */
	public List<Throwable> getExceptions() {
		return this.exceptions;
	}

	
	
	/**
	 * Static helper method to create a new sub-project of the given 
	 * target project. That would be the case for imports of report-folders. 
	 * 
	 * @param target the target project where the sub-project should be attached.
	 * @param name the name of the sub-project
	 * @return the new created Project.
	 */
	private static Project createNewProject(final Project target,
			final String name) {
		Project newProject = null;
		if (target != null) {
			final DbConnection dbConnection = target.getDbConnection();
			final DbSession session = dbConnection.createSession();
			// The session stays open after commit and is closed only in the finally block, whether
			// or not the commit succeeded.
			session.setAutoCloseAtCommit(false);
			try {
				session.beginTransaction();
				newProject = new Project();
				newProject.setName(name);
				newProject.setParent(target);
				session.save(newProject);
				session.commitTransaction();
			} catch (final Throwable e) {
				Log.logger(ImportXMLReportJob.class).error(
						"Error creating new project. Project '" + name
								+ "' could not be imported.", e);
				newProject = null;
			} finally {
				session.close();
			}
		}
		// Null when target is null; prepareImport reports that as an error and skips the folder's
		// children.
		return newProject;
	}

	private static void showErrorDialog(final String reportFile,
			final Status status) {
		// run executes off the UI thread, so the dialog is opened through syncExec. The job waits
		// until the user closes it.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				final ErrorDialog dialog = new ErrorDialog(RCPTools
						.getActiveShell(), "Cannot import File", null, status,
						IStatus.ERROR | IStatus.WARNING | IStatus.INFO);
				dialog.open();
			}
		});
	}

	/**
	 * Returns the job's own list, which keeps growing while run is still importing.
	 */
	public List<Report> getImportedReports() {
		return this.importedReports;
	}
}
