/*
 * Holds the state shared by every node of the collection tree: its valuation, its position among
 * its siblings, the added and modified flags and the link to its parent group. Subclasses supply
 * the wrapped entity.
 */
package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

public abstract class AbstractReportCollectionNode {

	protected ValuationEnum valuation;
	/**
	 * Position among the parent's children. GrpReportCollectionNode rewrites it to the child's
	 * list index on add and insert.
	 */
	protected int serialize;
	
	protected boolean added = false;
	protected boolean modified = false;

	/**
	 * Set by a group's add or insert and cleared by remove. A null parent stops the upward
	 * valuation pass.
	 */
	protected GrpReportCollectionNode parent;

	public int getSerialize() {
		return serialize;
	}

	public void setSerialize(int serialize) {
		this.serialize = serialize;
	}

	public ValuationEnum getValuation() {
		return valuation;
	}

	public void setValuation(ValuationEnum valuation) {
		this.valuation = valuation;
	}

	public boolean isAdded() {
		return added;
	}

	/**
	 * Sets the flag if the node has been added to the report collection.
	 */
	 public void setAdded(boolean hasBeenAdded) {
 		this.added = hasBeenAdded;
 	}
	 
	 public boolean isModified() {
		 return modified;
	 }

	 /**
	  * Sets the flag if the node has been modified.
	  */
	 public void setModified(boolean hasBeenModified) {
		 this.modified = hasBeenModified;
	 }
	 
	 public abstract ReportModelEntity getEntity();
	 
	 public GrpReportCollectionNode getParent() {
		 return parent;
	 }
	 
	 public void setParent(GrpReportCollectionNode parent) {
		 this.parent = parent;
	 }

}
