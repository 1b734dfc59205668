/*
 * Defines a named, described viewer filter that hides elements whose entry type is in its list.
 * select turns each element into a ReportViewEntryType through ReportViewFactory and hides the
 * element if any stored entry is equal to it. Elements that yield no entry are always shown. Two
 * views count as equal when their names match, whatever their descriptions or entries.
 */
package de.vw.exam.client.report.manager.filter.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ReportView extends ViewerFilter implements Serializable {
	
	private static final long serialVersionUID = 4062657336260531446L;
	
	private String name;
	private String description;
	/**
	 * This is the hide list: entries here are filtered out, not shown.
	 */
	private List<ReportViewEntryType> filteredEntities;
	
	public ReportView(String name) {
		super();
		// Both constructors start with an empty list and an empty description, so a fresh view
		// hides nothing and sorts by description without nulls.
		filteredEntities = new ArrayList<ReportViewEntryType>();
		this.name = name;
		this.description = "";
	}
	
	public ReportView() {
		super();
		filteredEntities = new ArrayList<ReportViewEntryType>();
		this.name = "";
		this.description = "";
	}
	
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		ReportViewEntryType entry = ReportViewFactory.createFilterEntry(element);
		if (entry != null) {
			// Checks the list in order using ReportViewEntryType.equals, so each element costs one
			// comparison per stored entry.
			for (ReportViewEntryType e : filteredEntities) {
				if (e.equals(entry)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setName(String value) {
		this.name = value;
	}
	
	public void setDescription(String value) {
		this.description = value;
	}
	
	public List<ReportViewEntryType> getFilteredEntities() {
		// Returns the live list, so changes made by callers alter filtering directly.
		return filteredEntities;
	}
	
	public void setFilteredEntities(List<ReportViewEntryType> value) {
		// Stores the caller's list object itself rather than copying its contents.
		filteredEntities = value;
	}
	
	public void addFilteredEntity(ReportViewEntryType value) {
		// Uses equals to skip duplicates, so the same type and segment path is stored at most
		// once.
		if (!filteredEntities.contains(value)) {
			filteredEntities.add(value);
		}
	}
	
	public void removeFilteredEntity(ReportViewEntryType value) {
		filteredEntities.remove(value);
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		
		if (!(other instanceof ReportView)) {
			return false;
		}
		
		// Only the name takes part in equality and hashing, so renaming a view changes its hash.
		return this.getName().equals(((ReportView)other).getName());
	}
	
	@Override
	public int hashCode() {
		return this.getName().hashCode();
	}

}
