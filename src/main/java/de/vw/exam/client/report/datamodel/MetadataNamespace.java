/*
 * Groups metadata configurations under a name through assignment entries, and deletes namespaces
 * from the database. addMetadataConfigAssignment keeps both ends of the namespace–assignment link
 * consistent. delete first takes each namespace out of every Project that lists it and only then
 * deletes it, all in the caller's session.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Restrictions;

/**
 * A named set of metadata configurations that projects can be given as scope for metadata
 * validation.
 */
public class MetadataNamespace extends ReportModelEntity {

    private String name;
    /**
     * Starts empty so the getter never returns null. The getter returns this live set, and
     * addMetadataConfigAssignment also fills it.
     */
    private Set<MetadataConfigurationAssignment> metadataConfigAssignments = new HashSet<MetadataConfigurationAssignment>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<MetadataConfigurationAssignment> getMetadataConfigAssignments() {
        return metadataConfigAssignments;
    }

    public void addMetadataConfigAssignment(MetadataConfigurationAssignment assignment) {
        // The back reference is set first, so the assignment already points at this namespace when
        // it enters the set.
        assignment.setMetadataNamespace(this);
        addTo(metadataConfigAssignments, assignment);
    }

    /**
     * Deletes the namespaces with their configuration assignments and removes them from the scope
     * of all projects.
     */
    public static void delete(DbSession session, Collection<MetadataNamespace> namespaces) {
        for (MetadataNamespace namespace : namespaces) {
            // Finds projects through a join alias on their metadataNamespaces, matched by the
            // namespace id. Only projects that actually reference this namespace are loaded and
            // changed.
            List<?> projects = session.createCriteria(Project.class).createAlias("metadataNamespaces", "n")
                    .add(Restrictions.eq("n.id", namespace.getId())).list();
            for (Object project : projects) {
                ((Project) project).getMetadataNamespaces().remove(namespace);
            }
            // Deletion comes after the project sets are cleared, so no loaded project still holds
            // the deleted namespace in its set.
            session.delete(namespace);
        }
    }
}
