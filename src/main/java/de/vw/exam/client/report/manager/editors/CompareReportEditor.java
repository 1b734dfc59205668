/*
 * Shows the differences between two reports as a three-column tree: left report, right report and
 * description. The input is taken from a CompareReportEditorInput in init. Cells of the left and
 * right columns are not editable. A key press on such a cell opens the object behind that side
 * instead. A test opens the test-case editor, and a subtest opens its parent test's editor on the
 * SubTests page and selects it. A group opens its report in the explorer view and selects the
 * group there. The editor is never dirty and does not save.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.compare.CompareReportTreeContentProvider;
import de.vw.exam.client.report.manager.compare.CompareReportTreeLabelProvider;
import de.vw.exam.client.report.manager.compare.ReportDifferenceItem;
import de.vw.exam.client.report.manager.view.ReportExplorerManager;
import de.vw.exam.client.report.manager.view.ReportExplorerView;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.TreeViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;

public class CompareReportEditor extends AbstractListeningEditorPart {

    /**
     * Set only when init receives a CompareReportEditorInput. createPartControl reads it for the
     * column titles and the tree input.
     */
    private CompareReportEditorInput input;
    private TreeViewer viewer;

    @Override
    public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
        super.init(site, editorInput);
        if (editorInput instanceof CompareReportEditorInput) {
            this.input = (CompareReportEditorInput) editorInput;
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        this.viewer = new TreeViewer(parent, 8456960);
        this.viewer.setContentProvider(new CompareReportTreeContentProvider());

        // left column
        TreeViewerColumn leftCol = new TreeViewerColumn(viewer, SWT.NONE);
        leftCol.getColumn().setWidth(250);
        leftCol.getColumn().setMoveable(true);
        leftCol.getColumn().setText(this.input.getLeft().getName());
        leftCol.setLabelProvider(new CompareReportTreeLabelProvider(0));
        // Editing support is used only as a trigger. getCellEditor opens the left-side object and
        // returns null, so no cell editor ever appears.
        leftCol.setEditingSupport(new OpenEditorEditingSupport(viewer) {
            @Override
            public CellEditor getCellEditor(Object element) {
                if (element instanceof ReportDifferenceItem) {
                    openEditor(((ReportDifferenceItem) element).getLeft());
                }
                return null;
            }
        });

        // right column
        TreeViewerColumn rightCol = new TreeViewerColumn(viewer, SWT.NONE);
        rightCol.getColumn().setWidth(250);
        rightCol.getColumn().setMoveable(true);
        rightCol.getColumn().setText(this.input.getRight().getName());
        rightCol.setLabelProvider(new CompareReportTreeLabelProvider(1));
        // Same trigger as the left column, but opens the right-side object of the difference.
        rightCol.setEditingSupport(new OpenEditorEditingSupport(viewer) {
            @Override
            public CellEditor getCellEditor(Object element) {
                if (element instanceof ReportDifferenceItem) {
                    openEditor(((ReportDifferenceItem) element).getRight());
                }
                return null;
            }
        });

        // message column
        TreeViewerColumn messageCol = new TreeViewerColumn(viewer, SWT.NONE);
        messageCol.getColumn().setWidth(400);
        messageCol.getColumn().setMoveable(true);
        messageCol.getColumn().setText("Description");
        // The description column has no editing support, so key presses on it open nothing.
        messageCol.setLabelProvider(new CompareReportTreeLabelProvider(2));

        // Tracks the focused cell and draws its highlight, so keyboard navigation shows which side
        // a key press will open.
        TreeViewerFocusCellManager focusCellManager = new TreeViewerFocusCellManager(viewer, new FocusCellOwnerDrawHighlighter(
            viewer));

        ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(
            viewer) {
            @Override
            protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
                if (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        // Enables keyboard activation and tabbing across columns and rows, which makes the
        // open-on-key behaviour reachable cell by cell.
        TreeViewerEditor.create(
            viewer,
            focusCellManager,
            actSupport,
            ColumnViewerEditor.TABBING_HORIZONTAL
            | ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR
            | ColumnViewerEditor.TABBING_VERTICAL
            | ColumnViewerEditor.KEYBOARD_ACTIVATION);

        Tree tree = this.viewer.getTree();
        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        // The flat difference list goes to the content provider, which builds the tree from it.
        this.viewer.setInput(this.input.getDifferences());
        
        RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), parent, this);
    }

    /**
     * Test and Subtest are opened asynchronously on the display thread, after the current key
     * event finishes. Grp is handled immediately, and any other type, including null, is ignored.
     */
    protected void openEditor(Object element) {
        if (element instanceof Test) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(
                () -> {
                    try {
                        TestCaseEditorInput testInput = new TestCaseEditorInput((Test)element);
                        RCPTools.showPerspective("perspective.reportmanager.nonRestricted");
                        RCPTools.openEditor(testInput, "editor.report.testCase.nonRestricted");
                    } catch (PartInitException e) {
                        Log.logger(this).error("Unable to open Editor: " + e.getMessage(), e);
                    }
                });
        } else if (element instanceof Subtest) {
            // open Test and then activate the tabs
            PlatformUI.getWorkbench().getDisplay().asyncExec(
                () -> {
                    try {
                        TestCaseEditorInput testInput = new TestCaseEditorInput(((Subtest)element).getTest());
                        RCPTools.showPerspective("perspective.reportmanager.nonRestricted");
                        FormEditor editor = (FormEditor) RCPTools.openEditor(testInput, "editor.report.testCase.nonRestricted");
                        // openEditor may return null; without an editor there is no page to
                        // activate.
                        if (editor == null) {
                            return;
                        }
                        // Switches to the page with id "SubTests" and selects the subtest only if
                        // that page supports selecting objects.
                        IFormPage page = editor.setActivePage("SubTests");
                        if (page instanceof ISelectableEditorPage) {
                            ((ISelectableEditorPage)page).selectObject(element);
                        }
                    } catch (PartInitException e) {
                        Log.logger(this).error("Unable to open Editor: " + e.getMessage(), e);
                    }
                });
        } else if (element instanceof Grp) {
            Grp grp = (Grp) element;
            ReportExplorerView view = ReportExplorerManager.getInstance().openReport(grp.getReport());
            // The second argument reveals the group in the explorer tree.
            view.getTreeViewer().setSelection(new StructuredSelection(new Object[] {grp}), true);
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Not implemented
    }

    @Override
    public void doSaveAs() {
        // Not implemented
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void setFocus() {
        this.viewer.getControl().setFocus();
    }

    /**
     * canEdit always returns true, so every cell in the column reacts to activation. Because
     * getCellEditor returns null, getValue and setValue are never given real work.
     */
    public abstract class OpenEditorEditingSupport extends EditingSupport {

        public OpenEditorEditingSupport(ColumnViewer viewer) {
            super(viewer);
        }

        @Override
        protected boolean canEdit(Object element) {
            return true;
        }

        @Override
        protected abstract CellEditor getCellEditor(Object element);

        @Override
        protected Object getValue(Object element) {
            return null;
        }

        @Override
        protected void setValue(Object element, Object value) {
            // nothing to do.
        }
    }
}
