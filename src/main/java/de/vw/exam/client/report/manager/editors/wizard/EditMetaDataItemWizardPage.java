/*
 * Concrete metadata page that fills the inherited key and value controls from an existing
 * Metadataitem and starts complete, so an unchanged item can be finished at once.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.manager.api.util.MetaDataValidation;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.shared.common.constants.Empty;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;

public class EditMetaDataItemWizardPage extends AbstractMetaDataWizardPage {

    private final Metadataitem item;

    public EditMetaDataItemWizardPage(String pageName, String title,
            ImageDescriptor titleImage, Metadataitem item,
            MetaDataValidation metaDataValidation) {
        super(pageName, title, titleImage, metaDataValidation);
        this.item = item;
    }

    @Override
    public void createControl(Composite parent) {
        // The superclass builds key, value and browse first. Setting the key text then runs
        // modifyText, which can already refresh the combo through updatePage.
        super.createControl(parent);
        String keyText = item.getLabel();
        key.setText(keyText);
        // A null item value is shown as an empty combo text.
        String valueText = item.getValue() == null ? "" : item.getValue();
        value.setItems(metaDataValidation.getValues(keyText).toArray(
                Empty.NO_STRING));
        value.setText(valueText);
        // The value gets focus because the key is already filled.
        value.setFocus();
    }

    @Override
    public String getDescription() {
        return "Change the MetaDataItem.";
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return Activator.getDefault().getImageDescriptor(
                "icons/wizban/editmetadata_wiz.png");
    }

    @Override
    public boolean isInitialPageComplete() {
        // Completion is judged again by modifyText on every edit after the page opens.
        return true;
    }

}
