/*
 * Edit wizard for a Statisticdataitem selected when init is called. performFinish copies the
 * page's label and value to the item only when one of them differs, and records that in changed.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Statisticdataitem;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class EditStatisticDataItemWizard extends AbstractEditWizard implements INewWizard
{
    private EditStatisticDataItemWizardPage page;
    private Statisticdataitem item;

    @Override
	public void addPages()
    {
        setWindowTitle("Edit Statistic Data Item");
        page = new EditStatisticDataItemWizardPage("Statistic Data Item", "Statistic Data Item", null, item);
        addPage(page);
    }

    @Override
	public boolean performFinish()
    {
        // item.getLabel is the receiver here, so it must not be null. A null item value never
        // equals the page text, so it counts as changed and is replaced by "".
        if(item.getLabel().equals(page.getLabel()) && page.getValue().equals(item.getValue()))
        {
            changed = false; 
        } else {
            changed = true;
            item.setLabel(page.getLabel());
            item.setValue(page.getValue());
        }
        return true;
    }

    @Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        // An empty selection leaves item null, while addPages and performFinish dereference it.
        if(selection.isEmpty())
        {
            item = null;
        } else
        {
            item = (Statisticdataitem) selection.getFirstElement();            
        }
    }
}
