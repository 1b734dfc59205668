/*
 * Static access to the running Eclipse workbench from any thread. Queries for the active window go
 * through onUiThread, which runs them directly on the UI thread or via syncExec otherwise; the
 * page, editor, shell and service getters chain from that window and pass null along. Help ids are
 * built from a part's class by helpId and applied by applyHelp, which skips anything disposed or
 * missing. Showing views and perspectives logs failures, while opening editors throws
 * PartInitException to the caller.
 */
package de.vw.exam.client.utilities.util.rcp;

import de.vw.exam.client.utilities.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Helpers for the running workbench: active window, page, editor and shell, perspectives, views,
 * editors and help contexts. Without a running workbench the getters return null (or nothing)
 * and the actions do nothing.
 */
public final class RCPTools {

    /** Prefix of all help context ids; the simple class name of the helped part follows. */
    private static final String HELP_PREFIX = "de.vw.exam.client.assistance.help.";

    private RCPTools() {
    }

    /**
     * Sets the help context of a control.
     * @param control the control, may be null
     * @param helpId the help context id; nothing is set for null
     */
    public static void setExamHelp(final Control control, final String helpId) {
        // PlatformUI.getWorkbench throws when no workbench is running, so this check comes first;
        // the overload that takes a workbench leaves the check to its caller.
        if (PlatformUI.isWorkbenchRunning()) {
            applyHelp(PlatformUI.getWorkbench(), control, helpId);
        }
    }

    /**
     * Sets the help context of a control to the id of the given part: the help prefix plus the
     * part's simple class name, e.g. "de.vw.exam.client.assistance.help.ReportExplorerView".
     * @param control the control, may be null
     * @param part the view, page, dialog, wizard, ... the control belongs to
     */
    public static void setExamHelp(final Control control, final Object part) {
        setExamHelp(control, helpId(part));
    }

    /**
     * Sets the help context of a control to the id of the given part, see
     * {@link #setExamHelp(Control, Object)}.
     * @param workbench the workbench whose help system is used
     * @param control the control, may be null
     * @param part the view, page, dialog, ... the control belongs to
     */
    public static void setExamHelp(final IWorkbench workbench, final Control control, final Object part) {
        applyHelp(workbench, control, helpId(part));
    }

    private static void applyHelp(final IWorkbench workbench, final Control control, final String helpId) {
        // A disposed control would make setHelp fail, and a null id or control leaves the help
        // unchanged.
        if (workbench != null && control != null && !control.isDisposed() && helpId != null) {
            workbench.getHelpSystem().setHelp(control, helpId);
        }
    }

    /** Help id of a part; anonymous classes use the id of their named super class. */
    private static String helpId(final Object part) {
        Class<?> type = part.getClass();
        // Anonymous classes have an empty simple name, e.g. an anonymous WizardPage subclass
        // yields "de.vw.exam.client.assistance.help.WizardPage"; the walk stops at Object at the
        // latest, whose name is not empty.
        while (type.getSimpleName().isEmpty() && type.getSuperclass() != null) {
            type = type.getSuperclass();
        }
        return HELP_PREFIX + type.getSimpleName();
    }

    /**
     * @return the active workbench window, or null
     */
    public static IWorkbenchWindow getActiveWindow() {
        // getActiveWorkbenchWindow answers only on the UI thread and gives null elsewhere, hence
        // the detour through onUiThread.
        return onUiThread(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow());
    }

    /**
     * @param window a workbench window, may be null
     * @return the window's active page, or null
     */
    public static IWorkbenchPage getActivePage(final IWorkbenchWindow window) {
        return window == null ? null : window.getActivePage();
    }

    /**
     * @return the active page of the active workbench window, or null
     */
    public static IWorkbenchPage getActivePage() {
        // Null when onUiThread returned null, e.g. with no running workbench or no active window.
        return getActivePage(getActiveWindow());
    }

    /**
     * @return the active editor of the active page, or null
     */
    public static IEditorPart getActiveEditor() {
        final IWorkbenchPage page = getActivePage();
        return page == null ? null : page.getActiveEditor();
    }

    /**
     * @return the editor references of the active page; empty without an active page
     */
    public static IEditorReference[] getActiveEditorReferences() {
        final IWorkbenchPage page = getActivePage();
        // An empty array rather than null lets callers loop without a check.
        return page == null ? new IEditorReference[0] : page.getEditorReferences();
    }

    /**
     * @return the view references of all pages of all workbench windows
     */
    public static List<IViewReference> getAllViewReferences() {
        final List<IViewReference> result = new ArrayList<>();
        // Without this check getWorkbench would throw; the result is then an empty list. Every
        // page of every window is collected, not only the active ones.
        if (PlatformUI.isWorkbenchRunning()) {
            for (final IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                for (final IWorkbenchPage page : window.getPages()) {
                    result.addAll(List.of(page.getViewReferences()));
                }
            }
        }
        return result;
    }

    /**
     * @return the shell of the active workbench window, else the display's active shell, or null
     */
    public static Shell getActiveShell() {
        final IWorkbenchWindow window = getActiveWindow();
        if (window != null) {
            return window.getShell();
        }
        // Display.getCurrent is null off the UI thread, so a caller on another thread gets null
        // when no workbench window is active.
        final Display display = Display.getCurrent();
        return display == null ? null : display.getActiveShell();
    }

    /**
     * @param <T> the service type
     * @param api the service type
     * @return the service of the active workbench window, or null
     */
    public static <T> T getActiveWorkbenchWindowService(final Class<T> api) {
        final IWorkbenchWindow window = getActiveWindow();
        // getService itself may return null when the window offers no such service.
        return window == null ? null : window.getService(api);
    }

    /**
     * Shows a perspective in the active workbench window. Failures are logged.
     * @param perspectiveId the perspective id; nothing happens for null
     */
    public static void showPerspective(final String perspectiveId) {
        final IWorkbenchWindow window = getActiveWindow();
        // A missing window covers both a stopped workbench and a workbench without an active
        // window.
        if (perspectiveId == null || window == null) {
            return;
        }
        try {
            PlatformUI.getWorkbench().showPerspective(perspectiveId, window);
        } catch (final WorkbenchException e) {
            Log.logger(RCPTools.class).error("Could not show perspective " + perspectiveId + ". " + e.getMessage(), e);
        }
    }

    /**
     * @param window a workbench window
     * @param perspectiveId a perspective id
     * @return true if the perspective is open in a page of the window
     */
    public static boolean isPerspectiveOpen(final IWorkbenchWindow window, final String perspectiveId) {
        if (window == null) {
            return false;
        }
        for (final IWorkbenchPage page : window.getPages()) {
            for (final IPerspectiveDescriptor perspective : page.getOpenPerspectives()) {
                // The descriptor's id is compared against the argument, so a null perspectiveId
                // never matches.
                if (perspective.getId().equals(perspectiveId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows a view in the active page. Failures are logged.
     * @param viewId the view id
     * @return the view, or null if it could not be shown
     */
    public static IViewPart showView(final String viewId) {
        // A null secondary id means the view's primary instance; VIEW_ACTIVATE shows it and makes
        // it the active part.
        return showView(viewId, null, IWorkbenchPage.VIEW_ACTIVATE);
    }

    /**
     * Shows a view instance in the active page. Failures are logged.
     * @param viewId the view id
     * @param secondaryId the id of the view instance, or null
     * @param mode an {@link IWorkbenchPage} VIEW_* mode
     * @return the view, or null if it could not be shown
     */
    public static IViewPart showView(final String viewId, final String secondaryId, final int mode) {
        final IWorkbenchPage page = getActivePage();
        // No active page, e.g. no active window, gives null just like a failed show.
        if (page == null) {
            return null;
        }
        try {
            return page.showView(viewId, secondaryId, mode);
        } catch (final PartInitException e) {
            Log.logger(RCPTools.class).error("Could not show view " + viewId + ". " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Opens an editor in the active page of the active workbench window.
     * @param input the editor input
     * @param editorId the editor id
     * @return the opened editor, or null if the workbench did not open one
     * @throws PartInitException if there is no active page or the editor cannot be opened
     */
    public static IEditorPart openEditor(final IEditorInput input, final String editorId) throws PartInitException {
        return openEditor(getActiveWindow(), input, editorId);
    }

    /**
     * Opens an editor in the active page of a workbench window.
     * @param window the window
     * @param input the editor input
     * @param editorId the editor id
     * @return the opened editor, or null if the workbench did not open one
     * @throws PartInitException if there is no active page or the editor cannot be opened
     */
    public static IEditorPart openEditor(final IWorkbenchWindow window, final IEditorInput input,
            final String editorId) throws PartInitException {
        final IWorkbenchPage page = getActivePage(window);
        if (page == null) {
            // Throwing here instead of returning null lets callers handle "no page" and "editor
            // failed" in the same catch.
            throw new PartInitException("No active workbench page to open editor " + editorId + " in.");
        }
        // If an editor with an equal input is already open, the page activates and returns that
        // one instead of opening a second.
        return page.openEditor(input, editorId);
    }

    /** Runs a workbench query on the UI thread; null without a running workbench. */
    private static <T> T onUiThread(final Supplier<T> query) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        // Display.getCurrent is non-null only on a UI thread, where the query can run directly
        // without syncExec.
        if (Display.getCurrent() != null) {
            return query.get();
        }
        // The lambda cannot assign a local variable, so the result is passed out through this
        // holder, which also makes the UI thread's write visible here.
        final AtomicReference<T> result = new AtomicReference<>();
        final Display display = PlatformUI.getWorkbench().getDisplay();
        // A disposed display cannot run code; the result then stays null.
        if (!display.isDisposed()) {
            // syncExec blocks this thread until the UI thread has run the query.
            display.syncExec(() -> result.set(query.get()));
        }
        return result.get();
    }
}
