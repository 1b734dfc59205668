/*
 * Handles cut: stores the selection in the shared report clipboard, marks it as cut and passes the
 * same list to the cut listeners.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.utilities.util.listener.CutPasteNotifyListener;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This handler fills the clipboard with the selection, marks it as cut and notifies the cut listeners.
 * 
 */
public class CutCommand extends AbstractHandler {

    public Object execute(final ExecutionEvent ev) throws ExecutionException {
        ISelection iSel = HandlerUtil.getCurrentSelection(ev);
        // There is no empty check here, so an empty structured selection still replaces the
        // clipboard content with an empty list and fires the event.
        if (!(iSel instanceof StructuredSelection)) {
            return null;
        }
        StructuredSelection sel = (StructuredSelection) iSel;
        final List<Object> list = sel.toList();
        Clipboard.getClipboard().setContent(list);
        // 1 marks a cut action
        Clipboard.getClipboard().setAction(1);
        // Listeners get the same list object that the clipboard stores.
        CutPasteNotifyListener.fireCutPropertyChangeEvent(list);
        return null;
    }

}
