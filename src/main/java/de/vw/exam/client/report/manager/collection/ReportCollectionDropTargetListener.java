package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.editors.ReportCollectionEditor;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;

/**
 * Handles drops on the collection tree: model groups and tests become new nodes, existing nodes
 * are moved.
 */
public class ReportCollectionDropTargetListener extends ViewerDropAdapter {

	private ReportCollectionEditor editor;

	public ReportCollectionDropTargetListener(ReportCollectionEditor editor) {
		super(editor.getViewer());
		this.editor = editor;
		setFeedbackEnabled(true);
		setScrollExpandEnabled(true);
		setSelectionFeedbackEnabled(true);
	}

	@Override
	public boolean performDrop(Object data) {
		boolean entityAdded = false;
		if (data instanceof IStructuredSelection) {
			List<?> toDrop = ((IStructuredSelection) data).toList();
			// validateDrop rejects a null target, so a drop always has a node here.
			AbstractReportCollectionNode target = (AbstractReportCollectionNode)getCurrentTarget();
			// For before and after drops the new node becomes a sibling of the target, so it goes
			// into the target's parent.
			GrpReportCollectionNode parent = target.getParent();
			int location = getCurrentLocation();

			switch (location) {
			case ViewerDropAdapter.LOCATION_BEFORE:
				// Insert before the current position (child of parent node).
				for (Object obj : toDrop) {
					// Each dropped item is inserted directly before the target, which keeps the
					// items in selection order.
					if (checkDrop(target, obj)) {
						insertObject(obj, parent, target, location);
						entityAdded = true;
					}
				}
				break;
			case ViewerDropAdapter.LOCATION_AFTER:
				// Insert after the current position (child of parent node).
				for (Object obj : toDrop) {
					if (checkDrop(target, obj)) {
						// The target advances to the node just inserted, so several dropped items
						// stay in selection order behind the original target.
						target = insertObject(obj, parent, target, location);
						entityAdded = true;
					}
				}
				break;
			case ViewerDropAdapter.LOCATION_ON :
				// Insert as a child of the current position.
				for (Object obj : toDrop) {
					if (checkDrop(target, obj)) {
						// validateDrop accepts LOCATION_ON only for group nodes, so this cast
						// holds.
						addObject(obj, (GrpReportCollectionNode)target);
						entityAdded = true;
					}
				}
				break;
			default :
				break;
			}

		} 

		// Editor becomes dirty and is refreshed only if at least one item passed checkDrop.
		if (entityAdded) {
			editor.setDirty();
			editor.refresh();
		}

		return entityAdded;
	}
	
	/**
	 * Inserts an object from the report model as new collection-node before/after the specified target.
	 * If the object is a group a new collection-node is generated and all objects inside this group are added as its children.
	 * If the object is a test a new collection-node is generated and added in this position of the tree.
	 * If the object is an existing collection-node it is removed from its original position and moved to the newly position. 
	 * 
	 * @param obj The object from the report model.
	 * @param parent The parent-node of the position where the object is dropped.
	 * @param target The target-node of the position where the object is dropped.
	 * @param location The location of the drop-target.
	 */
	private AbstractReportCollectionNode insertObject(Object obj, GrpReportCollectionNode parent, AbstractReportCollectionNode target, int location) {
		if (obj instanceof Test) {
			// If the object is a test a new test-node is generated and added as child of the target parent.
			Test test = (Test)obj;
			TestReportCollectionNode node = new TestReportCollectionNode(test);
			// After drops add one to go right behind the target, e.g. a target at index 2 gives
			// index 3.
			int index = parent.getChildren().indexOf(target);
			if (location == ViewerDropAdapter.LOCATION_AFTER)
			    index += 1;
			// A node created from a model entity is flagged as added.
			parent.insert(node, index, true);
			editor.addNewSourceReport(test);

			return node;
		} else if (obj instanceof Grp) {
			// If the object is a group a new group-node is generated and added as child of the target parent.
			// After that every object in this group is added as a child in this new node.
			Grp grp = (Grp)obj;
			GrpReportCollectionNode node = new GrpReportCollectionNode(grp);
			int index = parent.getChildren().indexOf(target);
			if (location == ViewerDropAdapter.LOCATION_AFTER)
			    index += 1;
			parent.insert(node, index, true);
			editor.addNewSourceReport(grp);
			
			// Children are read in a separate session with the group reloaded into it. The
			// transaction is committed in finally, even when reload throws.
			List<ReportModelEntity> children = new ArrayList<ReportModelEntity>(0);
			DbSession session = grp.getDbConnection().createSession();
			session.setAutoFlushAtCommit(false);
			session.beginTransaction();
			try {
				grp = grp.reload(session);
				children = grp.getChildrenInOrder();
			} finally {
				session.commitTransaction();
			}
			// Each child goes through addObject, so nested groups are copied with their whole
			// subtree.
			for (Object child : children) {
				addObject(child, node);
			}
			return node;
		} else if (obj instanceof AbstractReportCollectionNode) {
			// If the object is a node that is already part of this test collection it is removed from its position and
			// inserted in the specified target location.
			AbstractReportCollectionNode node = (AbstractReportCollectionNode)obj;
			if (!node.equals(target)) {
				// Removed before the index is computed, so indexOf(target) sees the shortened
				// list. Within the same parent, a node moved from before the target would
				// otherwise land one place too far.
				node.getParent().remove(node);
				int index = parent.getChildren().indexOf(target);
				if (location == ViewerDropAdapter.LOCATION_AFTER)
				    index += 1;
				// A moved node keeps its added flag instead of being flagged as added again.
				parent.insert(node, index, false);
			}
			return node;
		}
		return null;
	}
	
	/**
	 * Adds an object from the report model as new collection-node at the end of the current position.
	 * If the object is a group a new collection-node is generated and all objects inside this group are added as its children.
	 * If the object is a test a new collection-node is generated and added in this position of the tree.
	 * If the object is an existing collection-node it is removed from its original position and moved to the newly position. 
	 * 
	 * @param obj The object from the report model.
	 * @param parent The parent-node of the position where the object is dropped.
	 */
	private void addObject(Object obj, GrpReportCollectionNode parent) {
		if (obj instanceof Test) {
			Test test = (Test)obj;
			TestReportCollectionNode node = new TestReportCollectionNode(test);
			parent.add(node, true);
			editor.addNewSourceReport(test);
		} else if (obj instanceof Grp) {
			Grp grp = (Grp)obj;
			GrpReportCollectionNode node = new GrpReportCollectionNode(grp);
			parent.add(node, true);
			editor.addNewSourceReport(grp);

			List<ReportModelEntity> children = new ArrayList<ReportModelEntity>(0);
			DbSession session = grp.getDbConnection().createSession();
			session.setAutoFlushAtCommit(false);
			session.beginTransaction();
			try {
				grp = grp.reload(session);
				children = grp.getChildrenInOrder();
			} finally {
				session.commitTransaction();
			}
			for (Object child : children) {
				addObject(child, node);
			}
		} else if (obj instanceof AbstractReportCollectionNode) {
			AbstractReportCollectionNode node = (AbstractReportCollectionNode)obj;
			// Adding a group to itself is skipped; checkDrop also rejects it.
			if (!node.equals(parent)) {
				node.getParent().remove(node);
				parent.add(node, false);
			}
		}
	}
	
	/**
	 * Checks whether the given object may be dropped at the current location of the target.
	 */
	private boolean checkDrop(AbstractReportCollectionNode target, Object toDrop) {
	    // Cannot drop onto itself or onto one of its children
	    if (toDrop instanceof AbstractReportCollectionNode) {
	        AbstractReportCollectionNode node = (AbstractReportCollectionNode)toDrop;
	        if (target.equals(node)) {
                Log.logger(this).warn("Cannot drop node onto itself");
	            return false;
	        }
	        // Dropping a group into its own subtree would make it its own ancestor and cut it off
	        // from the tree.
	        if (isChild(target, node)) {
                Log.logger(this).warn("Cannot drop node onto one of its child nodes");
	            return false;
	        }
	    }

	    // Tests must not be dropped on top-level
	    if (toDrop instanceof Test || toDrop instanceof TestReportCollectionNode) {
	        int loc = getCurrentLocation();
	        // A test before or after a top-level group, or on the root, would become a direct
	        // child of the root.
	        boolean beforeOrAfterRoot = (loc == LOCATION_AFTER || loc == LOCATION_BEFORE) && target.getParent() instanceof ReportCollectionRootNode;
	        boolean onRoot = loc == LOCATION_ON && target instanceof ReportCollectionRootNode;
	        if (beforeOrAfterRoot || onRoot) {
                Log.logger(this).warn("Only groups are allowed on top-level");
	            return false;
	        }
	    }
	    // Do not add items from the own collection
	    if (toDrop instanceof ReportModelEntity) {
	    	ReportModelEntity entity = (ReportModelEntity)toDrop;
	    	Long id = null;
	    	// The entity is reloaded in its own session so the reference to its owning report can
	    	// be followed.
	    	DbSession session = entity.getDbConnection().createSession();
	    	session.setAutoFlushAtCommit(false);
	    	session.beginTransaction();
	    	try {
	    		entity = entity.reload(session);
	    		if (entity instanceof Test) {
	    			id = ((Test)entity).getGrp().getReport().getId();
	    		} else if (entity instanceof Grp) {
	    			id = ((Grp)entity).getReport().getId();
	    		}
	    	} finally {
	    		session.commitTransaction();
	    	}
	    	// Entities that already belong to the edited report are rejected, compared by report
	    	// id.
	    	if (id != null && id.equals(editor.getInput().getReport().getId())) {
                Log.logger(this).warn("Cannot add items from own collection");
	    		return false;
	    	}
	    }

		return true;
	}
	
	/**
	 * Checks if two nodes have a parent-children relation and
	 * if target-node is a child of node.
	 */
	private boolean isChild(AbstractReportCollectionNode target, AbstractReportCollectionNode node) {
		// Depth-first search of the dragged node's subtree; only group nodes have children.
		if (node instanceof GrpReportCollectionNode) {
			for (AbstractReportCollectionNode n : ((GrpReportCollectionNode)node).getChildren()) {
				if (n.equals(target)) {
					return true;
				} else if (n instanceof GrpReportCollectionNode) {
					if (isChild(target, n)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean validateDrop(Object target, int operation,
			TransferData transferType) {
		// A drop with no target node under the cursor is not valid.
		if (target == null) return false;
		boolean valid = false;
		
		switch (getCurrentLocation()) {
		case LOCATION_BEFORE :
		case LOCATION_AFTER :
			// The root cannot have siblings.
			valid = !(target instanceof ReportCollectionRootNode);
			break;
			
		case LOCATION_ON :
			// Only groups can take children.
			valid = target instanceof GrpReportCollectionNode;
			break;
			
		default :
			valid = false;
			break;
		}
		
		return valid;
	}
	
	@Override
	public void dragEnter(DropTargetEvent event) {
		// A default or missing operation becomes move if the source offers it, otherwise copy.
		// This happens before the base class handles the event.
		if (event.detail == DND.DROP_DEFAULT
				|| event.detail == DND.DROP_NONE) {
			if ((event.operations & DND.DROP_MOVE) != 0) {
				event.detail = DND.DROP_MOVE;
			} else if ((event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			}
		}
		super.dragEnter(event);
	}

}
