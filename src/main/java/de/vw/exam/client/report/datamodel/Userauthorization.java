/*
 * Grants one user or role a kind of access on a project, with rights checked through that project.
 * deleteRecursively walks the project tree from this entry's project downward, dropping every
 * authorization of the same user or role from each project's set and deleting it in the session.
 */
package de.vw.exam.client.report.datamodel;

import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;

/**
 * The access right of a user or role on a project.
 */
public class Userauthorization extends ReportModelEntity {

    private Project project;
    private Userrole userRole;
    private AuthorizationKind authority;

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Userrole getUserRole() {
        return userRole;
    }

    public void setUserRole(Userrole userRole) {
        this.userRole = userRole;
    }

    public AuthorizationKind getAuthority() {
        return authority;
    }

    public void setAuthority(AuthorizationKind authority) {
        this.authority = authority;
    }

    @Override
    protected ReportModelEntity getRightsParent() {
        return project;
    }

    /**
     * Deletes this authorization together with the authorizations of the same user or role on
     * all sub-projects of its project.
     */
    public void deleteRecursively(DbSession session) {
        deleteAuthorizations(session, project, userRole);
    }

    private static void deleteAuthorizations(DbSession session, Project project, Userrole role) {
        // Iterates over a copy because matching entries are removed from the live set inside the
        // loop, which a live iterator may reject.
        for (Userauthorization auth : new ArrayList<Userauthorization>(project.getUserauthorization())) {
            // Matches by equals on the role, so this entry itself is removed too; the role must
            // not be null.
            if (role.equals(auth.getUserRole())) {
                project.getUserauthorization().remove(auth);
                session.delete(auth);
            }
        }
        // Depth-first: a project is cleared before its children, down to the leaves.
        for (Project child : project.getChildren()) {
            deleteAuthorizations(session, child, role);
        }
    }
}
