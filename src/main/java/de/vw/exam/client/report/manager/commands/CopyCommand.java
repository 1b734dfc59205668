/*
 * Handles copy: stores the selected objects in the shared report clipboard, marks the stored
 * content as a copy and fires the cancel-cut notification.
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
 * This handler copy the selected project and fill the clipboard with the selections content.
 * 
 */
public class CopyCommand extends AbstractHandler {

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection iSel = HandlerUtil.getCurrentSelection(event);
		if (!(iSel instanceof StructuredSelection)) { return null; }
		StructuredSelection selection = (StructuredSelection) iSel;
		// A non-structured or empty selection returns before the clipboard is touched, so earlier
		// content stays available for paste.
		if (selection.isEmpty()) { return null; }

		final List<Object> list = selection.toList();
		Clipboard.getClipboard().setContent(list);
		// 0 marks a copy action
		Clipboard.getClipboard().setAction(0);
		// Sent because the content set above replaces any earlier cut content in the clipboard.
		CutPasteNotifyListener.fireCutPropertyChangeEventCancelCut();
		return null;
	}

}
