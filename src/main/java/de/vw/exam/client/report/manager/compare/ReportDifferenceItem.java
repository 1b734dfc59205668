/*
 * Holds one row of a report comparison: the left and right objects, either of which may be null, a
 * message, optional extra text, and two child lists that the tree content provider pairs by index
 * when the row is expanded.
 */
package de.vw.exam.client.report.manager.compare;

import java.util.ArrayList;
import java.util.List;

public class ReportDifferenceItem {
	
	private final Object left; 
	private final Object right;
	/**
	 * The getters return these lists themselves, so callers can add to them directly as well as
	 * through addLeftChild and addRightChild.
	 */
	private final List<Object> leftChildren = new ArrayList<Object>();
	private final List<Object> rightChildren = new ArrayList<Object>();
	private final String message;
	private String additionalInfo = null;	
	public ReportDifferenceItem(Object l, Object r, String msg) {
		left = l;
		right = r;
		message = msg;
	}
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	public Object getLeft() {
		return left;
	}
	public Object getRight() {
		return right;
	}
	public List<Object> getLeftChildren() {
		return leftChildren;
	}
	public void addLeftChild(Object o) {
		leftChildren.add(o);
	}
	public List<Object> getRightChildren() {
		return rightChildren;
	}
	public void addRightChild(Object o) {
		rightChildren.add(o);
	}
	public String getMessage() {
		return message;
	}
}
