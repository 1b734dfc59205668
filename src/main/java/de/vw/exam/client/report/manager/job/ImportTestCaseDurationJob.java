/*
 * Sends the execution time of each given test to the server, keyed by that test's test case ID.
 * executeOperation first builds one transfer object per test, then asks the connected server's
 * modeler to import them and returns its int result. If there is no server, or it is not
 * connected, an IllegalOperationException is thrown instead.
 */
package de.vw.exam.client.report.manager.job;

import de.vw.exam.client.common.core.job.ServerProgressJobWithoutResult;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.rpc.api.ExamServer;
import de.vw.exam.client.rpc.api.ExamServerRepo;
import de.vw.exam.client.rpc.api.exception.ExamException;
import de.vw.exam.client.rpc.api.exception.IllegalOperationException;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoByTestCaseIDTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class ImportTestCaseDurationJob extends ServerProgressJobWithoutResult {

	public static final String NAME = "Import TestCase Duration from Report";
	private final List<Test> tests;

	public ImportTestCaseDurationJob(List<Test> tests) {
		super(NAME);
		setPriority(50);
		this.tests = tests;

	}

	@Override
	protected int executeOperation() throws RemoteException, ExamException {
		// The list is built before the connection check, so it is assembled even when the call
		// then fails.
		List<TestCaseDurationInfoTO> testCaseDurations = getTestCaseDurations();
		ExamServer server = ExamServerRepo.INSTANCE.get();
		if (server != null && server.isConnected()) {
			return server.modeler().importTestCaseDurations(testCaseDurations);
		}
		throw new IllegalOperationException("No server connection available");
	}

	/**
	 * Keeps the order of the tests list, one entry per test; an empty list gives an empty payload
	 * that is still sent.
	 */
	private List<TestCaseDurationInfoTO> getTestCaseDurations() {
		List<TestCaseDurationInfoTO> testCaseDurations = new ArrayList<TestCaseDurationInfoTO>();

		for (Test test : tests) {
			TestCaseDurationInfoByTestCaseIDTO testCase = TypesMeta.FACTORY
					.createTestCaseDurationInfoByTestCaseIDTO();
			testCase.setTestCaseID(test.getTestCaseId());
			testCase.setDuration(test.getExecutionTime());
			testCaseDurations.add(testCase);

		}

		return testCaseDurations;
	}

}
