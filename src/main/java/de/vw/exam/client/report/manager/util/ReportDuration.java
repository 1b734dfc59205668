/*
 * Returns a report's duration as a time string. A statistic item labelled "complete test-time:" or
 * "total test-time:" wins; the labels are trimmed and compared case-insensitively. Otherwise the
 * execution times of every test in every group are added to a zero start value, and any failure
 * yields "unknown".
 */
package de.vw.exam.client.report.manager.util;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.util.Set;

/**
 * Determines the duration of a report, either from its statistic data items or
 * by summing up the execution times of its tests.
 */
public class ReportDuration {
	
	private ReportDuration() {
	}

	public static String calculate(Report rpt) {
		String executionTime = "00:00:00:00";
		
		boolean found=false;
		Set<Statisticdataitem> ret = rpt.getStatisticdataitems();
		for (Statisticdataitem item : ret) {
			if("complete test-time:".equalsIgnoreCase(item.getLabel().trim())
			|| "total test-time:".equalsIgnoreCase(item.getLabel().trim())){
				executionTime = item.getValue();
				found=true;
				// The first matching item ends the search.
				break;
			} 
		}
		
		if(!found){
			try{
				for (Grp g : rpt.getGrps()) {
					for(Test t : g.getTests()){
						executionTime = TimeCalculator.addTimes(executionTime, t.getExecutionTime());
					}
				}
				
			} catch(Throwable e) {
				executionTime = "unknown";
			}
		}
			
		return executionTime;
	}

}
