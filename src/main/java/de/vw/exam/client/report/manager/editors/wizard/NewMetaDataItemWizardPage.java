/*
 * Wizard page for a new metadata item that sets a fixed description, banner image and incomplete
 * starting state; the item wizard reads its key and value on finish.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.manager.api.util.MetaDataValidation;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;

public class NewMetaDataItemWizardPage extends AbstractMetaDataWizardPage {

	/**
	 * Passes the editor's metadata validation on to the superclass.
	 */
	public NewMetaDataItemWizardPage(final String pageName, final String title,
			final ImageDescriptor titleImage,
			final MetaDataValidation metaDataValidation) {
		super(pageName, title, titleImage, metaDataValidation);
	}

	@Override
	public String getDescription() {
		return "Create a MetaDataItem.";
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return Activator.getDefault().getImageDescriptor(
				"icons/wizban/newmetadata_wiz.png");
	}

	@Override
	public boolean isInitialPageComplete() {
		return false;
	}
}
