/*
 * Wizard page where the user checks report entries to be filtered out of a report view.
 * createControl builds a checkbox tree and runs ReportViewRoot.translate under the wizard
 * container's progress to resolve the view's saved entries. It then checks every resolved entity
 * and not-found node. getFilteredEntries turns the checked elements back into entries: elements
 * found in the map keep their original entry, and the others are converted by ReportViewFactory.
 * getFilteredEntries returns null until createControl has created the viewer.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SelectEntriesReportViewWizardPage extends AbstractReportmanagerWizardPage {

    private final ReportView view;

    private final Report report;

    /**
     * Replaced by the root's map in createControl; a lookup succeeds only when a viewer element
     * equals one of these keys.
     */
    private HashMap<Object, ReportViewEntryType> filterEntries = new HashMap<Object, ReportViewEntryType>();

    private CheckboxTreeViewer viewer = null;

    public SelectEntriesReportViewWizardPage(final String pageName, final String title,
            final ImageDescriptor titleImage, final ReportView view, final Report report) {
        super(pageName);
        this.view = view;
        this.report = report;
        this.setTitle(title);
        this.setDescription("Select entries to be filtered out");
        this.setImageDescriptor(titleImage);
        setPageComplete(true);
    }

    @Override
    public void createControl(final Composite parent) {

        final Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // SWT.SINGLE limits selection to one item, but any number of items can be checked.
        viewer = new CheckboxTreeViewer(container, SWT.SINGLE);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        viewer.setContentProvider(new ReportViewTreeContentProvider());
        viewer.setLabelProvider(new ReportViewTreeLabelProvider());

        final ReportViewRoot root = new ReportViewRoot(this.report, this.view);
        try {
            // Runs in the UI thread and cannot be cancelled, so translate has finished before
            // setInput. Exceptions are only printed, and the page is still shown with whatever
            // translate produced.
            getContainer().run(false, false, new IRunnableWithProgress() {

                @Override
                public void run(final IProgressMonitor monitor) {
                    root.translate(SubMonitor.convert(monitor));
                }
            });
        } catch (final InvocationTargetException ite) {
            ite.printStackTrace();
        } catch (final InterruptedException ie) {
            ie.printStackTrace();
        }

        viewer.setInput(root);

        this.filterEntries = root.getFilterEntries();

        // Checking only works on created items, so the whole tree is expanded first.
        viewer.expandAll();
        viewer.setCheckedElements(this.filterEntries.keySet().toArray(new Object[0]));
        // After checking, the tree is collapsed and then re-expanded to two levels.
        viewer.collapseAll();

        viewer.expandToLevel(2);
        // The help context id is built from the class's simple name.
        final String id = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();
        setHelp(id);
        RCPTools.setExamHelp(parent, this.getHelp());
        setControl(container);
    }

    /**
     * Returns entries in the viewer's checked order. A checked report, or the checked not-found
     * root without an entry, yields null from the factory and is dropped.
     */
    public List<ReportViewEntryType> getFilteredEntries(final SubMonitor monitor) {

        if (this.viewer == null) {
            return null;
        }
        final List<ReportViewEntryType> result = new ArrayList<ReportViewEntryType>();
        if (monitor != null) {
            // The total is the number of checked elements, but ticks are made only on the factory
            // path.
            monitor.beginTask("Saving Report View...", this.viewer.getCheckedElements().length);
        }
        for (final Object o : this.viewer.getCheckedElements()) {

            ReportViewEntryType entry = null;

            // A map hit reuses the stored entry, so an entry carried over from the view is
            // returned unchanged.
            if ((entry = this.filterEntries.get(o)) != null) {

                result.add(this.filterEntries.get(o));
            } else {

                entry = ReportViewFactory.createFilterEntry(o);
                if (entry != null) {
                    result.add(entry);
                }
                if (monitor != null) {
                    monitor.worked(1);
                }

            }
        }
        return result;
    }
}
