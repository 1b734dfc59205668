package de.vw.exam.client.report.manager.search.reportmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A named bucket of arbitrary elements shown as one tree node. The count in the display name is
 * read live, so it follows every addElement call.
 */
public class Group {
	
	/** Display name of this Group. */
	private String name;
	
	/** Elements within this group. */
	private List<Object> containingElements;
	
	/**
	 * Creates a new group with the given name.
	 * 
	 * @param name This group's name.
	 */
	public Group(final String name) {
		this.name = name;
		containingElements = new ArrayList<>();
	}

	/**
	 * Adds a new Element.
	 * 
	 * @param element The element
	 */
	public void addElement(final Object element) {
		containingElements.add(element);
	}
	
	/**
	 * @return An Array of all containing Elements.
	 */
	public Object[] getContainingElements() {
		return containingElements.toArray();
	}
	
	public String getDisplayName() {
		// For example, the name "Tests" with 3 elements gives "Tests (3)".
		return name + " ("+getSize()+")";
	}

	/**
	 * @return The GROUP NAME !
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return Number of elements in this group.
	 */
	public int getSize() {
		return containingElements.size();
	}

}
