/*
 * Resolves a log-file link to a test case and opens it in the test case editor. linkActivated
 * checks linkCache first and otherwise calls findTestCase, which parses a name, a whole-second
 * timestamp and an index out of the link, then queries the database of the report shown in the
 * active ReportEditor. A single hit is returned directly. Several hits are narrowed to the one
 * inside that report; failing that, the report tree is walked in order and the index-th test with
 * the same name and time is taken. The report field set during that lookup is later used by
 * openTestcaseEditor to register the opened editor.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.ReportHome;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.api.links.ILinkLocationListener;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public class TestcaseFinder implements ILinkLocationListener
{

	/**
	 * Maps a link to the test it resolved to; only successful lookups are stored, so a link that
	 * failed is looked up again on its next activation.
	 */
	protected final Map<String, Test>	linkCache	= new HashMap<String, Test>();

	/**
	 * Report of the active ReportEditor from the most recent database lookup. iterateReport reads
	 * it and needs findTestCase to have set it first, and a cache hit in linkActivated leaves it
	 * unchanged.
	 */
	private Report														report		= null;

	public Test findTestCase(String link)
	{
		String name = getName (link);
		long timestamp = getTimestamp (link);
		int index = getIndex (link);

		// A failure in any of the three parsers aborts: getName yields "", getTimestamp 0 and
		// getIndex -1.
		if (name.isEmpty () || timestamp == 0 || index == -1)
			return null;

		/**
		 * Search for current editor, it MUST be a ReportEditor
		 */
		IEditorPart editor = RCPTools.getActiveEditor ();
		if (editor == null)
			return null;

		IEditorInput input = editor.getEditorInput ();
		if (input instanceof ReportEditorInput)
		{
			ReportEditorInput repInput = (ReportEditorInput) input;
			report = repInput.getReport ();
			/**
			 * DB call to find testcase
			 */
			DbSession session = report.getDbConnection ()
				.createSession ();
			session.setAutoFlushAtCommit (false);
			List<Test> result = null;

			try
				{
					session.beginTransaction ();
					// The link's time format has no milliseconds, so the upper bound of timestamp
					// plus 1000 ms takes in every test started within that second.
					result = ReportHome.findTestByNameAndTimestamp (session, name, timestamp, timestamp + 1000);
				}
			finally
				{
					session.commitTransaction ();
				}

			// Several tests can share a name and a second; an empty result returns null below.
			if (result.size () == 1)
			{
				return result.get (0);
			}
			else if (result.size () > 0)
			{
				// Returns null unless exactly one candidate belongs to this report, in which case
				// the position in the report tree decides instead.
				Test test = getTestForReport (report.getId (), result);
				if (test != null)
				{
					return test;
				}
				else
				{
					// If this walk finds nothing either, control falls through to the final return
					// null.
					test = iterateReport (name, new Date(timestamp), index);
					if (test != null)
					{
						return test;
					}
				}
			}
			else
				return null;
		}
		return null;
	}

	/**
	 * Walks the current report's group tree in child order and returns the index-th test whose
	 * name and whole-second start time match, or null. Counting starts at 1, so index 2 means the
	 * second such test.
	 */
	private Test iterateReport(String name, Date creationTime, int index)
	{
		int i = 0;
		Test test = null;
		DbSession session = report.getDbConnection ()
			.createSession ();
		session.setAutoFlushAtCommit (false);

		session.beginTransaction ();
		Report tmpReport = report.reload (session);

		try
		{
			for (Grp grp : tmpReport.getGrps ())
			{
				// Nested groups are reached through iterateGroup's recursion, so only root groups
				// start a walk; the count i carries on from one root group to the next.
				if (grp.getParent () == null)
					i = iterateGroup (grp, name, creationTime, i, index);
			}
		}
		catch (TestFoundException e)
		{
			// The exception is the way out of the recursion as soon as the target count is
			// reached.
			test = e.getTest ();
		}
		finally
		{
			session.commitTransaction ();
		}
		return test;
	}

	/**
	 * Depth-first walk over one group: each matching test raises the running count, sub-groups
	 * continue it, and the updated count is returned so sibling groups keep counting. Reaching
	 * targetIndex throws TestFoundException carrying the test.
	 */
	private int iterateGroup(Grp grp, String name, Date creationTime, int currentIndex, int targetIndex) throws TestFoundException
	{
		int index = currentIndex;

		for (Object object : grp.getChildrenInOrder ())
		{
			if (object instanceof Test)
			{
				Test test = (Test) object;
				if (checkTest (test, name, creationTime))
				{
					if (++index == targetIndex)
						throw new TestFoundException(test);
				}
			}
			else if (object instanceof Grp)
			{
				index = iterateGroup ((Grp) object, name, creationTime, index, targetIndex);
			}
		}
		return index;
	}

	private static boolean checkTest(Test test, String name, Date creationTime)
	{
		boolean match = false;
		Date time = test.getTime ();
		long t = time.getTime ();
		// Drops the milliseconds: 12345 ms becomes 12 s and is set back as 12000 ms, so it can
		// equal creationTime, which came from a link without milliseconds. The Date returned by
		// getTime is changed in place.
		long ms = t / 1000;
		time.setTime (ms * 1000);

		if ((test.getName ()
			.equals (name)) && creationTime.equals (time))
			match = true;
		else
			match = false;

		return match;
	}

	/**
	 * Reloads each candidate in its own session to reach its group's report, and returns the
	 * original candidate only if exactly one belongs to the report with this id; zero or several
	 * give null.
	 */
	private static Test getTestForReport(Long id, List<Test> tests)
	{
		int found = 0;
		Test match = null;

		for (Test test : tests)
		{
			DbSession session = test.getDbConnection ()
				.createSession ();
			session.setAutoFlushAtCommit (false);
			try
			{
				session.beginTransaction ();
				Test tmpTest = test.reload (session);
				Grp grp = tmpTest.getGrp ();
				if (grp.getReport ()
					.getId ()
					.equals (id))
				{
					found++;
					match = test;
				}
			}
			finally
			{
				session.commitTransaction ();
			}
		}

		if (found == 1)
		{
			return match;
		}
		return null;
	}

	/**
	 * This method will extract the name
	 */
	private static String getName(String link)
	{
		// Name is the text between the last "log\" (or "log/") and the first "__"; bounds that are
		// out of range or out of order yield an empty name.
		int startIndex = link.replace ('/', '\\').lastIndexOf ("log\\") + 4;
		int endIndex = link.indexOf ("__");
		String rval = null;

		try
			{
				rval = link.substring (startIndex, endIndex);
				return rval;
			}
		catch (IndexOutOfBoundsException e)
			{
				return "";
			}
	}

	/**
	 * Parses the "yyyy-MM-dd__HH-mm-ss" text that follows the first "__". parse with a
	 * ParsePosition returns null instead of throwing, which becomes 0, the failure value
	 * findTestCase checks.
	 */
	private static long getTimestamp(String link)
	{
		int startIndex = link.indexOf ("__") + 2;
		DateFormat fmt = new SimpleDateFormat ("yyyy'-'MM'-'dd'__'HH'-'mm'-'ss");
		Date date = fmt.parse (link, new ParsePosition(startIndex));
		return date == null ? 0 : date.getTime ();
	}

	private static int getIndex(String link)
	{
		// The index is the number between the last "_" and the last "."; for a link ending in
		// "_3.log" it is 3. A missing "." or a non-numeric part gives -1.
		int startIndex = link.lastIndexOf ("_") + 1;
		int endIndex = link.lastIndexOf (".");
		String index = null;
		int rval = -1;

		try
			{
				index = link.substring (startIndex, endIndex);
				rval = Integer.parseInt (index);
			}
		catch (IndexOutOfBoundsException e)
			{
				return -1;
			}
		catch (NumberFormatException e)
			{
				return -1;
			}

		return rval;
	}

	/**
	 * Checked exception used only to carry the found test out of the recursive walk in
	 * iterateGroup.
	 */
	private static class TestFoundException extends Exception
	{

		private static final long serialVersionUID = -6332159424397123763L;

		private final Test				test;

		public TestFoundException(Test test)
		{
			super ();
			this.test = test;
		}

		/**
		 * @return the test
		 */
		public Test getTest()
		{
			return test;
		}

	}

	@Override
	public void linkActivated(String link)
	{
		// trying to retrieve testcase from cache
		Test test = linkCache.get (link);
		if (test == null)
		{
			// retry to retrieve testcase from database
			test = findTestCase (link);
		}
		if (test != null)
		{
			linkCache.put (link, test);
			openTestcaseEditor (test);
		}
	}

	protected void openTestcaseEditor(Test test)
	{
		try
		{
			TestCaseEditorInput tcInput = new TestCaseEditorInput (test);
			// Opens the editor with this id, switches it to its "LogFile" page, and registers it
			// with the report explorer when a report is known; the cast expects that editor id to
			// yield a FormEditor.
			FormEditor editor = (FormEditor) RCPTools.openEditor (tcInput, "editor.report.testCase.nonRestricted");
			editor.setActivePage ("LogFile");

			if (report != null)
			{
				ReportExplorerManager.getInstance ()
					.addEditorReference (report, editor);
			}
		}
		catch (PartInitException e)
		{
			// A failure to open is only logged; linkActivated has already cached the test by this
			// point.
			Log.logger (this)
				.error ("Unable to open editor for testcase " + test.getName () + ". " + e.getMessage (), e);
		}
	}

}
