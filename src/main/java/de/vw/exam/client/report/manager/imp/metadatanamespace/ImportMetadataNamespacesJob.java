/*
 * Background job that parses one metadata definition file and imports it into each target
 * project's database, each in its own transaction. For every project it fetches the connection on
 * the UI thread. It then merges configurations keyed by name plus sorted literals, resolves each
 * namespace by reusing, overwriting or creating it under a suffixed name, and rebuilds the
 * namespace's assignments. The dbConnection field carries the connection from the UI-thread
 * runnable back to the job thread. run combines the per-project outcomes into one status.
 */
package de.vw.exam.client.report.manager.imp.metadatanamespace;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.metadataconfig.exportfile.MetadataDefinitionUtil;
import de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataDefinition;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.EList;
import org.eclipse.ui.PlatformUI;

public class ImportMetadataNamespacesJob extends Job {
	private final Collection<IReportProject> targetReportProjects;
	private final File sourceFile;
	private final boolean overwriteExistingMetadataNamespaces;
	protected DbConnection dbConnection;

	public ImportMetadataNamespacesJob(final List<IReportProject> targetReportProjects, final String sourceFile,
			final boolean overwriteExistingMetadataNamespaces) {
		// The job is named after the source path string.
		super(sourceFile);
		this.targetReportProjects = targetReportProjects;
		this.sourceFile = new File(sourceFile);
		this.overwriteExistingMetadataNamespaces = overwriteExistingMetadataNamespaces;
	}

	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		// The file is parsed once, and the same content is imported into every target project.
		final MetadataDefinition metdataDefintionFileContent = MetadataDefinitionUtil.getMetdataDefintionFileContent(this.sourceFile, false);
		IStatus status = Status.OK_STATUS;
		IStatus failure = null;
		// A non-OK status, meaning no connection, stops the remaining projects. A RuntimeException
		// is logged and the loop goes on, and the job then reports an error status.
		for (final IReportProject targetReportProject : this.targetReportProjects) {
			try {
				status = importMetadataDefinitionFile(targetReportProject, metdataDefintionFileContent);
				if (!status.isOK()) {
					break;
				}
			} catch (final RuntimeException e) {
				Log.logger(this).error("Error importing MetdataDefintions to ReportProject \"" + targetReportProject.convert().getName() + "\".", e); //$NON-NLS-1$ //$NON-NLS-2$
				failure = new Status(IStatus.ERROR, "de.vw.exam.client.report.manager", //$NON-NLS-1$
						"Error importing MetdataDefintions to ReportProject \"" + targetReportProject.convert().getName() + "\".", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Example with three projects: the second throws and the third succeeds. status is then OK
		// and failure is set, so the error is returned. If a later project has no connection
		// instead, that non-OK status wins and failure is dropped.
		if (failure != null && status.isOK()) {
			return failure;
		}
		return status;
	}

	private IStatus importMetadataDefinitionFile(final IReportProject targetReportProject, final MetadataDefinition metdataDefinitionFileContent) {

		// syncExec blocks this job thread until the runnable has finished on the display thread.
		// The result is passed back through the field because the anonymous runnable cannot assign
		// a local variable.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				ImportMetadataNamespacesJob.this.dbConnection = LazyLoadingReportProjectHelper.getDbConnection(targetReportProject);
			}
		});

		if (this.dbConnection == null) {
			return new Status(IStatus.ERROR, "de.vw.exam.client.report.manager", "Cannot Import. No connection to report database."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// If anything below throws before the commit, the finally block rolls back this project's
		// transaction. The exception then reaches run, which logs it and continues.
		final DbSession sessionRW = this.dbConnection.createSession();
		sessionRW.beginTransaction();
		try {

			//Get existing MetadataConfiguration
			final Map<String, MetadataConfiguration> existingMetadataConfigurations = new HashMap<>();
			for (final MetadataConfiguration metadataConfiguration : ProjectHome.getMetadataConfigurations(sessionRW)) {
				// DB configurations with the same name and the same literal set produce the same
				// key, and the last one read wins.
				existingMetadataConfigurations.put(getMetadataConfigurationKey(metadataConfiguration), metadataConfiguration);
			}
			final EList<de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfiguration> emfMetadataConfigurations =
					metdataDefinitionFileContent.getMetadataConfigurations();
			for (final de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfiguration emfMetadataConfiguration : emfMetadataConfigurations) {
				// A file configuration with the same name but different literals gets a different
				// key, so it is created as a new configuration. When the key matches, the literal
				// sets are already equal, and setLiterals can change only their order.
				MetadataConfiguration metadataConfiguration = existingMetadataConfigurations.get(getMetadataConfigurationKey(emfMetadataConfiguration));
				if (metadataConfiguration == null) {
					metadataConfiguration = new MetadataConfiguration();
					metadataConfiguration.setName(emfMetadataConfiguration.getName());
					metadataConfiguration.getLiterals().addAll(emfMetadataConfiguration.getLiterals());
					// The new configuration is registered under its key so that later assignments,
					// and repeated entries in the file, resolve to this instance.
					existingMetadataConfigurations.put(getMetadataConfigurationKey(emfMetadataConfiguration), metadataConfiguration);
					sessionRW.save(metadataConfiguration);
				} else {
					metadataConfiguration.setLiterals(emfMetadataConfiguration.getLiterals());
				}
			}

			//Get existing MetadataNamespaces
			final Map<String, MetadataNamespace> existingMetadataNamespaces = new HashMap<>();
			for (final MetadataNamespace metadataNamespace : ProjectHome.getMetadataNamespaces(sessionRW)) {
				existingMetadataNamespaces.put(metadataNamespace.getName(), metadataNamespace);
			}
			final EList<de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataNamespace> emfMetadataNamespaces =
					metdataDefinitionFileContent.getMetadataNamespaces();
			for (final de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataNamespace emfMetadataNamespace : emfMetadataNamespaces) {
				// Example: "Engine" exists with different assignments and overwrite is off, so
				// "Engine1" is tried next, then "Engine2". The equality check also compares names
				// against the unsuffixed file name, so an existing suffixed namespace never counts
				// as equal. The loop therefore ends at the first unused suffixed name.
				int i = 1;
				String name = emfMetadataNamespace.getName();
				MetadataNamespace metadataNamespace;
				boolean updateAssignments;
				for (;;) {
					metadataNamespace = existingMetadataNamespaces.get(name);
					if (metadataNamespace == null) {
						metadataNamespace = new MetadataNamespace();
						metadataNamespace.setName(name);
						sessionRW.save(metadataNamespace);
						updateAssignments = true;
						break;
					}
					// With overwrite on, an existing namespace of the same name is reused and its
					// assignments are replaced, whatever they were.
					if (this.overwriteExistingMetadataNamespaces) {
						updateAssignments = true;
						break;
					}
					//an existing namespace with identical assignments is kept as it is
					if (isMetadataNamespaceEqual(metadataNamespace, emfMetadataNamespace)) {
						updateAssignments = false;
						break;
					}
					//otherwise try the next name with a numeric suffix
					name = emfMetadataNamespace.getName() + i;
					++i;
				}
				Assert.isNotNull(metadataNamespace);

				if (updateAssignments) {
					//instead of deleting and recreating all MetadataConfigAssignment, we could simply compare the existing ones with those from the file
					for (final Iterator<MetadataConfigurationAssignment> iterator = metadataNamespace.getMetadataConfigAssignments().iterator(); iterator
							.hasNext();) {
						final MetadataConfigurationAssignment metadataConfigurationAssignment = iterator.next();
						// Deleting through the session and removing through the iterator keep the
						// database and the in-memory collection in step without a
						// concurrent-modification error. The flush sends these deletes before the
						// new assignments are saved.
						sessionRW.delete(metadataConfigurationAssignment);
						iterator.remove();
					}
					sessionRW.flush();

					//recreate the MetadataConfigAssignments from the file
					final EList<de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfigurationAssignment> emfMetadataConfigurationAssigments =
							emfMetadataNamespace.getMetadataConfigurations();
					for (final de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfigurationAssignment emfMetadataConfigurationAssigment : emfMetadataConfigurationAssigments) {
						final MetadataConfigurationAssignment metadataConfigurationAssignment = new MetadataConfigurationAssignment();
						metadataConfigurationAssignment.setMandatory(emfMetadataConfigurationAssigment.isMandatory());
						final de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfiguration emfMetadataConfiguration =
								emfMetadataConfigurationAssigment.getMetadataConfiguration();
						// The lookup succeeds only for configurations that the file also lists
						// among its top-level configurations, or that match one already in the DB.
						// Otherwise the exception rolls back this project's transaction.
						final MetadataConfiguration metadataConfiguration = existingMetadataConfigurations.get(getMetadataConfigurationKey(emfMetadataConfiguration));
						if (metadataConfiguration == null) {
							throw new IllegalStateException("MetadataConfiguration, which has id " + emfMetadataConfiguration.getId() //$NON-NLS-1$
									+ " in imported file, has just been created but is now no more found in model."); //$NON-NLS-1$
						}
						metadataConfigurationAssignment.setMetadataConfig(metadataConfiguration);
						metadataConfigurationAssignment.setMetadataNamespace(metadataNamespace);
						sessionRW.save(metadataConfigurationAssignment);
					}
				}
			}
			sessionRW.commitTransaction();
		} finally {
			if (sessionRW.isInsideTransaction()) {
				sessionRW.rollbackTransaction();
			}
		}

		return Status.OK_STATUS;
	}

	private static boolean isMetadataNamespaceEqual(final MetadataNamespace examMetadataNamespace,
			final de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataNamespace emfMetadataNamespace) {
		// Namespace names must match exactly, and assignment counts must match, before any
		// assignments are compared.
		if (!examMetadataNamespace.getName().equals(emfMetadataNamespace.getName())) {
			return false;
		}
		if (examMetadataNamespace.getMetadataConfigAssignments().size() != emfMetadataNamespace.getMetadataConfigurations().size()) {
			return false;
		}
		//check equality of each assignment
		final Map<String, Boolean> assignedMetadataConfigurationKeys = new HashMap<>();
		for (final MetadataConfigurationAssignment metadataConfigurationAssignment : examMetadataNamespace.getMetadataConfigAssignments()) {
			assignedMetadataConfigurationKeys.put(getMetadataConfigurationKey(metadataConfigurationAssignment.getMetadataConfig()),
					metadataConfigurationAssignment.getMandatory());
		}
		final Map<String, Boolean> emfAssignedMetadataConfigurationKeys = new HashMap<>();
		for (final de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfigurationAssignment emfMetadataConfigurationAssignment : emfMetadataNamespace
				.getMetadataConfigurations()) {
			emfAssignedMetadataConfigurationKeys.put(getMetadataConfigurationKey(emfMetadataConfigurationAssignment.getMetadataConfiguration()),
					emfMetadataConfigurationAssignment.isMandatory());

		}
		if (!assignedMetadataConfigurationKeys.equals(emfAssignedMetadataConfigurationKeys)) {
			return false;
		}
		return true;
	}

	/**
	 * The key is the name followed by the sorted literals, each preceded by a newline. For
	 * example, "Color" with literals red and blue gives "Color\nblue\nred". The overload below
	 * builds the same format from the file type, so keys from the DB and from the file compare
	 * directly.
	 */
	public static String getMetadataConfigurationKey(final MetadataConfiguration metadataConfiguration) {
		final StringBuilder b = new StringBuilder();
		b.append(metadataConfiguration.getName());
		final List<String> literals = new ArrayList<>(metadataConfiguration.getLiterals());
		Collections.sort(literals);
		for (final String literal : literals) {
			b.append('\n');
			b.append(literal);
		}
		return b.toString();
	}

	public static String getMetadataConfigurationKey(
			final de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfiguration metadataConfiguration) {
		final StringBuilder b = new StringBuilder();
		b.append(metadataConfiguration.getName());
		final List<String> literals = new ArrayList<>(metadataConfiguration.getLiterals());
		Collections.sort(literals);
		for (final String literal : literals) {
			b.append('\n');
			b.append(literal);
		}
		return b.toString();
	}

}
