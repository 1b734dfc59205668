/*
 * Carries out, for one report project, the metadata namespace, metadata configuration and
 * assignment operations that an Eclipse editor needs, and also serves as that editor's input. The
 * report project is the only state: it sets the editor's name, tooltip, adapters and equality, and
 * each database method gets its connection from it. Read methods hand off to ProjectHome. Each
 * write method opens its own session and transaction, reloads the given objects into it, changes
 * or saves them, commits, and in a finally block rolls back if the transaction is still open. Name
 * clashes surface as NameNotUniqueException, and rows that reload cannot find surface as
 * IllegalStateException in several methods.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.common.lazyloading.LazyLoadingReportProjectHelper;
import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Defines an input for the MetadataConfigurationEditor which provides all the required meta data configuration database operators for the editor.
 * 
 */
public class MetadataConfigurationEditorInput implements IEditorInput {

    /**
     * Set once in the constructor; equality, hashing, naming and every database connection in this
     * class derive from it, so two inputs for the same project are interchangeable.
     */
    private final IReportProject reportProject;

    /**
     * Constructor
     * 
     * @param reportProject
     *            the report project managed by this editor
     */
    public MetadataConfigurationEditorInput(final IReportProject reportProject) {
        // No null check here; a null project would fail later in getName, hashCode or any database
        // method.
        this.reportProject = reportProject;
    }

    /**
     * Adaptation is delegated to the platform adapter manager with the report project as the
     * adaptable object, so only adapters registered for the project's type can be obtained, never
     * adapters for this input itself.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public Object getAdapter(final Class adapter) {
        return Platform.getAdapterManager().getAdapter(reportProject, adapter);
    }

    /**
     * Always reports true because the input is backed by a live project rather than a file that
     * could vanish.
     */
    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return Activator.getDefault().getImageDescriptor("icons/wizban/editmetadata_wiz.png");
    }

    /**
     * Uses the name of the object returned by convert(), so the editor title and tooltip follow
     * that object rather than any name of the input itself.
     */
    @Override
    public String getName() {
        return reportProject.convert().getName();
    }

    /**
     * Returning null means the workbench cannot save this input, so the editor is not restored
     * after a restart.
     */
    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        // For example, a project named P gives "Edit MetadataConfigurations and MetadataNamespaces
        // of report project P".
        return new StringBuilder("Edit MetadataConfigurations and MetadataNamespaces of report project ").append(getName()).toString();
    }

    /**
     * The workbench compares inputs with equals to decide whether an editor is already open; tying
     * equality to the report project means a second open request for the same project finds the
     * existing editor.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof MetadataConfigurationEditorInput)) {
            return false;
        }
        return this.reportProject.equals(((MetadataConfigurationEditorInput) obj).getReportProject());
    }

    /**
     * Kept consistent with equals by hashing the same report project.
     */
    @Override
    public int hashCode() {
        return this.reportProject.hashCode();
    }

    /**
     * @return the reportProject
     */
    public IReportProject getReportProject() {
        return this.reportProject;
    }

    /**
     * @return all existing {@link MetadataNamespace}s out of the report project managed by this editor.
     */
    public List<MetadataNamespace> getAllMetdataNamespaces() {
        // Reads go through LazyLoadingReportProjectHelper, whereas every write method below
        // obtains its connection with DbFactory.getDbConnection on the converted project.
        DbConnection dbConnection = LazyLoadingReportProjectHelper.getDbConnection(getReportProject());
        return ProjectHome.getMetadataNamespaces(dbConnection);
    }

    /**
     * Creates a persistent {@link MetadataNamespace} instance with the given name.
     * 
     * @param metadataNamespaceName
     *            the name of the MetdataNamespace instance to create.
     * @return the newly created {@link MetadataNamespace} instance.
     */
    public MetadataNamespace createMetadataNamespace(final String metadataNamespaceName) {
        // The entity is built before any session exists; the same instance is then saved and
        // returned, so the caller holds the object that was persisted.
        MetadataNamespace result = new MetadataNamespace();
        result.setName(metadataNamespaceName);

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        // Each write opens its own session and transaction, so no write shares unflushed state
        // with another call on this input.
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        // If save or commit throws, the finally block sees the transaction still open and rolls it
        // back before the exception reaches the caller.
        try {
            sessionRW.save(result);
            sessionRW.commitTransaction();
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }

        return result;
    }

    /**
     * Updates an existent {@link MetadataNamespace} instance (e.g. renames it).
     * 
     * @param metadataNamespace
     *            the MetadataNamespace which shall be updated (e.g. renamed)
     * @return returns the updated {@link MetadataNamespace} instance
     */
    public MetadataNamespace updateMetadataNamespace(final MetadataNamespace metadataNamespace) {

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {

            // Changes are applied to the copy loaded in this session, not to the caller's object,
            // which only supplies the new values.
            MetadataNamespace result = metadataNamespace.reload(sessionRW);

            if (result == null) {
                throw new IllegalStateException(new StringBuilder("MetadataNamespace \"").append(metadataNamespace.getName())
                        .append("\" cannot be updated, as it is no more found in the Report database. Please refresh your editor.").toString());
            }

            // Only the name is copied over; any other field changed on the caller's object is
            // ignored here.
            result.setName(metadataNamespace.getName());
            sessionRW.commitTransaction();

            return result;
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }

    /**
     * Deletes the given {@link MetadataNamespace}s persistently.
     * 
     * @param metadataNamespaces
     *            the MetdataNamespaces which shall be deleted (permanently)
     */
    public void deleteMetadataNamespace(final Collection<MetadataNamespace> metadataNamespaces) {

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {

            // All namespaces are reloaded before anything is deleted, so one missing entry raises
            // the exception before any delete runs and nothing is removed.
            Collection<MetadataNamespace> metadataNamespacesReloaded = new ArrayList<MetadataNamespace>(metadataNamespaces.size());
            for (MetadataNamespace metadataNamespace : metadataNamespaces) {

                MetadataNamespace metadataNamespaceReloaded = metadataNamespace.reload(sessionRW);
                if (metadataNamespaceReloaded == null) {
                    throw new IllegalStateException(new StringBuilder("MetadataNamespace \"").append(metadataNamespace.getName())
                            .append("\" cannot be deleted, as it is no more found in the Report database. Please refresh your editor.").toString());
                }

                metadataNamespacesReloaded.add(metadataNamespaceReloaded);
            }

            // Deletion happens in a single call on the reloaded set; an empty input still reaches
            // this call with an empty list and then commits.
            MetadataNamespace.delete(sessionRW, metadataNamespacesReloaded);

            sessionRW.commitTransaction();

        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }

    /**
     * Duplicates the given {@link MetadataNamespace}.
     * 
     * @param originalMetadataNamespace
     *            the original MetadataNamespace which shall be duplicated
     * @param newMetadataNamespaceName
     *            the name for the duplicated item
     * @return the duplicated {@link MetadataNamespace} instance
     */
    public MetadataNamespace duplicateMetadataNamespace(final MetadataNamespace originalMetadataNamespace, final String newMetadataNamespaceName) {

        // The copy gets the new name and is saved before the original's assignments are walked, so
        // it is part of the session when the copied assignments are attached to it.
        MetadataNamespace copiedMetadataNamespace = new MetadataNamespace();
        copiedMetadataNamespace.setName(newMetadataNamespaceName);

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {
            sessionRW.save(copiedMetadataNamespace);

            MetadataNamespace originalMetadataNamespaceReloaded = originalMetadataNamespace.reload(sessionRW);
            // Each assignment of the reloaded original yields one new assignment that takes over
            // its mandatory flag, namespace and configuration; the original's assignments stay
            // unchanged.
            for (MetadataConfigurationAssignment originalmetadataConfigAssignment : originalMetadataNamespaceReloaded.getMetadataConfigAssignments()) {
                MetadataConfigurationAssignment copiedMetadataConfigAssignment = new MetadataConfigurationAssignment();
                copiedMetadataConfigAssignment.setMandatory(originalmetadataConfigAssignment.getMandatory());
                copiedMetadataConfigAssignment.setMetadataNamespace(originalmetadataConfigAssignment.getMetadataNamespace());
                copiedMetadataConfigAssignment.setMetadataConfig(originalmetadataConfigAssignment.getMetadataConfig());

                // The new assignment is registered on the copy's collection and also saved on its
                // own, so it is part of the same transaction as the copy.
                copiedMetadataNamespace.addMetadataConfigAssignment(copiedMetadataConfigAssignment);

                sessionRW.save(copiedMetadataConfigAssignment);
            }

            sessionRW.commitTransaction();
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }

        // The returned instance is the one created before the session, so it is the object that
        // was saved.
        return copiedMetadataNamespace;
    }

    /**
     * @return all existing {@link MetadataConfiguration}s out of the report project managed by this editor.
     */
    public List<MetadataConfiguration> getAllMetdataConfigurations() {
        DbConnection dbConnection = LazyLoadingReportProjectHelper.getDbConnection(getReportProject());
        return ProjectHome.getMetadataConfigurations(dbConnection);
    }

    /**
     * Creates a persistent {@link MetadataConfiguration} instance with the given name.
     * 
     * @param metadataConfigurationName
     *            the name of the MetdataConfiguration instance to create
     * @return the newly created MetdataConfiguration instance.
     */
    public MetadataConfiguration createMetadataConfiguration(final String metadataConfigurationName) {
        MetadataConfiguration result = new MetadataConfiguration();
        result.setName(metadataConfigurationName);
        // A new configuration starts with an empty, non-null literal list, so code reading
        // literals of a freshly created item does not need a null case.
        result.setLiterals(new ArrayList<String>());

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {
            sessionRW.save(result);
            sessionRW.commitTransaction();
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }

        return result;
    }

    /**
     * Updates an existent {@link MetadataConfiguration} instance (e.g. modifies the literals or renames it).
     * 
     * @param metadataConfiguration
     *            the {@link MetadataConfiguration} which shall be updated
     * @return returns the updated {@link MetadataConfiguration} instance
     * @throws NameNotUniqueException
     *             if the new name conflicts with other configurations assigned to the same {@link MetadataNamespace}s
     */
    public MetadataConfiguration updateMetadataConfiguration(final MetadataConfiguration metadataConfiguration) throws NameNotUniqueException {

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {

            MetadataConfiguration result = metadataConfiguration.reload(sessionRW);

            if (result == null) {
                throw new IllegalStateException(new StringBuilder("MetadataConfiguration \"").append(metadataConfiguration.getName()).append("\" (id = ")
                        .append(metadataConfiguration.getId()).append(")").append(" cannot be updated, as it is no more found in the Report database. Please refresh your editor.")
                        .toString());
            }

            // The conflict search runs only when the name changed; editing only the literals never
            // raises NameNotUniqueException.
            if (!metadataConfiguration.getName().equals(result.getName())) {

                // There are metadata namespaces which have assigned metadata configurations, which will conflict with the renamed item
                List<String> conflictingMetadataNamespaces = ProjectHome.findMetadataNamespacesConflictingAssociatedName(sessionRW, metadataConfiguration.getName(), result);
                // Example: renaming to "B" with conflicts in namespaces N1 and N2 builds the
                // context "...MetadataNamespaces:\nN1\nN2", and the exception message then reads
                // "Name \"B\" is not unique within" that context.
                if (!conflictingMetadataNamespaces.isEmpty()) {

                    StringBuilder builder = new StringBuilder();
                    for (String metadataNamespaceName : conflictingMetadataNamespaces) {
                        builder.append('\n');
                        builder.append(metadataNamespaceName);
                    }

                    // Throwing here skips the commit, so the finally block rolls back and the
                    // stored name and literals stay as they were.
                    throw new NameNotUniqueException(new StringBuilder("the assigned MetadataConfigurations of the following MetadataNamespaces:").append(builder.toString())
                            .toString(), metadataConfiguration.getName());
                }
            }

            // Name and literals are the only values copied from the caller's object; the literal
            // list is set to the caller's list.
            result.setName(metadataConfiguration.getName());
            result.setLiterals(metadataConfiguration.getLiterals());

            sessionRW.commitTransaction();

            return result;
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }

    /**
     * Deletes the given {@link MetadataConfiguration}s persistently.
     * 
     * @param metadataConfigurations
     *            the MetdataConfigurations which shall be deleted (permanently)
     */
    public void deleteMetadataConfigurations(final Collection<MetadataConfiguration> metadataConfigurations) {

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {

            // Each configuration is deleted as soon as it is reloaded, but a later missing entry
            // throws before commit, so the rollback also undoes the earlier deletes.
            for (MetadataConfiguration metadataConfiguration : metadataConfigurations) {

                MetadataConfiguration result = metadataConfiguration.reload(sessionRW);

                if (result == null) {
                    throw new IllegalStateException(new StringBuilder("MetadataConfiguration \"").append(metadataConfiguration.getName()).append("\" (id = ")
                            .append(metadataConfiguration.getId()).append(")")
                            .append(" cannot be deleted, as it is no more found in the Report database. Please refresh your editor.").toString());
                }

                sessionRW.delete(result);
            }

            sessionRW.commitTransaction();

        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }

    /**
     * @return the {@link MetadataConfigurationAssignment}s related to the given {@link MetadataNamespace}
     */
    public List<MetadataConfigurationAssignment> getMetdataConfigurationsAssignments(final MetadataNamespace metadataNamespace) {
        // Runs without a session of this class; the lookup works on the namespace object as passed
        // in.
        return ProjectHome.findAssociatedMetdataConfigurations(metadataNamespace);
    }

    /**
     * @return the {@link MetadataConfiguration}s with its assigned {@link MetadataNamespace}s
     */
    public Map<MetadataConfiguration, List<String>> getAssociatedMetadataNamespaceNames(final List<MetadataConfiguration> metadataConfigurations) {
        return ProjectHome.getAssociatedMetadataNamespaceNames(metadataConfigurations);
    }

    /**
     * Assigns the given list of {@link MetadataConfiguration}s to the given {@link MetadataNamespace} instance
     * 
     * @param metadataConfigurations
     *            the list of {@link MetadataConfiguration}s to assign
     * @throws NameNotUniqueException
     *             if the names of the configurations to assign are not unique or already assigned to the namespace
     */
    public List<MetadataConfigurationAssignment> createMetdataConfigurationAssignments(final MetadataNamespace metadataNamespace,
            final Collection<MetadataConfiguration> metadataConfigurations) throws NameNotUniqueException {

        // Duplicates among the inputs are checked before any connection is opened. For example,
        // names A, B, A throw on the second A with context "the MetadataConfigurations to assign".
        HashSet<String> nameSet = new HashSet<String>(metadataConfigurations.size());
        for (MetadataConfiguration metadataConfiguration : metadataConfigurations) {
            if (!nameSet.add(metadataConfiguration.getName())) {
                throw new NameNotUniqueException("the MetadataConfigurations to assign", metadataConfiguration.getName());
            }
        }

        List<MetadataConfigurationAssignment> result = new ArrayList<MetadataConfigurationAssignment>(metadataConfigurations.size());

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {
            MetadataNamespace metadataNamespaceReloaded = metadataNamespace.reload(sessionRW);

            Set<MetadataConfigurationAssignment> metadataConfigAssignments = metadataNamespaceReloaded.getMetadataConfigAssignments();
            // Names of configurations already assigned to the reloaded namespace; comparing by
            // name, not by identity, also blocks a different configuration that merely shares a
            // name.
            Set<String> assigendMetadataConfigsNames = new HashSet<String>(metadataConfigAssignments.size());
            for (MetadataConfigurationAssignment metadataConfigurationAssignment : metadataConfigAssignments) {
                String metadataConfigName = metadataConfigurationAssignment.getMetadataConfig().getName();
                assigendMetadataConfigsNames.add(metadataConfigName);
            }

            // The clash check runs inside the loop, so earlier assignments may already be saved
            // when a later input clashes; the finally block's rollback then discards them.
            for (MetadataConfiguration metadataConfiguration : metadataConfigurations) {
                if (assigendMetadataConfigsNames.contains(metadataConfiguration.getName())) {
                    // The context reads Namespace "N" for a namespace named N, taken from the
                    // caller's object rather than the reloaded one.
                    throw new NameNotUniqueException(new StringBuilder("Namespace \"").append(metadataNamespace.getName()).append("\"").toString(), metadataConfiguration.getName());
                }

                MetadataConfiguration metadataConfigurationReloaded = metadataConfiguration.reload(sessionRW);

                MetadataConfigurationAssignment metadataConfigurationAssignment = new MetadataConfigurationAssignment();
                metadataConfigurationAssignment.setMetadataNamespace(metadataNamespaceReloaded);
                metadataConfigurationAssignment.setMetadataConfig(metadataConfigurationReloaded);
                // New assignments always start as not mandatory;
                // updateMetadataConfigurationAssigments is the path that changes this flag.
                metadataConfigurationAssignment.setMandatory(Boolean.FALSE);

                sessionRW.save(metadataConfigurationAssignment);

                result.add(metadataConfigurationAssignment);
            }

            sessionRW.commitTransaction();

            // The returned list holds the saved assignments in the order of the input collection.
            return result;
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }

    /**
     * Deletes the given {@link MetadataConfigurationAssignment}s
     * 
     * @param metadataConfigurationAssignments
     *            the list of MetadataConfigurationAssignments which shall be deleted
     */
    public void deleteMetdataConfigurationAssignments(final List<MetadataConfigurationAssignment> metadataConfigurationAssignments) {

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {
            for (MetadataConfigurationAssignment metadataConfigurationAssignment : metadataConfigurationAssignments) {

                // Each assignment is reloaded into this session before deletion, so the delete
                // acts on the session's own instance rather than the caller's object.
                MetadataConfigurationAssignment itemToDelete = metadataConfigurationAssignment.reload(sessionRW);

                sessionRW.delete(itemToDelete);
            }
            sessionRW.commitTransaction();
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }

    /**
     * @return the {@link MetadataConfiguration}s which are not associated with the given {@link MetadataNamespace}
     */
    public List<MetadataConfiguration> getUnassociatedMetdataConfigurations(final MetadataNamespace metadataNamespace) {
        // Like the other lookups, this is answered entirely by ProjectHome.
        return ProjectHome.findUnassociatedMetdataConfigurations(metadataNamespace);
    }

    /**
     * Updates all existing {@link MetadataConfigurationAssignment} instances.
     * 
     * @param metadataConfigurationAssignments
     *            the {@link MetadataConfigurationAssignment}s to update
     * @return a list of the updated {@link MetadataConfigurationAssignment}s
     * @throws IllegalStateException
     *             if the given {@link MetadataConfigurationAssignment} instances are no more existent in DB
     */
    public List<MetadataConfigurationAssignment> updateMetadataConfigurationAssigments(final List<MetadataConfigurationAssignment> metadataConfigurationAssignments) {

        // Result order matches the input order, one reloaded assignment per input entry.
        List<MetadataConfigurationAssignment> result = new ArrayList<MetadataConfigurationAssignment>(metadataConfigurationAssignments.size());

        DbConnection dbConnection = DbFactory.getDbConnection(getReportProject().convert());
        DbSession sessionRW = dbConnection.createSession();
        sessionRW.beginTransaction();
        try {

            for (MetadataConfigurationAssignment metadataConfigurationAssignment : metadataConfigurationAssignments) {
                MetadataConfigurationAssignment metadataConfigurationAssignmentReloaded = metadataConfigurationAssignment.reload(sessionRW);
                if (metadataConfigurationAssignmentReloaded == null) {
                    throw new IllegalStateException(new StringBuilder("MetadataConfigurationAssignment \"").append(metadataConfigurationAssignment.getId())
                            .append("\" cannot be updated, as it is no more found in the Report database. Please refresh your editor.").toString());
                }

                // Only the mandatory flag is copied; the namespace and configuration of an
                // existing assignment are not changed by this method.
                metadataConfigurationAssignmentReloaded.setMandatory(metadataConfigurationAssignment.getMandatory());

                result.add(metadataConfigurationAssignmentReloaded);
            }

            // The loop finishes before the commit, so a missing assignment anywhere in the list
            // rolls back the flag changes already made to earlier entries.
            sessionRW.commitTransaction();

            return result;
        } finally {
            if (sessionRW.isInsideTransaction()) {
                sessionRW.rollbackTransaction();
            }
        }
    }
}
