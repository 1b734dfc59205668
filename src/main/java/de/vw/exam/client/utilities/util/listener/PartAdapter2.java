package de.vw.exam.client.utilities.util.listener;

import org.eclipse.ui.IPartListener2;

/**
 * Base class for part listeners that handle only some part events; every event is ignored
 * unless a subclass overrides its method.
 */
public abstract class PartAdapter2 implements IPartListener2 {
}
