/*
 * Adds a statistic data item with the page's label and value to the report open in the editor.
 * performFinish numbers the new item one above the highest existing serialize. It then saves the
 * item and links it to the report in one transaction of the report's session.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Controller which manages the creation of a new statistic data item.
 * 
 */
public class NewStatisticDataItemWizard extends Wizard implements INewWizard {

	private NewStatisticDataItemWizardPage page;
	private final IReportManagerEditorInput editorInput;

	/**
	 * Creates the Wizard
	 * 
	 * @param input
	 *            the editor input
	 */
	public NewStatisticDataItemWizard(final IReportManagerEditorInput input) {
		editorInput = input;
	}

	@Override
	public void addPages() {
		setWindowTitle("Create Statistic Data Item");
		page = new NewStatisticDataItemWizardPage("Statistic Data Item",
				"Statistic Data Item", null);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		final DbSession session = ((IEntity) editorInput.getData())
				.getDbSession();
		session.beginTransaction();
		final Statisticdataitem item = new Statisticdataitem();
		item.setLabel(page.getLabel());
		item.setValue(page.getValue());

		// The editor data must be a Report, or this cast fails.
		final Report report = (Report) editorInput.getData();
		item.setReport(report);
		int serialize = 0;
		// Finds the highest serialize, starting from 0. Example: existing values 3, 7 and 5 give
		// the new item 8, and an empty list gives 1.
		for (final Statisticdataitem sdi : report.getStatisticdataitems()) {
			if (sdi.getSerialize() > serialize) {
				serialize = sdi.getSerialize();
			}
		}
		item.setSerialize(serialize + 1);
		session.save(item);
		report.addStatisticdataitem(item);
		session.commitTransaction();
		return true;
	}

	@Override
	public void init(final IWorkbench workbench,
			final IStructuredSelection selection) {
		// not used
	}
}
