/*
 * Turns a double-click in a structured viewer into running a contributed command. doubleClick
 * checks the selection and calls open, which gets candidate ids from getOpenCommandIds (handler
 * extensions whose command id isOpenCommand accepts and whose contributor isn't omitted) and
 * executes them one by one against an evaluation context holding the selection. Only if no command
 * runs does a tree viewer toggle the first element's expansion. The registry is read anew on every
 * double-click, so no state is kept between clicks.
 */
package de.vw.exam.client.common.browser.doubleclick;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Opens a double-clicked element through the contributed open commands: the commands that have
 * a handler in the extension point {@code org.eclipse.ui.handlers} and an id with a segment
 * starting with "open" (e.g. {@code command.report.openAttachment.nonRestricted}). Handlers of
 * the omitted bundles are left out. The commands are tried in registry order with the
 * double-clicked selection; the first one that is handled and enabled for it runs. If none runs,
 * a double-click in a tree expands or collapses the element.
 */
public class DoubleClickListener implements IDoubleClickListener {

    /**
     * Extension point whose handler elements name the candidate commands through their commandId
     * attribute.
     */
    private static final String HANDLERS_POINT = "org.eclipse.ui.handlers";

    private final StructuredViewer viewer;
    private final IWorkbenchPage page;
    private final IWorkbenchPartSite site;
    private final List<String> omittedContributors;

    /**
     * @param viewer the viewer whose double-clicks are handled
     * @param page the page of the viewer's part
     * @param site the site whose command services run the commands, or null for those of the
     *            page's window
     * @param omittedContributors symbolic names of the bundles whose open handlers are ignored
     */
    public DoubleClickListener(StructuredViewer viewer, IWorkbenchPage page, IWorkbenchPartSite site,
            List<String> omittedContributors) {
        this.viewer = viewer;
        this.page = page;
        this.site = site;
        // The list is copied, so later changes to the caller's list don't change which bundles are
        // omitted.
        this.omittedContributors = new ArrayList<>(omittedContributors);
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        // Empty or non-structured selections do nothing: no command runs and no tree node toggles.
        if (!(event.getSelection() instanceof IStructuredSelection) || event.getSelection().isEmpty()) {
            return;
        }
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        // Expansion is only the fallback; when a command ran, the tree stays as it is. Only the
        // first element toggles, even in a multi-selection.
        if (!open(selection) && viewer instanceof TreeViewer) {
            TreeViewer tree = (TreeViewer) viewer;
            Object element = selection.getFirstElement();
            if (tree.isExpandable(element)) {
                tree.setExpandedState(element, !tree.getExpandedState(element));
            }
        }
    }

    /**
     * Runs the first open command that takes the selection.
     *
     * @return whether a command ran
     */
    private boolean open(IStructuredSelection selection) {
        IServiceLocator services = site != null ? site : page.getWorkbenchWindow();
        IHandlerService handlers = services.getService(IHandlerService.class);
        ICommandService commands = services.getService(ICommandService.class);
        // Without either service nothing runs and false is returned, so a tree still toggles the
        // element.
        if (handlers == null || commands == null) {
            return false;
        }
        // The snapshot copies the current evaluation variables; the double-clicked selection then
        // replaces the current selection, so handlers judge enablement and run on what was clicked
        // rather than on the workbench selection.
        IEvaluationContext context = handlers.createContextSnapshot(true);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
        for (String commandId : getOpenCommandIds()) {
            Command command = commands.getCommand(commandId);
            // getCommand hands back a command object even for unknown ids, so undefined ones and
            // those with no handler at all are skipped here.
            if (!command.isDefined() || command.getHandler() == null) {
                continue;
            }
            try {
                // A handler that isn't handled or is disabled for this context makes the call
                // throw, which moves the loop on to the next id.
                handlers.executeCommandInContext(new ParameterizedCommand(command, null), null, context);
                return true;
            } catch (NotHandledException | NotEnabledException | NotDefinedException e) {
                // This command does not take the selection; the next one may.
            } catch (ExecutionException e) {
                // The handler took the selection and failed; it has reported the failure.
                return true;
            }
        }
        return false;
    }

    private Set<String> getOpenCommandIds() {
        // A LinkedHashSet drops ids that several handler elements register and keeps registry
        // order, which fixes the order the commands are tried in.
        Set<String> ids = new LinkedHashSet<>();
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(HANDLERS_POINT)) {
            String commandId = element.getAttribute("commandId");
            if (commandId != null && isOpenCommand(commandId)
                    && !omittedContributors.contains(element.getContributor().getName())) {
                ids.add(commandId);
            }
        }
        return ids;
    }

    private static boolean isOpenCommand(String commandId) {
        // Ids are split at dots and each segment compared lower-case;
        // command.report.openAttachment.nonRestricted matches through openAttachment, while
        // command.reopen doesn't, since reopen doesn't start with open.
        for (String segment : commandId.split("\\.")) {
            if (segment.toLowerCase(Locale.ROOT).startsWith("open")) {
                return true;
            }
        }
        return false;
    }
}
