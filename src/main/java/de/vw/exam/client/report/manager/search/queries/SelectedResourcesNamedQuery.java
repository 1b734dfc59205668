/*
 * Narrows a report search to the entities under the objects currently selected in the workbench,
 * and caps the number of hits kept for each entity type. The constructor records the selected
 * entity ids and project names. doWork walks the selection's children through IWorkbenchAdapter
 * into an id set, resets the per-type counters and then runs the superclass search. addHit accepts
 * a hit if its id is in that set or, when collection was cut short, if walking up its parents
 * reaches a selected entity or project. addHit reads the monitor that doWork stores, so it has to
 * run inside doWork.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.search.reportmodel.SearchScopeUtil;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.hibernate.Hibernate;

public class SelectedResourcesNamedQuery extends ReportNamedQuery
{
	/** Limit to the number of WORKING SET __CHILDREN__ selected. */
	private static final int MAX_NUMBER_OF_CHILDREN = 10000;

	/** The object (and its children) of which the user initiated the search. */
	private final List<Object> currentSelection;

	/** The maximum number of hits per entity type to include in the result */
	private final int limit;

	/** The ids of the selected entities and their collected children. */
	private final Set<Long> ids = new HashSet<Long>();

	/** A list of strings for collected IDs plus names of most top level in the selection. */
	private final Set<String> currentSelections = new HashSet<String>();

	/** Denotes whether children have been collected. */
	private boolean childrenCollected = false;

	/** Count variables */
	private int countReports = 0;
	private int countGroups = 0;
	private int countAdminTests = 0;
	private int countTests = 0;
	private int countSubTests = 0;
	private int countMessages = 0;
	private int countExceptions = 0;
	private int countTestrunitem = 0;
	private int countMetadata = 0;
	private int countStatisticData = 0;

	/** Job specific implementation of monitor. */
	private IProgressMonitor monitor;

	/**
	 * Collects the ids and project names of the current selection.
	 */
	public SelectedResourcesNamedQuery(List<SearchPart> searches,
										ReportSearchConfig config)
	{
		// The configured limit is read once here so the private constructor can keep it for the
		// per-type checks in isLimitReached.
		this(searches, config, config.getLimit());
	}

	private SelectedResourcesNamedQuery(List<SearchPart> searches,
										ReportSearchConfig config,
										Integer configLimit)
	{
		super(SearchScopeUtil.getEnclosingProjects(),
			searches, config.limit(null));
		// A null limit means no cap: the counters are compared against Integer.MAX_VALUE.
		limit = configLimit == null ? Integer.MAX_VALUE
									: configLimit;
		currentSelection = SearchScopeUtil.getCurrentSelection();
		// The selection is captured at construction time, so isChild compares hits against the
		// objects selected when the query was built.
		collectSelectionIds();
	}

	@Override
	public IStatus doWork(final IProgressMonitor mon, final DbSession session)
	{
		monitor = mon; // Make monitor available
		// Set before collecting because collectIds(mon, element) switches it back to false when it
		// is canceled or hits MAX_NUMBER_OF_CHILDREN; addHit then falls back to the slower parent
		// walk.
		childrenCollected = true;
		collectIds();
		// Zeroing the counters lets a reused instance start each run with a full quota for every
		// type.
		resetCounts();
		return super.doWork(mon, session);
	}

	@Override
	public void addHit(final ReportModelEntity entity)
	{
		// isLimitReached returns true for any type it does not list, so such entities are never
		// added.
		if (isLimitReached(entity))
			return;
		if (monitor.isCanceled())
			return;

		boolean isChild = false;
		// The id set is only used when it is complete. Otherwise isChild opens one database
		// session for each ancestor it visits.
		if (childrenCollected)
		{
			isChild = ids.contains(entity.getId());
		}
		else
		{
			isChild = isChild(entity);
		}
		if (isChild)
		{
			// Only accepted hits use up the quota. For example, with a limit of 2, a third
			// accepted Report is dropped, but non-matching Reports before it cost nothing.
			count(entity);
			super.addHit(entity);
		}
	}

	@Override
	public String getLabel()
	{
		return new StringBuilder("Selection ").append(super.getLabel()).toString();
	}

	/**
	 * Recursively checks if an object is in the current selections.
	 * 
	 * @param entity a db entity
	 * 
	 * @return true if entity is a child object of the current selection
	 */
	private boolean isChild(final ReportModelEntity entity)
	{
		// Check if id is part of selection
		if (currentSelections.contains(String.valueOf(entity.getId())))
			return true;

		final IWorkbenchAdapter adapter;
		adapter = Platform.
									getAdapterManager().
										getAdapter(entity, IWorkbenchAdapter.class);
		if (adapter == null)
			return false;

		// The walk stops at a selected id, at an IReportProject whose name was selected, or at any
		// parent that is not a ReportModelEntity.
		Object parent = getParent(adapter, entity);
		if (parent == null)
			return false;
		
		if (parent instanceof IReportProject)
			return currentSelections.contains(((IReportProject)parent).convert().getName());
		else if (!(parent instanceof ReportModelEntity))
			return false;

		return isChild((ReportModelEntity)parent);
	}

	/**
	 * Collects the user selections in an internal buffer.
	 * 
	 * Keeps the internal buffer up to date when searches work on
	 * the same instance of SelectedResourcesNamedQuery
	 */
	private void collectSelectionIds()
	{
		// Entities are stored by the decimal string of their id and projects by name, in the same
		// set. Any other selected object is ignored.
		for (final Object o : currentSelection)
		{
			if (o instanceof ReportModelEntity)
				currentSelections.add(String.valueOf(((ReportModelEntity)o).getId()));
			else if (o instanceof IReportProject)
				currentSelections.add(((IReportProject)o).convert().getName());
		}
	}

	/**
	 * Retrieves the direct parent of an entity within its own db session.
	 */
	private static Object getParent(final IWorkbenchAdapter adapter,
									final Object element)
	{
		// In case of object instances that can't be registered as adapter
		if (!(element instanceof ReportModelEntity))
			return null;

		ReportModelEntity entity = (ReportModelEntity)element;
		Object parent = null;
		DbSession session = null;
		try
		{
			session = entity.getDbConnection().createSession();
			session.beginTransaction();
			// The entity is reloaded into this fresh session so its lazy parent references can be
			// navigated.
			entity = entity.reload(session);

			// The type is tested on the original element but the cast uses the reloaded entity.
			// These types resolve their parent through their own getters; every other type goes
			// through the adapter.
			if (element instanceof Testrunitem)
			{
				final Testrunitem testunititem = (Testrunitem)entity;
				parent = (Object)testunititem.getTest();
			}
			else if (element instanceof de.vw.exam.client.report.datamodel.Error)
			{
				final de.vw.exam.client.report.datamodel.Error error = (de.vw.exam.client.report.datamodel.Error)entity;
				parent = (Object)error.getTest();
			}
			else if (element instanceof Metadataitem)
			{
				final Metadataitem metadataitem = (Metadataitem)entity;
				parent = metadataitem.getMetadata();
			}
			else if (element instanceof Statisticdataitem)
			{
				final Statisticdataitem statisticdataitem = (Statisticdataitem)entity;
				parent = statisticdataitem.getReport();
			}
			else if (element instanceof Modelmessage)
			{
				final Modelmessage modelmessage = (Modelmessage)entity;
				parent = modelmessage.getReport();
			}
			else if (element instanceof Metadata)
			{
				// A Metadata takes its parent Metadata first, then its Test, then its Report,
				// stopping at the first that is not null.
				final Metadata metadata = (Metadata)entity;
				parent = metadata.getParent();
				if (parent == null)
					parent = (Object)metadata.getTest();
				if (parent == null)
					parent = metadata.getReport();
			}
			else
			{
				parent = adapter.getParent(entity);
			}

			// The parent is loaded before the session is committed, so that isChild can still read
			// its id and adapt it afterwards.
			if (parent != null)
				Hibernate.initialize(parent);
		}
		finally
		{
			// The transaction is committed in finally even if reload or a getter throws; the
			// exception still propagates.
			if (session != null)
				session.commitTransaction();
		}

		return parent;
	}

	/**
	 * Collects the ids of the current selection and its children.
	 */
	private void collectIds()
	{
		// The amount of work is unknown, and worked(1) is reported only once, after the whole
		// walk.
		monitor.beginTask("Collecting children", IProgressMonitor.UNKNOWN);

		// Clearing the set stops ids from a previous run leaking into this one.
		ids.clear();
		for (final Object selected : currentSelection)
		{
			collectIds(monitor, selected);
		}
		monitor.worked(1);
	}

	private void collectIds(final IProgressMonitor mon, final Object element)
	{
		// The size is checked before an id is added, so the set holds at most 10000 ids: at 9999
		// one more is added, and the next call stops and marks collection incomplete.
		if (mon.isCanceled() || ids.size() >= MAX_NUMBER_OF_CHILDREN)
		{
			childrenCollected = false;
			return;
		}

		// A project adds no id of its own, but its children are still walked.
		if (element instanceof ReportModelEntity)
			ids.add(((ReportModelEntity)element).getId());
		else if (!(element instanceof IReportProject))
			return;

		final IWorkbenchAdapter adapter;
		adapter = Platform.
									getAdapterManager().
										getAdapter(element, IWorkbenchAdapter.class);
		if (adapter == null)
			return;

		final Object[] children = adapter.getChildren(element);
		// Only ReportModelEntity children are followed. Reaching the same child twice is harmless
		// because ids is a set.
		for (final Object child : children)
		{
			if (child instanceof ReportModelEntity)
				collectIds(mon, child);
		}
	}

	private boolean isLimitReached(final ReportModelEntity entity)
	{
		// Each entity type has its own counter against the same limit. The checks run in the same
		// order as in count.
		if (entity instanceof Report)
			return countReports >= limit ? true : false;
		if (entity instanceof Grp)
			return countGroups >= limit ? true : false;
		if ((Object)entity instanceof AdminTest)
			return countAdminTests >= limit ? true : false;
		if (entity instanceof Test)
			return countTests >= limit ? true : false;
		if (entity instanceof Subtest)
			return countSubTests >= limit ? true : false;
		if ((Object)entity instanceof Modelmessage)
			return countMessages >= limit ? true : false;
		if ((Object)entity instanceof de.vw.exam.client.report.datamodel.Error)
			return countExceptions >= limit ? true : false;
		if ((Object)entity instanceof Testrunitem)
			return countTestrunitem >= limit ? true : false;
		if ((Object)entity instanceof Metadataitem)
			return countMetadata >= limit ? true : false;
		if ((Object)entity instanceof Statisticdataitem)
			return countStatisticData >= limit ? true : false;
		return true;
	}

	private void count(final ReportModelEntity entity)
	{
		if (entity instanceof Report)
			countReports++;
		else if (entity instanceof Grp)
			countGroups++;
		else if ((Object)entity instanceof AdminTest)
			countAdminTests++;
		else if (entity instanceof Test)
			countTests++;
		else if (entity instanceof Subtest)
			countSubTests++;
		else if ((Object)entity instanceof Modelmessage)
			countMessages++;
		else if ((Object)entity instanceof de.vw.exam.client.report.datamodel.Error)
			countExceptions++;
		else if ((Object)entity instanceof Testrunitem)
			countTestrunitem++;
		else if ((Object)entity instanceof Metadataitem)
			countMetadata++;
		else if ((Object)entity instanceof Statisticdataitem)
			countStatisticData++;
	}

	private void resetCounts()
	{
		countReports = 0;
		countGroups = 0;
		countAdminTests = 0;
		countTests = 0;
		countSubTests = 0;
		countMessages = 0;
		countExceptions = 0;
		countTestrunitem = 0;
		countMetadata = 0;
		countStatisticData = 0;
	}
}
