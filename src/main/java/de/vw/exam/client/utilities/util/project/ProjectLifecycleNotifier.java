/*
 * Keeps two static listener registries for project events. Property listeners are reached only
 * through firePropertyChange, which the changing code calls itself. Life cycle listeners are fed
 * from one workspace resource change listener, registered when the first of them is added and
 * unregistered when the last one leaves. resourceChanged turns each top-level delta into one
 * callback per listener, and a failing listener is logged while the others are still called.
 */
package de.vw.exam.client.utilities.util.project;

import de.vw.exam.client.utilities.util.log.Log;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Plug-in wide notifications about projects:
 * <ul>
 * <li>property changes of a project, e.g. "dbconnection" with the project as source and the old
 * and new connection as values, fired by the code that changes the property;</li>
 * <li>workspace project life cycle (created, opened, closed, deleted) for
 * {@link IProjectLifecycleListener}s, taken from the workspace's resource change events.</li>
 * </ul>
 * Listeners are called on the thread that fired the change.
 */
public final class ProjectLifecycleNotifier {

    private static final ListenerList<IPropertyChangeListener> PROPERTY_LISTENERS = new ListenerList<>();
    private static final ListenerList<IProjectLifecycleListener> LIFECYCLE_LISTENERS = new ListenerList<>();
    /**
     * A single stored instance, so removeResourceChangeListener gets the very object that was
     * added; a fresh method reference would be a different object and would stay registered.
     */
    private static final IResourceChangeListener WORKSPACE_LISTENER = ProjectLifecycleNotifier::resourceChanged;
    /**
     * Guarded by the synchronized add and remove methods; true exactly while WORKSPACE_LISTENER is
     * registered with the workspace.
     */
    private static boolean workspaceListenerAdded;

    private ProjectLifecycleNotifier() {
    }

    /**
     * @param listener the listener to add; adding it twice has no effect
     */
    public static void addPropertyChangeListener(final IPropertyChangeListener listener) {
        PROPERTY_LISTENERS.add(listener);
    }

    /**
     * @param listener the listener to remove
     */
    public static void removePropertyChangeListener(final IPropertyChangeListener listener) {
        PROPERTY_LISTENERS.remove(listener);
    }

    /**
     * Tells all property change listeners about a changed project property.
     * @param source the project
     * @param property the property name, e.g. "dbconnection"
     * @param oldValue the old value
     * @param newValue the new value
     */
    public static void firePropertyChange(final Object source, final String property, final Object oldValue,
            final Object newValue) {
        final PropertyChangeEvent event = new PropertyChangeEvent(source, property, oldValue, newValue);
        // ListenerList iterates over a snapshot, so a listener that adds or removes listeners
        // during its call does not disturb this loop.
        for (final IPropertyChangeListener listener : PROPERTY_LISTENERS) {
            try {
                listener.propertyChange(event);
            } catch (final RuntimeException e) {
                Log.logger(ProjectLifecycleNotifier.class).error("Project listener failed. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Adds a life cycle listener; the first one starts listening to the workspace.
     * @param listener the listener to add; adding it twice has no effect
     */
    public static synchronized void addProjectLifecycleListener(final IProjectLifecycleListener listener) {
        LIFECYCLE_LISTENERS.add(listener);
        // Only the first add registers with the workspace, and only for POST_CHANGE events, which
        // arrive after a change is complete.
        if (!workspaceListenerAdded) {
            ResourcesPlugin.getWorkspace().addResourceChangeListener(WORKSPACE_LISTENER,
                    IResourceChangeEvent.POST_CHANGE);
            workspaceListenerAdded = true;
        }
    }

    /**
     * @param listener the listener to remove
     */
    public static synchronized void removeProjectLifecycleListener(final IProjectLifecycleListener listener) {
        LIFECYCLE_LISTENERS.remove(listener);
        // Unregisters once no listener remains, so the workspace stops sending events nobody uses;
        // a later add registers again.
        if (LIFECYCLE_LISTENERS.isEmpty() && workspaceListenerAdded) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(WORKSPACE_LISTENER);
            workspaceListenerAdded = false;
        }
    }

    private static void resourceChanged(final IResourceChangeEvent event) {
        // An event without a delta carries nothing to classify.
        if (event.getDelta() == null) {
            return;
        }
        // Children of the root delta are the projects themselves; changes deeper inside a project
        // are not examined.
        for (final IResourceDelta delta : event.getDelta().getAffectedChildren()) {
            if (!(delta.getResource() instanceof IProject)) {
                continue;
            }
            final IProject project = (IProject) delta.getResource();
            for (final IProjectLifecycleListener listener : LIFECYCLE_LISTENERS) {
                try {
                    // ADDED is tested before the OPEN flag, so a project created and opened in one
                    // change is reported only as created; changes without the OPEN flag, such as
                    // file edits, call no listener.
                    if (delta.getKind() == IResourceDelta.ADDED) {
                        listener.projectCreated(project);
                    } else if (delta.getKind() == IResourceDelta.REMOVED) {
                        listener.projectDeleted(project);
                    } else if ((delta.getFlags() & IResourceDelta.OPEN) != 0) {
                        // The OPEN flag only says the open state flipped, so the project's current
                        // state decides between opened and closed.
                        if (project.isOpen()) {
                            listener.projectOpened(project);
                        } else {
                            listener.projectClosed(project);
                        }
                    }
                } catch (final RuntimeException e) {
                    Log.logger(ProjectLifecycleNotifier.class).error("Project listener failed. " + e.getMessage(), e);
                }
            }
        }
    }
}
