/*
 * Edit wizard that renames the category of the Metadata selected when init is called, through a
 * single EditCategoryWizardPage. performFinish writes the new name only when it differs and
 * records that in changed.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Metadata;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class EditCategoryWizard extends AbstractEditWizard implements INewWizard
{
    private EditCategoryWizardPage page;

    private Metadata item;

    @Override
	public void addPages() {
        setWindowTitle("Edit Metadata Category");
        page = new EditCategoryWizardPage("Metadata Category", "Metadata Category", null, item);
        addPage(page);
    }

    @Override
	public boolean performFinish() {
        // item comes from the selection in init. addPages and this method dereference it, so the
        // wizard needs a non-empty selection.
        if(item.getCategory().equals(page.getCategoryName()))
        {
            changed = false; 
        } else {
            changed = true;
            item.setCategory(page.getCategoryName());
        }
        return true;
    }

    @Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
        // An empty selection leaves item null, and only prints a notice to standard output.
        if(selection.isEmpty()) {
            System.out.println("empty selection");
            item = null;
        } else {
            item = (Metadata) selection.getFirstElement();
        }
    }
}
