/*
 * Describes a statistic data item for workbench trees as a leaf with a fixed icon and its own
 * label. It reports no parent, so tree code cannot walk upward from it.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class StatisticdataWorkbenchAdapter implements IWorkbenchAdapter {
	@Override
	public Object[] getChildren(final Object o) {
		return new Object[0];
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		return Activator.getDefault().getImageDescriptor("icons/obj16/statisticdata.gif");
	}

	@Override
	public String getLabel(final Object o) {
		return ((Statisticdataitem)o).getLabel();
	}

	@Override
	public Object getParent(final Object o) {
		return null;
	}
}
