/*
 * Supplies the root children of the valuation history tree from the editor input, either as a flat
 * array of entries or as one ValuationHistoryGroup per distinct test. The grouping mode starts
 * from the "GroupByValuationHistory" preference and is changed through setGroupedBy. Each call to
 * getChildren reads the input again, so the result reflects the current mode.
 */
package de.vw.exam.client.report.manager.editors.page.valuationhistory;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.shared.common.constants.Empty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValuationHistoryModel {

	public static final String GROUPED_BY_NONE = "None";
	public static final String GROUPED_BY_MODEL = "Test";

	private final IReportManagerEditorInput input;
	
	/**
	 * The constructor overwrites this default with the preference string, so a value that matches
	 * neither constant reaches the final return of getChildren.
	 */
	private String groupedBy = GROUPED_BY_NONE;

	public ValuationHistoryModel(IReportManagerEditorInput valuationHistoryInput) {
		this.input = valuationHistoryInput;
		groupedBy = Activator.getDefault().getPreferenceStore()
				.getString("GroupByValuationHistory");
	}

	public void setGroupedBy(String groupedBy) {
		this.groupedBy = groupedBy;
	}

	public String getGroupedBy() {
		return this.groupedBy;
	}

	public Object[] getChildren() {
		ValuationHistory[] historyEntries = this.input.getValuationHistory();
		// Plain string comparison, so "None" returns the entries ungrouped and in input order.
		if (groupedBy.equals(GROUPED_BY_NONE)) {
			return historyEntries;
		}
		// distinct uses Test.equals and keeps first-occurrence order. For example, entries whose
		// tests are A, B, A produce the groups [A, B].
		if (groupedBy.equals(GROUPED_BY_MODEL)) {
			
			// get a list of the test item for all valuation
			// history entries
			Test[] groups = Arrays.stream(historyEntries)
					.map(x -> x.getTest())
					.distinct().toArray(Test[]::new);
			
			// create for each test a ValuationHistoryGroup object that
			// will later be used to access the test
			List<ValuationHistoryGroup> historyGroups = new ArrayList<>();
			List<Test> groupsList = new ArrayList<Test>();

			for (Test t : groups) {
				historyGroups.add(new ValuationHistoryGroup(t));
			}

			return historyGroups.toArray();
		}
		return Empty.NO_OBJECT;
	}

}
