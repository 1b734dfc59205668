package de.vw.exam.client.report.manager.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.PlatformUI;

/**
 * Base class for all wizard pages within the report manager plugin.
 *
 *
 */
public abstract class AbstractReportmanagerWizardPage extends WizardPage {

    /**
     * Maximum number of entries of combo box histories.
     */
    protected static final int COMBO_HISTORY_LENGTH = 5;

    /**
     * The help id of the wizard.
     */
    private String help = null;

    /**
     * Constructor.
     * @param pageName Name of this wizard page.
     * @param title Title of the wizard page.
     * @param titleImage Title image of the wizard page.
     */
    protected AbstractReportmanagerWizardPage(final String pageName, final String title, final ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }

    /**
     * Constructor.
     * @param pageName Name of this wizard page.
     */
    protected AbstractReportmanagerWizardPage(final String pageName) {
        super(pageName);
    }

    /**
     * Get the help id.
     * @return Current help id.
     */
    public String getHelp() {
        return help;
    }

    /**
     * Set the help id.
     * @param help New help id.
     */
    public void setHelp(final String help) {
        this.help = help;
    }

    /**
     * Display the current help content.
     */
    public void performHelp() {
        final String helpID = getHelp();
        // When no help id has been set, no help is displayed.
        if (helpID != null) {
            PlatformUI.getWorkbench().getHelpSystem().displayHelp(getHelp());
        }
    }

    /**
     * Add the given <code>newEntry</code> to the front of the given history, removing an older occurrence.
     * @param history History entries to update.
     * @param newEntry New entry to put at the front of the history.
     * @return The updated history.
     */
    protected String[] addToHistory(final String[] history, final String newEntry) {
        // The array is copied into an ArrayList because the list returned by Arrays.asList has a
        // fixed size and rejects the remove and add calls below.
        final List<String> l = new ArrayList<String>(Arrays.asList(history));
        addToHistory(l, newEntry);
        final String[] r = l.toArray(new String[l.size()]);
        return r;
    }

    /**
     * Add the given <code>newEntry</code> to the front of the given history, removing an older occurrence.
     * @param history History list to update.
     * @param newEntry New entry to put at the front of the history.
     */
    protected void addToHistory(final List<String> history, final String newEntry) {
        // The entry is removed first so it appears at most once. Adding an existing entry moves it
        // to the front instead of duplicating it.
        history.remove(newEntry);
        history.add(0, newEntry);
        final int max = COMBO_HISTORY_LENGTH;
        // Entries from index max onward are dropped, so at most COMBO_HISTORY_LENGTH remain.
        // Example: six entries after the insert lose the one at index 5, which is the oldest.
        while (history.size() > max) {
            history.remove(max);
        }
    }
}
