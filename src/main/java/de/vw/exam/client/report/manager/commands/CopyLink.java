/*
 * Builds a text link for each selected report entity and places all of them, joined by
 * Activator.CR, on the system clipboard as plain text.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class CopyLink extends AbstractHandler {

    public Object execute(final ExecutionEvent event) throws ExecutionException {
        ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
        if (!(selection instanceof IStructuredSelection)) {
            return null;
        }

        String link = "";
        // The flag puts the separator only between links, so three elements give link, CR, link,
        // CR, link, with nothing before or after.
        boolean first = true;
        for (Object element : ((IStructuredSelection) selection).toArray()) {
            if (first) {
                first = false;
            } else {
                link += Activator.CR;
            }
            link += LinkFactory.createLink((ReportModelEntity) element);
        }
        putToClipBoard(link);

        return null;
    }

    private static void putToClipBoard(String link) {
        // The comparison is made on the whole joined text, so it matches only when the result is
        // exactly that string; in that case the system clipboard is left unchanged.
        if (!"Link not available".equals(link)) {
            // Put to Clipboard
            final Object[] obj = new Object[] { link };
            // A new SWT clipboard is created on the workbench display and disposed right after
            // setContents, since it holds native resources.
            Clipboard clip = new Clipboard(PlatformUI.getWorkbench().getDisplay());
            final Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
            clip.setContents(obj, types);
            clip.dispose();
        }
    }

}
