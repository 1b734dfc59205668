package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.datamodel.Signal;
import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.datamodel.Signalview;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * This class is a {@link BaseReportModelBrowserAction}. An action to easy create a new {@link Measureview}.
 * This action can be found within the {@link ReportExplorerView}.
 */
public class NewMeasureViewAction extends BaseReportModelBrowserAction {

	
	/**
	 * The ReportExplorerView.
	 */
	private final ReportExplorerView view;
	
	
	/**
	 * Default Constructor.
	 * 
	 * @param window The IWorkbenchWindow.
	 * @param view The ReportExplorerView.
	 */
	public NewMeasureViewAction(IWorkbenchWindow window, ReportExplorerView view) {
		super(window);
		this.view = view;
		this.setText("MeasureView");
		setEnabled(false);
		this.setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/newmeasureview_wiz.gif"));
	}
	

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// Needs a non-null selection; setEnableState only enables the action when a Measuredata or
		// Measurement leads a non-empty selection.
		final Object obj = selection.getFirstElement();
		
		if (obj instanceof Measuredata || obj instanceof Measurement) {
			// "obj" can be a Measuredata or a Measurement, both implement "ReportModelEntity".
			ReportModelEntity entity = (ReportModelEntity)selection.getFirstElement();
			
			// The validator loads the existing Measureview labels once, when it is built, and
			// checks input against that snapshot.
			IInputValidator validator = new MeasureviewNamesInputValidator(entity);
			
			// Show a dialog where user has to enter a name for the new Measureview.
			final InputDialog dlg = new InputDialog( window.getShell(),
												     "Create new Measureview",
												     "Please enter a name for the new Measureview:",
												     null,
												     validator);
			// InputDialog keeps OK disabled while the validator returns a message, so OK is only
			// possible for text the validator accepts as typed.
			final int ret = dlg.open();
			
			// If no value could be retrived, return.
			if (ret != Window.OK) {
				return;
			}
			
			// Trim value from dialog.
			final String name = dlg.getValue().trim();
			
			// Perform the creation.
			createMeasureview(entity, name);
			
			view.refresh();
		}
	}
	
	/**
	 * This method will perform the creation of a new {@link Measureview}.
	 * 
	 * @param source One {@link ReportModelEntity}. I am not sure, wether this one is only used to retrive the 
	 * 		               {@link DbConnection} or if we should use it differently. So this has to be decided.
	 * @param name The name for the new {@link Measureview}.
	 */
	private static void createMeasureview(ReportModelEntity source, String name) {
		// Closing is left to the finally block, so the session is closed whether the commit
		// succeeds or an exception is thrown.
		DbSession session = source.getDbConnection().createSession();
		session.setAutoCloseAtCommit(false);
		try {
			session.beginTransaction();
			// New objects are attached to the copy reloaded into this session, not to the object
			// from the selection.
			ReportModelEntity entity = source.reload(session);
			
			/*
			 * Create Measureview
			 */
			Measureview measureView = new Measureview();
			measureView.setName(name);
			// A new view starts hidden from the report, with a single system and no legend.
			measureView.setShowInReport(Boolean.FALSE);
			measureView.setShowMultipleSystems(Boolean.FALSE);
			measureView.setShowLegend(Boolean.FALSE);
			if (entity instanceof Measuredata) {
				measureView.setMeasuredata((Measuredata)entity);
			} else if (entity instanceof Measurement) {
				measureView.setMeasurement((Measurement)entity);
			}
			// The view is saved before the signal systems and signal views saved below, which
			// refer to it.
			session.save(measureView);
			if (entity instanceof Measuredata) {
				((Measuredata)entity).addMeasureview(measureView);
			} else if (entity instanceof Measurement) {
				((Measurement)entity).getMeasureviews().add(measureView);
			}
			
			/*
			 * A new Measureview should always have two SIGNALSYSTEMS initialized.
			 */
			Signalsystem xAxis = new Signalsystem();
			// The names "xAxis" and "yAxis1" are the two systems every new view gets; signals are
			// assigned to them below.
			xAxis.setSystem("xAxis");
			xAxis.setMeasureview(measureView);
			session.save(xAxis);
			measureView.addSignalsystem(xAxis);
			
			Signalsystem Y_1_1 = new Signalsystem();
			Y_1_1.setSystem("yAxis1");
			Y_1_1.setMeasureview(measureView);
			session.save(Y_1_1);
			measureView.addSignalsystem(Y_1_1);
			
			/*
			 * Moreover, we add all Signals to SIGNALVIEW.
			 */
			Collection<Signal> signals = new HashSet<Signal>(0);
			// Stays an empty set if the entity is neither type, and then no signal views are
			// created.
			if(entity instanceof Measuredata) {
				signals = ((Measuredata)entity).getSignals();
			} else if(entity instanceof Measurement) {
				signals = ((Measurement)entity).getSignals();
			}
			for (Signal signal : signals) {
				// Only a signal labelled exactly "xAxis" is enabled and placed on the x system;
				// all others go, disabled, onto "yAxis1". E.g. signals "xAxis", "speed", "rpm"
				// give one enabled view on xAxis and two disabled ones on yAxis1.
				if (signal.getLabel().equals("xAxis")) {
					Signalview signalview = new Signalview();
					signalview.setSignal(signal);
					signalview.setEnable(Boolean.TRUE);
					signalview.setSignalsystem(xAxis);
					session.save(signalview);
				} else {
					Signalview signalview = new Signalview();
					signalview.setSignal(signal);
					signalview.setEnable(Boolean.FALSE);
					signalview.setSignalsystem(Y_1_1);
					session.save(signalview);
				}
			}
			
			session.commitTransaction();
		} finally {
			session.close();
		}
	}

	
	/**
	 * @see org.eclipse.ui.actions.BaseSelectionListenerAction#setEnableState()
	 */
	@Override
	protected void setEnableState() {
		// Disabled first, so only a Measuredata or Measurement at the head of the selection
		// reaches the base class check.
		setEnabled(false);
		// This Action should only be active, if a Measuredata or a Measurement is selected.
		if(selection !=null && !selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			if (obj instanceof Measuredata || obj instanceof Measurement) {
				super.setEnableState();
			}
			
		}
	}
	
	
	/**
	 * This class is only be used inside NewMeasureviewAction. It implements IInputValidator, which is necessary 
	 * to show InputDialog for this action. 
	 * This class checks wether used input is unique in regard to existing names of Measureviews.
	 */
	private static class MeasureviewNamesInputValidator implements IInputValidator {

		/**
		 * This field holds a List of Strings, wich refers to names of a given entity - Measuredata or Measurement.
		 */
		private List<String> names;
		
		
		/**
		 * Default constructor.
		 * 
		 * @param entity One {@link ReportModelEntity}.
		 */
		public MeasureviewNamesInputValidator(ReportModelEntity entity) {
			// Names are captured once here; views created after the dialog opens are not seen.
			this.names = fillMeasureViewNames(entity);
		}
		
	    /**
	     * @see org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String)
	     */
	    @Override
	    public String isValid(String newText) {
	        // Check if name is empty...
	    	if (newText != null && !newText.equals("")) {
	    		
	    		// Check if name already exists...
	    		for (String n : names) {
					// The comparison is exact and case-sensitive, on the text as typed, while
					// run() trims the name before saving.
					if (n.equals(newText)) {
						return "Name must be unique. A Measureview with the given name already exists.";
					}
				}
	    		// Otherwise return null to indicate correct input.
		        return null;
	    	}
	    	
	    	// Reached for both null and the empty string.
	    	return "Name must not be empty.";
	    }
		
		/**
		 * This method retrieves all names of used Measureviews from one ReportModelEntity.
		 * 
		 * @param source The {@link ReportModelEntity}, or more specific the related {@link DbConnection}.
		 * @return List of Strings.
		 */
		private static List<String> fillMeasureViewNames(ReportModelEntity source) {
			List<String> namesList = new ArrayList<String>();
			DbSession session = source.getDbConnection().createSession();
			session.setAutoFlushAtCommit(false);
			try {
				session.beginTransaction();
				ReportModelEntity entity = source.reload(session);
				
				Collection<Measureview> views = new ArrayList<Measureview>();
				if (entity instanceof Measuredata) {
					views = ((Measuredata)entity).getMeasureviews();
				} else if (entity instanceof Measurement) {
					views = ((Measurement)entity).getMeasureviews();
				}
				
				for (Measureview v : views) {
					// Uniqueness is checked against the adapter label of each view, not a stored
					// name field.
					IWorkbenchAdapter adapter = Platform.getAdapterManager().getAdapter(v, IWorkbenchAdapter.class);
					namesList.add(adapter.getLabel(v));
				}
			} finally {
				// This transaction only reads; it is committed in the finally block whether or not
				// the loop completed.
				session.commitTransaction();
			}
			return namesList;
		}
	}
}
