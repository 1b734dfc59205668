/*
 * Background job that writes measurement data and measurements as CSV files into one destination
 * directory. run first builds one converter per non-null entry, then writes each file identifier a
 * converter reports as "<identifier>.csv", with one progress unit per file. Before replacing an
 * existing file it consults overwriteState. The user's answers and setOverwriteFiles change that
 * state, and it holds for all files of the run. Cancellation is checked after preparation and
 * after each file.
 */
package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.dialogs.IOverwriteQuery;

public class ExportCSVMeasuredataJob extends Job
{
	private MeasurementAndMeasuredata measures;
	private final Path path;
	
	private final IOverwriteQuery overwriteCallback;
	private static final int OVERWRITE_NOT_SET = 0;
	private static final int OVERWRITE_NONE = 1;
	private static final int OVERWRITE_ALL = 2;
	private int overwriteState = OVERWRITE_NOT_SET;
	private String delimiter =";";
	
	
	public ExportCSVMeasuredataJob(MeasurementAndMeasuredata measures, String destinationPath, IOverwriteQuery overwriteImplementor)
	{
		super("Export Measuredatas to CSV files");
		
		this.measures = measures;
		this.path = new Path(destinationPath);
		this.overwriteCallback = overwriteImplementor;
	}
	

	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		// Preparation and export both wrap the same monitor; the second conversion below restarts
		// it with the file count as total work.
		SubMonitor prep = SubMonitor.convert(monitor);
		List<CSVConverter> converterList = prepareConversion(prep);
		if(prep.isCanceled())
			return Status.CANCEL_STATUS;
		
		// getFiles is called here and again in the loop; e.g. two converters reporting 3 and 1
		// files give a total of 4 units.
		int fileCount = converterList.stream().mapToInt(c -> c.getFiles().size()).sum();
		SubMonitor progress = SubMonitor.convert(monitor);
		progress.beginTask("Exporting: ", fileCount);
		
		for (CSVConverter converter : converterList)
		{
			for(String filename : converter.getFiles())
			{
				String outPath = getFullFilePath(filename);
				if(!allowedToWrite(outPath))
				{
					// A skipped file still consumes its unit so the progress reaches its end.
					progress.worked(1);
				}
				else
				{
					try
					{
						// Each conversion gets a one-unit child monitor; suppression flags of 0
						// let the converter's own task name show.
						converter.convert(filename, outPath, progress.newChild(1, 0));
					}
					catch (IOException e)
					{
						// The files not yet written are not exported either.
						return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to export CSV " + outPath, e);
					}
				}
				if(progress.isCanceled())
				{
					progress.done();
					return Status.CANCEL_STATUS;
				}
			}
		}
		progress.done();
		return Status.OK_STATUS;
	}


	private List<CSVConverter> prepareConversion(IProgressMonitor monitor)
	{
		// Every entry of both lists, including a null one, reports one unit of work.
		monitor.beginTask("Preparing:", measures.size());
		
		List<CSVConverter> converterList = new ArrayList<>();
		for(Measuredata md: measures.getMeasuredata())
		{
			if(md != null)
			{
				monitor.setTaskName("Preparing Measuredata " + md.getName());
				converterList.add(new MeasuredataCSVConverter(md, delimiter, Activator.CR, getDecimalSeparator()));
			}
			monitor.worked(1);
			// A cancel returns the converters built so far; run then sees the cancelled flag and
			// stops before writing anything.
			if (monitor.isCanceled())
				return converterList;
		}
		
		
		for(Measurement mm: measures.getMeasurements())
		{
			if(mm != null)
			{
				monitor.setTaskName("Preparing Measurement " + mm.getName());
				converterList.add(new MeasurementCSVConverter(mm, delimiter, Activator.CR, getDecimalSeparator()));
			}
			monitor.worked(1);
			if (monitor.isCanceled())
				return converterList;
		}
		
		monitor.done();
		return converterList;
	}


	private String getFullFilePath(String filename)
	{
		// E.g. destination "/data/out" and identifier "run1" give "/data/out/run1.csv" with the
		// platform's separators.
		IPath fullPath = path.append(filename + ".csv");
		return fullPath.toOSString();
	}
	
	
	private boolean allowedToWrite(String fullpath)
	{
		File targetFile = new File(fullpath);

		// An existing file that cannot be written is logged and skipped whatever the overwrite
		// state.
		if(targetFile.exists() && !targetFile.canWrite())
		{
			Log.logger(this).error("Error exporting CSV. Cannot overwrite file: " + targetFile.getAbsolutePath());
			return false;
		}

		// For existing files, NONE skips, NOT_SET asks and ALL writes; a missing file is always
		// written. If the first existing file is answered with ALL, later existing files are
		// written without asking.
		if(targetFile.exists() && overwriteState == OVERWRITE_NONE)
			return false;
		else if(targetFile.exists() && overwriteState == OVERWRITE_NOT_SET)
			return askUserOverwrite(fullpath);
		else
			return true;
	}
	
	
	private boolean askUserOverwrite(String fullpath)
	{
		String overwriteAnswer = overwriteCallback.queryOverwrite(fullpath);
		switch (overwriteAnswer)
		{
			case IOverwriteQuery.YES:
				return true;
			case IOverwriteQuery.NO:
				return false;
			case IOverwriteQuery.CANCEL:
				// Cancel leaves run as an exception instead of a returned status.
				throw new OperationCanceledException();
			case IOverwriteQuery.ALL:
				overwriteState = OVERWRITE_ALL;
				return true;
			case IOverwriteQuery.NO_ALL:
				overwriteState = OVERWRITE_NONE;
				return false;
			default:
				throw new OperationCanceledException();
		}
	}
	
	
	/**
	 * Follows the JVM's default locale, so a German locale writes 1.5 as "1,5" while an English
	 * one writes "1.5".
	 */
	protected static String getDecimalSeparator()
	{
		return String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
	}

	
	public void setOverwriteFiles(boolean value)
	{
		// Passing false returns to asking per file, which also clears an earlier no-to-all answer.
		if(value)
			this.overwriteState = OVERWRITE_ALL;
		else
			this.overwriteState = OVERWRITE_NOT_SET;
	}


	/**
	 * Sets the delimiter used for the file
	 */
	public void setDelimiter(String delimiter)
	{
		// Null or empty keeps the current delimiter, ";" by default.
		if(delimiter != null && !delimiter.equals(""))
			this.delimiter = delimiter;
	}

	
}
