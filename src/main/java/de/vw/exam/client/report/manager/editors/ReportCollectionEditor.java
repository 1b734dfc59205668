package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.common.labelprovider.ValuationImageDecorator;
import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.util.CopyUtil;
import de.vw.exam.client.report.manager.collection.AbstractReportCollectionNode;
import de.vw.exam.client.report.manager.collection.GrpReportCollectionNode;
import de.vw.exam.client.report.manager.collection.ReportCollectionDragSourceListener;
import de.vw.exam.client.report.manager.collection.ReportCollectionDropTargetListener;
import de.vw.exam.client.report.manager.collection.ReportCollectionRootNode;
import de.vw.exam.client.report.manager.collection.ReportCollectionStructure;
import de.vw.exam.client.report.manager.collection.ReportLogfileGenerator;
import de.vw.exam.client.report.manager.collection.TestReportCollectionNode;
import de.vw.exam.client.report.manager.editors.action.ReportCollectionRemoveAction;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.log.Logger;
import de.vw.exam.client.utilities.util.rcp.RCPTools;
import de.vw.exam.client.utilities.util.util.CompressData;
import de.vw.exam.shared.common.constants.Empty;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.hibernate.lob.BlobImpl;

/**
 * Editor for a report collection. It shows the collection structure as a tree and keeps edits on
 * the in-memory nodes. The database is written only when the editor is saved.
 */
public class ReportCollectionEditor extends AbstractReportCollectionEditor {

	public final static String ID = "editor.report.reportCollection.nonRestricted";

	protected TreeViewer viewer;

	private boolean dirty;

	/**
	 * Only group nodes can have children, so test nodes always show as leaves.
	 */
	protected final static class MyContentProvider implements ITreeContentProvider {
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Interface compliance method. Nothing to do here.
		}

		public void dispose() {
			// Interface compliance method. Nothing to do here.
		}

		public Object[] getElements(Object inputElement) {
			// Input element will be the "virtual root" key structure
			if (inputElement instanceof ReportCollectionStructure) {
				return new Object[]{((ReportCollectionStructure) inputElement).getRoot()};
			}
			// Any input other than the structure is treated as a parent node, so its children
			// become the top-level elements.
			return getChildren(inputElement);		
		}

		/**
		 * A group with an empty child list reports no children, so no expand arrow is drawn for
		 * it.
		 */
		public boolean hasChildren(Object element) {
			if ((element instanceof GrpReportCollectionNode)
					&& (((GrpReportCollectionNode) element).getChildren().size() > 0)) {
				return true;
			}
			return false;
		}

		/**
		 * Every element must be a collection node; any other type raises a ClassCastException
		 * here.
		 */
		public Object getParent(Object element) {
			return ((AbstractReportCollectionNode) element).getParent();
		}

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof GrpReportCollectionNode) {
				return (((GrpReportCollectionNode)parentElement).getChildren()).toArray(new AbstractReportCollectionNode[0]);
			}
			return Empty.NO_OBJECT;
		}
	}

	/**
	 * The <code>ReportCollectionEditor</code> implementation of this
	 * <code>AbstractReportCollectionEditor</code> method saves the contents of
	 * the report collection editor.
	 * The logfile and valuation of the report will also be recalculated and saved.
	 */
	public void doSave(IProgressMonitor monitor) {
		// convert also accepts a null monitor, so callers may pass none.
		SubMonitor progressMonitor = SubMonitor.convert(monitor);
		progressMonitor.beginTask("Saving Report Collection...", IProgressMonitor.UNKNOWN);
		/* Used to handle all the new and modified nodes of the collection */
		GrpReportCollectionNode rootNode = getInput().getStructure().getRoot();
		/* Used for data manipulation processes */
		DbSession targetSession = getInput().getReport().getDbConnection().createSession();
		// The session must stay open across the many per-node commits below. It is closed only in
		// the outer finally.
		targetSession.setAutoCloseAtCommit(false);
		try {
			// New and modified nodes are written top-down, so a group is committed and its entity
			// replaced before its children are processed.
			for (AbstractReportCollectionNode node : rootNode.getChildren()) {
				if (node instanceof GrpReportCollectionNode) {
					processGroupNode((GrpReportCollectionNode)node, targetSession, progressMonitor);
				}
				else if (node instanceof TestReportCollectionNode) {
					processTestNode((TestReportCollectionNode)node, targetSession, progressMonitor);
				}
			}
			// Deletions run only after all additions and modifications. Each removed node opens
			// its own session.
			for (AbstractReportCollectionNode node : getInput().getRemovedNodes()) {
				processRemovedNode(node);		
			}
			// This is reached only if no deletion threw; otherwise the pending list is left as it
			// was.
			getInput().clearRemovedNodes();

			//Create and save the report logfile
			String logfileContent = new ReportLogfileGenerator().generateReportLogfile(getInput().getReport());
			targetSession.beginTransaction();
			try {
				Report report = getInput().getReport().reload(targetSession);
				// The compressed stream is cast so that available() gives its full length for the
				// blob size.
				ByteArrayInputStream inputStream = (ByteArrayInputStream) CompressData.doCompressString(logfileContent);
				report.setLogfile(new BlobImpl(inputStream, inputStream.available()));
				targetSession.commitTransaction();
			} catch (IOException e) {
				// A failed logfile is only logged. The valuation below is still calculated and
				// saved.
				Log.logger(this).error("Could not store generated logfile", e);
			} finally {
				// An uncommitted transaction is rolled back so the shared session is free for the
				// next one.
				if (targetSession.isInsideTransaction()) {
					targetSession.rollbackTransaction();
				}
			}

			//Calculate and save the report valuation
			try {
				// The valuation is calculated after all node changes are committed, so it reflects
				// the saved structure.
				targetSession.beginTransaction();
				Report report = getInput().getReport().reload(targetSession);
				report.setValuation(ReportHome.calculateReportValuation(report));
				targetSession.commitTransaction();
			} finally {
				if (targetSession.isInsideTransaction()) {
					targetSession.rollbackTransaction();
				}
			}
		}
		finally {
			targetSession.close();
		}

		// This is reached only if no exception escaped; otherwise the editor stays dirty.
		this.dirty = false;
		this.firePropertyChange(PROP_DIRTY);
		ReportExplorerManager.getInstance().refreshReportExplorer(getInput().getReport());
	}

	/**
	 * Writes one group node, then recurses into its children depth first.
	 */
	private void processGroupNode(GrpReportCollectionNode node, DbSession targetSession, SubMonitor monitor) {
		// An added group becomes a new row built from the source entity's fields. The source row
		// is not changed.
		if (node.isAdded()) {
			targetSession.beginTransaction();
			try {
				Grp entity = node.getEntity();
				//Create a new group from the data of the existing source
				Grp grp = new Grp();
				grp.setName(entity.getName());
				grp.setDescription(entity.getDescription());
				grp.setTimeLongValue(entity.getTimeLongValue());
				grp.setExecutionTime(entity.getExecutionTime());
				grp.setSerialize(node.getSerialize());
				grp.setValuation(node.getValuation());
				ValuationEnum initialVal = node.getEntity().getInitialValuation();
				// If the source has no initial valuation, the node's current valuation is used as
				// the initial one.
				grp.setInitialValuation((initialVal == null) ? node.getValuation() : initialVal);
				// Parent and report are reloaded into the target session so the new group refers
				// to objects of that session.
				grp.setParent(node.getParent().getEntity().reload(targetSession));
				grp.setReport(getInput().getReport().reload(targetSession));
				//Add the new group to the database
				targetSession.save(grp);
				targetSession.commitTransaction();
				//Substitute the node entity with the new saved entity
				node.setEntity(grp);
			} finally {
				if (targetSession.isInsideTransaction()) {
					targetSession.rollbackTransaction();
				}
			}
		} else if (node.isModified()) {
			targetSession.beginTransaction();
			try {
				Grp grp = node.getEntity().reload(targetSession);
				grp.setSerialize(node.getSerialize());
				grp.setValuation(node.getValuation());
				ValuationEnum initialVal = node.getEntity().getInitialValuation();
				grp.setInitialValuation((initialVal == null) ? node.getValuation() : initialVal);
				grp.setParent(node.getParent().getEntity().reload(targetSession));
				targetSession.commitTransaction();
				//Substitute the node entity with the new saved entity
				node.setEntity(grp);
			} finally {
				if (targetSession.isInsideTransaction()) {
					targetSession.rollbackTransaction();
				}
			}
		}
		//Unmark added and modified flags
		node.setAdded(false);
		node.setModified(false);

		// Children are handled only after this group's commit, so an added child is copied under
		// the saved group.
		for (AbstractReportCollectionNode child : node.getChildren()) {
			if (child instanceof GrpReportCollectionNode) {
				processGroupNode((GrpReportCollectionNode)child, targetSession, monitor);
			}
			else if (child instanceof TestReportCollectionNode) {
				processTestNode((TestReportCollectionNode)child, targetSession, monitor);
			}
		}	
	}

	/**
	 * Writes one test node. Tests have no children, so nothing recurses from here.
	 */
	private void processTestNode(TestReportCollectionNode node, DbSession targetSession, SubMonitor monitor) {
		// An added test is copied from its source database into the parent group. It is tagged
		// with a "Source Test" metadata category that holds a link back to the source.
		if (node.isAdded()) {
			Test source = node.getEntity();
			/* The test to add comes from another session.
			 * We have to reload the object in a new session.
			 */
			DbSession srcSession = source.getDbConnection().createSession();
			// The source session is only read from, and auto flush is turned off for its commit.
			srcSession.setAutoFlushAtCommit(false);
			srcSession.beginTransaction();
			try {
				/* Reload the original Test */
				source = source.reload(srcSession);
				/* Create the new Test and add it again into the database */
				Test test = CopyUtil.copyTest(node.getParent().getEntity(), source, monitor, "Add");  //$NON-NLS-1$
				// The copy is reloaded into the target session so the metadata and the
				// serialize/valuation changes join one transaction.
				targetSession.beginTransaction();
				test = test.reload(targetSession);
				/* Create the source category */
				Metadata sourceCat = new Metadata();
				sourceCat.setCategory("Source Test"); //$NON-NLS-1$
				sourceCat.setTest(test);
				targetSession.save(sourceCat);				
				/* Add the link to the source.
				 * Use a tag for identification. */
				Metadataitem link = new Metadataitem();
				link.setLabel("Link"); //$NON-NLS-1$
				link.setValue(LinkFactory.createLink(source));
				link.setMetadata(sourceCat);
				link.setSerialize(0);
				targetSession.save(link);

				/* Modify Serialization number & Valuation */
				test.setSerialize(node.getSerialize());
				test.setValuation(node.getValuation());
				targetSession.commitTransaction();
				//Substitute the node entity with the new saved entity
				node.setEntity(test);
			} catch (Exception e) {
				Logger logger = Log.logger(this);
				logger.error("Could not add Test to Collection. " + e.getMessage(), e); //$NON-NLS-1$
				throw new RuntimeException("Could not add Test to Collection. " + e.getMessage(), e); //$NON-NLS-1$
			} finally {
				if (targetSession.isInsideTransaction()) {
					targetSession.rollbackTransaction();
				}
				// The source session's transaction is ended by a commit in every case.
				srcSession.commitTransaction();
			}
		} else if (node.isModified()) {
			targetSession.beginTransaction();
			try {
				Test test = node.getEntity().reload(targetSession);
				test.setSerialize(node.getSerialize());
				test.setValuation(node.getValuation());
				test.setGrp(node.getParent().getEntity());
				targetSession.commitTransaction();
				//Substitute the node entity with the new saved entity
				node.setEntity(test);
			} finally {
				if (targetSession.isInsideTransaction()) {
					targetSession.rollbackTransaction();
				}
			}
		}
		node.setAdded(false);
		node.setModified(false);
	}

	/**
	 * Children are deleted before their group row.
	 */
	private void processRemovedNode(AbstractReportCollectionNode node) {
		if (node instanceof GrpReportCollectionNode) {
			GrpReportCollectionNode grpNode = (GrpReportCollectionNode) node;
			for (AbstractReportCollectionNode child : grpNode.getChildren()) {
				processRemovedNode(child);
			}
		}
		// Nodes that were added and removed before any save were never stored, so there is nothing
		// to delete.
		if (!node.isAdded()) {
			DbSession targetSession = node.getEntity().getDbConnection().createSession();
			targetSession.beginTransaction();
			try {
				ReportModelEntity entity = node.getEntity().reload(targetSession);
				targetSession.delete(entity);
				targetSession.commitTransaction();
			} finally {
				if (targetSession.isInsideTransaction()) {
					targetSession.rollbackTransaction();
				}
			}
		}
	}

	public void doSaveAs() {
		// Report collection does not support save-as operation.
	}

	/**
	 * An editor on a report that is not a collection never reports dirty, so it never offers save.
	 */
	public boolean isDirty() {
		if (!getInput().getReport().isCollection()) {
			return false;
		}
		return dirty;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public void createPartControl(Composite parent) {
		TreeViewer tempViewer = new TreeViewer(parent, 8456960);
		this.viewer = tempViewer;
		Tree tree = tempViewer.getTree();
		//Tree Layout
		GridLayout gridLayout = new GridLayout();
		tree.setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		tree.setLayoutData(data);
		// The root shows the collection icon and name. Other nodes show their entity's label with
		// a valuation-decorated image.
		this.viewer.setLabelProvider(new ColumnLabelProvider() {

			public Image getImage(Object element) {
				if (element instanceof ReportCollectionRootNode) {
					return Activator.getDefault().getImage("icons/obj16/report_collection.gif"); //$NON-NLS-1$
				} else if (element instanceof AbstractReportCollectionNode) {
					AbstractReportCollectionNode node = (AbstractReportCollectionNode) element;

					return ValuationImageDecorator.getDecoratedImage(node.getEntity(), node.getValuation());
				}
				return null;
			}

			public String getText(Object element) {
				if (element instanceof ReportCollectionRootNode) {
					return ((ReportCollectionRootNode) element).getName();
				} else if (element instanceof AbstractReportCollectionNode) {
					ReportModelEntity entity = ((AbstractReportCollectionNode) element).getEntity();
					IWorkbenchAdapter adapter = Platform
							.getAdapterManager().getAdapter(entity, IWorkbenchAdapter.class);
					// If the entity has no workbench adapter, the label is empty.
					if (adapter != null) {
						return adapter.getLabel(entity);
					}
				}
				return ""; //$NON-NLS-1$
			}

		});
		this.viewer.setContentProvider(new MyContentProvider());
		this.viewer.setInput(getInput().getStructure());
		tree.addKeyListener(new KeyAdapter() {
		
			public void keyPressed(KeyEvent e) {
				// The DEL key
				if (e.keyCode == SWT.DEL) {
					// DEL runs the same remove action as the menu, on the current tree selection.
					new ReportCollectionRemoveAction(
							(IStructuredSelection) ReportCollectionEditor.this.viewer.getSelection(), ReportCollectionEditor.this).run();
				}
			}
		
		});
		
		//Add context menu
		MenuManager menuManager = new MenuManager("ReportCollectionEditorContextMenu", //$NON-NLS-1$
				"de.exam.ReportCollectionEditorContextMenu"); //$NON-NLS-1$
		// The "additions" group is where contributions registered under the menu id below are
		// inserted.
		menuManager.add(new Separator("additions")); //$NON-NLS-1$
		
		Control treeControl = this.viewer.getControl();
		Menu menu = menuManager.createContextMenu(treeControl);
		treeControl.setMenu(menu);
		
		getSite().registerContextMenu("de.exam.ReportCollectionEditorContextMenu", menuManager, this.viewer); //$NON-NLS-1$
		// This publishes the tree selection to the workbench, which the registered context menu
		// uses.
		getEditorSite().setSelectionProvider(this.viewer);

		// Expand the tree to 2 levels
		this.viewer.expandToLevel(2);

		//Add drag and drop support
		DragSource dragSource = new DragSource(treeControl, DND.DROP_MOVE);
		// Drags from the tree are moves only, while drops also accept copies. Both use the local
		// selection transfer, so only in-process selections are exchanged.
		dragSource.setTransfer(new Transfer[] {LocalSelectionTransfer.getTransfer()});
		dragSource.addDragListener(new ReportCollectionDragSourceListener(this.viewer));
		
		DropTarget dropTarget = new DropTarget(treeControl, DND.DROP_MOVE
				| DND.DROP_COPY);
		dropTarget.setTransfer(new Transfer[] {LocalSelectionTransfer.getTransfer()});
		dropTarget.addDropListener(new ReportCollectionDropTargetListener(this));
		
		// Add F1 support
		RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), parent, this);
	}

	/**
	 * Returns the tree viewer of this editor.
	 * 
	 * @return the tree viewer
	 */
	public TreeViewer getViewer() {
		return this.viewer;
	}

	public void setFocus() {
		this.viewer.getTree().setFocus();
	}

	public ReportCollectionEditorInput getInput() {
		return (ReportCollectionEditorInput)getEditorInput();
	}

	public void refresh() {
		this.viewer.refresh();
	}

	/**
	 * The property change fires only on the first switch to dirty, not on every edit.
	 */
	public void setDirty() {
		if (!this.dirty) {
			this.dirty = true;
			this.firePropertyChange(PROP_DIRTY);
		}
	}

	/**
	 * This method will try to retrieve the source report based on the passed in parameter.
	 * If the parameter is a test object, the source report will be determined from the group
	 * of the test.
	 * If the parameter is a group object, the source report will be determined as belonging to this group.
	 * Once the source report found, the report metadata is copied inside the collection report
	 * and a link is added into the list of source reports of the collection.
	 * 
	 * @param reportModelEntity
	 * 			the object from that the source report has to be determined 
	 */
	public void addNewSourceReport(ReportModelEntity reportModelEntity) {
		// Finds the report that owns the given test or group. If the collection does not list that
		// report yet, its metadata is copied and its link recorded.
		Report sourceReport = null;
		DbSession srcSession = reportModelEntity.getDbConnection().createSession();
		srcSession.setAutoFlushAtCommit(false);
		srcSession.beginTransaction();
		try {
			reportModelEntity = reportModelEntity.reload(srcSession);
			if (reportModelEntity instanceof Test) {
				sourceReport = ((Test) reportModelEntity).getGrp().getReport();
			}
			else if (reportModelEntity instanceof Grp) {
				sourceReport = ((Grp) reportModelEntity).getReport();
			}
			// Other entity types, or entities without a report, end here; the finally still ends
			// the read transaction.
			if (sourceReport == null) {
				return;
			}
			else {
				sourceReport = sourceReport.reload(srcSession);
			}
			String sourceReportLink = LinkFactory.createLink(sourceReport);
			// The check against the source report list makes each source report's metadata be
			// copied only once.
			if ((sourceReportLink != null) && (!getInput().getSourceReports().contains(sourceReportLink))) {
				try {
					copyMetadata(sourceReport, getInput().getReport());
					// The link is recorded only after a successful copy, so a failed copy can be
					// tried again later.
					getInput().getSourceReports().add(sourceReportLink);
				} catch (Exception e) {
					Logger l = Log.logger(this);
					l.error("Could not copy metadata for new source report to collection. ", e); //$NON-NLS-1$
				}
			}
		} finally {
			srcSession.commitTransaction();
		}
	}
}
