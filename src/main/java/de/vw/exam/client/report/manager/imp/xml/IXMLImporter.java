package de.vw.exam.client.report.manager.imp.xml;

import de.vw.exam.client.report.datamodel.Report;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Import der Daten aus dem XML-File in die Datenbank.
 */
public interface IXMLImporter {

	/**
	 * Importiert einen Report
	 * @param mon
	 * @return Return den importierten Report
	 */
	public abstract Report importReport(IProgressMonitor mon);
	
	/**
	 * Fuegt eine Exception der Liste der importierten Fehler hinzu
	 * @param t Hinzuzufuegende Ausnahme
	 */
	public abstract void addException(Throwable t);
	
	/**
	 * @return Liefert eine List aller waehrend des Imports angefallenen Ausnahmen
	 */
	public abstract List<Throwable> getExceptions();

}
