/*
 * Builds the columns of a statistics table whose rows are ProjectReportStatistic objects, and
 * loads those rows from a project's database. Each create...Column method adds one column to the
 * given TableViewer, registers a TableColumnSorter for it in sorterMap and installs a label
 * provider that reads one value from the row. activateSorting later finds the sorter by its
 * column, so a column has to be built through these methods before its sorting can be switched on.
 * getInput opens a session, reads the reports of the root or given project and hands them to
 * wrapReports, which wraps each report as a row. hookContextMenu offers actions for the selected
 * rows, and dispose releases the four cell colours shared by the label providers.
 */
package de.vw.exam.client.report.manager.view.properties.statistics;

import de.vw.exam.client.common.ui.viewer.TableColumnSorter;
import de.vw.exam.client.report.common.labelprovider.ValuationImageDecorator;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.IStatisticObject;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.properties.AbstractBasePropertySection;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.databinding.viewers.ObservableMapCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractReportStatisticsSection extends AbstractBasePropertySection {

	/**
	 * Background colours shared by the label providers of the error, fail, open and pass columns.
	 * The number and percentage column of a kind use the same colour. They are created once per
	 * section instance and released in dispose.
	 */
	protected final Color errorColor = new Color(null, 255, 160, 122);
	protected final Color failColor = new Color(null, 199, 111, 111);
	protected final Color openColor = new Color(null, 255, 255, 160);
	protected final Color passColor = new Color(null, 154, 255, 154);
	
	/**
	 * Maps each column built by the create methods to its sorter. A column created by any other
	 * means has no entry here.
	 */
	private Map<TableViewerColumn, TableColumnSorter> sorterMap = new HashMap<TableViewerColumn, TableColumnSorter>();
	
	/**
	 * Activates table sorting for the specified column
	 * 
	 * @param column the table column
	 * @param order the sort order
	 */
	protected void activateSorting(TableViewerColumn column, int order) {
		// A column without a registered sorter is skipped silently instead of raising an error.
		TableColumnSorter sorter = sorterMap.get(column);
		if (sorter != null) {
			sorter.activate(order);
		}
	}
	
	/**
	 * Creates the report column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createReportColumn(TableViewer viewer, IObservableMap value) {
		// The report column is much wider (450 pixels) than the 40-pixel count columns because it
		// shows the report name together with an icon.
		TableViewerColumn reportColumn = new TableViewerColumn(viewer, SWT.NONE);
		reportColumn.getColumn().setWidth(450);
		reportColumn.getColumn().setText("Report");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, reportColumn.getColumn()) {

			// Orders rows by report name with String.compareTo, which is case-sensitive: "Zeta"
			// sorts before "alpha" because upper-case letters come first.
			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				String r1 = ((ProjectReportStatistic)e1).getName();
				String r2 = ((ProjectReportStatistic)e2).getName();
				return r1.compareTo(r2);
			}
			
		};
		// This registration is what lets activateSorting switch on sorting for this column later.
		sorterMap.put(reportColumn, sorter);
		reportColumn.getColumn().setMoveable(true);
		reportColumn.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				// The superclass update runs first, so the text and image set below replace
				// whatever it wrote from the observable map.
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(statistic.getName());
				// The icon is derived from the wrapped Report by ValuationImageDecorator rather
				// than from the map value.
				Image img = ValuationImageDecorator.getDecoratedImage(statistic.getReport());
				cell.setImage(img);
			}
			
		});
		return  reportColumn;
	}
	
	/**
	 * Creates the column to show the number of tests of the report
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createNumberOfTestsColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(40);
		column.getColumn().setText("#");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				int i1 = ((ProjectReportStatistic)e1).getTests();
				int i2 = ((ProjectReportStatistic)e2).getTests();
				// Three-way comparison without subtraction, so large counts cannot overflow. For
				// example, 3 against 7 gives -1, 7 against 7 gives 0, and 9 against 7 gives 1.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getTests()));
			}
			
		});
		return column;
	}

	/**
	 * Creates the number of error column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createErrorNumberColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(40);
		// The header is an icon loaded through the plug-in Activator, while the matching
		// percentage column next to it uses the text "%".
		column.getColumn().setImage(Activator.getDefault().getImage("icons/obj16/subtest_error.gif"));
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				int i1 = ((ProjectReportStatistic)e1).getError();
				int i2 = ((ProjectReportStatistic)e2).getError();
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getError()));
				// The background is set on every update, so error cells always show errorColor.
				cell.setBackground(errorColor);
			}
			
		});
		return column;
	}
	
	/**
	 * Creates the error percentage column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createErrorPercentColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(40);
		column.getColumn().setText("%");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				double i1 = ((ProjectReportStatistic)e1).getErrorpercentage();
				double i2 = ((ProjectReportStatistic)e2).getErrorpercentage();
				// The doubles are compared with < and ==. A NaN value is neither smaller than nor
				// equal to anything, so it yields 1 against any other value.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				// String.valueOf prints the double in Java's default form with no rounding here.
				// For example, 12.5 stays "12.5" and 100.0/3 becomes "33.333333333333336".
				cell.setText(String.valueOf(statistic.getErrorpercentage()));
				cell.setBackground(errorColor);
			}
			
		});
		return column;
	}

	/**
	 * Creates the number of fail column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createFailNumberColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(40);
		column.getColumn().setImage(Activator.getDefault().getImage("icons/obj16/subtest_fail.gif"));
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				int i1 = ((ProjectReportStatistic)e1).getFail();
				int i2 = ((ProjectReportStatistic)e2).getFail();
				// Same three-way comparison as the other count columns, applied to the fail count.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getFail()));
				// Fail cells always get failColor, set anew on every update.
				cell.setBackground(failColor);
			}
			
		});
		return column;
	}

	/**
	 * Creates the fail percentage column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createFailPercentColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(40);
		column.getColumn().setText("%");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				double i1 = ((ProjectReportStatistic)e1).getFailpercentage();
				double i2 = ((ProjectReportStatistic)e2).getFailpercentage();
				// Fail percentages are compared like the error percentages, with the same NaN
				// behaviour.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getFailpercentage()));
				cell.setBackground(failColor);
			}
			
		});
		return column;
	}
	
	/**
	 * Creates the number of open column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createOpenNumberColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(40);
		column.getColumn().setImage(Activator.getDefault().getImage("icons/obj16/subtest_open.gif"));
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				int i1 = ((ProjectReportStatistic)e1).getOpen();
				int i2 = ((ProjectReportStatistic)e2).getOpen();
				// Same three-way comparison, applied to the open count.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getOpen()));
				// Open cells always get openColor, set anew on every update.
				cell.setBackground(openColor);
			}
			
		});
		return column;
	}

	/**
	 * Creates the open percentage column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createOpenPercentColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(40);
		column.getColumn().setText("%");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				double i1 = ((ProjectReportStatistic)e1).getOpenpercentage();
				double i2 = ((ProjectReportStatistic)e2).getOpenpercentage();
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getOpenpercentage()));
				cell.setBackground(openColor);
			}
			
		});
		return column;
	}
	
	/**
	 * Creates the number of pass column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createPassNumberColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, 5);
		column.getColumn().setWidth(40);
		column.getColumn().setImage(Activator.getDefault().getImage("icons/obj16/subtest_pass.gif"));
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				int i1 = ((ProjectReportStatistic)e1).getPass();
				int i2 = ((ProjectReportStatistic)e2).getPass();
				// Same three-way comparison, applied to the pass count.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getPass()));
				// Pass cells always get passColor, set anew on every update.
				cell.setBackground(passColor);
			}
			
		});
		return column;
	}

	/**
	 * Creates percentage of passes column
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createpassPercentColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, 5);
		column.getColumn().setWidth(40);
		column.getColumn().setText("%");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				double i1 = ((ProjectReportStatistic)e1).getPasspercentage();
				double i2 = ((ProjectReportStatistic)e2).getPasspercentage();
				// Pass percentages are compared like the other percentage columns.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getPasspercentage()));
				cell.setBackground(passColor);
			}
			
		});
		return column;
	}

	/**
	 * Creates the column to show the number of exceptions
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createExceptionsColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(30);
		// Unlike the status count columns, this one shows both an icon and the text "Exceptions"
		// in its 30-pixel header.
		column.getColumn().setImage(Activator.getDefault().getImage("icons/view16/error_log_view.gif"));
		column.getColumn().setText("Exceptions");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				int i1 = ((ProjectReportStatistic)e1).getExceptions();
				int i2 = ((ProjectReportStatistic)e2).getExceptions();
				// Same three-way comparison, applied to the exception count.
				return (i1 < i2 ? -1 : (i1 == i2 ? 0 : 1));
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getExceptions()));
			}
			
		});
		return column;
	}
	
	/**
	 * Creates the column to show the test duration
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @return the column
	 */
	protected TableViewerColumn createDurationColumn(TableViewer viewer, IObservableMap value) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(80);
		column.getColumn().setText("Duration");
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				String d1 = ((ProjectReportStatistic)e1).getDuration();
				String d2 = ((ProjectReportStatistic)e2).getDuration();
				// Durations are compared as text, so the order follows character order. For
				// example, "10" sorts before "9".
				return d1.compareTo(d2);
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				// getDuration returns a String, so String.valueOf turns a null duration into the
				// text "null" instead of throwing.
				cell.setText(String.valueOf(statistic.getDuration()));
			}
			
		});
		return column;
	}
	
	/**
	 * Creates the column to show the time of the report
	 * 
	 * @param viewer the table viewer
	 * @param value the observable map
	 * @param label the label of the column
	 * @return the column
	 */
	protected TableViewerColumn createTimeColumn(TableViewer viewer, IObservableMap value, String label) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setWidth(130);
		column.getColumn().setText(label);
		// Sorting
		TableColumnSorter sorter = new TableColumnSorter(viewer, column.getColumn()) {

			public int doCompare(Viewer tableViewer, Object e1, Object e2) {
				// Sorting reads the Date of the wrapped Report, while the cell text below comes
				// from the statistic's own getTime.
				Date d1 = ((ProjectReportStatistic)e1).getReport().getTime();
				Date d2 = ((ProjectReportStatistic)e2).getReport().getTime();
				return d1.compareTo(d2);
			}
			
		};
		sorterMap.put(column, sorter);
		column.getColumn().setMoveable(true);
		column.setLabelProvider(new ObservableMapCellLabelProvider(value) {

			@Override
			public void update(ViewerCell cell) {
				super.update(cell);
				ProjectReportStatistic statistic = (ProjectReportStatistic)cell.getElement();
				cell.setText(String.valueOf(statistic.getTime()));
			}
			
		});
		return column;
	}
	
	/**
	 * Both sync hooks are left empty. The rows come from getInput and are drawn by the label
	 * providers, not by these callbacks.
	 */
	@Override
	public void synchWidgetsToModel(TypedEvent e) {
		// Nothing to do
	}

	@Override
	public void synchModelToWidgets() {
		// Nothing to do
	}

	
	
	/**
	 * Returns the input for the table viewer
	 * @param inputElement the input element
	 * @return the input
	 */
	protected List<IStatisticObject> getInput(Object inputElement) {
		// Two kinds of input are handled. An IReportProject is converted to a workspace project
		// whose database holds the root Project; a Project is read again in its own session. Other
		// input, a closed project, a null or failed connection, a missing root project and any
		// Throwable caught below all end in a zero-capacity empty list.
		if (inputElement instanceof IReportProject) {
			// Getting the root project element from the database
			IProject project = ((IReportProject)inputElement).convert();
			// Returns early for a closed project, before any database connection is requested.
			if(!ProjectHelper.isOpen(project))
				return new ArrayList<IStatisticObject>(0);
			try {
				DbConnection connection = DbFactory.getDbConnection(project);
				// A null connection, or one reporting an error state, skips the read and falls
				// through to the empty result.
				if(connection != null && !connection.isInError()) {
					DbSession session = connection.createSession();
					// Auto-flush at commit is switched off before the transaction starts. This
					// block only reads from the session.
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					try {
						Project proj = ProjectHome.getRootProject(session);
						if (proj != null) {
							Set<Report> reportset = proj.getReports();
							// The reports are wrapped while the transaction is still open. The
							// commit in the finally block runs after wrapReports has returned.
							return wrapReports(reportset);
						}
					} finally {
						// The commit runs on every exit from the inner try, including a null root
						// project and an exception, so the transaction is always ended.
						session.commitTransaction();
					}
				}
			} catch (Throwable e) {
				String msg = "Error getting all reports of the selected project";
				// The error is logged and not rethrown, so the method falls through to the empty
				// list at the end.
				Log.logger(this).error(msg, e);
			}
		} else if (inputElement instanceof Project) {
			Project proj = (Project)inputElement;
			// In this branch the session comes from the project's own connection, not from
			// DbFactory.
			DbSession session =  proj.getDbConnection().createSession();
			try {
				try {
					session.setAutoFlushAtCommit(false);
					session.beginTransaction();
					// The project is read again through this session, and the returned instance
					// replaces the local reference before its reports are read.
					proj = proj.reload(session);
					Set<Report> rval = proj.getReports();
					return wrapReports(rval);
				} finally {
					session.commitTransaction();
				}
			} catch (Throwable e) {
				String msg = "Error getting all reports of the selected project";
				Log.logger(this).error(msg, e);
			}
		}
		return new ArrayList<IStatisticObject>(0);
	}
	
	/**
	 * Wraps each report in one ProjectReportStatistic, keeping the collection's iteration order;
	 * the column sorters can reorder the rows afterwards. An empty collection gives an empty list.
	 */
	protected List<IStatisticObject> wrapReports(Collection<Report> reports) {
		List<IStatisticObject> result = new ArrayList<IStatisticObject>();
		for(Report report : reports) {
			result.add(new ProjectReportStatistic(report));
		}
		return result;
	}

	/**
	 * Creates the context menu
	 */
	protected void hookContextMenu(final Viewer viewer) {
		MenuManager menuMgr = new MenuManager();
		// Clearing the menu before each showing lets the listener rebuild it from the current
		// selection every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();
				// The menu stays empty unless the first selected element is a statistic row.
				if (sel != null && sel.getFirstElement() instanceof ProjectReportStatistic) {
					// Showing the report in the model browser is offered only for a single
					// selection. The export actions receive the whole selection, so they also work
					// on several rows.
					if (sel.size() == 1) {
						Report report = ((ProjectReportStatistic)sel.getFirstElement()).getReport();
						manager.add(new ShowInReportModelBrowserAction(report));
					}
					MenuManager exportSubMenu = new MenuManager("Export");
					exportSubMenu.add(new ExportPDFAction(sel));
					exportSubMenu.add(new ExportXMLAction(sel));
					manager.add(exportSubMenu);
				}
			}
		});
		// The menu is created once and attached to the viewer's control. Its items are filled in
		// anew by the listener each time it opens.
		viewer.getControl().setMenu(menuMgr.createContextMenu(viewer.getControl()));
	}
	
	@Override
	public void dispose() {
		// The four colours were created by this section, so it disposes them before handing on to
		// the parent's dispose.
		errorColor.dispose();
		failColor.dispose();
		openColor.dispose();
		passColor.dispose();
		super.dispose();
	}
}
