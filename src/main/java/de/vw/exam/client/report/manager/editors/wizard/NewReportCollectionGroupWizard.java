/*
 * Adds a new group node to a report collection tree. The parent node comes only from the
 * constructor, because init ignores the selection. performFinish builds a Grp from the page's name
 * and description with fixed starting values, wraps it in a node and adds that node to the parent.
 * No database session is used here.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.collection.GrpReportCollectionNode;

import java.util.Date;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Controller for the creation of a new group.
 * 
 */
public class NewReportCollectionGroupWizard extends Wizard implements
		INewWizard {

	private GrpReportCollectionNode parent;

	private NewReportCollectionGroupWizardPage page;

	/**
	 * @param parent
	 *            the parent node of the collection node
	 */
	public NewReportCollectionGroupWizard(final GrpReportCollectionNode parent) {
		this.parent = parent;
	}

	@Override
	public void addPages() {
		setWindowTitle("Create a new group");
		page = new NewReportCollectionGroupWizardPage();
		addPage(page);

	}

	@Override
	public void init(final IWorkbench workbench,
			final IStructuredSelection selection) {
		// nothing to do
	}

	@Override
	public boolean performFinish() {
		final Grp grp = new Grp();
		grp.setName(page.getGrpName());
		grp.setDescription(page.getGrpDescription());
		// A new group starts with the current time, a zero execution time, serialize 0 and an INFO
		// valuation.
		grp.setTime(new Date());
		grp.setExecutionTime("00:00:00:00");
		grp.setSerialize(0);
		grp.setValuation(ValuationEnum.INFO);
		grp.setInitialValuation(ValuationEnum.INFO);

		final GrpReportCollectionNode node = new GrpReportCollectionNode(grp);
		node.setParent(parent);
		parent.add(node, true);

		return true;
	}
}
