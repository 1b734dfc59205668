/*
 * Sorts report projects in a viewer by the case-sensitive name of their workspace projects; any
 * pair that includes an element which is not a report project compares as equal.
 */
package de.vw.exam.client.report.manager.compare;

import de.vw.exam.client.report.datamodel.project.IReportProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class ReportProjectComparator extends ViewerComparator {
	@Override
	public int compare(Viewer v, Object e1, Object e2) { 
		if(e1 instanceof IReportProject && e2 instanceof IReportProject) {
			IProject p1 = ((IReportProject) e1).convert();
			IProject p2 = ((IReportProject) e2).convert();
			// Example: "Beta" sorts before "alpha" because String.compareTo orders uppercase
			// letters first.
			return p1.getName().compareTo(p2.getName());
		}
		return 0;
	}
}
