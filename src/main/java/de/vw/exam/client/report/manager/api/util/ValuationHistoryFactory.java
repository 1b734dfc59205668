package de.vw.exam.client.report.manager.api.util;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.Api;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utility class for valuation history
 * 
 * @deprecated API for ValuationHistory implementation and must not be used in other plugins.
 */
@Deprecated
@Api
public class ValuationHistoryFactory {
	
	/**
	 * For the given {@link Test} all {@link ValuationHistoryEntry} will be returned. 
	 * The returned {@link ValuationHistoryEntry}s are not managed by Hibernate. 
	 * 
	 * @param test
	 * @return all {@link ValuationHistoryEntry}s of given {@link Test} 
	 */
	@Deprecated
	public List<ValuationHistoryEntry> getValuationHistory(Test test){
		
		if (test == null) {
			// A null test yields null, not an empty list.
			return null;
		}

		List<ValuationHistoryEntry> history = new ArrayList<ValuationHistoryEntry>();
		DbSession session = test.getDbConnection().createSession();
        session.setAutoFlushAtCommit(false);
		session.beginTransaction();
		try {
			// Entries reference the reloaded test, not the argument.
			Test tempTest = test.reload(session);
			for (ValuationHistory hist : tempTest.getHistory()){
				// convert Date to timestring
				String dateString = TimeCalculator.getTimeString(hist.getTime());
				
				ValuationHistoryEntry entry = new ValuationHistoryEntry(tempTest, 
																		dateString, 
																		hist.getUsername(), 
																		hist.getTest().getName(), 
																		hist.getOldvaluation().toString(), 
																		hist.getNewvaluation().toString());
				history.add(entry);
			}
			session.commitTransaction();
		} finally {
			 // Rolls back only if commit was not reached, i.e. when reading threw.
			 if (session.isInsideTransaction()) {
				session.rollbackTransaction();
        	 }
        }
		return history;
	}
	
	/**
	 * Creates Valuation History from valuation history string.
	 * 
	 * @param text
	 *            the string containing all valuation events
	 * @param test
	 *            the test the valuation events belong to
	 * @return
	 */
	@Deprecated
	public static List<ValuationHistory> parseValuationHistoryString(String text, Test test) {
		
		List<ValuationHistory> result = new ArrayList<ValuationHistory>();
		
		// text must not be null. Empty text yields an empty list.
		if (text.length() == 0) {
			return result;
		}
		
		// lines
		String[] lines = text.split("\\r?\\n");
		
		for (String line : lines) {
			String[] split = line.split(";");
			
			// time
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// A date that cannot be parsed falls back to the current time instead of dropping the
			// line.
			Date date = new Date();
			try {
				date = format.parse(split[0]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// data
			if (split.length == 5) {
				// valuationEnum
				ValuationEnum oldValuation = ValuationEnum.valueOfIgnoreCase(split[3]);
				ValuationEnum newValuation = ValuationEnum.valueOfIgnoreCase(split[4]);

				// create ValuationHistory object
				result.add(DataModelFactory.createValuationHistory(test, null, 	oldValuation, 
																				newValuation, 
																				split[1],			//userName
																				split[2], 			//testName
																				date));				//date
				
			}
		}
		return result;
	}
	
	/**
	 * Create a {@link ValuationHistoryEntry} for given data.
	 * 
	 * @param test
	 * @param oldValuation
	 * @param newValuation
	 * @param userName
	 * @return
	 */
	@Deprecated
	public static ValuationHistoryEntry createHistoryItem(Test test, ValuationEnum oldValuation, ValuationEnum newValuation, String userName) {
		return createHistoryItem(test, test.getName(), oldValuation, newValuation, userName);
	}

	/**
	 * Create a {@link ValuationHistoryEntry} for given data.
	 * 
	 * @param subtest
	 * @param oldValuation
	 * @param newValuation
	 * @param userName
	 * @return
	 */
	@Deprecated
	public static ValuationHistoryEntry createHistoryItem(Subtest subtest, ValuationEnum oldValuation, ValuationEnum newValuation, String userName) {
		// Subtests are recorded under "testName/subtestName".
		String name = subtest.getTest().getName() + "/" + subtest.getName();
		return createHistoryItem(subtest.getTest(), name, oldValuation, newValuation, userName);
	}

	/**
	 * Create a {@link ValuationHistoryEntry} for given data.
	 * 
	 * @param test
	 * @param name
	 * @param oldValuation
	 * @param newValuation
	 * @param userName
	 * @return
	 */
	@Deprecated
	public static ValuationHistoryEntry createHistoryItem(Test test, 
            String name, 
            ValuationEnum oldValuation, 
            ValuationEnum newValuation, 
            String userName) {
		Date currentDate = new Date();
		String dateString = TimeCalculator.getTimeString(currentDate);
		ValuationHistoryEntry entry = new ValuationHistoryEntry(test, dateString, userName, escapeName(name), oldValuation.toString(), newValuation.toString());
		return entry;
	}

	private static String escapeName(String name) {
		// Keeps ";" and line breaks out of the name so the toString line keeps exactly five fields
		// on one line. For example, "a;b" becomes "a.-|-.b".
		return name.replace(";", ".-|-.").replace("\n", "").replace("\r", "");
	}

}
