package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Group node whose children list order is the serialize order of its children.
 */
public class GrpReportCollectionNode extends AbstractReportCollectionNode {

	protected Grp entity;
	protected List<AbstractReportCollectionNode> children;
	
	public GrpReportCollectionNode(Grp grp) {
		children = new ArrayList<AbstractReportCollectionNode>();
		setEntity(grp);
		setValuation(grp.getValuation());
		// A group entity without a serialize value is placed at position 0.
		int serial = 0;
		if (grp.getSerialize() != null) {
			serial = grp.getSerialize().intValue();
		}
		setSerialize(serial);
	}
	
	public Grp getEntity() {
		return entity;
	}

	public void setEntity(Grp entity) {
		this.entity = entity;
	}

	public List<AbstractReportCollectionNode> getChildren() {
		return children;
	}

	public void setChildren(List<AbstractReportCollectionNode> children) {
		this.children = children;
	}
	
	/**
	 * Remove the collection-node from the children of this group.
	 * 
	 * @param node The collection-node to remove.
	 * @return The collection-node that has been removed or {@code null} if the given node has not been in this group.
	 */
	public AbstractReportCollectionNode remove(AbstractReportCollectionNode node) {
		// Flags, renumbering and valuation change only when the node was actually in the list.
		boolean removed = children.remove(node);
		if (removed) {
			// The node's parent is read here, before it is cleared on the next line.
			node.getParent().setModified(true);
			node.setParent(null);
			node.setModified(true);
			// Later siblings have shifted down by one, so they are renumbered to match their new
			// index.
			updateSerialize(this);
			updateValuation(this);
			return node;
		}
		
		return null;
	}
	
	/**
	 * Inserts a new collection-node at the given position into the child-nodes.
	 * 
	 * @param node The new collection-node.
	 * @param index The position to insert.
	 * @param externalSource Whether the node is to be marked as added.
	 */
	public void insert(AbstractReportCollectionNode node, int index, boolean externalSource) {
		// Index must lie between 0 and the child count, or the list throws
		// IndexOutOfBoundsException.
		children.add(index, node);
		node.setParent(this);
		if (externalSource) node.setAdded(true);
		node.setModified(true);
		setModified(true);
		// Inserting shifts all later siblings, so every child is renumbered. Appending in add only
		// needs the new node's position.
		updateSerialize(this);
		updateValuation(this);
	}
	
	/**
	 * Adds a new collection-node in the end of the children-list.
	 * 
	 * @param node The new collection-node.
	 */
	public void add(AbstractReportCollectionNode node, boolean externalSource) {
		children.add(node);
		node.setParent(this);
		// Position of the appended node, e.g. the third child gets 2.
		node.setSerialize(children.indexOf(node));
		if (externalSource) node.setAdded(true);
		node.setModified(true);
		setModified(true);
		updateValuation(this);
	}
	
	/**
	 * Adjusts the order of the direct children-nodes of the given group.
	 */
	private static void updateSerialize(GrpReportCollectionNode node) {
		for (AbstractReportCollectionNode child : node.getChildren()) {
			int serial = node.getChildren().indexOf(child);
			// Only children whose position really changed are flagged modified.
			if (child.getSerialize() != serial) {
				child.setSerialize(serial);
				child.setModified(true);
			}
		}
	}
	
	/**
	 * Adjusts the valuation for every group starting with this node and goes up to the root-node if necessary.
	 */
	private void updateValuation(GrpReportCollectionNode node) {
		// Groups without a parent, i.e. the root, never get their valuation recomputed and end the
		// upward walk.
		if (node.getParent() == null) return;
		
		// A group's valuation is the highest ordinal among its children, starting at INFO. An
		// empty group gets INFO.
		ValuationEnum val = ValuationEnum.INFO;
		for (AbstractReportCollectionNode child : node.getChildren()) {
			if (child.getValuation().ordinal() > val.ordinal()) {
				val = child.getValuation();
			}
		}
		
		// Only a change propagates to the parent, so recursion stops at the first group whose
		// valuation stays the same.
		if (val.ordinal() != node.getValuation().ordinal()) {
			node.setValuation(val);
			node.setModified(true);
			if (node.getParent() != null) {
				updateValuation(node.getParent());
			}
		}
	}

}
