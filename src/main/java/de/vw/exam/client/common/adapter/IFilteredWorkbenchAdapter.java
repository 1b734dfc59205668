package de.vw.exam.client.common.adapter;

import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * A workbench adapter whose children are already restricted to the elements a browser should
 * show (for example the hits of a search), as opposed to all children of the model element.
 * Adapter factories answer it for such elements beside the plain {@link IWorkbenchAdapter}.
 */
public interface IFilteredWorkbenchAdapter extends IWorkbenchAdapter {
}
