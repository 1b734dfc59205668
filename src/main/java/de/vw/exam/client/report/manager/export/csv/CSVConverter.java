package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.utilities.util.log.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * 
 * This is a general converter to CSV.
 * Extend this class to define how to get the signal names and data.
 *
 */
public abstract class CSVConverter
{
	private String csvDelimiter;
	private String newLine;
	private String decimalSep;
	
	
	public CSVConverter(String csvDelimiter, String newLine, String decimalSep)
	{
		this.csvDelimiter = csvDelimiter;
		this.newLine = newLine;
		this.decimalSep = decimalSep;
	}

	
	/**
	 * Return a list of file identifiers that should be exported
	 */
	public abstract List<String> getFiles();
	
	
	/**
	 * Return all signal names for a file
	 */
	protected abstract List<String> getSignalNames(String file);
	
	
	/**
	 * Return all data lines from a file
	 */
	protected abstract List<double[]> getLines(String file);
	
	
	/**
	 * If the converting is done, close the stream
	 */
	protected abstract void close();
	
	
	/**
	 * Convert the given file to CSV
	 * 
	 * @throws IOException when the file cannot be opened or written
	 */
	public void convert(String file, String fullPath, IProgressMonitor monitor) throws IOException
	{
		// Work is one unit for the header plus one per data line.
		List<String> signalNames = getSignalNames(file);
		List<double[]> lines = getLines(file);

		// Write into the given file
		monitor.beginTask("Exporting " + file + " to " + fullPath, lines.size() + 1);
		// Uses the platform default charset. Failures are logged and rethrown; a partly written
		// file can remain.
		try(Writer out =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fullPath)));)
		{
			writeFile(signalNames, lines, out, monitor);
		}
		catch (Throwable e)
		{
			Log.logger(this).error("Unable to export CSV " + fullPath + ". " + e.getMessage(), e);
			throw e;
		}
		monitor.worked(lines.size()+1);
		monitor.done();
	}
	
	
	
	private void writeFile(List<String> signalNames, List<double[]> lines, Writer out, IProgressMonitor monitor) throws IOException
	{
		for (int i = 0; i < signalNames.size(); i++)
		{
			String name = signalNames.get(i);
			// The delimiter is stripped from names, so "a;b" becomes "ab" with ";". This keeps one
			// header column per signal.
			name = name.replace(csvDelimiter, "");
			out.write(name);
			if (i != signalNames.size() - 1)
				out.write(csvDelimiter);
		}
		out.write(newLine);
		monitor.worked(1);
		
		// Rows are written as they are, with no padding to the header width.
		for (double[] line : lines)
		{
			for (int i = 0; i < line.length; i++)
			{
				String value = String.valueOf(line[i]);
				// String.valueOf always uses '.', so with decimalSep "," the value 1.5 is written
				// as 1,5. Exponent forms such as 1.0E-4 keep their "E".
				value = value.replace(".", decimalSep);
				out.write(value);
				if (i != line.length - 1)
					out.write(csvDelimiter);
			}
			out.write(newLine);
			monitor.worked(1);
		}
	}
}
