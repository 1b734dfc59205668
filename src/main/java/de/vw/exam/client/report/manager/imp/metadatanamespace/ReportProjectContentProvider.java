/*
 * Supplies a JFace structured viewer with the report projects that the imported
 * ProjectHelper.getProjects returns, keeping only those whose converted project counts as open.
 * The viewer input is ignored and nothing is cached, so every refresh builds the list again.
 */
package de.vw.exam.client.report.manager.imp.metadatanamespace;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ProjectHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the import target table: the open report projects of the workspace, whatever the
 * input.
 */
public class ReportProjectContentProvider implements IStructuredContentProvider {

    @Override
    public Object[] getElements(final Object inputElement) {
        final List<IReportProject> result = new ArrayList<IReportProject>();
        for (final IReportProject project : ProjectHelper.getProjects()) {
            // Two classes share the name ProjectHelper here: the imported one lists report
            // projects, and the fully qualified utilities one checks the open state of the project
            // that convert() returns.
            if (de.vw.exam.client.utilities.util.project.ProjectHelper.isOpen(project.convert())) {
                result.add(project);
            }
        }
        return result.toArray();
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }
}
