/*
 * Copies a parsed report-file test case into persistent datamodel objects and saves them through
 * the given ISession. fillTest sets the Test's own fields and valuations, then saves its metadata
 * categories, valuation history, run steps and errors, and finally calls createSubtest.
 * createSubtest builds one Subtest subclass per SubTestType and returns them keyed by id. A
 * SubTestType without a type is first classified by setSubTestType from the count and labels of
 * its items, and the result is written back into it.
 */
package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.CommentSubtest;
import de.vw.exam.client.report.datamodel.FreeSubtest;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.NewSubtest;
import de.vw.exam.client.report.datamodel.SimpleSubtest;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.SubtestItem;
import de.vw.exam.client.report.datamodel.TableSubtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;
import de.vw.exam.client.report.manager.api.util.ValuationHistoryFactory;
import de.vw.exam.client.report.reportfile.model.reportfile.ErrorType;
import de.vw.exam.client.report.reportfile.model.reportfile.MetaDataCategory;
import de.vw.exam.client.report.reportfile.model.reportfile.StepType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestItemType;
import de.vw.exam.client.report.reportfile.model.reportfile.SubTestType;
import de.vw.exam.client.report.reportfile.model.reportfile.TestCaseType;
import de.vw.exam.client.report.reportfile.model.reportfile.ValuationHistoryType;
import de.vw.exam.client.utilities.hibernate.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class XMLTestImporter {
	/**
	 * Returns the map built by createSubtest, from subtest id to saved Subtest, so callers can
	 * resolve subtest references from the same file.
	 */
	public Map<String, Subtest> fillTest(Test testDB, TestCaseType test, ISession session) {
		// Fill all attributes of testDB with the attributes out of test
		testDB.setTestComment(test.getComment());
		testDB.setDescription(test.getDescription());
		testDB.setExecutionTime(test.getExecutionTime());
		testDB.setName(test.getName());
		testDB.setTestCaseId(test.getTestCaseId());
		// The start time is read without a null check, so a test case without one fails here
		// before anything is saved.
		testDB.setTime(test.getStarttime().toGregorianCalendar().getTime());
		testDB.setValuation(ValuationEnum.valueOfIgnoreCase(test.getValuation()));
		// if no inital valuation is present, use valuation
		// making sure the returned valuation is valid
		ValuationEnum initValuation;
		// Falls back to the final valuation, so a file with valuation "passed" and no initial
		// valuation stores "passed" for both.
		if ((test.getInitialValuation() != null)) {
			initValuation = ValuationEnum.valueOfIgnoreCase(test.getInitialValuation());
		} else {
			initValuation = ValuationEnum.valueOfIgnoreCase(test.getValuation());
		}
		testDB.setInitialValuation(initValuation);

		testDB.setState(test.getState());

		// in the dat-format, the valuationcomment was null, if both valuations
		// were the same.
		String valuationComment = test.getValuationComment();
		// Fills a missing comment only when the two valuations differ: the history items are
		// sorted with the reversed ValuationHistoryComparator, and the comment of the first one is
		// taken. With no items, the comment stays null.
		if ((valuationComment == null) && (testDB.getInitialValuation() != testDB.getValuation())) {
			Optional<ValuationHistoryType> newest = test.getValuationHistoryItems().stream()
					.sorted(new ValuationHistoryComparator().reversed())
					.findFirst();

			if (newest.isPresent()) {
				valuationComment = newest.get().getValuationComment();
			}
		}
		testDB.setValuationComment(valuationComment);

		// Executes the metadata import
		XMLMetadataImporter imp = new XMLMetadataImporter();

		// Each Metadata row is saved before XMLMetadataImporter fills it from the category, and
		// the same session is passed on.
		for (MetaDataCategory category : test.getMetaData()) {
			Metadata metadataDB = new Metadata();
			metadataDB.setCategory(category.getCategory());
			metadataDB.setExport(category.isExport());
			metadataDB.setTest(testDB);
			session.save(metadataDB);
			imp.createMetaDataCategory(category, metadataDB, session);
		}

		// Take ValuationHistory either from the string or from the history items.
		if (test.getValuationHistory() != null) {
			// When the history string is present, the structured history items are not imported at
			// all.
			List<ValuationHistory> history = ValuationHistoryFactory.parseValuationHistoryString(test.getValuationHistory(), testDB);

			for (ValuationHistory item : history) {
				session.save(item);
			}
		} else {
			// Test-level entries are created with a null subtest; subtest entries are created in
			// setValuationHistory instead.
			for (ValuationHistoryType vht : test.getValuationHistoryItems()) {
				ValuationHistory valHistory = DataModelFactory.createValuationHistory(testDB, null, ValuationEnum.valueOfIgnoreCase(vht.getOldValuation()),
						ValuationEnum.valueOfIgnoreCase(vht.getNewValuation()), vht.getUserName(), vht.getValuationComment(),
						vht.getTimeLongValue().toGregorianCalendar().getTime());
				session.save(valHistory);
			}
		}

		// getTestRun() is dereferenced directly, so the test case must carry a run element, even
		// an empty one.
		for (StepType item : test.getTestRun().getStep()) {
			Testrunitem stepDB = new Testrunitem();
			stepDB.setCallStack(item.getCallStack());
			stepDB.setParameterSetDescription(item.getParameterSetDescription());
			stepDB.setParameterSetName(item.getParameterSetName());
			stepDB.setSequenceDescription(item.getSequenceDescription());
			stepDB.setSequenceName(item.getSequenceName());

			stepDB.setTest(testDB);

			session.save(stepDB);
		}

		for (ErrorType error : test.getErrors()) {
			de.vw.exam.client.report.datamodel.Error errorDB = new de.vw.exam.client.report.datamodel.Error();
			errorDB.setDescription(error.getDescription());
			errorDB.setName(error.getName());
			errorDB.setTime(error.getTimestamp().toGregorianCalendar().getTime());

			errorDB.setTest(testDB);
			// Each error is linked to both the test and the report of the test's group, so testDB
			// must already have a group with a report.
			errorDB.setReport(testDB.getGrp().getReport());
			session.save(errorDB);

		}

		return createSubtest(test, testDB, session);
	}

	/**
	 * Any argument other than a TestCaseType gives an empty subtest list, and so an empty map.
	 */
	public Map<String, Subtest> createSubtest(Object test, Test testDB, ISession session) {
		List<SubTestType> subtests = new ArrayList<>();
		if (test instanceof TestCaseType) {
			subtests = ((TestCaseType) test).getSubtests();
		}
		Map<String, Subtest> idToSubTestDB = new HashMap<>();
		for (SubTestType subtest : subtests) {
			// Classifying here writes the type into the SubTestType, so the type checks below
			// always see a non-null string.
			if (subtest.getType() == null) {
				// Setze subtest type, der DB entspricht.
				setSubTestType(subtest);
			}

			Subtest subtestDB = null;
			// Types are matched against datamodel simple class names, and values are read by item
			// position. A NewSubtest needs five items: label, actual value, rated value, dimension
			// and comment, in that order.
			if (subtest.getType().equals(CommentSubtest.class.getSimpleName())) {
				subtestDB = new CommentSubtest();
				((CommentSubtest) subtestDB).setComment(subtest.getSubTestItem().get(0).getValue());
			} else if (subtest.getType().equals(NewSubtest.class.getSimpleName())) {
				subtestDB = new NewSubtest();
				((NewSubtest) subtestDB).setLabel(subtest.getSubTestItem().get(0).getValue());
				((NewSubtest) subtestDB).setActualValue(subtest.getSubTestItem().get(1).getValue());
				((NewSubtest) subtestDB).setRatedValue(subtest.getSubTestItem().get(2).getValue());
				((NewSubtest) subtestDB).setDimension(subtest.getSubTestItem().get(3).getValue());
				((NewSubtest) subtestDB).setComment(subtest.getSubTestItem().get(4).getValue());
			} else if (subtest.getType().equals(SimpleSubtest.class.getSimpleName())) {
				subtestDB = new SimpleSubtest();
				((SimpleSubtest) subtestDB).setActualValue(subtest.getSubTestItem().get(0).getValue());
			} else {
				// Table and Free subtests copy every item as a label/value pair, and any type
				// string not matched above becomes a FreeSubtest.
				if (subtest.getType().equals(TableSubtest.class.getSimpleName())) {
					subtestDB = new TableSubtest();
					List<SubtestItem> itemsDB = new ArrayList<>();
					for (SubTestItemType item : subtest.getSubTestItem()) {
						SubtestItem st = new SubtestItem(item.getLabel(), item.getValue());
						itemsDB.add(st);
					}
					((TableSubtest) subtestDB).setSubTestItems(itemsDB);
				} else {
					subtestDB = new FreeSubtest();
					List<SubtestItem> itemsDB = new ArrayList<>();
					for (SubTestItemType item : subtest.getSubTestItem()) {
						SubtestItem st = new SubtestItem(item.getLabel(), item.getValue());
						itemsDB.add(st);
					}
					((FreeSubtest) subtestDB).setSubTestItems(itemsDB);
				}
			}
			subtestDB.setName(subtest.getName());

			// Unlike the test start time, a subtest timestamp is optional and left unset when
			// absent.
			if (subtest.getTimestamp() != null) {
				subtestDB.setTime(subtest.getTimestamp().toGregorianCalendar().getTime());
			}
			subtestDB.setValuation(ValuationEnum.valueOfIgnoreCase(subtest.getSubTestValuation()));
			// Making sure the Valuation returned is valid
			ValuationEnum initValuation;

			if ((subtest.getSubTestInitialValuation() != null)) {
				initValuation = ValuationEnum.valueOfIgnoreCase(subtest.getSubTestInitialValuation());
			} else {
				initValuation = ValuationEnum.valueOfIgnoreCase(subtest.getSubTestValuation());
			}
			subtestDB.setInitialValuation(initValuation);

			// Each entry is saved linked to both the test and this subtest, and the one with the
			// largest time value supplies the comment. For example, times 100, 300 and 200 give
			// the comment of the 300 entry; on a tie, the earlier entry is kept.
			if (subtest.getValuationHistoryItems() != null) {
				ValuationHistory lastEntry = null;
				for (ValuationHistoryType entry : subtest.getValuationHistoryItems()) {
					ValuationHistory entryDB = setValuationHistory(entry, testDB, subtestDB, session);
					// handle multiple entries and get the latest
					if (lastEntry == null) {
						lastEntry = entryDB;
					} else {
						if (entryDB.getTimeLongValue() > lastEntry.getTimeLongValue()) {
							lastEntry = entryDB;
						}
					}

				}
				if (lastEntry != null) {
					// in the new valuation the valuationcomment is always set
					subtestDB.setValuationComment(lastEntry.getValuationComment());
				}
			}
			subtestDB.setState(subtest.getState());

			// The subtest is attached to the test before saving.
			testDB.addSubtest(subtestDB);

			session.save(subtestDB);
			// The id assigned by save is written back into the SubTestType when the file had none,
			// so every subtest gets a map key. Duplicate ids in the file overwrite earlier map
			// entries.
			if (subtest.getId() == null) {
				subtest.setId(subtestDB.getId().toString());
			}
			idToSubTestDB.put(subtest.getId(), subtestDB);

		}
		return idToSubTestDB;
	}

	/**
	 * Converts both valuation strings, saves the new history row and returns it, so the caller can
	 * compare its time value.
	 */
	private static ValuationHistory setValuationHistory(ValuationHistoryType valuationHistoryType, Test test, Subtest subtest, ISession session) {

		ValuationEnum oldValuation = ValuationEnum.valueOfIgnoreCase(valuationHistoryType.getOldValuation());
		ValuationEnum newValuation = ValuationEnum.valueOfIgnoreCase(valuationHistoryType.getNewValuation());

		ValuationHistory valHistory = DataModelFactory.createValuationHistory(test, subtest, oldValuation, newValuation, valuationHistoryType.getUserName(),
				valuationHistoryType.getValuationComment(), valuationHistoryType.getTimeLongValue().toGregorianCalendar().getTime());
		session.save(valHistory);
		return valHistory;

	}

	/**
	 * Defaults to FreeSubtest. A single item labelled "comment:" gives CommentSubtest, and a
	 * single "actual-value:" item gives SimpleSubtest. Exactly five items labelled "label:",
	 * "actual-value:", "rated-value:", "dimension:" and "comment:" in that order give NewSubtest;
	 * the same labels in another order stay FreeSubtest.
	 */
	private static void setSubTestType(SubTestType subTest) {
		if (subTest != null) {
			subTest.setType(FreeSubtest.class.getSimpleName());
			if (subTest.getSubTestItem().size() == 1) {
				if (checkSubTestLabel(0, "comment:", subTest)) {
					subTest.setType(CommentSubtest.class.getSimpleName());
				} else if (checkSubTestLabel(0, "actual-value:", subTest)) {
					subTest.setType(SimpleSubtest.class.getSimpleName());
				}
			} else if ((subTest.getSubTestItem().size() == 5) && checkSubTestLabel(0, "label:", subTest) && checkSubTestLabel(1, "actual-value:", subTest)
					&& checkSubTestLabel(2, "rated-value:", subTest) && checkSubTestLabel(3, "dimension:", subTest) && checkSubTestLabel(4, "comment:", subTest)) {
				subTest.setType(NewSubtest.class.getSimpleName());
			}
		}
	}

	private static boolean checkSubTestLabel(int index, String label, SubTestType subTest) {
		// The comparison is exact and case-sensitive, colon included, and a null item label throws
		// here.
		return subTest.getSubTestItem().get(index).getLabel().equals(label);
	}
}
