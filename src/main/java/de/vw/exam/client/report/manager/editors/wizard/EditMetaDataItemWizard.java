/*
 * Edit wizard for a Metadataitem selected when init is called. Its page edits the label as key and
 * the value, checked against the MetaDataValidation passed in. performFinish copies both back to
 * the item only when either one differs, and sets changed to match.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.manager.api.util.MetaDataValidation;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class EditMetaDataItemWizard extends AbstractEditWizard implements INewWizard {
    private EditMetaDataItemWizardPage page;

    private Metadataitem item;

    /**
     * Given to the page, which uses it for key proposals, the allowed values and validation.
     */
    private final MetaDataValidation metaDataValiation;
    
    public EditMetaDataItemWizard(MetaDataValidation metaDataValiation)
    {
        this.metaDataValiation = metaDataValiation;
    }
    
    @Override
	public void addPages() {
        setWindowTitle("Edit MetaDataItem");
        page = new EditMetaDataItemWizardPage("MetaDataItem", "MetaDataItem", 
                null, item, metaDataValiation);
        addPage(page);
    }

    @Override
	public boolean performFinish() {
        // The comparison calls equals on the page strings, and a null item value never equals
        // them. For example, an item with value null and an empty page value counts as changed,
        // and its value is set to "".
        if(page.getKey().equals(item.getLabel()) && page.getValue().equals(item.getValue()))
        {
            changed = false; 
        } else {
            changed = true;
            item.setLabel(page.getKey());
            item.setValue(page.getValue());
        }
        return true;
    }

    @Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
        // An empty selection leaves item null, while addPages and performFinish dereference it.
        if(selection.isEmpty()) {
            item = null;
        } else {
            item = (Metadataitem) selection.getFirstElement();
        }
    }
}
