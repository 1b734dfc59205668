/*
 * Maps report data model objects to the adapter objects that the Eclipse adapter mechanism asks
 * for, choosing by the requested adapter type. Each adapter except the action filter is created
 * once, as a field of the factory. That one instance is handed to every caller that asks for that
 * type and object kind. getAdapter picks a branch by comparing the requested type with ==, then
 * walks an ordered chain of instanceof checks in which the first match wins, and returns null when
 * nothing matches. getAdapterList names the five adapter types that getAdapter answers for.
 */
package de.vw.exam.client.report.manager.adapter.factory;

import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.MeasureviewRoot;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportRoot;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.project.ReportProjectRoot;
import de.vw.exam.client.report.manager.adapter.actionfilter.ActionFilter;
import de.vw.exam.client.report.manager.adapter.database.ProjectDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.adapter.database.ReportDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.adapter.database.WorkbenchProjectDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportexplorer.AttachmentReportExplorerAdapter;
import de.vw.exam.client.report.manager.adapter.reportexplorer.MeasureviewReportExplorerAdapter;
import de.vw.exam.client.report.manager.adapter.reportexplorer.ProjectReportExplorerAdapter;
import de.vw.exam.client.report.manager.adapter.reportexplorer.ReportReportExplorerAdapter;
import de.vw.exam.client.report.manager.adapter.reportexplorer.SignalsystemReportExplorerAdapter;
import de.vw.exam.client.report.manager.adapter.reportexplorer.WorkbenchProjectReportExplorerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.AdminTestReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.AttachmentReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.ErrorReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.GroupReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.MeasuredataReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.MeasurementReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.MeasureviewReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.MeasureviewRootReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.ModelmessageReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.ReportProjectRootReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.ReportRootReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.SignalsystemReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.SignalviewReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.SubtestReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.reportmanager.TestReportManagerAdapter;
import de.vw.exam.client.report.manager.adapter.workbench.MetadataWorkbenchAdapter;
import de.vw.exam.client.report.manager.adapter.workbench.MetadataitemWorkbenchAdapter;
import de.vw.exam.client.report.manager.adapter.workbench.StatisticdataWorkbenchAdapter;
import de.vw.exam.client.report.manager.adapter.workbench.TestrunitemWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Adapter Factory for Report Database Adapters.
 * 
 */
public class ReportDatabaseAdapterFactory implements IAdapterFactory {
	
	/**
	 * The testrun workbench adapter
	 */
	private final IWorkbenchAdapter testrunitemAdapter = new TestrunitemWorkbenchAdapter();
	
	/**
	 * The metadata workbench adapter
	 */
	private final IWorkbenchAdapter metadataAdapter = new MetadataWorkbenchAdapter();
	
	/**
	 * The metadata item workbench adapter
	 */
	private final IWorkbenchAdapter metadataitemAdapter = new MetadataitemWorkbenchAdapter();

	/**
	 * The statistic data workbench adapter
	 */
	private final IWorkbenchAdapter statisticdataAdapter = new StatisticdataWorkbenchAdapter();
	
	/**
	 * The workbench project database manager adapter
	 */
	private final IDatabaseManagerAdapter workbenchProjectAdapter = new WorkbenchProjectDatabaseManagerAdapter();
	
	/**
	 * The project database manager adapter
	 */
	private final IDatabaseManagerAdapter projectAdapter = new ProjectDatabaseManagerAdapter();
	
	/**
	 * The report database manager adapter
	 */
	private final IDatabaseManagerAdapter reportAdapter = new ReportDatabaseManagerAdapter();
	
	/**
	 * The message model report manager adapter.
	 */
	private final IReportManagerAdapter modelmessageAdapter = new ModelmessageReportManagerAdapter();
	
	/**
	 * The error model report manager adapter.
	 */
	private final IReportManagerAdapter errorAdapter = new ErrorReportManagerAdapter();

	/**
	 * The report project root report manager adapter
	 */
	private final IReportManagerAdapter reportProjectRootAdapter = new ReportProjectRootReportManagerAdapter();
	
	/**
	 * The report root report manager adapter
	 */
	private final IReportManagerAdapter reportRootAdapter = new ReportRootReportManagerAdapter();

	/**
	 * The group report manager adapter
	 */
	private final IReportManagerAdapter groupAdapter = new GroupReportManagerAdapter();
	
	/**
	 * The test report manager adapter
	 */
	private final IReportManagerAdapter testAdapter = new TestReportManagerAdapter();
	
	/**
	 * The admin test report manager adapter
	 */
	private final IReportManagerAdapter adminTestAdapter = new AdminTestReportManagerAdapter();
	
	/**
	 * The attachment report manager adapter
	 */
	private final IReportManagerAdapter attachmentAdapter = new AttachmentReportManagerAdapter();
	
	/**
	 * The subtest report manager adapter
	 */
	private final IReportManagerAdapter subtestAdapter = new SubtestReportManagerAdapter();
	
	/**
	 * The measure data report manager adapter
	 */
	private final IReportManagerAdapter measuredataAdapter = new MeasuredataReportManagerAdapter();
	
	/**
	 * The measurement report manager adapter
	 */
	private final IReportManagerAdapter measurementAdapter = new MeasurementReportManagerAdapter();
	
	/**
	 * The measure view report manager adapter
	 */
	private final IReportManagerAdapter measureviewAdapter = new MeasureviewReportManagerAdapter();
	
	/**
	 * The measure view root report manager adapter
	 */
	private final IReportManagerAdapter measureviewRootAdapter = new MeasureviewRootReportManagerAdapter();
	
	/**
	 * The signal system report manager adapter
	 */
	private final IReportManagerAdapter signalsystemAdapter = new SignalsystemReportManagerAdapter();
	
	/**
	 * The signal view report manager adapter
	 */
	private final IReportManagerAdapter signalviewAdapter = new SignalviewReportManagerAdapter();
	
	/**
	 * The measure view report explorer adapter
	 */
	private final IReportExplorerAdapter measureviewReportExplorerAdapter = new MeasureviewReportExplorerAdapter();
	
	/**
	 * The attachment report explorer adapter
	 */
	private final IReportExplorerAdapter attachmentReportExplorerAdapter = new AttachmentReportExplorerAdapter();
	
	/**
	 * The workbench project report explorer adapter
	 */
	private final IReportExplorerAdapter workbenchProjectReportExplorerAdapter = new WorkbenchProjectReportExplorerAdapter();
	
	/**
	 * The project report explorer adapter
	 */
	private final IReportExplorerAdapter projectReportExplorerAdapter = new ProjectReportExplorerAdapter();
	
	/**
	 * The report report explorer adapter
	 */
	private final IReportExplorerAdapter reportReportExplorerAdapter = new ReportReportExplorerAdapter();
	
	/**
	 * The signal system report explorer adapter
	 */
	private final IReportExplorerAdapter signalsystemReportExplorerAdapter = new SignalsystemReportExplorerAdapter();
	
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(Object,
	 *      Class)
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(final Object adaptableObject, final Class adapterType) {

		////////////////////////////////////////////////////////////////////////
		//                  REPORT_MANAGER  /  WORKBENCH_ADAPTER
		////////////////////////////////////////////////////////////////////////
		if (adapterType == IReportManagerAdapter.class || adapterType == IWorkbenchAdapter.class) {
			
			// Report manager and workbench adapter requests share one chain, and the same field
			// instance is returned for either type. The checks run from top to bottom and return
			// on the first match, so an object that passes more than one instanceof test gets the
			// adapter of the earliest check. An object that is both a ReportProjectRoot and an
			// IReportProject therefore gets the root adapter. A null adaptableObject fails every
			// instanceof test and falls through the chain.
			if (adaptableObject instanceof ReportProjectRoot) {
				return reportProjectRootAdapter;
			} // if
			
			// In this branch, IReportProject and Project objects get the database manager
			// adapters. These are the same instances that the IDatabaseManagerAdapter branch below
			// returns for them.
			if (adaptableObject instanceof IReportProject) {
				return workbenchProjectAdapter;
			} // if
			
			if (adaptableObject instanceof Project) {
				return projectAdapter;
			} // if
			
			if (adaptableObject instanceof ReportRoot) {
				return reportRootAdapter;
			} // if
			
			// Report objects get reportAdapter, a database manager adapter, even when a report
			// manager adapter is requested. ReportRoot is tested first, so a root that also
			// matches Report keeps its root adapter.
			if (adaptableObject instanceof Report) {
				return reportAdapter;
			} // if
			
			if (adaptableObject instanceof Grp) {
				return groupAdapter;
			} // if
			
			// AdminTest is tested before Test, so an object matching both receives the admin test
			// adapter rather than the plain test adapter.
			if (adaptableObject instanceof AdminTest) {
				return adminTestAdapter;
			} // if
			
			if (adaptableObject instanceof Test) {
				return testAdapter;
			} // if
			
			if (adaptableObject instanceof Subtest) {
				return subtestAdapter;
			} // if
			
			if (adaptableObject instanceof Attachment) {
				return attachmentAdapter;
			} // if
			
			// Measuredata and Measurement each have their own report manager adapter, and one
			// instance serves all objects of that kind.
			if (adaptableObject instanceof Measuredata) {
				return measuredataAdapter;
			} // if
			
			if (adaptableObject instanceof Measurement) {
				return measurementAdapter;
			} // if
			
			// MeasureviewRoot comes before Measureview; swapping these two checks would change
			// which adapter an object matching both receives.
			if (adaptableObject instanceof MeasureviewRoot) {
				return measureviewRootAdapter;
			} // if
			
			if (adaptableObject instanceof Measureview) {
				return measureviewAdapter;
			} // if
			
			if (adaptableObject instanceof Signalsystem) {
				return signalsystemAdapter;
			} // if
			
			if (adaptableObject instanceof Signalview) {
				return signalviewAdapter;
			} // if
			
			if (adaptableObject instanceof Modelmessage) {
				return modelmessageAdapter;
			} // if
			
			// The Error type is written fully qualified so that it is not resolved to
			// java.lang.Error, which every class sees without an import.
			if (adaptableObject instanceof de.vw.exam.client.report.datamodel.Error) {
				return errorAdapter;
			} // if
			
			// From here on the returned objects are workbench adapters, and they are also returned
			// when an IReportManagerAdapter is requested.
			if (adaptableObject instanceof Testrunitem) {
				return testrunitemAdapter;
			} // if
			
			// Metadataitem is checked before Metadata, so an object matching both receives the
			// item adapter.
			if (adaptableObject instanceof Metadataitem) {
				return metadataitemAdapter;
			} // if
			
			if (adaptableObject instanceof Metadata) {
				return metadataAdapter;
			} // if
			
			if (adaptableObject instanceof Statisticdataitem) {
				return statisticdataAdapter;
			} // if
			
			
		} // if
		
		////////////////////////////////////////////////////////////////////////
		//                DATABASE_MANAGER_ADAPTER
		////////////////////////////////////////////////////////////////////////
		if (adapterType == IDatabaseManagerAdapter.class) {
			
			// Only these three kinds get a database manager adapter, and any other object yields
			// null. The shared instances are the same ones the first branch returns.
			// IReportProject is tested before Project, so an object matching both gets the
			// workbench project adapter.
			if (adaptableObject instanceof IReportProject) {
				return workbenchProjectAdapter;
			} // if
			
			if (adaptableObject instanceof Project) {
				return projectAdapter;
			} // if
			
			if (adaptableObject instanceof Report) {
				return reportAdapter;
			} // if
			
		} // if
		
		////////////////////////////////////////////////////////////////////////
		//                REPORT_EXPLORER_ADAPTER
		////////////////////////////////////////////////////////////////////////
		if (adapterType == IReportExplorerAdapter.class) {
			

			// Six kinds get explorer adapters, each a separate field instance. Objects of other
			// kinds, such as Grp or Test, get null here and so have no explorer delete or rename
			// through this factory.
			if (adaptableObject instanceof IReportProject) {
				return workbenchProjectReportExplorerAdapter;
			} // if
			
			if (adaptableObject instanceof Project) {
				return projectReportExplorerAdapter;
			} // if

			if (adaptableObject instanceof Report) {
				return reportReportExplorerAdapter;
			} // if

			if (adaptableObject instanceof Measureview) {
				return measureviewReportExplorerAdapter;
			} // if
			
			// The attachment explorer adapter deletes and renames an attachment inside a database
			// session of its own.
			if (adaptableObject instanceof Attachment) {
				return attachmentReportExplorerAdapter;
			} // if
			
			// Signalsystem objects get an explorer adapter whose delete does nothing, while rename
			// and canRename work on the system name.
			if (adaptableObject instanceof Signalsystem) {
				return signalsystemReportExplorerAdapter;
			} // if
			
		} // if
		
		////////////////////////////////////////////////////////////////////////
		//                ACTION_FILTER_ADAPTER
		////////////////////////////////////////////////////////////////////////
		if (adapterType == IActionFilter.class) {
			// The action filter is the only adapter created anew on every call. It is returned for
			// any adaptable object, including null, without looking at the object's type.
			return new ActionFilter();
		} // if

		// Reached when the requested type is none of the handled types, or when the object matched
		// no check in its branch. The branches test different types, so a miss in one never falls
		// into another. Callers must handle a null adapter.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	@SuppressWarnings("unchecked")
	public Class[] getAdapterList() {
		// The list must name every type that getAdapter can answer, because the adapter mechanism
		// takes it as the set of types this factory handles. A new array is built on each call.
		return new Class[] { 
				IWorkbenchAdapter.class
				, IReportManagerAdapter.class
				, IDatabaseManagerAdapter.class
				, IReportExplorerAdapter.class
				, IActionFilter.class
		};
	}

}
