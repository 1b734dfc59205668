/*
 * Writes the report's PDF export flags to a properties file chosen by the user. run walks every
 * top-level metadata tree of the editor's ReportEditorInput inside a transaction on the report's
 * session, collecting one entry per category whose export flag is true, then stores the
 * properties. A write failure is shown in an error dialog and logged. Enabling depends on the page
 * input rather than the selection.
 */
package de.vw.exam.client.report.manager.editors.action;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class ExportPdfExportFlagAction extends BaseEditorAction
{

	private static final String	ID	= "de.vw.exam.client.report.manager.exportPdfExportFlagAction";

	public ExportPdfExportFlagAction(IWorkbenchWindow comp, AbstractEditorPage p)
	{
		super (comp, p);
		setId (ID);
		setText ("Save export flags to file...");
		setToolTipText ("Export PDF Export Flag");

		// The enabled state is computed at once because it depends only on the editor input: a
		// modifiable editor with at least one top-level metadata.
		setEnableState ();
	}

	@Override
	public void run()
	{

		FileDialog fileDialog = new FileDialog(page.getSite ().getShell (), SWT.SAVE);
		fileDialog.setFilterExtensions (new String[] { "*.properties" });

		String path = fileDialog.open ();
		// A cancelled dialog returns null and nothing is written.
		if (path != null)
		{
			Properties props = new Properties();

			Report report = ((ReportEditorInput) page.getEditorInput ()).getReport ();

			Metadata[] metaDatas = ((ReportEditorInput) page.getEditorInput ()).getMetaData ();

			report.getDbSession ().beginTransaction ();

			for (Metadata metadata : metaDatas)
			{
				getExportFlag (metadata, props, metadata.getCategory ());
			}

			report.getDbSession ().commitTransaction ();

			try (FileWriter writer = new FileWriter(new File(path));)
				{
					props.store (writer, "PDF Export Flags");
				}
			catch (IOException ex)
				{
					String msg = "Unable to save file: " + ex.getMessage () + ".";
					MessageDialog.openError (PlatformUI.getWorkbench ()
						.getDisplay ()
						.getActiveShell (),
						"Save File", msg);
					Log.logger (this)
						.error (msg, ex);
				}
		}
	}

	/**
	 * The key is the slash-joined category path from the top level and the value "true": a
	 * top-level "A" with an exported child "B" gives "A/B=true". Null or false flags add no entry,
	 * and children are visited whatever the parent's flag.
	 */
	private static void getExportFlag(Metadata metadata, Properties props, String metadataPath)
	{
		if (metadata.getExport () != null && metadata.getExport ())
		{
			props.put (metadataPath, String.valueOf (metadata.getExport ()));
		}
		for (Metadata child : metadata.getMetadatas ())
		{
			getExportFlag (child, props, metadataPath + "/" + child.getCategory ());
		}
	}

	@Override
	protected void setEnableState()
	{
		if (!canModify ())
		{
			setEnabled (false);
			return;
		}
		else
		{
			boolean enabled = ((ReportEditorInput) page.getEditorInput ()).getMetaData ().length > 0;
			setEnabled (enabled);
		}
	}

}
