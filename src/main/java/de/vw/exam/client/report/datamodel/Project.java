/*
 * Models one node of a project tree with its reports, access rights and metadata namespaces. The
 * add methods set the back reference on the child or report before inserting it, so the owning
 * side is correct when the entity is saved. The remove methods only take the entry out of the set
 * and leave the back reference to the next addChild or addReport. Metadata namespaces are a plain
 * set without back references and are changed in bulk.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A folder of reports and sub-projects in a report database. The project without parent is the
 * root project of the database; its user authorizations also hold the ADMIN rights.
 */
public class Project extends ReportModelEntity {

    private String name;
    private String description;
    private Project parent;
    /**
     * All collections start empty, so the getters never return null for a new project. The getters
     * return the live sets, so a caller that changes one changes this project.
     */
    private Set<Project> children = new HashSet<Project>();
    private Set<Report> reports = new HashSet<Report>();
    private Set<Userauthorization> userauthorization = new HashSet<Userauthorization>();
    private Set<MetadataNamespace> metadataNamespaces = new HashSet<MetadataNamespace>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the parent project, null for the root project
     */
    public Project getParent() {
        return parent;
    }

    public void setParent(Project parent) {
        this.parent = parent;
    }

    public Set<Project> getChildren() {
        return children;
    }

    /**
     * Makes the given project a sub-project of this one.
     */
    public void addChild(Project child) {
        // Setting the parent before inserting keeps the child's parent and this set consistent.
        // Moving a project means calling removeChild on the old parent and then addChild on the
        // new one.
        child.setParent(this);
        addTo(children, child);
    }

    /**
     * Removes the sub-project from the children; its new parent is set by {@link #addChild}.
     */
    public void removeChild(Project child) {
        removeFrom(children, child);
    }

    public Set<Report> getReports() {
        return reports;
    }

    /**
     * Moves the given report into this project.
     */
    public void addReport(Report report) {
        report.setProject(this);
        addTo(reports, report);
    }

    /**
     * Removes the report from the reports; its new project is set by {@link #addReport}.
     */
    public void removeReport(Report report) {
        removeFrom(reports, report);
    }

    /**
     * @return the access rights granted on this project
     */
    public Set<Userauthorization> getUserauthorization() {
        return userauthorization;
    }

    /**
     * @return the metadata namespaces assigned to this project (the scope of metadata validation)
     */
    public Set<MetadataNamespace> getMetadataNamespaces() {
        return metadataNamespaces;
    }

    public void addMetadataNamespaces(Collection<MetadataNamespace> namespaces) {
        // Set semantics drop namespaces that are already present instead of adding a second entry.
        metadataNamespaces.addAll(namespaces);
    }

    public void removeMetadataNamespaces(Collection<MetadataNamespace> namespaces) {
        // Namespaces not in the set are ignored. MetadataNamespace.delete removes single entries
        // directly through getMetadataNamespaces instead.
        metadataNamespaces.removeAll(namespaces);
    }
}
