/*
 * Describes a test run item for workbench trees as a leaf with no parent, a fixed icon and a label
 * built from its sequence and parameter set names.
 */
package de.vw.exam.client.report.manager.adapter.workbench;

import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class TestrunitemWorkbenchAdapter implements IWorkbenchAdapter {
	@Override
	public Object[] getChildren(final Object o) {
		return new Object[0];
	}

	@Override
	public ImageDescriptor getImageDescriptor(final Object object) {
		return Activator.getDefault().getImageDescriptor("icons/obj16/testrunitem.gif");
	}

	@Override
	public String getLabel(final Object o) {
		final Testrunitem item = (Testrunitem) o;
		// For sequence Seq1 and parameter set P2 this gives "Test flow: Seq1 ParameterSet: P2"; a
		// null name appears as the text null.
		return "Test flow: " + item.getSequenceName() + " ParameterSet: " + item.getParameterSetName();
	}

	@Override
	public Object getParent(final Object o) {
		return null;
	}
}
