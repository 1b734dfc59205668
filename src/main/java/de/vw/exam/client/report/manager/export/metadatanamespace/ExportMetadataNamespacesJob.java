/*
 * Runs as an Eclipse background job that writes chosen metadata namespaces into a metadata
 * definition file, together with either every metadata configuration or only those assigned to the
 * namespaces. The run method first moves any existing target file aside. It then reads namespaces
 * and configurations through a read-only database session, builds EMF model objects from them and
 * saves the model to the target path. A map from database configurations to their EMF copies lets
 * each namespace's assignments point at the configuration objects already added to the file. The
 * moved-aside file is deleted after a successful save and put back otherwise.
 */
package de.vw.exam.client.report.manager.export.metadatanamespace;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.metadataconfig.exportfile.MetadataDefinitionUtil;
import de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataDefinition;
import de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataDefinitionFactory;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class ExportMetadataNamespacesJob extends Job {

  private IReportProject reportProject;

  /**
   * Namespaces as the caller holds them; run reloads each one in its own session before reading
   * it.
   */
  private List<MetadataNamespace> metadataNamespacesToExport;

  /**
   * When true, every configuration in the project is exported; when false, only those reached
   * through the namespaces' assignments.
   */
  private boolean exportAllMetadataConfigurations;

  private String targetFilePath;

  public ExportMetadataNamespacesJob(
      IReportProject reportProject,
      List<MetadataNamespace> metadataNamespacesToExport,
      boolean exportAllMetadataConfigurations,
      String targetFilePath) {

    super("Export MetadataNamespaces");

    this.reportProject = reportProject;
    this.metadataNamespacesToExport = metadataNamespacesToExport;
    this.exportAllMetadataConfigurations = exportAllMetadataConfigurations;
    this.targetFilePath = targetFilePath;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {

    // Splits progress into 100 units: 10 or 30 go to collecting configurations, and the rest is
    // reset once the number of items is known.
    SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

    File metadataDefinitionFile = new File(targetFilePath);
    File previousDefinitionFile = null;
    boolean exported = false;

    try {

      // Move existing file aside; it is put back if the export does not complete
      if (metadataDefinitionFile.exists()) {
        // The temp file is created in the target's own directory and deleted at once only to
        // reserve a unique name, so the rename below stays within one directory; if the rename
        // fails, the original is deleted and there is nothing to restore.
        previousDefinitionFile =
            File.createTempFile(
                "metadatadefinition", ".bak", metadataDefinitionFile.getAbsoluteFile().getParentFile());
        previousDefinitionFile.delete();
        if (!metadataDefinitionFile.renameTo(previousDefinitionFile)) {
          previousDefinitionFile = null;
          metadataDefinitionFile.delete();
        }
      }

      // Any old file was moved or deleted above, so the target path holds no file at this point.
      MetadataDefinition metdataDefintionFileContent =
          MetadataDefinitionUtil.getMetdataDefintionFileContent(metadataDefinitionFile, true);

      DbConnection dbConnection = LazyLoadingReportProjectHelper.getDbConnection(reportProject);

      // Returning here still runs the outer finally, which puts the old file back because exported
      // is still false.
      if (dbConnection == null) {
        return new Status(
            IStatus.ERROR,
            "de.vw.exam.client.report.manager",
            "Cannot Export. No connection to report database.");
      }

      DbSession sessionRO = dbConnection.createSession();
      sessionRO.beginTransaction();
      int numExportedMetadataConfigurations;
      int numExportedMetadataNamespaces;
      try {
        sessionRO.setAutoFlushAtCommit(false);

        // Reload in Read-Only session
        List<MetadataNamespace> metadataNamespacesToExportReloaded =
            new ArrayList<>(metadataNamespacesToExport.size());
        // Namespaces whose reload yields null are dropped, so the exported count can be lower than
        // the size of the list given to the constructor.
        for (MetadataNamespace metadataNamespaceToExport : metadataNamespacesToExport) {
          MetadataNamespace metadataNamespaceToExportReloaded =
              metadataNamespaceToExport.reload(sessionRO);
          if (metadataNamespaceToExportReloaded != null) {
            metadataNamespacesToExportReloaded.add(metadataNamespaceToExportReloaded);
          }
        }

        // Collected in a HashSet, so a configuration reached through several namespaces is
        // exported once, as judged by its equals and hashCode.
        Set<MetadataConfiguration> metadataConfigurationsToExport = new HashSet<>();
        if (exportAllMetadataConfigurations) {
          metadataConfigurationsToExport.addAll(ProjectHome.getMetadataConfigurations(sessionRO));
          subMonitor.worked(10);
        } else {

          SubMonitor newChildMonitor = subMonitor.newChild(30);
          newChildMonitor.beginTask("Get associated MetdataConfigurations", IProgressMonitor.UNKNOWN);

          try {

            for (MetadataNamespace metadataNamespaceToExportReloaded :
                metadataNamespacesToExportReloaded) {
              List<MetadataConfigurationAssignment> associatedMetdataConfigurations =
                  ProjectHome.findAssociatedMetdataConfigurations(
                      sessionRO, metadataNamespaceToExportReloaded);
              for (MetadataConfigurationAssignment metadataConfigurationAssignment :
                  associatedMetdataConfigurations) {
                metadataConfigurationsToExport.add(metadataConfigurationAssignment.getMetadataConfig());
              }
            }

          } finally {
            newChildMonitor.done();
          }
        }

        // Example: 4 configurations and 2 namespaces leave 6 units, one for each item worked in
        // the two loops below.
        subMonitor.setWorkRemaining(
            metadataConfigurationsToExport.size() + metadataNamespacesToExportReloaded.size());

        // Keys are the database configurations and values their EMF copies already added to the
        // file; the namespace loop uses it to link each assignment to those copies.
        Map<MetadataConfiguration, de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfiguration>
            reportModel2EMF = new HashMap<>();

        for (MetadataConfiguration metadataConfiguration : metadataConfigurationsToExport) {
          de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfiguration
              emfMetadataConfiguration =
                  MetadataDefinitionFactory.eINSTANCE.createMetadataConfiguration();
          emfMetadataConfiguration.setId(metadataConfiguration.getId());
          emfMetadataConfiguration.setName(metadataConfiguration.getName());
          emfMetadataConfiguration.getLiterals().addAll(metadataConfiguration.getLiterals());

          metdataDefintionFileContent.getMetadataConfigurations().add(emfMetadataConfiguration);

          reportModel2EMF.put(metadataConfiguration, emfMetadataConfiguration);
          subMonitor.worked(1);
        }

        numExportedMetadataConfigurations = metadataConfigurationsToExport.size();

        for (MetadataNamespace metadataNamespace : metadataNamespacesToExportReloaded) {
          de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataNamespace
              emfMetadataNamespace = MetadataDefinitionFactory.eINSTANCE.createMetadataNamespace();

          emfMetadataNamespace.setId(metadataNamespace.getId());
          emfMetadataNamespace.setName(metadataNamespace.getName());

          // Each assignment becomes an EMF assignment carrying the mandatory flag and a reference
          // to the EMF configuration built above for the same database object.
          for (MetadataConfigurationAssignment metadataConfigurationAssignment :
              metadataNamespace.getMetadataConfigAssignments()) {
            de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfigurationAssignment
                emfmetadataConfigurationAssignment =
                    MetadataDefinitionFactory.eINSTANCE.createMetadataConfigurationAssignment();

            emfmetadataConfigurationAssignment.setMandatory(
                metadataConfigurationAssignment.getMandatory());
            emfMetadataNamespace.getMetadataConfigurations().add(emfmetadataConfigurationAssignment);

            MetadataConfiguration metadataConfiguration =
                metadataConfigurationAssignment.getMetadataConfig();
            de.vw.exam.client.report.metadataconfig.exportfile.metadatadefinition.MetadataConfiguration
                emfMetadataConfiguration = reportModel2EMF.get(metadataConfiguration);
            emfmetadataConfigurationAssignment.setMetadataConfiguration(emfMetadataConfiguration);
          }

          metdataDefintionFileContent.getMetadataNamespaces().add(emfMetadataNamespace);
          subMonitor.worked(1);
        }

        numExportedMetadataNamespaces = metadataNamespacesToExportReloaded.size();

        sessionRO.commitTransaction();
      } finally {
        // Still true only when the commit was not reached, such as after an exception, and the
        // read-only transaction is then rolled back.
        if (sessionRO.isInsideTransaction()) {
          sessionRO.rollbackTransaction();
        }
      }

      // The exported flag is set only after this save succeeds, and that flag decides in the outer
      // finally whether the old file is discarded or restored.
      MetadataDefinitionUtil.saveMetdataDefintionFileContent(
          metdataDefintionFileContent, metadataDefinitionFile);
      exported = true;

      Log.logger(this)
          .info(
              "Exported "
                  + numExportedMetadataNamespaces
                  + " MetadataNamespaces and "
                  + (exportAllMetadataConfigurations ? " all " : " their associated ")
                  + numExportedMetadataConfigurations
                  + " MetadataConfigurations.");

      return Status.OK_STATUS;

    } catch (IOException e) {
      // An IOException from the temp file, the reading or the saving ends up here; the finally
      // block still restores the previous file.
      return new Status(
          IStatus.ERROR, "de.vw.exam.client.report.manager", "Error exporting MetadataDefinitions", e);
    } finally {
      // Any other exception also reaches this block with exported false, so the old file is
      // restored in that case too.
      if (previousDefinitionFile != null) {
        if (exported) {
          previousDefinitionFile.delete();
        } else {
          metadataDefinitionFile.delete();
          previousDefinitionFile.renameTo(metadataDefinitionFile);
        }
      }
      // The monitor is marked done on every exit path, including the early return when there is no
      // database connection.
      monitor.done();
    }
  }
}
