/*
 * Only hasChildren is overridden, so asking whether a node can expand never opens a database
 * connection; getChildren is left to the base class and the element's workbench adapter.
 */
package de.vw.exam.client.report.common.lazyloading;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;

import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbFactory;

/**
 * Tree content through the elements' workbench adapters. With lazy loading (see
 * {@link LazyLoadingPreferences}) an open report project without a connection shows as
 * expandable without connecting; expanding it connects.
 */
public class LazyLoadingContentProvider extends BaseWorkbenchContentProvider {

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof IReportProject && LazyLoadingPreferences.isLazy()) {
            IProject project = ((IReportProject) element).convert();
            // getDbConnectionUnsafe only looks for an existing connection; with none, the answer
            // comes from whether the project is open, so a closed project shows no expand arrow;
            // with one, the base class decides.
            if (DbFactory.getDbConnectionUnsafe(project) == null) {
                return project.isOpen();
            }
        }
        return super.hasChildren(element);
    }
}
