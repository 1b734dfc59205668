package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Path;

/**
 * Shared base for XML importers: holds the target project, the report file and its directory, and
 * collects the exceptions raised during an import.
 */
public abstract class AbstractXMLImport implements IXMLImporter {
	/**
	 * Name des temporaeren Dateinamens fuer den Teilprozess der Komprimierung der Dateien fuer die Datenbank.
	 */
	protected static final String ZIP_TEMP_FILE = "File.gz"; //$NON-NLS-1$
	
	/**
	 * Das Projekt in das der Importer die Daten schreibt.
	 */
	protected Project project = null;
	
	/**
	 * Path to the directory containing the xml file
	 */
	protected final Path path;
	
	/**
	 * Das Reportfile
	 */
	protected final File reportFile;

	/**
	 * Das Report-Objekt.
	 */
	protected Report report;
	
	/**
	 * Running counter that gives each imported group and test a serialize value in visiting order;
	 * it is never reset by these classes.
	 */
	protected int serialize = 0;
	
	protected List<Throwable> exceptions = new ArrayList<Throwable>();
	
	public AbstractXMLImport(Project project, String reportFile){
		this.project = project;
		this.reportFile = new File(reportFile);
		// Directory of the report file; attachments, measure files and logs are resolved against
		// it.
		path = new Path(new File(reportFile).getParent());
	}
	
	@Override
	public void addException(Throwable t){
		this.exceptions.add(t);
	}
	
	@Override
	public List<Throwable> getExceptions(){
		return exceptions;
	}
	
}
