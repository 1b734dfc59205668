package de.vw.exam.client.utilities.util.editor;

import org.eclipse.ui.IPartListener;

/**
 * A part listener of an editor that switches to the editor's preferred perspective when the
 * editor is brought to the top.
 */
public interface IPerspectiveSwitchListener extends IPartListener {

    /**
     * @return the id of the perspective the editor is designed for
     */
    String getPreferredPerspectiveId();
}
