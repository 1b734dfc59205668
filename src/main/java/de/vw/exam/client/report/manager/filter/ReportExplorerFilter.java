/*
 * Decides which report entities a viewer shows, by type, valuation and test comment. For each
 * element, select reloads the entity in a short transaction and passes it to a recursive check:
 * the type filter first, then for groups a search of their tests and child groups, then the
 * valuation and comment checks. The type and valuation lists act as allow lists that can be edited
 * in place, and getReverse builds a filter that holds their complements.
 */
package de.vw.exam.client.report.manager.filter;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.filter.NamedViewerFilter;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.Viewer;

public class ReportExplorerFilter extends NamedViewerFilter implements Serializable{

	private static final long serialVersionUID = -30004954941947861L;
	
	private static final String DEFAULT_FILTER_NAME = "All (default)";
	
	private String name;
	
	private List<FilterableTypeEnum> typeFilter;
	
	private List<ValuationEnum> valuationFilter;
	
	private TestCaseFilter testCaseFilter;

	/**
	 * Only the type list is copied; the valuation list and test case filter are kept by reference,
	 * so later changes by the caller show through. The name stays null here.
	 */
	public ReportExplorerFilter(List<FilterableTypeEnum> typeFilter, List<ValuationEnum> valuationFilter, TestCaseFilter testCaseFilter){
		this.typeFilter = new ArrayList<FilterableTypeEnum>();
		this.typeFilter.addAll(typeFilter);
		this.valuationFilter = valuationFilter;
		this.testCaseFilter = testCaseFilter;
	}
	
	public ReportExplorerFilter(String name){
		super();
		this.typeFilter = new ArrayList<FilterableTypeEnum>();
		this.valuationFilter = new ArrayList<ValuationEnum>();
		this.testCaseFilter = new TestCaseFilter();	
		this.name = name;
	}
	
	/**
	 * The fresh lists made first are replaced by the default lists, which are empty, so nothing is
	 * allowed by type or valuation.
	 */
	public ReportExplorerFilter(){
		this.typeFilter = new ArrayList<FilterableTypeEnum>();
		this.valuationFilter = new ArrayList<ValuationEnum>();
		this.testCaseFilter = new TestCaseFilter();
		this.name = DEFAULT_FILTER_NAME;
		this.typeFilter = getDefaultTypeFilters();
		this.valuationFilter = getDefaultValuationFilters();
		this.testCaseFilter = getDefaultTestCaseFilters();
	}
	
	public List<FilterableTypeEnum> getTypeFilter() {
		return typeFilter;
	}

	public void setTypeFilter(List<FilterableTypeEnum> list) {
		this.typeFilter = list;
	}

	public List<ValuationEnum> getValuationFilter() {
		return valuationFilter;
	}

	public void setValuationFilter(List<ValuationEnum> list) {
		this.valuationFilter = list;
	}

	public TestCaseFilter getTestCaseFilter() {
		return testCaseFilter;
	}

	public void setTestCaseFilter(TestCaseFilter testCaseFilter) {
		this.testCaseFilter = testCaseFilter;
	}

	public void setName(String n){	
		this.name = n;
	}
	
	@Override
	public String getName(){
		return name;
	}
	
	/**
	 * Duplicates are not checked; remove only drops one occurrence, so an entry added twice still
	 * matches after one removal.
	 */
	public void addFilterableType(FilterableTypeEnum f){
		this.typeFilter.add(f);
	}
	
	public void removeFilterableType(FilterableTypeEnum f){
		this.typeFilter.remove(f);
	}

	public void addValuation(ValuationEnum v){
		this.valuationFilter.add(v);
	}
	
	public void removeValuation(ValuationEnum v){
		this.valuationFilter.remove(v);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// The element must be a ReportModelEntity, or the cast throws. Filtering runs on the
		// reloaded entity, so its tests and children are read inside this one session.
		ReportModelEntity entity = (ReportModelEntity) element;
		DbSession s = entity.getDbConnection().createSession();
        s.setAutoFlushAtCommit(false);
        s.beginTransaction();
        try {
            entity = entity.reload(s);
            return applyDeepFilter(entity);
        } finally {
            // The commit is in finally, so the transaction is ended even when the filter check
            // throws.
            s.commitTransaction();
        }
	}
	
	// A group passes as soon as any of its tests or child groups passes
	private boolean applyDeepFilter(Object o){
		if(!applyTypeFilter(o)){
			return false;  
		}
		// Starting at true lets a group with no tests and no child groups fall through to its own
		// valuation and comment checks, while a group whose children all fail is rejected.
		boolean isAnyChildThroughFilter = true;
		if (o instanceof Grp) {
            Grp grp = (Grp) o;
            for (Object c : grp.getTests()) {
                Test t = (Test) c;
                isAnyChildThroughFilter = applyDeepFilter(t);
                if (isAnyChildThroughFilter) {
                    return true;
                }
            }
            for (Object c : grp.getChildren()) {
                Grp g = (Grp) c;
                isAnyChildThroughFilter = applyDeepFilter(g);
                if (isAnyChildThroughFilter) {
                    return true;
                }
            }
        }
		if(!isAnyChildThroughFilter){
			return false;
		}
		if(applyValuationFilter(o) && applyCommentFilter(o)){
			return true;
		}else{
			return false;
		}
	}

	private boolean applyCommentFilter(Object o) {
		if(o instanceof Test){
			return this.testCaseFilter.find(((Test)o).getTestComment());
		}else{
			return true;
		}
	}

	/**
	 * With an empty type list no object passes, which rejects every element before any other check
	 * runs.
	 */
	private boolean applyTypeFilter(Object o) {		
		for(FilterableTypeEnum c:this.typeFilter){
			if(c.equals(o.getClass())){
				return true;
			}
		}	
		return false;
	}

	/**
	 * Objects with no valuation, including those that are neither Grp nor Test, always pass. With
	 * an empty valuation list, every object that has a valuation fails.
	 */
	private boolean applyValuationFilter(Object o) {
		ValuationEnum valuation = getValuation(o);
		if(valuation == null){
			return true;
		}
		for(ValuationEnum v:this.valuationFilter){
			if(v.equals(valuation)){
				return true;
			}
		}
		return false;
	}
	
	private static ValuationEnum getValuation(Object o){
		if(o instanceof Grp){
			return ((Grp)o).getValuation();
		}
		if(o instanceof Test){
			return ((Test)o).getValuation();
		}
		return null;
	}

	public List<FilterableTypeEnum> getDefaultTypeFilters(){
		List<FilterableTypeEnum> defaultTypes = new ArrayList<FilterableTypeEnum>();
		return defaultTypes;
	}
	
	public List<ValuationEnum> getDefaultValuationFilters(){
		ArrayList<ValuationEnum> defaultValuations = new ArrayList<ValuationEnum>();
		return defaultValuations;
	}
	
	public TestCaseFilter getDefaultTestCaseFilters(){
		return new TestCaseFilter(); 
	}
	
	/**
	 * Each list is the full set of enum constants minus the current entries; for example, if this
	 * filter allows one valuation, the reverse allows all the others. The test case filter is
	 * shared rather than reversed, so comment matching is the same in both filters.
	 */
	public ReportExplorerFilter getReverse(){
		ReportExplorerFilter tempFilter = new ReportExplorerFilter(this.getName());
		List<FilterableTypeEnum> tempTypeFilters = new ArrayList<FilterableTypeEnum>();
		List<ValuationEnum> tempValuationFilters = new ArrayList<ValuationEnum>();
		for(FilterableTypeEnum type:FilterableTypeEnum.values()){
			tempTypeFilters.add(type);
		}
		for(ValuationEnum v:ValuationEnum.values()){
			tempValuationFilters.add(v);
		}
		for(FilterableTypeEnum type:this.typeFilter){
			tempTypeFilters.remove(type);
		}
		for(ValuationEnum v:this.valuationFilter){
			tempValuationFilters.remove(v);
		}
		tempFilter.setTypeFilter(tempTypeFilters);
		tempFilter.setValuationFilter(tempValuationFilters);
		tempFilter.setTestCaseFilter(this.testCaseFilter);
		return tempFilter;
	}
	
}
