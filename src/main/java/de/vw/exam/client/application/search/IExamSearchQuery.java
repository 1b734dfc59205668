package de.vw.exam.client.application.search;

import org.eclipse.search.ui.ISearchQuery;

/**
 * A search query of the application; it runs in the Eclipse search framework like any
 * {@link ISearchQuery}.
 */
public interface IExamSearchQuery extends ISearchQuery {
}
