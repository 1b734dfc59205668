package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.common.adapter.IFilteredWorkbenchAdapter;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * This factory is used to convert the {@link ReportSearchResult} 
 * to the {@link IWorkbenchAdapter} interface. 
 * 
 * Refer to
 * {@link org.eclipse.ui.model.IWorkbenchAdapter
 * org.eclipse.ui.model.IWorkbenchAdapter} for details
 *
 * @see SearchAdapterFactory#getAdapter(Object, Class) to see which adapter
 *      object is used to adapt this type
 *
 */
public class SearchAdapterFactory implements IAdapterFactory {

	private final IWorkbenchAdapter reportSearchresultAdapter = new ReportSearchResultWorkbenchAdapter();

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Answers both IWorkbenchAdapter and IFilteredWorkbenchAdapter requests with one shared
		// adapter, and only for ReportSearchResult; anything else gets null.
		if ((adapterType == IWorkbenchAdapter.class || adapterType == IFilteredWorkbenchAdapter.class)
				&& adaptableObject instanceof ReportSearchResult) {
			return reportSearchresultAdapter;
		}
		return null;
	}

	public Class[] getAdapterList() {
		// Only IWorkbenchAdapter is listed here, although getAdapter also answers
		// IFilteredWorkbenchAdapter.
		return new Class[] { IWorkbenchAdapter.class };
	}

}
