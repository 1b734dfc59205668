/*
 * Presents a database project whose children are its child projects and reports, shown only when
 * the user holds READ rights. A project whose parent is the top-level project maps that parent to
 * a report project, so the tree leads back to it. Both lookups run inside a transaction through
 * SessionReader.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.project.ReportProject;
import de.vw.exam.client.report.manager.internal.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter for (sub-)Project nodes. Children are the child projects, then the reports, if the
 * database user may read the project; the parent is the parent project, or the report project
 * when the parent is the root project of the database.
 */
public class ProjectWorkbenchAdapter implements IWorkbenchAdapter {

    @Override
    public Object[] getChildren(final Object o) {
        return SessionReader.read((Project) o, p -> {
            // Without READ rights the project shows as empty rather than failing.
            if (!p.hasRightsTo(AuthorizationKind.READ)) {
                return new Object[0];
            }
            // Child projects come first, then reports.
            final List<Object> children = new ArrayList<Object>(p.getChildren());
            children.addAll(p.getReports());
            return children.toArray();
        }, new Object[0]);
    }

    public String getImageKey(final Object o) {
        return "icons/obj16/dbProject.gif";
    }

    @Override
    public ImageDescriptor getImageDescriptor(final Object object) {
        return Activator.getDefault().getImageDescriptor(getImageKey(object));
    }

    @Override
    public String getLabel(final Object o) {
        return ((Project) o).getName();
    }

    @Override
    public Object getParent(final Object o) {
        return SessionReader.parent((Project) o, p -> {
            final Project parent = p.getParent();
            // A parent without its own parent is the database's root project, which is not shown.
            // In its place a new ReportProject wrapping the connection's project is returned,
            // built afresh on every call.
            if (parent != null && parent.getParent() == null) {
                return new ReportProject(parent.getDbConnection().getProject());
            }
            // For a project without a parent this is null.
            return parent;
        });
    }
}
