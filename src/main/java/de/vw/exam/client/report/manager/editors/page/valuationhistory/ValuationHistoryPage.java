/*
 * Editor page that shows the valuation history in a tree and offers a "Group By" context menu.
 * createFormContent builds the control, creates the model from the editor input, wires selection
 * and the menu, and then sets the model as the viewer input. Choosing a GroupByAction stores the
 * choice and calls setGroupBy, which updates the model and gives it to the viewer again so the
 * tree is rebuilt. The page also supplies a tabbed property sheet for the selected elements.
 */
package de.vw.exam.client.report.manager.editors.page.valuationhistory;

import de.vw.exam.client.report.manager.controls.ValuationHistoryControl;
import de.vw.exam.client.report.manager.editors.ReportEditorInput;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class ValuationHistoryPage extends AbstractEditorPage implements ITabbedPropertySheetPageContributor {

	private static final String ID = "de.vw.exam.client.report.manager.ValuationHistoryPage";

	private ReportEditorInput input;
	private ValuationHistoryModel model;
	private ValuationHistoryControl valHistory;
	private GroupByAction modelAction;
	private GroupByAction noneAction;

	public ValuationHistoryPage(FormEditor editor) {
		super(editor, "Valuation History", "Valuation History");
	}

	@Override
	protected void createFormContent(final IManagedForm managedForm) {
		this.valHistory = new ValuationHistoryControl(managedForm, new ValuationHistoryEditorContentProvider(), true);

		// The editor input is cast directly, so this page needs a ReportEditorInput. Building the
		// model here also loads the stored grouping preference.
		this.input = (ReportEditorInput) getEditor().getEditorInput();
		this.model = new ValuationHistoryModel(this.input);
		// Makes the tree's selection visible to the workbench, for example to the tabbed property
		// sheet returned by getAdapter.
		getSite().setSelectionProvider(this.valHistory.getViewer());
		
		// The actions must exist before initializeMenu adds them to the menu.
		makeActions();
		initializeMenu();
		
		// The input is set last, once the control, the model and the menu are all in place.
		this.valHistory.getViewer().setInput(this.model);
	}

	private void makeActions() {
		this.noneAction = new GroupByAction(this, ValuationHistoryModel.GROUPED_BY_NONE);
		this.modelAction = new GroupByAction(this, ValuationHistoryModel.GROUPED_BY_MODEL);
	}
	
	private void initializeMenu() {
		MenuManager manager = new MenuManager("ValuationHistoryPopup");

		final TreeViewer viewer = this.valHistory.getViewer();		
		IMenuManager groupByManager = new MenuManager("&Group By");

		// Both actions are radio-style and each is checked when the stored preference matches its
		// text, so at most one shows as selected.
		groupByManager.add(this.modelAction);
		groupByManager.add(this.noneAction);
		manager.add(groupByManager);
		// The "additions" group marker gives other menu contributions a place to insert into this
		// popup.
		manager.add(new Separator("additions"));

		Menu menu = manager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}
	
	@Override
	public void refresh() {
		// nothing to do
	}

	/**
	 * Setting the same model object as input again makes the viewer ask the content provider for
	 * its children again, so the new grouping is applied.
	 */
	public void setGroupBy(String itemText) {
		this.model.setGroupedBy(itemText);
		this.valHistory.getViewer().setInput(this.model);		
	}

    @Override
    public String getContributorId() {
        return ID;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Object getAdapter(Class adapter) {
        // A new TabbedPropertySheetPage is created on each request, with this page as its
        // contributor under the ID from getContributorId.
        if (adapter == IPropertySheetPage.class) {
            return new TabbedPropertySheetPage(this);
        }
        return super.getAdapter(adapter);
    }
}
