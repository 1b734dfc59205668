/*
 * Collects the names of the projects that enclose the elements currently selected in the active
 * workbench window, for use as a search scope. getEnclosingProjects calls getCurrentSelection,
 * which keeps only report model entities and report projects from a structured selection, and maps
 * each kept element to its project name, dropping nulls and duplicates. An empty list results when
 * no window is active, the selection is not structured, nothing qualifies, or any exception
 * occurs.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Util class that can be used to find selected scopes for search 
 * operations. 
 */
public class SearchScopeUtil {

	private SearchScopeUtil() {
		// nothing
	}

	/**
	 * Get the projects enclosing the currently selected elements.
	 * 
	 * @return the enclosing projects of the current selection
	 */
	public static List<String> getEnclosingProjects() {
		// Any exception is logged and turned into an empty list, so callers see no failure from
		// this method.
		try {
			final List<Object> currentSelection = getCurrentSelection();
			// The set merges duplicates: two entities in the same project yield one name, and the
			// list order is not the selection order.
			final Set<String> projects = new HashSet<String>();
			for (final Object entity : currentSelection) {
				final String project = getEnclosingProject(entity);
				if (project != null) {
					projects.add(project);
				}
			}
			return new ArrayList<String>(projects);
		} catch (Exception e) {
			Log.logger(SearchScopeUtil.class).error("Error while calculating enclosing projects.", e);
			return new ArrayList<String>();
		}
	}

	private static String getEnclosingProject(Object element) {
		// A report project is converted and named directly; an entity is traced through its
		// database connection to its project, giving null at any missing step.
		if (element instanceof IReportProject) {
			return ((IReportProject) element).convert().getName();
		}
		if (!(element instanceof ReportModelEntity)) {
			return null;
		}
		final DbConnection dbConnection = ((ReportModelEntity) element).getDbConnection();
		if (dbConnection == null) {
			return null;
		}

		IProject project = dbConnection.getProject();
		if (project == null) {
			return null;
		}

		return project.getName();
	}

	/**
	 * Get the current selected search scopes which are allowed to be search in.
	 * 
	 * @return the currently selected search scopes
	 */
	public static List<Object> getCurrentSelection() {
		final List<Object> result = new ArrayList<Object>();
		// With no active window or a non-structured selection, the result is an empty list, not
		// null.
		final IStructuredSelection selection = getSelectionSafe();
		if (selection != null) {
			for (Iterator<Object> selectionIt = selection.iterator(); selectionIt.hasNext();) {
				final Object next = selectionIt.next();
				if ((next instanceof ReportModelEntity) || (next instanceof IReportProject))
					result.add(next);
			}
			return result;
		}
		return result;
	}

	private static IStructuredSelection getSelectionSafe() {
		// Returns null instead of throwing when no window is active or the selection is not
		// structured.
		final IWorkbenchWindow workbenchWindow = RCPTools.getActiveWindow();
		if (workbenchWindow != null) {
			final ISelectionService selectionService = workbenchWindow.getSelectionService();
			final ISelection selection = selectionService.getSelection();
			if (selection instanceof IStructuredSelection) {
				return (IStructuredSelection) selection;
			}
		}
		return null;
	}

}
