/*
 * Builds a sortable, seven-column tree of valuation-history entries that can sit either in a
 * tabbed Properties page or in a managed-form editor page, and opens the affected test or subtest
 * in the Report Explorer on double-click. Both constructors build the surrounding form, store the
 * caller's content provider and then call createValuationHistoryTree, which creates the viewer,
 * columns, sorters and the double-click handler. Rows are ValuationHistory entries or
 * ValuationHistoryGroup headers. Each column has a nested label provider and a nested sorter.
 * Group rows show text only in the Test column, and most sorters treat any pair involving a group
 * as equal.
 */
package de.vw.exam.client.report.manager.controls;

import de.vw.exam.client.common.ui.commands.DisplayHelpAction;
import de.vw.exam.client.common.ui.viewer.TreeColumnSorter;
import de.vw.exam.client.report.common.labelprovider.ValuationImageDecorator;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.editors.page.valuationhistory.ValuationHistoryGroup;
import de.vw.exam.client.report.manager.editors.page.valuationhistory.ValuationHistoryPage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.report.manager.view.properties.ValuationHistoryPropertySection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Wraps a TreeViewer rather than extending it; callers reach the viewer through getViewer and
 * repaint it through refresh.
 */
public class ValuationHistoryControl {

	/**
	 * Used both as the form heading and, in the Properties variant, as the section title.
	 */
	public static final String TITLE = "Valuation History";
	
	/**
	 * Boolean var, that determines whether the test name should be displayed as
	 * the first column in the tree viewer or not.
	 */
	private boolean setTestNameAsFirstColumn;

	/**
	 * Assigned only in createValuationHistoryTree, so refresh and getViewer need one of the
	 * constructors to have finished.
	 */
	private TreeViewer treeViewer;
	
	/**
	 * Must be set before createValuationHistoryTree runs, because that method hands it to the
	 * viewer; both constructors assign it first.
	 */
	private ITreeContentProvider provider;

	/**
	 * Shown as the section description in the Properties-view variant only.
	 */
	private static final String CONTROL_DESCRIPTION = "History of all changes to the valuation of this Test or one of its Subtests";

	/**
	 * Column header texts; createValuationHistoryTree creates the columns in the order Date, User,
	 * Test, Subtest, Old valuation, Comment, New valuation.
	 */
	private static final String COMMENT_COLUMN_LABEL = "Comment";
	private static final String TEST_COLUMN_LABEL = "Test";
	private static final String SUBTEST_COLUMN_LABEL = "Subtest";
	private static final String USERNAME_COLUMN_LABEL = "User";
	private static final String OLD_VALUATION_COLUMN_LABEL = "Old valuation";
	private static final String NEW_VALUATION_COLUMN_LABEL = "New valuation";
	private static final String DATE_COLUMN_LABEL = "Date";
	
	
	/**
	 * The constructor used for displaying the content as part of the Properties
	 * view.
	 *
	 * @param parentForm
	 *            the composite to create the form widgets on
	 */
	public ValuationHistoryControl(final Composite parentForm, final ITreeContentProvider contentProvider,  final boolean setTestNameAsFirstColumn) {
		// Stored before the tree is built, because createValuationHistoryTree reads it to decide
		// the column order.
		this.setTestNameAsFirstColumn = setTestNameAsFirstColumn;
		this.provider = contentProvider;
		// A fresh tabbed-property widget factory styles the form, section and client composite to
		// match the Properties view.
		final TabbedPropertySheetWidgetFactory factory = new TabbedPropertySheetWidgetFactory();
        final Form form = factory.createForm(parentForm);
        form.setText(TITLE);
        final GridLayout layout = new GridLayout();
        form.getBody().setLayout(layout);
        addHelpActionToToolBarManager(form, ValuationHistoryPropertySection.class);
        form.setImage(Activator.getDefault().getImage("icons/obj16/history.gif"));
        form.updateToolBar();
        
        // An expanded section with a title bar holds the tree; its GridData grabs both directions
        // so the tree can fill the page.
        final Section sect = factory.createSection(form.getBody(),
                ExpandableComposite.EXPANDED | ExpandableComposite.TITLE_BAR);
        sect.setText(TITLE);
        sect.setDescription(CONTROL_DESCRIPTION);
        sect.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final Composite clientArea = factory.createComposite(sect);
        clientArea.setLayout(new GridLayout());
        sect.setClient(clientArea);
    
        final GridLayout gl = new GridLayout();
        layout.numColumns = 2;
        clientArea.setLayout(gl);
        clientArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        factory.paintBordersFor(clientArea);
        
        // Passing the factory as a FormToolkit works because the tabbed-property widget factory is
        // a FormToolkit subclass.
        createValuationHistoryTree(clientArea, factory);
	}

	/**
	 * Editor-page variant: it reuses the managed form and its toolkit, and links the help button
	 * to the ValuationHistoryPage context instead of the property-section one.
	 */
	public ValuationHistoryControl(final IManagedForm managedForm, final ITreeContentProvider contentProvider, final boolean setTestNameAsFirstColumn) {
		this.setTestNameAsFirstColumn = setTestNameAsFirstColumn;
		final ScrolledForm form = managedForm.getForm();
		this.provider = contentProvider;
		
		final FormToolkit toolkit = managedForm.getToolkit();
		form.setText(TITLE);
		toolkit.decorateFormHeading(form.getForm());
		// The action is added before updateToolBar so that the toolbar shows it at once.
		addHelpActionToToolBarManager(form, ValuationHistoryPage.class);
		form.updateToolBar();
		
		form.getBody().setLayout(new GridLayout());
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A one-column grid with 2-pixel margins gives the tree nearly the whole form body.
		final Composite client = toolkit.createComposite(form.getBody(), SWT.WRAP);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		client.setLayout(layout);
		
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createValuationHistoryTree(client, toolkit);
	}
	
	
	/**
	 * Displays the basic TreeViewer without the Table, but only the columns for
	 * the valuation history.
	 *
	 * @param parent
	 *            the parent Composite for the valuation history
	 */
	private void createValuationHistoryTree(final Composite parent, final FormToolkit factory) {
		// Rejects a null parent up front rather than letting the viewer constructor fail later.
		if (parent == null) {
			throw new NullPointerException();
		}

		// Create tree
		treeViewer = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.V_SCROLL);
		// The tree keeps header and grid-line settings; the viewer adds content, labels and
		// sorting on top of it.
		final Tree tree = treeViewer.getTree();

		tree.setHeaderVisible(true);
		tree.setLinesVisible(false);
		// This data key tells FormToolkit.paintBordersFor to draw a text-style border around the
		// tree.
		tree.setData("FormWidgetFactory.drawBorder", "textBorder");


		// Define content provider
		treeViewer.setContentProvider(provider);

		// Fill and grab in both directions make the tree take all the free space in its composite.
		final GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Small size hints keep the tree's preferred size from growing with its row count, so the
		// layout sizes it to the space available instead.
		gd.heightHint = 50;
		gd.widthHint = 50;
		tree.setLayoutData(gd);

		// userCol holds the Date column (index 0) despite its name; its sorter is the one
		// activated at the end of this method.
		final TreeViewerColumn userCol = createViewerColumn(treeViewer,
															SWT.NONE,
															150,
															DATE_COLUMN_LABEL,
															new ValuationHistoryDateLabelProvider());

		// The only sorter kept in a variable, because it is activated after all columns exist.
		final TreeColumnSorter dateSorter = new ValuationHistroryDateSorter(treeViewer, userCol.getColumn());

		final TreeViewerColumn dateCol = createViewerColumn(treeViewer,
															SWT.NONE,
															100,
															USERNAME_COLUMN_LABEL,
															new ValuationHistoryUserLabelProvider());

		// The remaining sorters are created only for the effect of their constructors, which
		// receive the viewer and their column.
		new ValuationHistoryUserSorter(treeViewer, dateCol.getColumn());

		final TreeViewerColumn testRef = createViewerColumn(treeViewer,
															SWT.NONE,
															200,
															TEST_COLUMN_LABEL,
															new ValuationHistoryTestLabelProvider());


		new ValuationHistoryTestSorter(treeViewer, testRef.getColumn());

		final TreeViewerColumn subTestRef = createViewerColumn(treeViewer,
												 SWT.NONE,
												 200,
												 SUBTEST_COLUMN_LABEL,
												 new ValuationHistorySubtestLabelProvider());

		new ValuationHistorySubtestSorter(treeViewer, subTestRef.getColumn());

		final TreeViewerColumn oldVal = createViewerColumn(treeViewer,
												 SWT.NONE,
												 100,
												 OLD_VALUATION_COLUMN_LABEL,
												 new ValuationHistoryOldValuationLabelProvider());

		 new ValuationHistoryOldValuationSorter(treeViewer, oldVal.getColumn());

		final TreeViewerColumn comment = createViewerColumn(treeViewer,
												 SWT.NONE,
												 250,
												 COMMENT_COLUMN_LABEL,
												 new ValuationHistoryCommentLabelProvider());

		 new ValuationHistoryCommentSorter(treeViewer, comment.getColumn());

		final TreeViewerColumn newVal = createViewerColumn(treeViewer,
												 SWT.NONE,
												 100,
												 NEW_VALUATION_COLUMN_LABEL,
												 new ValuationHistoryNewValuationLabelProvider());

		 new ValuationHistoryNewValuationSorter(treeViewer, newVal.getColumn());


		// Moves the test column to the front, followed by date and user
		if (setTestNameAsFirstColumn) {
			// Indices refer to creation order, so the displayed order becomes Test(2), Date(0),
			// User(1), Subtest(3), Old valuation(4), Comment(5), New valuation(6).
			tree.setColumnOrder(new int[] {2, 0, 1, 3, 4, 5, 6 });
		}

		// Runs after all columns and sorters exist, so the first display is already ordered by the
		// Date column.
		dateSorter.activate(SWT.DOWN);

		// On double-click, it resolves the entity behind the row, switches to the report manager
		// perspective, reloads the entity in a new session and selects it in the matching Report
		// Explorer view.
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
				@Override
				public void doubleClick(final DoubleClickEvent event) {
					final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					// Only the first selected element is used; an empty selection does nothing.
					if (selection != null && !selection.isEmpty()) {
						ReportModelEntity entity = null;
						final Object selected = selection.getFirstElement();
						if (selected instanceof ValuationHistory) {
							// A history entry for a subtest jumps to that subtest; an entry
							// without a subtest jumps to its test, and a group row jumps to the
							// group's test.
							if (((ValuationHistory) selected).getSubtest() != null) {
								entity = ((ValuationHistory) selected).getSubtest();
							} else {
								entity = ((ValuationHistory) selected).getTest();
							}
						} else if (selected instanceof ValuationHistoryGroup) {
							entity = ((ValuationHistoryGroup) selected).getTest();
						}

						// Rows that are neither history entries nor groups leave entity null and
						// do nothing.
						if (entity != null) {
							// first show report manager perspective
							RCPTools.showPerspective("perspective.reportmanager.nonRestricted");

							// A session from the entity's own database connection is used so that
							// the reloaded object belongs to the same database.
							final DbSession session = entity.getDbConnection().createSession();
							// Auto-flush at commit is off, and the transaction is committed in the
							// finally block below, whether the lookup and selection succeed or
							// throw.
							session.setAutoFlushAtCommit(false);
							session.beginTransaction();
							try {
								Report report = null;
								Test test = null;
								Subtest subtest = null;
								// The report is taken from the original entity before reloading;
								// only the test or subtest that is selected later is the reloaded
								// instance.
								if (entity instanceof Subtest) {
									report = ((Subtest) entity).getTest().getGrp().getReport();
									test = ((Subtest) entity).getTest();
									subtest = (Subtest) ((Subtest) entity).reload(session);
								} else if (entity instanceof Test) {
									report = ((Test) entity).getGrp().getReport();
									test = (Test) ((Test) entity).reload(session);
								}

								// Each report has its own explorer view, found through the
								// manager; its secondary id picks that instance when the view is
								// shown.
								final ReportExplorerView reportExplorerView = ReportExplorerManager.getInstance().getReportExplorer(report);
								try {
									// A PartInitException from showView is logged, and the code
									// still tries to set the selection afterwards.
									final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
									page.showView("view.report.manager.reportExplorer.nonRestricted", reportExplorerView.getSecondaryId(), IWorkbenchPage.VIEW_ACTIVATE);
								} catch (final PartInitException e) {
									Log.logger(this).error("Could not open Report Explorer. " + e.getMessage(), e);
								}
								// A subtest takes precedence; otherwise the reloaded test is
								// selected, and the true flag asks the viewer to reveal the item.
								if (subtest != null) {
									reportExplorerView.getTreeViewer().setSelection(new StructuredSelection(subtest), true);
								} else {
									reportExplorerView.getTreeViewer().setSelection(new StructuredSelection(test), true);

								}
							} finally {
								// Committing in finally ends the transaction on both the normal
								// and the exceptional path.
								session.commitTransaction();
							}
						}
					}
				}
			});
	}

	/**
	 * Width is in pixels; the label provider is set on the viewer column, so the viewer asks it
	 * for each cell of that column.
	 */
	private static TreeViewerColumn createViewerColumn(final TreeViewer viewer, final int swtStyle,  final int width, final String text, final ColumnLabelProvider labelProvider) {
		final TreeViewerColumn columnViewer =  new TreeViewerColumn(viewer, swtStyle);
		columnViewer.getColumn().setWidth(width);
		columnViewer.getColumn().setText(text);
		columnViewer.setLabelProvider(labelProvider);
		return columnViewer;
	}

	
	/**
	 * Re-reads content from the content provider and re-applies labels and the current sort.
	 */
	public void refresh() {
		treeViewer.refresh();
	}
	
	public TreeViewer getViewer() {
		return treeViewer;
	}
	
	/**
	 * Returns the corresponding icon for the given {@link ValuationEnum}.
	 *
	 * @param valuation
	 *            the ValuationEnum
	 * @return the corresponding icon
	 */
	protected static Image getValuationImage(final ValuationEnum valuation) {
		// The images come from the plug-in's registry under the given paths, so callers do not
		// create or dispose them.
		final Activator plugin = Activator.getDefault();
		// A null valuation makes the switch throw NullPointerException before any case is tested.
		switch (valuation) {
			case INFO :
				return plugin.getImage("icons/obj16/subtest_info.gif");
			case PASS:
				return plugin.getImage("icons/obj16/subtest_pass.gif");
			case OPEN:
				return plugin.getImage("icons/obj16/subtest_open.gif");
			case FAIL:
				return plugin.getImage("icons/obj16/subtest_fail.gif");
			case ERROR:
				return plugin.getImage("icons/obj16/subtest_error.gif");
			// Any valuation constant other than the five listed has no icon and throws.
			default:
				throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Public and static, so other pages can add the same help button to their form toolbars.
	 */
	public static void addHelpActionToToolBarManager(final Composite form, final Class<?> helpContext) {
		// The help id is the fixed prefix plus the simple class name, for example
		// ValuationHistoryPage gives de.vw.exam.client.assistance.help.ValuationHistoryPage.
		final String helpContextId = helpContext.getSimpleName();
		final IAction action = new DisplayHelpAction("de.vw.exam.client.assistance.help." + helpContextId);
		// Only ScrolledForm and Form have a toolbar manager here; any other composite silently
		// gets no help action.
		if (form instanceof ScrolledForm) {
			((ScrolledForm) form).getToolBarManager().add(action);
		} else if (form instanceof Form) {
			((Form) form).getToolBarManager().add(action);
		}
	}
	
	/**
	 * Group rows get no comment text; for history entries a null comment is shown as an empty
	 * string.
	 */
	protected static final class ValuationHistoryCommentLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			final String comment = ((ValuationHistory) element).getValuationComment();
		    // Only CR LF pairs are turned into spaces so that the comment stays on one row; a lone
		    // CR or LF is left unchanged.
		    return comment == null ? "" : comment.replaceAll("\r\n"," ");
		}
	}

	/**
	 * Null comments sort after empty ones, and empty ones after non-empty ones, so ascending order
	 * is text, then empty, then null.
	 */
	protected static final class ValuationHistoryCommentSorter extends
			TreeColumnSorter {

		protected ValuationHistoryCommentSorter(final TreeViewer viewer,
				final TreeColumn column) {
			super(viewer, column);
		}

		@Override
		public int doCompare(final Viewer tableViewer1, final Object e1,
				final Object e2) {
			// Pairs that are not both history entries, such as group rows, compare as equal.
			if (e1 instanceof ValuationHistory
					&& e2 instanceof ValuationHistory) {
				final ValuationHistory item1 = (ValuationHistory) e1;
				final ValuationHistory item2 = (ValuationHistory) e2;
				// For example, with comments "abc", "" and null the ascending order is "abc", "",
				// null.
				if (item1.getValuationComment() == null) {
					if (item2.getValuationComment() == null) {
						return 0;
					}
					return 1;
				}
				if (item2.getValuationComment() == null) {
					return -1;
				}
				if (item1.getValuationComment().length() == 0) {
					if (item2.getValuationComment().length() == 0) {
						return 0;
					}
					return 1;
				}
				if (item2.getValuationComment().length() == 0) {
					return -1;
				}
				// Non-empty comments compare ignoring case, so "Alpha" and "alpha" compare as
				// equal.
				return item1.getValuationComment().compareToIgnoreCase(
						item2.getValuationComment());
			}
			return 0;
		}
	}

	/**
	 * Group rows have no date; each entry is formatted as year-month-day and 24-hour time with
	 * seconds.
	 */
	protected static final class ValuationHistoryDateLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			// A new formatter is built on every call, so no formatter state is shared between
			// calls.
			final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return format.format(((ValuationHistory) element).getTime());
		}
	}

	/**
	 * Shows the new valuation as its enum text next to the matching icon from getValuationImage;
	 * group rows get neither.
	 */
	protected static final class ValuationHistoryNewValuationLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			return ((ValuationHistory) element).getNewvaluation().toString();
		}

		@Override
		public Image getImage(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			return ValuationHistoryControl.getValuationImage(((ValuationHistory) element).getNewvaluation());
		}
	}

	/**
	 * Compares the new valuations by enum compareTo, that is, by the declaration order of
	 * ValuationEnum.
	 */
	protected static final class ValuationHistoryNewValuationSorter extends
			TreeColumnSorter {

		protected ValuationHistoryNewValuationSorter(final TreeViewer viewer,
				final TreeColumn column) {
			super(viewer, column);
		}

		@Override
		public int doCompare(final Viewer tableViewer1, final Object e1,
				final Object e2) {
			// Any pair that involves a group compares as equal, so groups are not reordered by
			// this column.
			if ((e1 instanceof ValuationHistoryGroup)
					|| (e2 instanceof ValuationHistoryGroup)) {
				return 0;
			}
			final ValuationHistory item1 = (ValuationHistory) e1;
			final ValuationHistory item2 = (ValuationHistory) e2;
			return item1.getNewvaluation().compareTo(item2.getNewvaluation());
		}
	}

	protected static final class ValuationHistoryOldValuationLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			return ((ValuationHistory) element).getOldvaluation().toString();
		}

		@Override
		public Image getImage(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			return ValuationHistoryControl.getValuationImage(((ValuationHistory) element).getOldvaluation());
		}
	}

	/**
	 * Same as the new-valuation sorter, but using the old valuation.
	 */
	protected static final class ValuationHistoryOldValuationSorter extends
			TreeColumnSorter {

		protected ValuationHistoryOldValuationSorter(final TreeViewer viewer,
				final TreeColumn column) {
			super(viewer, column);
		}

		@Override
		public int doCompare(final Viewer tableViewer1, final Object e1,
				final Object e2) {
			if ((e1 instanceof ValuationHistoryGroup)
					|| (e2 instanceof ValuationHistoryGroup)) {
				return 0;
			}
			final ValuationHistory item1 = (ValuationHistory) e1;
			final ValuationHistory item2 = (ValuationHistory) e2;
			// Enum compareTo orders by declaration position in ValuationEnum, not by name.
			return item1.getOldvaluation().compareTo(item2.getOldvaluation());
		}
	}

	/**
	 * Entries that belong directly to a test, not to a subtest, show an empty Subtest cell.
	 */
	protected static final class ValuationHistorySubtestLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			final Subtest subtest = ((ValuationHistory) element).getSubtest();
			// Returning null here leaves the cell empty for entries without a subtest.
			return subtest == null ? null : subtest.getName();
		}
	}

	protected static final class ValuationHistorySubtestSorter extends
			TreeColumnSorter {

		protected ValuationHistorySubtestSorter(final TreeViewer viewer,
				final TreeColumn column) {
			super(viewer, column);
		}

		@Override
		public int doCompare(final Viewer tableViewer1, final Object e1,
				final Object e2) {
			if ((e1 instanceof ValuationHistoryGroup)
					|| (e2 instanceof ValuationHistoryGroup)) {
				return 0;
			}
			final ValuationHistory item1 = (ValuationHistory) e1;
			final ValuationHistory item2 = (ValuationHistory) e2;
			// Entries without a subtest compare equal to each other and sort before the rest; the
			// rest compare by subtest name, case-sensitively.
			if (item1.getSubtest() == null || item2.getSubtest() == null) {
				// For example, no subtest against one with a subtest gives 0 - 1 = -1, the reverse
				// gives 1, and two missing subtests give 0.
				return (item1.getSubtest() == null ? 0 : 1) - (item2.getSubtest() == null ? 0 : 1);
			}
			return item1.getSubtest().getName().compareTo(
					item2.getSubtest().getName());
		}
	}

	/**
	 * The Test column is the only one that labels group rows: a group shows its name and a
	 * decorated image of its test, while a history entry shows its test name and no image.
	 */
	protected static final class ValuationHistoryTestLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			// The group's own name is shown here, although the Test sorter compares groups by
			// their test's name.
			if (element instanceof ValuationHistoryGroup) {
				return ((ValuationHistoryGroup) element).getName();
			}
			return ((ValuationHistory) element).getTest().getName();
		}

		@Override
		public Image getImage(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				final ValuationHistoryGroup group = (ValuationHistoryGroup) element;
				return ValuationImageDecorator.getDecoratedImage(group.getTest());
			}
			return null;
		}
	}

	/**
	 * Compares case-sensitively by test name, both for group rows and for history entries.
	 */
	protected static final class ValuationHistoryTestSorter extends TreeColumnSorter {

		protected ValuationHistoryTestSorter(final TreeViewer viewer, final TreeColumn column) {
			super(viewer, column);
		}

		@Override
		public int doCompare(final Viewer tableViewer1, final Object e1, final Object e2) {
			ValuationHistoryGroup item1;
			ValuationHistoryGroup item2;
			// Two group rows compare by the names of their tests.
			if (e1 instanceof ValuationHistoryGroup || e2 instanceof ValuationHistoryGroup) {
				item1 = (ValuationHistoryGroup) e1;
				item2 = (ValuationHistoryGroup) e2;
				return item1.getTest().getName().compareTo(item2.getTest().getName());
			}
			final ValuationHistory item1node = (ValuationHistory) e1;
			final ValuationHistory item2node = (ValuationHistory) e2;
			// History entries compare by the names of their own tests, so entries of different
			// tests under one group are ordered by test name.
			return item1node.getTest().getName().compareTo(item2node.getTest().getName());
		}
	}

	/**
	 * Shows the stored user name for history entries; group rows stay blank.
	 */
	protected static final class ValuationHistoryUserLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(final Object element) {
			if (element instanceof ValuationHistoryGroup) {
				return null;
			}
			return ((ValuationHistory) element).getUsername();
		}
	}

	/**
	 * Orders by user name with String.compareTo, which is case-sensitive, so "Zed" sorts before
	 * "adam".
	 */
	protected static final class ValuationHistoryUserSorter extends
			TreeColumnSorter {

		protected ValuationHistoryUserSorter(final TreeViewer viewer,
				final TreeColumn column) {
			super(viewer, column);
		}

		@Override
		public int doCompare(final Viewer tableViewer1, final Object e1,
				final Object e2) {
			if ((e1 instanceof ValuationHistoryGroup)
					|| (e2 instanceof ValuationHistoryGroup)) {
				return 0;
			}
			final ValuationHistory item1 = (ValuationHistory) e1;
			final ValuationHistory item2 = (ValuationHistory) e2;
			// Group rows were handled above, so both arguments here are history entries.
			return item1.getUsername().compareTo(item2.getUsername());
		}
	}

	/**
	 * Backs the Date column; createValuationHistoryTree activates it in the SWT.DOWN direction to
	 * set the initial order.
	 */
	protected static final class ValuationHistroryDateSorter extends
			TreeColumnSorter {

		protected ValuationHistroryDateSorter(final TreeViewer viewer,
				final TreeColumn column) {
			super(viewer, column);
		}

		@Override
		public int doCompare(final Viewer treeViewer, final Object e1,
				final Object e2) {
			if ((e1 instanceof ValuationHistoryGroup)
					|| (e2 instanceof ValuationHistoryGroup)) {
				return 0;
			}
			final ValuationHistory item1 = (ValuationHistory) e1;
			final ValuationHistory item2 = (ValuationHistory) e2;
			// Compares the getTime values with their own compareTo; pairs that involve a group
			// compare as equal.
			return item1.getTime().compareTo(item2.getTime());
		}
	}
}
