/*
 * Creates a new metadata category under a report, a test or another category, and stores it. The
 * first element of the workbench selection from init becomes the starting parent, which addPages
 * hands to the page. The user may then pick a different parent on the page, so performFinish reads
 * the page's parent and not this field. performFinish saves the new Metadata and attaches it to
 * that parent within one transaction of the parent's own database session.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Controller which manages the creation of a new metadata category.
 * 
 */
public class NewCategoryWizard extends Wizard implements INewWizard {

	private NewCategoryWizardPage page;
	/**
	 * First selected element from init, or null; it is used only to seed the page in addPages.
	 */
	private Object parent;
	private final IReportManagerEditorInput editorInput;

	/**
	 * Creates the Wizard
	 */
	public NewCategoryWizard(final IReportManagerEditorInput editorInput) {
		this.editorInput = editorInput;
	}

	@Override
	public void addPages() {
		setWindowTitle("Create Metadata Category");
		// The page is built here from the parent field, so a selection given to init reaches the
		// page only if init ran before addPages.
		page = new NewCategoryWizardPage("Metadata Category",
				"Metadata Category", null, parent, editorInput);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		// The session comes from the page's parent, which must implement IEntity or this cast
		// fails.
		final DbSession session = ((IEntity) page.getParent()).getDbSession();
		session.beginTransaction();
		final Metadata metadata = new Metadata();
		metadata.setCategory(page.getCategoryName());
		metadata.setExport(Boolean.TRUE);
		session.save(metadata);

		if (page.getParent() instanceof Report) {
			final Report parent = (Report) page.getParent();
			metadata.setExport(Boolean.TRUE);
			parent.addMetadata(metadata);
		} else if (page.getParent() instanceof Test) {
			final Test parent = (Test) page.getParent();
			metadata.setExport(Boolean.TRUE);
			parent.addMetadata(metadata);
		} else if (page.getParent() instanceof Metadata) {
			final Metadata parentMetaData = (Metadata) page.getParent();
			metadata.setExport(parentMetaData.getExport());
			parentMetaData.addMetadata(metadata);
		}
		session.commitTransaction();
		// Returning true lets the wizard close once the transaction is committed.
		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		if (selection != null && !selection.isEmpty()) {
			parent = selection.getFirstElement();
		} else {
			parent = null;
		}
	}
}
