/*
 * Menu action that compares two test runs. run reloads both tests in a new database session and
 * takes each test's sub-test XML as file storage. It merges the two into one temporary XML file
 * and opens that file in the compare-test editor. The label is the compared test's time string and
 * the icon its valuation-decorated image. IO, core and editor-open failures are logged, and the
 * session is closed in every case.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.common.labelprovider.ValuationImageDecorator;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.compare.TestStreamMerger;
import de.vw.exam.client.report.manager.editors.CompareTestInput;
import de.vw.exam.client.report.manager.factory.XMLSubTestFactory;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.sourcelookup.containers.LocalFileStorage;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class CompareTestAction extends Action
{
	private Test origTest;
	private Test compareTest;
	private final IWorkbenchWindow window;

	public CompareTestAction(IWorkbenchWindow window, Test origTest, Test compareTest)
	{
		super(TimeCalculator.getTimeString(compareTest.getTime()));
		this.origTest = origTest;
		this.compareTest = compareTest;
		this.window = window;
		setImageDescriptor(ImageDescriptor.createFromImage(ValuationImageDecorator.getDecoratedImage(compareTest)));
	}

	@Override
	public void run()
	{
		// Auto flush at commit is turned off for this session, so the commit below writes no
		// pending changes.
		DbSession session = origTest.getDbConnection().createSession();
		session.setAutoFlushAtCommit(false); // do not auto flush!

		try
		{
			session.beginTransaction();
			origTest = (Test) origTest.reload(session); // lazy loading
			// accross
			// session restriction!
			compareTest = (Test)compareTest.reload(session);
			// Both XML files are produced while the transaction is still open, before the commit.
			IStorage storage1 = new LocalFileStorage(XMLSubTestFactory.getSubTestXML(origTest));
			IStorage storage2 = new LocalFileStorage(XMLSubTestFactory.getSubTestXML(compareTest));
			session.commitTransaction();

			// The merged file is named after both ids, so ids 12 and 15 give 12comparedWith15.xml
			// in the plug-in's temp path; comparing the same pair again overwrites that file.
			File filePath = new File(Activator.getTempPath() + origTest.getId() + "comparedWith" + compareTest.getId()
					+ ".xml");
			FileOutputStream fos = new FileOutputStream(filePath);
			try
			{
				// Each column title is the test's name plus its time string; the merge writes
				// UTF-8 into the stream, which is closed even if merging fails.
				TestStreamMerger testStreamMerger = new TestStreamMerger(origTest.getName() + " " + 
						TimeCalculator.getTimeString(origTest.getTime()),
						compareTest.getName()  + " " + 
						TimeCalculator.getTimeString(compareTest.getTime()));
				testStreamMerger.merge(fos, "utf-8", null, storage1, storage2, null);
			}
			finally
			{
				fos.close();
			}
			CompareTestInput ccmpi = new CompareTestInput("Compare " + origTest.getName(), origTest.getName() + " " + TimeCalculator.getTimeString(origTest.getTime()) + "\n" + compareTest.getName() + " " + TimeCalculator.getTimeString(compareTest.getTime()), filePath, origTest, compareTest);
			try
			{
				// A PartInitException from opening the editor is only logged; the merged file has
				// already been written by then.
				this.window.getActivePage().openEditor(ccmpi, "editor.report.compareTest.nonRestricted");
			}
			catch (PartInitException e)
			{
				Log.logger(this).error(e.getMessage(), e);
			}
		}
		catch (IOException e)
		{
			Log.logger(this).error(e.getMessage(), e);
		}
		catch (CoreException e)
		{
			Log.logger(this).error(e.getMessage(), e);
		}
		finally
		{
			session.close();
		}
	}
}
