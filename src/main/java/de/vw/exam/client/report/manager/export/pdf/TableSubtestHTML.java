/*
 * Renders a list of table subtests as HTML. Consecutive rows with the same key sequence share one
 * table, whose header is built from the first row's item keys. Each row holds the name, the item
 * values, two colour-coded valuation cells and a comment. An empty list yields an empty builder.
 */
package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;

import java.util.List;

public class TableSubtestHTML {

	private TableSubtestHTML() {
		
	}
	
	public static StringBuilder generateHtml(
			List<TableSubtest> tableSubtestGroup) {
		
		StringBuilder stringBuilder = new StringBuilder();
		
		// A new table (with header) is started whenever the keys change
		for (int currentPos = 0; currentPos < tableSubtestGroup.size(); currentPos++) {
			
			// Example with key sequences A, A, B: row 0 opens a table, row 1 joins it and then
			// closes it because the next row differs, and row 2 opens and closes its own table.
			// The "" defaults only matter at the ends, where the position checks decide instead.
			String currentKeys = getKeys(tableSubtestGroup.get(currentPos));
			String lastKeys = "";
			if	(currentPos > 0) {
				 lastKeys = getKeys(tableSubtestGroup.get(currentPos-1));
			}
			String nextKeys = "";
			if	(currentPos < tableSubtestGroup.size()-1 ) {
				nextKeys = getKeys(tableSubtestGroup.get(currentPos+1));
			}
			
			
			if((currentPos == 0) || (!lastKeys.equals(currentKeys)) ){
				generateTableHeader(stringBuilder, tableSubtestGroup.get(currentPos).getSubTestItems());
			}

			generateTableData(stringBuilder, tableSubtestGroup.get(currentPos));
			
			if((currentPos == tableSubtestGroup.size() - 1) || 
					(!nextKeys.equals(currentKeys))){
				generateTableFooter(stringBuilder);
			}
		}
		
		return stringBuilder;
	}

	/**
	 * Keys are joined with no separator, so items keyed "ab","c" and "a","bc" both give "abc" and
	 * end up in the same table.
	 */
	private static String getKeys(TableSubtest tableSubtest) {

		String keys = "";
		for (SubtestItem subtestItem : tableSubtest.getSubTestItems()) {
			keys += subtestItem.getKey();
		}

		return keys;
	}

	private static void generateTableData(StringBuilder stringBuilder, TableSubtest tableSubtest) {

		stringBuilder.append("<tr>");

		stringBuilder.append("<td>" + tableSubtest.getName() + "</td>");

		for (SubtestItem item : tableSubtest.getSubTestItems()) {
			stringBuilder.append("<td>" + item.getValue() + "</td>");
		}

		String valuation = tableSubtest.getValuation() == null ?  "" : tableSubtest
				.getValuation().name();
		
		String initialValuation = tableSubtest.getInitialValuation() == null ?  "" : tableSubtest
				.getInitialValuation().name();
		
		
		// The initial valuation comes first, under the "Valuation" header, and the current
		// valuation follows under "Final Valuation".
		stringBuilder.append("<td align=\"center\" bgcolor=\""
				+ getColorByValuation(tableSubtest.getInitialValuation())
				+ "\">" + initialValuation + "</td>");
		
		stringBuilder.append("<td align=\"center\" bgcolor=\""
				+ getColorByValuation(tableSubtest.getValuation())
				+ "\">" + valuation + "</td>");
		
		// A missing comment gives an empty cell, so every row keeps the same number of columns as
		// the header.
		stringBuilder.append("<td>" + unNull(tableSubtest.getValuationComment()) + "</td>");

		stringBuilder.append("</tr>\n");
	}

	private static void generateTableFooter(StringBuilder stringBuilder) {

		stringBuilder.append("</table>\n<br/>\n");
	}

	private static void generateTableHeader(StringBuilder stringBuilder,
			List<SubtestItem> labels) {

		stringBuilder.append("<table border=1>\n");

		stringBuilder.append("<tr bgcolor=#DCDCDC>");

		stringBuilder
				.append("<th style=\"text-align:center\">Label</th>");
		for (SubtestItem subtestItem : labels) {
			stringBuilder.append("<th style=\"text-align:center\">"
					+ subtestItem.getKey() + "</th>");
		}

		stringBuilder
				.append("<th style=\"text-align:center\">Valuation</th>");
		stringBuilder
		.append("<th style=\"text-align:center\">Final Valuation</th>");
		stringBuilder
				.append("<th style=\"text-align:center\">Valuation Comment</th>");

		stringBuilder.append("</tr>\n");
	}

	/**
	 * A null valuation, or any enum value not listed in the switch, falls back to a white
	 * background.
	 */
	private static String getColorByValuation(ValuationEnum valuation) {

		String bgcolor = "#FFFFFF";

		if (valuation == null) {
			return bgcolor;
		}

		switch (valuation) {

		case INFO:
			bgcolor = "#0000FF";
			break;
		case PASS:
			bgcolor = "#00FF00";
			break;
		case OPEN:
			bgcolor = "#FFFF00";
			break;
		case FAIL:
			bgcolor = "#FF0000";
			break;
		case ERROR:
			bgcolor = "#FF8C00";
			break;

		default:
			break;
		}

		return bgcolor;
	}
	
	private static String unNull(String value){
		if(value == null){
			return "";
		}else{
			return value;
		}
	}
}
