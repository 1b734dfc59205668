/*
 * Creates a metadata item with the page's key and value. It places the item at the end of the
 * selected category or directly after the selected item, and keeps the serialize numbers in
 * sequence. init keeps the selection only when it is a Metadata or a Metadataitem. Otherwise
 * performFinish finds or creates the unnamed category of the editor's report or test and appends
 * the item there. Every change, including a newly created default category, happens in one
 * transaction of the editor data's session.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.hibernate.IEntity;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Controller which manages the creation of a new metadataitem.
 * 
 */
public class NewMetaDataItemWizard extends Wizard implements INewWizard {

	private NewMetaDataItemWizardPage page;
	/**
	 * A Metadata, a Metadataitem or null; performFinish replaces null with the default category.
	 */
	private Object parent;
	private final IReportManagerEditorInput editorInput;

	/**
	 * Creates the Wizard
	 */
	public NewMetaDataItemWizard(final IReportManagerEditorInput editorInput) {
		this.editorInput = editorInput;
	}

	@Override
	public void addPages() {
		setWindowTitle("Create MetaDataItem");
		page = new NewMetaDataItemWizardPage("MetaDataItem", "MetaDataItem",
				null, editorInput.getMetaDataValidation());
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		final DbSession session = ((IEntity) editorInput.getData())
				.getDbSession();
		session.beginTransaction();
		final Metadataitem metadataitem = new Metadataitem();
		metadataitem.setLabel(page.getKey());
		metadataitem.setValue(page.getValue());
		metadataitem.setSerialize(0);

		if (parent == null) {
			createDefaultMetadataSection(session);
		}

		int serialize = 0;
		// Inserts the new item directly after the selected item, gives it the selected item's
		// serialize plus one and renumbers every later item consecutively. Example: serializes
		// 0,1,2 with index 0 selected give the new item serialize 1 at index 1, and the old 1 and
		// 2 then become 2 and 3.
		if (!(parent instanceof Metadata)) {
			final Metadataitem item = (Metadataitem) parent;
			final List<Metadataitem> items = item.getMetadata()
					.getMetadataitems();
			final int index = items.indexOf(item);
			serialize = item.getSerialize() + 1;
			metadataitem.setSerialize(serialize);
			metadataitem.setMetadata(item.getMetadata());

			if (index + 1 == items.size()) {
				items.add(metadataitem);
			} else {
				items.add(index + 1, metadataitem);
			}
			for (int i = index + 2; i < items.size(); ++i) {
				serialize += 1;
				items.get(i).setSerialize(serialize);
			}
		} else {
			final Metadata p = (Metadata) parent;
			p.addMetadataitem(metadataitem);

			// index is the list size after the add, so index - 2 is the entry just before the last
			// one; with no earlier item, serialize stays 0.
			final int index = p.getMetadataitems().size();
			if (index > 1) {
				serialize = p.getMetadataitems().get(index - 2).getSerialize() + 1;
				metadataitem.setSerialize(serialize);
			}
		}
		session.save(metadataitem);
		session.commitTransaction();
		return true;
	}

	/**
	 * Looks in the editor's report, or else its test, for a category with a null or empty name and
	 * uses the last match. If there is none, it saves a new category with an empty name inside the
	 * caller's open transaction and adds it.
	 */
	private void createDefaultMetadataSection(final DbSession session) {
		if (editorInput.getData() instanceof Report) {
			final Report r = (Report) editorInput.getData();
			for (final Metadata metadata : r.getMetadatas()) {
				if (metadata.getCategory() == null || metadata.getCategory().equals("")) {
					parent = metadata;
				}
			}
			if (parent == null) {
				final Metadata m = new Metadata();
				m.setCategory("");
				m.setExport(Boolean.TRUE);
				session.save(m);
				r.addMetadata(m);
				parent = m;
			}
		} else {
			final Test t = (Test) editorInput.getData();
			for (final Metadata metadata : t.getMetadatas()) {
				if (metadata.getCategory() == null || metadata.getCategory().equals("")) {
					parent = metadata;
				}
			}
			if (parent == null) {
				final Metadata m = new Metadata();
				m.setCategory("");
				session.save(m);
				t.addMetadata(m);
				parent = m;
			}
		}
	}

	@Override
	public void init(final IWorkbench workbench,
			final IStructuredSelection selection) {
		if (selection != null && !selection.isEmpty()) {
			parent = null;
			final Object o = selection.getFirstElement();
			if (o instanceof Metadata || o instanceof Metadataitem) {
				parent = o;
			}
		} else {
			parent = null;
		}
	}
}
