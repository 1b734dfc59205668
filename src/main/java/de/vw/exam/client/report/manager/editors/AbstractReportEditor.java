/*
 * Publishes the element an editor shows as a JFace selection and hands the Properties view a
 * tabbed page for it. Subclasses call setSelection, which stores the value and notifies every
 * registered listener. getSelection then returns the stored value, and getAdapter pairs the tabbed
 * page with the contributor id returned here.
 */
package de.vw.exam.client.report.manager.editors;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Base of the single-page editors of report elements (chart, image preview). The editor is its
 * own selection provider: the element it shows is published as selection, so the tabbed
 * Properties view of the report manager shows it.
 */
public abstract class AbstractReportEditor extends AbstractListeningEditorPart implements ISelectionProvider,
        ITabbedPropertySheetPageContributor {

    /**
     * ListenerList ignores a listener that is already registered, so a listener added twice is
     * still notified only once per change.
     */
    private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();

    /**
     * Starts as the empty selection rather than null, and setSelection keeps it non-null, so
     * callers of getSelection need no null check.
     */
    private ISelection selection = StructuredSelection.EMPTY;

    @Override
    public void addSelectionChangedListener(final ISelectionChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(final ISelectionChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ISelection getSelection() {
        return selection;
    }

    /**
     * Stores the selection and notifies the listeners.
     */
    @Override
    public void setSelection(final ISelection newSelection) {
        // A null argument is stored as the empty selection, and listeners are notified even when
        // the new value equals the old one.
        this.selection = newSelection != null ? newSelection : StructuredSelection.EMPTY;
        final SelectionChangedEvent event = new SelectionChangedEvent(this, this.selection);
        for (final ISelectionChangedListener l : listeners) {
            // SafeRunnable catches an exception thrown by one listener, so the remaining listeners
            // still receive the event.
            SafeRunnable.run(new SafeRunnable() {
                @Override
                public void run() {
                    l.selectionChanged(event);
                }
            });
        }
    }

    /**
     * @return the contributor id of the report manager's tabbed properties
     */
    @Override
    public String getContributorId() {
        return "de.vw.exam.client.report.manager.ReportManagerContributor";
    }

    /**
     * Gives the Properties view a tabbed page of the report manager's contributor.
     */
    @Override
    public <T> T getAdapter(final Class<T> adapter) {
        if (adapter == IPropertySheetPage.class) {
            // A new page is built on every request with this editor as contributor, so its tabs
            // come from the id returned by getContributorId.
            return adapter.cast(new TabbedPropertySheetPage(this));
        }
        return super.getAdapter(adapter);
    }
}
