package de.vw.exam.client.report.manager.job;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.datamodel.util.CopyUtil;
import de.vw.exam.client.report.manager.collection.ReportLogfileGenerator;
import de.vw.exam.client.report.manager.editors.ReportCollectionEditorInput;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.CompressData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.id.UUIDHexGenerator;
import org.hibernate.lob.BlobImpl;

/**
 * Background job that creates a new collection report in the target project. It gives the
 * collection a root group, then copies each source report's metadata and groups beneath that root.
 */
public class CreateNewReportCollectionJob extends Job {

	/**
	 * The new report collection.
	 */
	protected Report collection;

	/**
	 * The name of the new report collection.
	 */
	private String collectionName;

	/**
	 * The target project of the report.
	 */
	private Project targetProject;

	/**
	 * The source reports.
	 */
	private List<Report> sourceReports;

	/**
	 * Root Group for each source report.
	 */
	private Grp rootGroup;
	
	/**
	 * Shared across all source reports, so siblings under one parent group get consecutive
	 * serialize indices.
	 */
	private SerializeCounter serializeCounter = new SerializeCounter();
	
	/**
	 * Must be set through setOpenEditor before the job runs to have any effect.
	 */
	private boolean openEditor = false;
	
	/**
	 * Null means no default metadata is created; otherwise only the first element is copied.
	 */
	private List<Metadata> metadatas;

	/**
	 * Ctor.
	 * 
	 * @param name the name of the new report collection.
	 * @param project the target project for the new report collection.
	 * @param source the source reports.
	 */
	public CreateNewReportCollectionJob(final String name, final Object project, final List<Report> source) {
		super("Create new Report Collection");
		this.collectionName = name;
		this.targetProject = getProject(project);
		this.sourceReports = source;
		this.metadatas = null;
	}
	
	/**
	 * Ctor.
	 * 
	 * @param name the name of the new report collection.
	 * @param project the target project for the new report collection.
	 * @param source the source reports.
	 * @param metadatas the meta data for the new report collection.
	 */
	public CreateNewReportCollectionJob(final String name, final Object project, final List<Report> source, final List<Metadata> metadatas) {
		super("Create new Report Collection");
		this.collectionName = name;
		this.targetProject = getProject(project);
		this.sourceReports = source;
		this.metadatas = metadatas;
	}
	
	/**
	 * Accepts a Project as is, or resolves an IReportProject to the root project of its database.
	 * Returns null for any other type, a missing connection, or a connection status of ERROR or
	 * worse.
	 */
	private static Project getProject(final Object project) {
		Project rval = null;
		if (project instanceof Project)
			rval = (Project)project;
		else if (project instanceof IReportProject) {
			final DbConnection connection = DbFactory.getDbConnection(((IReportProject)project).convert());
			if (connection != null && connection.getStatus().getSeverity() < IStatus.ERROR) {
				final DbSession session = connection.createSession();
				session.setAutoFlushAtCommit(false);
				session.beginTransaction();
				try {
					rval = ProjectHome.getRootProject(session);
				}
				finally {
					session.commitTransaction();
				}
			}
		}
		return rval;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		final SubMonitor submonitor = SubMonitor.convert(monitor);
		// One tick for creating the collection plus one per source report.
		submonitor.beginTask("Create new Report Collection", this.sourceReports.size() + 1);
		SubMonitor child = submonitor.newChild(1);
		createReport(child);
		ValuationEnum initialVal = ValuationEnum.INFO;
		for (final Report report : this.sourceReports) {
			child = submonitor.newChild(1);
			try {
				// Only the entry whose first occurrence is at index 0 copies its description.
				// Because indexOf uses equals, duplicates of the first report copy it too.
				addReport(report, child, this.sourceReports.indexOf(report) == 0);
				// The collection's initial valuation is the highest ordinal among the sources,
				// starting from INFO; sources with null are skipped.
				if (report.getInitialValuation() != null && report.getInitialValuation().ordinal() > initialVal.ordinal())
					initialVal = report.getInitialValuation();
			}
			catch (final Exception e) {
				Log.logger(this).error("Could not add source Report \"" + report.getName() + "\" to Collection.", e);
			}
		}
		final ReportLogfileGenerator rlg = new ReportLogfileGenerator();
		// The logfile is generated only after all sources are added, so it covers the copied
		// content.
		final String rval = rlg.generateReportLogfile(this.collection);
		
		final DbSession s = this.collection.getDbConnection().createSession();
		s.setAutoCloseAtCommit(false);
		s.beginTransaction();
		try {
			this.collection = this.collection.reload(s);
			// For a ByteArrayInputStream, available() is the full remaining length, which is used
			// as the blob size.
			final ByteArrayInputStream is = (ByteArrayInputStream) CompressData.doCompressString(rval);
			this.collection.setLogfile(new BlobImpl(is, is.available()));
			this.collection.setValuation(ReportHome.calculateReportValuation(this.collection));
			this.collection.setInitialValuation(initialVal);
			s.commitTransaction();
		}
		catch (final IOException e) {
			Log.logger(this).error("Could not store generated logfile", e);
		}
		finally {
			s.close();
		}
		
		if (this.openEditor) {
			// The job runs off the UI thread, so the editor is opened on the display thread.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				/**
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					final ReportCollectionEditorInput input = new ReportCollectionEditorInput(CreateNewReportCollectionJob.this.collection);
					try {
						RCPTools.openEditor(input, "editor.report.reportCollection.nonRestricted");
					}
					catch (final PartInitException e) {
						Log.logger(this).error("Could not open Editor. " + e.getMessage(), e);
					}
				}
			});
		}
		
		return Status.OK_STATUS;
	}

	/**
	 * Adds a source report with all data to the report collection.
	 * 
	 * @param report the source report.
	 * @param monitor the progress monitor
	 * @param copyDescription true if the description of the source report is copied to the collection.
	 * @throws Exception if adding the report failed.
	 */
	private void addReport(final Report report, final SubMonitor monitor, final boolean copyDescription) throws Exception {
		
		DbSession sourceSession = null;
		DbSession destSession = null;
		
		try {
			
			sourceSession = report.getDbConnection().createSession();
			sourceSession.setAutoFlushAtCommit(false);
			sourceSession.setAutoCloseAtCommit(false);
			sourceSession.beginTransaction();
			final Report sourceReport = report.reload(sourceSession);
			
			// One tick for the report structure plus one per child of each root group, matching
			// the one newChild tick taken by each createGroup call below.
			int work = 1;
			for (final Grp g : sourceReport.getGrps()) {
				if (g.getParent() == null) {
					work += g.getChildren().size();
				}
			}
			monitor.beginTask("Add report " + sourceReport.getName() + " to collection", work);
			SubMonitor child = monitor.newChild(1, SubMonitor.SUPPRESS_SETTASKNAME);
			child.subTask("Copy general Report structure");
			child.setWorkRemaining(1);
			
			destSession = this.collection.getDbConnection().createSession();
			destSession.setAutoCloseAtCommit(false);
			destSession.beginTransaction();
			// The collection is reloaded only when its description is changed; otherwise the
			// instance from createReport is used.
			if (copyDescription) {
				this.collection = this.collection.reload(destSession);
				this.collection.setDescription(sourceReport.getDescription());
			}
			// Add category for the source report.
			final Metadata main = new Metadata();
			main.setCategory(sourceReport.getName());
			main.setExport(Boolean.TRUE);
			main.setReport(this.collection);
			destSession.save(main);
			
			final Metadataitem link = new Metadataitem();
			link.setLabel("Source Report");
			link.setValue(LinkFactory.createLink(sourceReport));
			link.setMetadata(main);
			link.setSerialize(0);
			destSession.save(link);
			
			main.addMetadataitem(link);
			
			for (final Metadata data : sourceReport.getMetadatas()) {
				
				// Create the new category list.
				final Metadata metadataDB = new Metadata();
				metadataDB.setCategory(data.getCategory());
				metadataDB.setParent(main);
				destSession.save(metadataDB);
				
				createMetaDataCategory(metadataDB, data);
			}
			destSession.commitTransaction();
			child.worked(1);
			
			// Copy data from source report to the new report collection.
			for (final Grp g : sourceReport.getGrps()) {
				if (g.getParent() == null) {
					for (final Grp grp : g.getChildren()) {
						createGroup(this.collection, this.rootGroup, grp, monitor);
					}
				}
			}
			sourceSession.commitTransaction();
		}
		catch (final Exception e) {
			Log.logger(this).error("Could not add report '" + report.getName() + "'. " + e.getMessage(), e);
			throw e;
		}
		finally {
			// Nested finally so the destination session is closed even if closing the source
			// session throws.
			try {
				if (sourceSession != null) 
					sourceSession.close();
			}
			finally {
				if (destSession != null)
					destSession.close();
			}
		}
	}

	/**
	 * Copies the sub categories and items of a meta data category into the new report collection.
	 * 
	 * @param parent the parent of the category in the report collection.
	 * @param category the category to copy.
	 * @throws Exception if creating the category failed.
	 */
	private void createMetaDataCategory(final Metadata parent, final Metadata category) throws Exception {
		// Subcategories are copied recursively before the items. Items are renumbered from 0 in
		// iteration order. Everything is saved through the parent's session, so the parent must
		// still be attached to an open one.
		for (final Metadata cat2 : category.getMetadatas()) {
			
			final Metadata categoryDB = new Metadata();
			categoryDB.setCategory(cat2.getCategory());
			categoryDB.setExport(cat2.getExport());
			categoryDB.setParent(parent);
			parent.getDbSession().save(categoryDB);
			
			createMetaDataCategory(categoryDB, cat2);
		}
	
		int index = 0;
		for (final Metadataitem item : category.getMetadataitems()) {
			final Metadataitem itemDB = new Metadataitem();
			itemDB.setLabel(item.getLabel());
			itemDB.setValue(item.getValue());
			itemDB.setSerialize(index++);
			itemDB.setMetadata(parent);
			parent.getDbSession().save(itemDB);
		}
	}

	/**
	 * Copies a group with its tests and sub groups into the report collection.
	 * 
	 * @param report the report collection.
	 * @param parent the parent group in the report collection.
	 * @param grp the source group to copy.
	 * @param monitor the progress monitor.
	 * @throws Exception if creating the group failed.
	 */
	private void createGroup(final Report report, final Grp parent, final Grp grp, final SubMonitor monitor) throws Exception {

		// One tick per child group or test, since each consumes one tick of this child monitor.
		final int work = grp.getChildren().size() + grp.getTests().size();
		final SubMonitor child = monitor.newChild(1, SubMonitor.SUPPRESS_SETTASKNAME);
		child.subTask("Copy Group " + grp.getName());
		child.setWorkRemaining(work);
		
		// The group is committed before its children are copied, and each child opens its own
		// session. This session is closed only after the whole subtree is done.
		final DbSession session = parent.getDbConnection().createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			final Grp grpDB = new Grp();
			grpDB.setDescription(grp.getDescription());
			grpDB.setExecutionTime(grp.getExecutionTime());
			grpDB.setName(grp.getName());
			grpDB.setTime(grp.getTime());
			grpDB.setValuation(grp.getValuation());
			// A missing initial valuation falls back to the current valuation.
			grpDB.setInitialValuation(grp.getInitialValuation() == null ? 
					grp.getValuation() : grp.getInitialValuation());
			grpDB.setParent(parent);
			grpDB.setReport(report);
			grpDB.setSerialize(this.serializeCounter.getNextIndex(parent));
			grpDB.setState(grp.getState());
			session.save(grpDB);
			session.commitTransaction();
	
		for (final Object testOrGroup : grp.getChildrenInOrder()) {
			if (testOrGroup instanceof Test) {
				createTest(grpDB, (Test) testOrGroup, child);
			}
			else {
				createGroup(report, grpDB, (Grp) testOrGroup, child);
			}
		}
		child.done();
	}
		finally {
			session.close();
		}
	}

	/**
	 * Copies a test from the source report to collection.
	 * 
	 * @param parent the group in which the test should be created.
	 * @param test the source test to copy.
	 * @param monitor the progress monitor.
	 * @throws Exception if creating the test failed.
	 */
	private void createTest(final Grp parent, final Test test, final SubMonitor monitor) throws Exception {
		// CopyUtil creates the copy; it is then reloaded in its own session to set its position
		// and attach a link to the source test.
		Test copy = CopyUtil.copyTest(parent, test, monitor, "Copy");
		
		final DbSession session = copy.getDbConnection().createSession();
		try {
			session.beginTransaction();
			copy = copy.reload(session);
			copy.setSerialize(this.serializeCounter.getNextIndex(parent));
			final Metadata sourceCat = new Metadata();
			sourceCat.setCategory("Source Test");
			sourceCat.setTest(copy);
			session.save(sourceCat);
			
			final Metadataitem link = new Metadataitem();
			link.setLabel("Link");
			link.setValue(LinkFactory.createLink(test));
			link.setMetadata(sourceCat);
			link.setSerialize(0);
			
			session.save(link);
			session.commitTransaction();
		}
		finally {
			session.close();
		}
	}

	/**
	 * Creates the basic structure for a report.
	 */
	private void createReport(final SubMonitor monitor) {
		// Three ticks: after saving the collection, after building its structure, and after the
		// commit.
		monitor.beginTask("Set up basic report structure", 3);
		
		final DbSession session = this.targetProject.getDbConnection().createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			
			this.targetProject = this.targetProject.reload(session);
			this.collection = new Report();
			this.collection.setProject(this.targetProject);
			this.collection.setName(this.collectionName);
			this.collection.setIsCollection(Boolean.TRUE);
			this.collection.setIsRunning(Boolean.FALSE);
			this.collection.setProtected(Boolean.FALSE);
			this.collection.setTime(new Date());
			this.collection.setUuid(new UUIDHexGenerator().generate(null, null).toString());
			
			session.save(this.collection);
			monitor.worked(1);
			
			this.targetProject.addReport(this.collection);
			
			this.rootGroup = new Grp();
			this.rootGroup.setReport(this.collection);
			this.rootGroup.setName("root");
			this.rootGroup.setTimeLongValue(0L);
			session.save(this.rootGroup);
			
			this.collection.addGrp(this.rootGroup);
			
			if (this.metadatas != null) {
				final Metadata defaultMetadata = new Metadata();
				defaultMetadata.setReport(this.collection);
				defaultMetadata.setExport(Boolean.TRUE);
				session.save(defaultMetadata);
				
				try {
					// Only the first metadata entry is copied. An empty list throws here and is
					// caught, so the collection is still created without it.
					createMetaDataCategory(defaultMetadata, this.metadatas.get(0));
				}
				catch (final Exception e) {
					e.printStackTrace();
				}
			}
			
			monitor.worked(1);
			session.commitTransaction();
			monitor.worked(1);
		}
		finally {
			session.close();
		}
	}
	
	/**
	 * Hands out per-group positions: the first call for a group returns 0, later calls return 1,
	 * 2, and so on. Keys rely on Grp equals and hashCode.
	 */
	protected static class SerializeCounter {
		private Map<Grp, Integer> serializeMap = new HashMap<Grp, Integer>();
		
		public Integer getNextIndex(final Grp grp) {
			Integer index = serializeMap.get(grp);
			if (index == null) {
				serializeMap.put(grp, Integer.valueOf(1));
				return Integer.valueOf(0);
			}
			serializeMap.put(grp, Integer.valueOf(index.intValue()+1));
			return index;
		}
	}

	public void setOpenEditor(final boolean value) {
		this.openEditor = value;
	}
	
	/**
	 * Null until run has created the collection; afterwards it is the instance from the last
	 * reload.
	 */
	@Deprecated
	public Report getCollection() {
		return this.collection;
	}

}
