package de.vw.exam.client.common.core.links;

/**
 * Opens the target of a link text in the application.
 */
public interface IExamLinkSearchEngine {

    /**
     * Starts opening the target of the given link.
     *
     * @param text the link text
     * @param checkbefore whether the link is resolved first to tell the caller if it is valid
     * @return false if the pre-check found the link invalid, otherwise true
     */
    boolean search(String text, boolean checkbefore);

    /**
     * Cancels the running and all further searches of this engine.
     */
    void cancel();
}
