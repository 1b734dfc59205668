/*
 * Shows search results in a multi-selection tree with a fixed Name column and optional columns for
 * valuation, final valuation, creation time, report and path; each optional column appears only
 * while its command's toggle state is on. createControl must run before setInput, reinitGrouping
 * or redrawColumns, because they all use the viewer it builds. Each column's label provider and
 * sort comparator share one string cache, and setInput clears every cache. Column widths move from
 * restoreState into fields, from live columns back into fields whenever columns are rebuilt, and
 * into the memento on saveState. Rename, cut, cut-cancel and delete notices arriving through
 * propertyChange keep the tree and the result's elements in step with edits made elsewhere.
 */
package de.vw.exam.client.report.manager.search.reportmodel;

import de.vw.exam.client.common.browser.doubleclick.DoubleClickListener;
import de.vw.exam.client.common.ui.viewer.TreeColumnSorter;
import de.vw.exam.client.report.datamodel.AdminTest;
import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.ReportManagerPerspectivePropertyChangeSupport;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.listener.CutPasteNotifyListener;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.State;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * This {@link ISearchResultPage} implementation implements the report
 * search view page.
 */
public class ReportSearchResultViewPage extends Page implements ISearchResultPage, IAdaptable,
        ITabbedPropertySheetPageContributor, PropertyChangeListener {

    /**
     * Tree view displaying search results.
     * 
     */
    private TreeViewer viewer;

    private ISearchResultViewPart part;

    /**
     * The current search result, null until setInput runs; getLabel, handleRename and
     * refreshSearchViewAfterDelete check for null, and the last two cast it to ReportSearchResult.
     */
    private ISearchResult result;

    /**
     * Entities last marked as cut, kept so their rows can be relabelled when a newer cut replaces
     * them or the cut is cancelled.
     */
    private List<Object> cutEntities = new ArrayList<Object>();

    /* Memento keys for the column widths. */
    private static final String NAME_WIDTH = "ReportSearchResultViewPage.nameColumnWidth";

    private static final String FINAL_VALUATION_WIDTH = "ReportSearchResultViewPage.finalValuationColumnWidth";

    private static final String VALUATION_WIDTH = "ReportSearchResultViewPage.valuationColumnWidth";

    private static final String DATE_WIDTH = "ReportSearchResultViewPage.dateColumnWidth";

    private static final String REPORT_WIDTH = "ReportSearchResultViewPage.reportColumnWidth";

    private static final String PATH_WIDTH = "ReportSearchResultViewPage.pathColumnWidth";

    /* Column width properties. */
    private int nameColumnWidth = 500;

    private int valuationColumnWidth = 70;

    private int finalValuationColumnWidth = 70;

    private int dateColumnWidth = 120;

    private int reportColumnWidth = 100;

    private int pathColumnWidth = 100;

    /* Column names. */
    private static final String NAME_COLUMN_NAME = "Name";

    private static final String VALUATION_COLUMN_NAME = "Valuation";

    private static final String FINAL_VALUATION_COLUMN_NAME = "Final Valuation";

    private static final String DATE_COLUMN_NAME = "Creation Time";

    private static final String REPORT_COLUMN_NAME = "Report";

    private static final String PATH_COLUMN_NAME = "Path";

    /**
     * Command ids whose registry toggle state, read through getToggleState, decides grouping by
     * name (this one) and whether each optional column is built.
     */
    private static final String GROUP_BY_NAME_ID = "command.report.search.groupByName.nonRestricted";

    private static final String SHOW_VALUATION_ID = "command.report.search.showValuation.nonRestricted";

    private static final String SHOW_FINAL_VALUATION_ID = "command.report.search.showFinalValuation.nonRestricted";

    private static final String SHOW_DATE_ID = "command.report.search.showDate.nonRestricted";

    private static final String SHOW_REPORT_ID = "command.report.search.showReport.nonRestricted";

    private static final String SHOW_PATH_ID = "command.report.search.showPath.nonRestricted";

    /**
     * Label caches, one per column, passed to both the label provider and the sort comparator of
     * that column; setInput empties them all.
     */
    private final Map<String, String> id2Name = new HashMap<String, String>();

    private final Map<String, String> id2Valuation = new HashMap<String, String>();

    private final Map<String, String> id2FinalValuation = new HashMap<String, String>();

    private final Map<String, String> id2Date = new HashMap<String, String>();

    private final Map<String, String> id2Report = new HashMap<String, String>();

    private final Map<String, String> id2Path = new HashMap<String, String>();

    @Override
    public void setInput(final ISearchResult search_, final Object uiState_) {
        // Caches are emptied before the new input is set so labels computed for the previous
        // result are not shown for the new one.
        this.id2Name.clear();
        this.id2Valuation.clear();
        this.id2FinalValuation.clear();
        this.id2Date.clear();
        this.id2Report.clear();
        this.id2Path.clear();

        this.result = search_;
        // Needs the viewer from createControl; calling this first would fail on a null viewer.
        this.viewer.setInput(this.result);
    }

    @Override
    public void setViewPart(final ISearchResultViewPart part_) {
        this.part = part_;
        this.part.getSite();
    }

    @Override
    public void createControl(final Composite parent) {
        // MULTI lets several rows be selected at once, and FULL_SELECTION highlights the whole row
        // rather than the first cell only.
        this.viewer = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);

        // The content provider is chosen from the group-by-name toggle before any columns or input
        // exist.
        reinitGrouping();

        viewer.setSorter(new ReportSearchResultSorter());

        final Tree tree = this.viewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);

        // Publishing the viewer as the site's selection provider lets the workbench selection
        // service see rows selected here.
        getSite().setSelectionProvider(this.viewer);

        // contributors left out by the double click listener
        final List<String> omittedContributors = new ArrayList<String>();
        // Plug-in ids handed to the double-click listener as contributors to leave out.
        omittedContributors.add("de.vw.exam.client.design.composer");
        omittedContributors.add("de.vw.exam.client.execution.testrunner");
        omittedContributors.add("de.vw.exam.client.requirements.doors");
        omittedContributors.add("de.vw.exam.client.design.emapping");
        omittedContributors.add("de.vw.exam.client.design.vmapping");
        omittedContributors.add("de.vw.exam.client.design.modeler");
        omittedContributors.add("de.vw.exam.client.design.param");
        omittedContributors.add("de.vw.exam.client.design.sysconfig");
        omittedContributors.add("de.vw.exam.client.tfs.tagger");

        // Site of the page's active part, or null when no part is active; passed to the
        // double-click listener together with the page.
        IWorkbenchPartSite site =
                this.getSite().getPage().getActivePart() == null ? null : this.getSite().getPage().getActivePart()
                        .getSite();
        final DoubleClickListener dbc =
                new DoubleClickListener(this.viewer, this.getSite().getPage(), site, omittedContributors);

        this.viewer.addDoubleClickListener(dbc);

        // Built against the viewer; no reference to it is kept here.
        new ReportSearchResultDragSourceAdapter(this.viewer);

        // Both registrations feed propertyChange and are undone in dispose.
        ReportManagerPerspectivePropertyChangeSupport.addPropertyChangedListener(this);
        CutPasteNotifyListener.addPropertyChangeListener(this);

        hookContextMenu();

        // Columns are built last, using widths from restoreState or the defaults.
        redrawColumns();

    }

    /**
     * Swaps the content provider according to the group-by-name toggle. Redraw is off during the
     * swap so the tree does not paint a half-updated state; a JFace viewer that already has input
     * refreshes itself when given a new content provider.
     */
    public void reinitGrouping() {
        this.viewer.getTree().setRedraw(false);
        if (getToggleState(GROUP_BY_NAME_ID)) {
            this.viewer.setContentProvider(new GroupingContentProvider());
        } else {
            this.viewer.setContentProvider(new ReportSearchResultContentProvider());
        }
        this.viewer.getTree().setRedraw(true);
    }

    /**
     * Rebuilds every column from the current toggles. saveState(null) first copies the widths of
     * the existing columns into the fields, so a user's resize survives the rebuild. The input is
     * captured and set again afterwards so rows get labels for the new column set. Example:
     * Valuation off and Date on gives the columns Name and Creation Time, with label indices 0 and
     * 2.
     */
    public void redrawColumns() {
        this.viewer.getTree().setRedraw(false);
        saveState(null);
        final Object input = this.viewer.getInput();

        // Disposing index 0 until none remain removes every column, because each dispose shifts
        // the remaining columns left.
        while (viewer.getTree().getColumnCount() > 0) {
            viewer.getTree().getColumn(0).dispose();
        }

        // The third argument is the label-provider index, not the display position: final
        // valuation uses index 5 although it is shown right after valuation (index 1).
        createColumn(NAME_COLUMN_NAME, this.nameColumnWidth, 0, this.id2Name);
        if (getToggleState(SHOW_VALUATION_ID)) {
            createColumn(VALUATION_COLUMN_NAME, this.valuationColumnWidth, 1, this.id2Valuation);
        }
        if (getToggleState(SHOW_FINAL_VALUATION_ID)) {
            createColumn(FINAL_VALUATION_COLUMN_NAME, this.finalValuationColumnWidth, 5, this.id2FinalValuation);
        }
        if (getToggleState(SHOW_DATE_ID)) {
            createColumn(DATE_COLUMN_NAME, this.dateColumnWidth, 2, this.id2Date);
        }
        if (getToggleState(SHOW_REPORT_ID)) {
            createColumn(REPORT_COLUMN_NAME, this.reportColumnWidth, 3, this.id2Report);
        }
        if (getToggleState(SHOW_PATH_ID)) {
            createColumn(PATH_COLUMN_NAME, this.pathColumnWidth, 4, this.id2Path);
        }
        // Setting the input again makes the viewer rebuild its rows so every new column gets label
        // text.
        this.viewer.setInput(input);
        this.viewer.getTree().setRedraw(true);
    }

    /**
     * creates a column in the tree view
     * 
     * @param name the name of the column
     * @param width the width of the column
     * @param columnIdx index of the column
     */
    private void createColumn(final String name, final int width, final int columnIdx,
            final Map<String, String> cache) {
        // The cache map is shared by this column's label provider and its comparator. Columns
        // cannot be dragged to another position.
        final TreeViewerColumn colName = new TreeViewerColumn(this.viewer, SWT.LEFT);
        final TreeColumn nameCol = colName.getColumn();
        nameCol.setText(name);
        nameCol.setWidth(width);
        nameCol.setMoveable(false);
        colName.setLabelProvider(new ReportSearchResultColumnLabelProvider(columnIdx, cache));
        // The comparator builds its own label provider with the same index and cache, then
        // compares the label texts lowercased, so "alpha" sorts before "Beta". Any pair where
        // either side is not a ReportModelEntity, such as grouping rows, compares as equal.
        new TreeColumnSorter(viewer, nameCol) {
            @Override
            public int doCompare(final Viewer vw, final Object e1, final Object e2) {
                if (e1 instanceof ReportModelEntity && e2 instanceof ReportModelEntity) {
                    final ReportSearchResultColumnLabelProvider labelProvider =
                            new ReportSearchResultColumnLabelProvider(columnIdx, cache);
                    return labelProvider.getText(e1).toLowerCase().compareTo(labelProvider.getText(e2).toLowerCase());
                }
                return 0;
            }
        };
    }

    @Override
    public Control getControl() {
        return this.viewer.getControl();
    }

    @Override
    public void setFocus() {
        this.viewer.getControl().setFocus();
    }

    @Override
    public String getID() {
        return "de.exam.ReportSearchResultViewPage";
    }

    @Override
    public String getLabel() {
        // Empty until a result has been set.
        return this.result != null ? this.result.getLabel() : "";
    }

    /**
     * Returns null, so no UI state is handed back for restoring between results.
     */
    public Object getUIState() {
        return null;
    }

    @Override
    public void restoreState(final IMemento memento) {
        // Each width keeps its current value when the memento is null or lacks the key; for
        // example, with no saved Name width it stays 500.
        this.nameColumnWidth = getMementoInt(memento, NAME_WIDTH, this.nameColumnWidth);
        this.valuationColumnWidth = getMementoInt(memento, VALUATION_WIDTH, this.valuationColumnWidth);
        this.finalValuationColumnWidth =
                getMementoInt(memento, FINAL_VALUATION_WIDTH, this.finalValuationColumnWidth);
        this.dateColumnWidth = getMementoInt(memento, DATE_WIDTH, this.dateColumnWidth);
        this.reportColumnWidth = getMementoInt(memento, REPORT_WIDTH, this.reportColumnWidth);
        this.pathColumnWidth = getMementoInt(memento, PATH_WIDTH, this.pathColumnWidth);
    }

    @Override
    public void saveState(final IMemento memento) {
        // Copies the widths of the columns currently in the tree into the fields. Hidden columns
        // have no TreeColumn, so their last known width is kept. redrawColumns calls this with
        // null only to capture the widths.
        for (final TreeColumn col : this.viewer.getTree().getColumns())
            switch (col.getText()) {
            // Header texts are the match keys, so a column whose title differs from these
            // constants would not have its width captured.
            case NAME_COLUMN_NAME:
                this.nameColumnWidth = col.getWidth();
                break;
            case VALUATION_COLUMN_NAME:
                this.valuationColumnWidth = col.getWidth();
                break;
            case FINAL_VALUATION_COLUMN_NAME:
                this.finalValuationColumnWidth = col.getWidth();
                break;
            case DATE_COLUMN_NAME:
                this.dateColumnWidth = col.getWidth();
                break;
            case REPORT_COLUMN_NAME:
                this.reportColumnWidth = col.getWidth();
                break;
            case PATH_COLUMN_NAME:
                this.pathColumnWidth = col.getWidth();
                break;

            default:
                break;
            }

        // A null memento means only the field update was wanted.
        if (memento == null)
            return;
        memento.putInteger(NAME_WIDTH, this.nameColumnWidth);
        memento.putInteger(VALUATION_WIDTH, this.valuationColumnWidth);
        memento.putInteger(FINAL_VALUATION_WIDTH, this.finalValuationColumnWidth);
        memento.putInteger(DATE_WIDTH, this.dateColumnWidth);
        memento.putInteger(REPORT_WIDTH, this.reportColumnWidth);
        memento.putInteger(PATH_WIDTH, this.pathColumnWidth);
    }

    /**
     * The id is fixed by getID, so the given one is ignored.
     */
    @Override
    public void setID(final String id) {}

    @Override
    public void dispose() {
        // Undoes the class-level listener registrations from createControl; without this the page
        // would stay reachable and keep receiving events after disposal.
        ReportManagerPerspectivePropertyChangeSupport.removePropertyChangedListener(this);
        CutPasteNotifyListener.removePropertyChangeListener(this);
        super.dispose();
    }

    /**
     * Creates context menu.
     */
    private void hookContextMenu() {
        // Group markers and separators give named slots for menu contributions. Registering the
        // manager with the site under "ReportPopup", with the viewer as selection provider, lets
        // extensions add items to it.
        final MenuManager manager = new MenuManager("ReportPopup");
        manager.add(new GroupMarker("op"));
        manager.add(new GroupMarker("show"));
        manager.add(new Separator("editSep"));
        manager.add(new GroupMarker("edit_actions"));
        manager.add(new GroupMarker("edit"));
        manager.add(new Separator("additions"));
        final Menu menu = manager.createContextMenu(this.viewer.getControl());
        this.viewer.getControl().setMenu(menu);
        getSite().registerContextMenu("ReportPopup", manager, this.viewer);
    }

    /**
     * The tabbed property sheet built in getAdapter uses this id to find its tab contributions.
     */
    public String getContributorId() {
        return "de.vw.exam.client.report.manager.ReportManagerContributor";
    }

    /**
     * Groups the top-level elements by their workbench-adapter label, so results labelled "A",
     * "B", "A" give two Group rows, with "A" holding two elements. Deeper levels fall through to
     * the normal provider. The array order follows HashMap iteration, not the order of the result.
     */
    private class GroupingContentProvider extends ReportSearchResultContentProvider {
        @Override
        public Object[] getElements(final Object element_) {
            final HashMap<String, Group> name2Group = new HashMap<String, Group>();
            for (final Object child : super.getElements(element_)) {

                // The label comes from the IWorkbenchAdapter that the platform adapter manager
                // returns for the element.
                final String name = getAdapter(child).getLabel(child);
                Group group = name2Group.get(name);
                if (group == null) {
                    group = new Group(name);
                    name2Group.put(name, group);
                }
                group.addElement(child);
            }

            return name2Group.values().toArray();
        }

        @Override
        public Object[] getChildren(final Object element_) {
            if (element_ instanceof Group) {
                return ((Group) element_).getContainingElements();
            }
            return super.getChildren(element_);
        }

        @Override
        public boolean hasChildren(final Object element_) {
            if (element_ instanceof Group) {
                // A Group always reports children, since it is created only for an element that is
                // then added to it.
                return true;
            }
            return super.hasChildren(element_);
        }
    }

    /**
     * Children come from the base workbench provider. hasChildren answers true for the listed
     * model types without fetching their children, so an expand arrow can appear even if the list
     * turns out empty when opened; every other type answers false.
     */
    private class ReportSearchResultContentProvider extends BaseWorkbenchContentProvider {

        @Override
        public boolean hasChildren(final Object element_) {
            if (element_ instanceof Report) {
                return true;
            } else if (element_ instanceof Grp) {
                return true;
            } else if (element_ instanceof Test) {
                return true;
            } else if (element_ instanceof AdminTest) {
                return true;
            } else if (element_ instanceof Measuredata) {
                return true;
            } else if (element_ instanceof Measurement) {
                return true;
            } else if (element_ instanceof Metadata) {
                return true;
            }
            return false;
        }
    }

    /*
     * Implementation of IAdaptable
     */
    @Override
    public Object getAdapter(final Class adapter) {
        // Only the property sheet is supplied: a new TabbedPropertySheetPage is built on each
        // request with this page as contributor, and every other adapter type gets null.
        if (adapter == IPropertySheetPage.class) {
            return new TabbedPropertySheetPage(this);
        }
        return null;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {

        // Dispatches on the property name and ignores names not handled below. A rename is handled
        // only when the source is a ReportModelEntity.
        if (evt.getPropertyName().equals("renameReportMgrObject")) {
            if (evt.getSource() instanceof ReportModelEntity) {
                final ReportModelEntity reportEntity = (ReportModelEntity) evt.getSource();
                handleRename(reportEntity);
            }
        } else if (evt.getPropertyName().equals("cutPropertyChanged")) {
            // if action is cut ==1
            if (Clipboard.getClipboard().getAction() == 1) {
                // The newly cut objects and the previously cut ones are both relabelled (a null
                // property list forces a full label update); then the new set replaces
                // cutEntities.
                final List<Object> cutObjects = Clipboard.getClipboard().getContent();
                if (cutObjects != null) {
                    this.viewer.update(cutObjects.toArray(), null);
                    this.viewer.update(cutEntities.toArray(), null);
                    cutEntities.clear();
                    cutEntities.addAll(cutObjects);
                }
            }

        } else if (evt.getPropertyName().equals("cutPropertyChangedEsc")) {

            // if action is cut ==1
            if (Clipboard.getClipboard().getAction() == 1) {
                // Cancelling the cut relabels the previously cut rows and forgets them.
                this.viewer.update(cutEntities.toArray(), null);
                cutEntities.clear();
            }

        } else if (evt.getPropertyName().equals("deleteReportMgrObject")) {

            // The event source is expected to hold the deleted objects as a List.
            refreshSearchViewAfterDelete(evt.getSource());

        }
    }

    /**
     * updates the tree after an renaming
     * 
     * @param reportEntity
     */
    private void handleRename(final ReportModelEntity reportEntity) {
        // Reloads the renamed entity in a new session, then puts the reloaded instance into every
        // slot of the result's elements that equals it and updates that row; count tracks the slot
        // index. If slots 0 and 3 match, both are replaced. The write into getElements()[count]
        // reaches the result only if that call returns the result's own array. Exceptions are
        // printed, and the session is closed in every case.
        int count = 0;
        if (this.result == null)
            return;
        final DbSession session = reportEntity.getDbConnection().createSession();
        session.setAutoFlushAtCommit(false);
        try {
            session.beginTransaction();
            final ReportModelEntity reloaded = reportEntity.reload(session);
            for (final Object o : ((ReportSearchResult) this.result).getElements()) {
                if (o.equals(reloaded)) {
                    ((ReportSearchResult) this.result).getElements()[count] = reloaded;
                    this.viewer.update(reloaded, null);
                }
                count++;
            }
            session.commitTransaction();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            session.close();
        }

    }

    /**
     * Handles only a List source; any other source is ignored. Keeps each element that the list
     * does not contain (by equals), stores the remainder through setElements(..., false) and
     * refreshes the tree. Example: elements [a, b, c] with deleted [b] become [a, c].
     */
    private void refreshSearchViewAfterDelete(final Object deletedObjects) {

        if (this.result == null)
            return;

        if (deletedObjects instanceof List) {
            final Object[] oldList = ((ReportSearchResult) this.result).getElements();
            final List<?> deleted = (List<?>) deletedObjects;

            final List<ReportModelEntity> newList = new ArrayList<ReportModelEntity>();
            for (final Object o : oldList) {
                if (!deleted.contains(o))
                    newList.add((ReportModelEntity) o);
            }
            ((ReportSearchResult) this.result).setElements(newList.toArray(new ReportModelEntity[newList.size()]), false);

            this.viewer.refresh();
        }

    }

    /**
     * @param o
     * @return the ReportWorkbenchAdapter if existing, else null
     */
    protected IWorkbenchAdapter getAdapter(final Object o) {
        // Looks the adapter up through the platform adapter manager, so registered factories
        // decide; this is separate from the page's own getAdapter(Class).
        return Platform.getAdapterManager().getAdapter(o, IWorkbenchAdapter.class);

    }

    /**
     * Returns the stored integer, or defaultValue when the memento is null or has no value for the
     * key.
     */
    private static int getMementoInt(final IMemento memento, final String key, final int defaultValue) {
        if (memento != null) {
            final Integer value = memento.getInteger(key);
            if (value != null) {
                return value.intValue();
            }
        }
        return defaultValue;
    }

    /**
     * Reads the registry toggle state of a command through the active workbench window's command
     * service. The command must define that state, and its value is unboxed to a boolean.
     */
    private static boolean getToggleState(final String commandId) {
        final ICommandService commandService =
                RCPTools.getActiveWorkbenchWindowService(ICommandService.class);
        final Command command = commandService.getCommand(commandId);
        final State state = command.getState(RegistryToggleState.STATE_ID);
        final boolean isToggled = (Boolean) state.getValue();
        return isToggled;
    }

}
