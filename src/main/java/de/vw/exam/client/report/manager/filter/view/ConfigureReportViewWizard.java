/*
 * Runs a two-page wizard that either builds a new ReportView, when it is constructed with a null
 * view, or edits the given view in place. addPages creates the name/description page, which checks
 * input with the supplied validator, and the entry-selection page. Both pages receive the same
 * view and banner image. performFinish copies the values of both pages into the view, and the
 * caller then reads the result through getReportView.
 */
package de.vw.exam.client.report.manager.filter.view;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizard;
import de.vw.exam.client.utilities.util.log.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;

public class ConfigureReportViewWizard extends AbstractReportmanagerWizard {
	
	protected ConfigureReportViewWizardPage generalPage;
	/**
	 * Stays null until addPages runs, so performFinish must only run after the pages exist.
	 */
	protected SelectEntriesReportViewWizardPage selectPage = null;
	private final IInputValidator validator;
	/**
	 * Null means create mode; performFinish then replaces it with a new instance, while in edit
	 * mode the caller's object is changed directly.
	 */
	protected ReportView view;
	private final Report report;
	
	public ConfigureReportViewWizard(Report report, ReportView view, IInputValidator validator) {
		super();
		this.report = report;
		this.view = view;
		this.validator = validator;
		// Needed because performFinish runs its work through the container and hands that monitor
		// to the selection page.
		setNeedsProgressMonitor(true);
	}
	
	@Override
	public void createPageControls(Composite pageContainer) {
		// nothing to do..
	}
	
	@Override
	public void addPages() {
		if (view == null) {
			setWindowTitle("Create a new Report View");
		} else {
			setWindowTitle("Configure a Report View");
		}
		
		ImageDescriptor descr =  Activator.getDefault().getImageDescriptor("icons/wizban/report_view_wizban.png");
		generalPage = new ConfigureReportViewWizardPage("Report View", "Report View", descr, view, validator);
		selectPage = new SelectEntriesReportViewWizardPage("Report View", "Report View", descr, view, report);
		
		addPage(generalPage);
		addPage(selectPage);
		
		helpID = "de.vw.exam.client.assistance.help." + getClass().getSimpleName();
	}
	
	public boolean performFinish() {
		try {
			// Runs in the UI thread (fork false) and cannot be cancelled, which lets the runnable
			// read the pages' SWT widgets directly.
			getContainer().run(false, false, new IRunnableWithProgress() {
				
				public void run(IProgressMonitor monitor) {
					if (view == null) {
						view = new ReportView(generalPage.getViewName());
					} else {
						view.setName(generalPage.getViewName());
					}
					view.setDescription(generalPage.getViewDescription());
					
					List<ReportViewEntryType> filteredEntities =
						selectPage.getFilteredEntries(SubMonitor.convert(monitor));
					
					// A null result keeps the existing entries; a newly created view keeps the
					// empty list from its constructor.
					if (filteredEntities != null) {
						view.setFilteredEntities(filteredEntities);
					}
				}
				
			});
		}
		catch (InvocationTargetException ite) {
			// Failures are only logged, and the method still returns true, so the wizard closes
			// even if the view was only partly updated.
			Log.logger(this).error(ite.getMessage(), ite);
		}
		catch (InterruptedException ie) {
			Log.logger(this).error(ie.getMessage(), ie);
		}
		
		return true;
	}
	
	public ReportView getReportView() {
		return view;
	}

}
