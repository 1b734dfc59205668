/*
 * Wizard that collects an element, a report project and a limit on a single page. On finish it
 * starts a SearchForResultsQuery as a background search job.
 */
package de.vw.exam.client.report.manager.search.modeller;

import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.widgets.Composite;

public class SearchForResultsWizard extends AbstractReportmanagerWizard {

    private final IStructuredSelection selection;
    private SearchForResultsWizardPage page;

    /**
     * Wizard for searching for Results corresponding to the selected element (please refer to {@link SearchForResultsQuery}) 
     * @param selection 
     */
    public SearchForResultsWizard(IStructuredSelection selection) {
        this.selection = selection;
        // addPages builds a fresh page from the same selection and overwrites this field, so
        // performFinish reads from the page that is actually shown.
        page = new SearchForResultsWizardPage("Search for Results", this.selection);
        
        this.setWindowTitle("Search for Results");
        // The help id ends in the simple class name, giving
        // de.vw.exam.client.assistance.help.SearchForResultsWizard. It is passed to both the page
        // and the shell.
        this.helpID = "de.vw.exam.client.assistance.help." + this.getClass().getSimpleName(); 
    }

    @Override
    public void addPages() {
        setWindowTitle("Search For Results");
        page = new SearchForResultsWizardPage("Search For Results", selection);
        page.setHelp(helpID);
        addPage(page);
    }

    @Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);
        RCPTools.setExamHelp(getContainer().getShell(), helpID);
    }
    
    @Override
    public boolean performFinish() {
        SearchForResultsQuery query = new SearchForResultsQuery(page.getReportProject(), (BrowserElementTO)page.getSelectedElement(), page.getLimit());
        // The query runs as a background job, so returning true closes the wizard without waiting
        // for results.
        NewSearchUI.runQueryInBackground(query);
        return true;
    }
}
