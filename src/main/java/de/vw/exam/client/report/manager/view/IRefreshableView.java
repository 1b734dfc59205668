package de.vw.exam.client.report.manager.view;

/**
 * A view whose content can be reloaded from the model.
 */
public interface IRefreshableView {

    /**
     * Reloads the content of the view.
     */
    void refresh();
}
