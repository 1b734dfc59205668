/*
 * Builds an editor page with model messages in a table on the left and a filter panel on the
 * right, split three to one. Choosing an attribute in the combo refills a checkable criteria table
 * with model names from ModelMessageModel or with every ValuationEnum constant. Apply swaps the
 * filters held in the shared report manager filter service for one ModelMessageFilter built from
 * the checked values, then reinstalls the service's filters on the viewer. Checked sets are kept
 * per attribute in previousFilterCriteriaSets, so switching back to an attribute restores earlier
 * choices. ReportModelMessagePage overrides applyFilter and getFilters to use a different filter
 * list in the service.
 */
package de.vw.exam.client.report.manager.editors.page.modelmessage;

import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.api.Reportmanager;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.editors.ISelectableEditorPage;
import de.vw.exam.client.report.manager.editors.page.AbstractEditorPage;
import de.vw.exam.client.report.manager.internal.filter.ReportmanagerFilterService;
import de.vw.exam.client.report.manager.provider.ModelMessageContentProvider;
import de.vw.exam.client.report.manager.provider.ModelMessageLabelProvider;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * ModelMessagePage listing all model messages that are associated with the edited testcase.
 * 
 */
public class ModelMessagePage extends AbstractEditorPage implements ITabbedPropertySheetPageContributor, ISelectableEditorPage {
   /**
    * Name of the ModelMessage tab
    */
   public static final String MODELMESSAGES_TAB = "Model Messages"; 
   /**
    * Id of this page, used as the tabbed property sheet contributor id
    */
   private static final String ID = "de.vw.exam.client.report.manager.ModelMessagePage";
   /**
    * Created in createLeftPaneContent and null until createFormContent has run, so selectObject
    * and setFilterBy need the form built first.
    */
   protected TableViewer modelMessageViewer;
   /**
    * Its selection index is read as a ModelMessageFilterAttribute ordinal. This holds because its
    * items are set from LITERALS, which is in ordinal order.
    */
   protected Combo filterByCombo;
   protected Table filterCritereaTable;
   private ModelMessageModel model;
   /**
    * One slot per attribute, indexed by ordinal, written only by applyFilter. A null slot means
    * Apply was never used for that attribute, and the criteria table then checks every item.
    */
   protected Set<?>[] previousFilterCriteriaSets = new Set<?>[ModelMessageFilterAttribute.values().length];
   
   /**
    * Create new ModelMessagePage
    * @param editor
    */
   public ModelMessagePage(FormEditor editor) {
      super(editor, MODELMESSAGES_TAB, MODELMESSAGES_TAB);
   }

   /* (non-Javadoc)
    * @see de.vw.exam.client.report.manager.editors.page.AbstractEditorPage#createFormContent(org.eclipse.ui.forms.IManagedForm)
    */
   protected void createFormContent(IManagedForm managedForm) {
      ScrolledForm form = managedForm.getForm();
      FormToolkit toolkit = managedForm.getToolkit();

      form.setText(MODELMESSAGES_TAB);
      toolkit.decorateFormHeading(form.getForm());
      
      addHelpActionToToolBarManager(form, getClass());
      form.updateToolBar();
      
      
      form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      form.getBody().setLayout(new GridLayout());
      
      // The body has a GridLayout, so the sash needs GridData to fill it. The left pane is built
      // first because it creates model and the viewer, which the right pane's listeners use later.
      SashForm sashForm = new SashForm(form.getBody(), SWT.HORIZONTAL);
      sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      sashForm.SASH_WIDTH = 2;
      createLeftPaneContent(sashForm);     
      createRightPaneContent(toolkit, sashForm);
      
      
      // SashForm needs exactly one weight per child, here the viewer table and the right pane.
      // With weights 3 and 1 the table gets three quarters of the width.
      sashForm.setWeights(new int[]{3,1});
      
      RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), form, this);
   }

   protected void createLeftPaneContent(SashForm sashForm) {
      // With SWT.VIRTUAL the table creates its rows on demand, which is why the item count is set
      // explicitly below.
      modelMessageViewer = new TableViewer(sashForm,  SWT.VIRTUAL | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
      modelMessageViewer.getTable().setData("name", "modelmessageViewer");
      modelMessageViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      modelMessageViewer.setLabelProvider(new ModelMessageLabelProvider());
      modelMessageViewer.setContentProvider(new ModelMessageContentProvider());
      // Routes selections in the table to the workbench selection service, which the property
      // sheet returned by getAdapter follows.
      getSite().setSelectionProvider(modelMessageViewer);

      // create model message view columns
      TableColumn col1 = new TableColumn(modelMessageViewer.getTable(), SWT.LEFT);
      col1.setWidth(170);
      col1.setText("Model");
      TableColumn col2 = new TableColumn(modelMessageViewer.getTable(), SWT.LEFT);
      col2.setWidth(350);
      col2.setText("Description");
      TableColumn col3 = new TableColumn(modelMessageViewer.getTable(), SWT.LEFT);
      col3.setWidth(200);
      col3.setText("Time");
      modelMessageViewer.getTable().setHeaderVisible(true);
      modelMessageViewer.getTable().setLinesVisible(true);
      // These calls only draw the sort indicator on the Time column; no sorter is set on the
      // viewer here.
      modelMessageViewer.getTable().setSortColumn(col3);
      modelMessageViewer.getTable().setSortDirection(SWT.UP);
      
      // Must come after the viewer exists, because initializeMenu attaches the menu to its
      // control.
      initializeMenu();
      
      // Assumes the editor input is an IReportManagerEditorInput; any other input fails the cast
      // with a ClassCastException.
      model = new ModelMessageModel((IReportManagerEditorInput) getEditor().getEditorInput());
      
      modelMessageViewer.setItemCount(model.getItems().length);
      modelMessageViewer.setInput(model);
      // Installs whatever filters the service already holds in this page's list, so filters
      // applied earlier show up on a newly opened page.
      modelMessageViewer.setFilters(this.getFilters());
   }

   protected void createRightPaneContent(FormToolkit toolkit, SashForm sashForm) {
      Composite rightPane = toolkit.createComposite(sashForm);
      rightPane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      
      // Four equal columns. The rows below span 1+3 (label, combo), 4 (criteria table), 1+1+1+1
      // (label and three buttons) and 3+1 (filler, Apply).
      GridLayout layout = new GridLayout(4, true);
      layout.marginWidth = 2;
      layout.marginHeight = 2;
      rightPane.setLayout(layout);
      
      // first row - filter by label and combo box
      Label filterByLabel = toolkit.createLabel(rightPane, "Filter by");
      filterByLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

      // combo for filter attribute selection
      filterByCombo = new Combo(rightPane, SWT.DROP_DOWN | SWT.READ_ONLY);
      filterByCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
      filterByCombo.setItems(ModelMessageFilterAttribute.LITERALS);
      // Selects the index of DEFAULT's ordinal, which is the None entry.
      filterByCombo.select(ModelMessageFilterAttribute.DEFAULT.ordinal());
      filterByCombo.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e) {
            // Changing the attribute only refills the criteria table; nothing is filtered until
            // Apply is pressed.
            initializeFilterCriteriaTable();
         }
      });

      
      // then the criteria table, which is filled with checkable items
      filterCritereaTable = toolkit.createTable(rightPane, SWT.CHECK|SWT.H_SCROLL|SWT.V_SCROLL|SWT.FULL_SELECTION|SWT.BORDER);
      filterCritereaTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));

      // fill filter critera table
      initializeFilterCriteriaTable();

      // select label and three buttons for select all, clear selection etc.
      Label selectLabel = toolkit.createLabel(rightPane, "Select");
      selectLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

      Button selectAllButton = new Button(rightPane, SWT.NONE);
      selectAllButton.setText("All");
      selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      selectAllButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            selectAllFilterCriteria(true);
         }
      });

      Button selectNoneButton = new Button(rightPane, SWT.NONE);
      selectNoneButton.setText("None");
      selectNoneButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      selectNoneButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            selectAllFilterCriteria(false);
         }
      });

      Button selectInverseButton = new Button(rightPane, SWT.NONE);
      selectInverseButton.setText("Inverse");
      selectInverseButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      selectInverseButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            invertFilterCriteriaSelection();
         }
      });

      // filler and bottom button to really apply the filter criterias
      Label blindLabel = toolkit.createLabel(rightPane, "");
      blindLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1));

      Button applyFilterButton = new Button(rightPane, SWT.NONE);
      applyFilterButton.setText("Apply");
      applyFilterButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
      applyFilterButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            applyFilter();
         }
      });      
      
   }

   /**
    * Clears the criteria table and refills it for the attribute now chosen in the combo. Each
    * item's data is the value ModelMessageFilter compares: the name String for MODEL and the
    * ValuationEnum constant for VALUATION. An item is checked if no set was saved for the
    * attribute, otherwise only if the saved set holds it. For example, a saved MODEL set {A} with
    * names A and B checks A and leaves B unchecked.
    */
   protected void initializeFilterCriteriaTable() {
      filterCritereaTable.removeAll();
      Set<?> previousFilterCriteria = null;
      switch (getSelectedFilterAttribute()) {
      case MODEL:
         previousFilterCriteria = previousFilterCriteriaSets[ModelMessageFilterAttribute.MODEL.ordinal()];
         for (String modelName : model.getAllNames()) {
            TableItem item = new TableItem(filterCritereaTable, SWT.NONE);
            item.setText(modelName);
            item.setData(modelName);
            item.setChecked(previousFilterCriteria == null ? true : previousFilterCriteria.contains(modelName));
         }
         break;
         
      case VALUATION:
         previousFilterCriteria = previousFilterCriteriaSets[ModelMessageFilterAttribute.VALUATION.ordinal()];
         for (ValuationEnum valuation : ValuationEnum.values()) {
            TableItem item = new TableItem(filterCritereaTable, SWT.NONE);
            item.setText(valuation.name());
            item.setData(valuation);
            item.setChecked(previousFilterCriteria == null ? true : previousFilterCriteria.contains(valuation));
         }
         break;

         
      case NONE:
         // nothing to do
      }
      filterCritereaTable.redraw();
   }
   
   /**
    * Puts the data of each checked item, Strings or ValuationEnum constants, into a new set. Under
    * NONE the table is empty, so the set is empty.
    */
   protected Set<?> getSelectedFilterCriteria() {
      TableItem[] allItems = filterCritereaTable.getItems();
      Set<Object> result = new HashSet<Object>();
      for (final TableItem tableItem : allItems) {
         if (tableItem.getChecked()) {
            result.add(tableItem.getData());
         }
      }
      return result;
   }

   /**
    * Checks (true) or unchecks (false) every criteria item. The viewer does not change until
    * Apply.
    */
   protected void selectAllFilterCriteria(boolean b) {
      TableItem[] allItems = filterCritereaTable.getItems();
      for (final TableItem tableItem : allItems) {
         tableItem.setChecked(b);
      }
   }

   /**
    * Flips each item's check state. For example, checked A and unchecked B become unchecked A and
    * checked B.
    */
   protected void invertFilterCriteriaSelection() {
      TableItem[] allItems = filterCritereaTable.getItems();
      for (final TableItem tableItem : allItems) {
         tableItem.setChecked(!(tableItem.getChecked()));
      }
   }

   /**
    * Removes every filter now in the service's test case list, not just the ones this page added,
    * and then adds at most one. Under NONE nothing is added or saved, so all messages show.
    * Otherwise the checked set is both used by the new filter and saved under the attribute's
    * ordinal. Last, the viewer gets the list as the service now holds it.
    */
   protected void applyFilter() {
      for (final ViewerFilter viewerFilter : getFilters()) {
         Reportmanager.getFilterService().removeTestCaseModelmessageFilter(viewerFilter);
      }
      ModelMessageFilterAttribute selectedFilterAttribute = getSelectedFilterAttribute();
      if (selectedFilterAttribute != ModelMessageFilterAttribute.NONE) {
         // If no item is checked this set is empty, and the filter then hides every model message.
         Set<?> selectedFilterCriteria = getSelectedFilterCriteria();
         Reportmanager.getFilterService().addTestCaseModelmessageFilter(new ModelMessageFilter(selectedFilterAttribute, selectedFilterCriteria));
         previousFilterCriteriaSets[selectedFilterAttribute.ordinal()] = selectedFilterCriteria;
      }
      modelMessageViewer.setFilters(getFilters());
   }
   
   protected ViewerFilter[] getFilters() {
      // The cast is needed because the list getter is declared on ReportmanagerFilterService. Any
      // other service type fails here with a ClassCastException.
      ReportmanagerFilterService svc = (ReportmanagerFilterService) Reportmanager.getFilterService();
      return svc.getTestModelmessageFilter();
   }

   protected ModelMessageFilterAttribute getSelectedFilterAttribute() {
      // Maps the combo index to a constant through the order set by setItems(LITERALS).
      return ModelMessageFilterAttribute.values()[filterByCombo.getSelectionIndex()];
   }


   /**
    * Initialize the Menu for right-click in this page
    */
   private void initializeMenu() {
      // No entries are added here; registering the manager with the site lets other plug-ins
      // contribute entries for the viewer's selection.
      MenuManager manager = new MenuManager("ModelMessagePopup"); //$NON-NLS-1$
      Menu menu = manager.createContextMenu(modelMessageViewer.getControl());
      modelMessageViewer.getControl().setMenu(menu);
      getSite().registerContextMenu(manager, modelMessageViewer);
   }
   
   public void setFilterBy(ModelMessageFilterAttribute filterBy) {
      if (filterBy == null) {
         return;
      }
      // Setting the input again, to the same model, makes the viewer reload its content.
      modelMessageViewer.setInput(model);
      
   }

   /**
    * @see org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor#getContributorId()
    */
   public String getContributorId() {
      return ID;
   }
   
   /**
    * @see org.eclipse.ui.forms.editor.FormPage#getAdapter(java.lang.Class)
    */
   @Override
   public Object getAdapter(Class adapter) {
      // Gives the Properties view a tabbed sheet that uses this page's contributor id. A new sheet
      // page is created on each request.
      if (adapter == IPropertySheetPage.class) {
         return new TabbedPropertySheetPage(this);
      }
      return super.getAdapter(adapter);
   }
   
   /**
    * Lets a Modelmessage through only if its name (MODEL) or its valuation (VALUATION) is in
    * allowedValues. NONE passes all messages, and elements that are not Modelmessage always pass.
    * allowedValues is the same set object that applyFilter saves in previousFilterCriteriaSets.
    */
   class ModelMessageFilter extends ViewerFilter {
      private ModelMessageFilterAttribute filterAttribute;
      private Set<?> allowedValues;
      ModelMessageFilter(ModelMessageFilterAttribute filterAttribute, Set<?> allowedValues) {
         this.filterAttribute = filterAttribute;
         this.allowedValues = allowedValues;
      }
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
       */
      @Override
      public boolean select(Viewer v, Object parentElement, Object element) {
         if (element instanceof Modelmessage) {
            Modelmessage msg = (Modelmessage) element;
            switch (filterAttribute) {
            case NONE:
               return true;
            case MODEL:
               // Matches by String equality against the model names stored as item data in
               // initializeFilterCriteriaTable.
               return allowedValues.contains(msg.getName());
            case VALUATION:
               // Matches only when getValuation returns a value equal to one of the ValuationEnum
               // constants stored as item data.
               return allowedValues.contains(msg.getValuation());
            default:
               break;
            }
         }
         return true;
      }
   }
   
   /**
    * Exposes one column of an ITableLabelProvider as a ColumnLabelProvider. It forwards getText
    * and getImage to getColumnText and getColumnImage with the fixed columnIndex.
    */
   static class TableColumnLabelProvider extends ColumnLabelProvider {
      private ITableLabelProvider tableLableProvider;
      private int columnIndex;
      TableColumnLabelProvider(ITableLabelProvider tableLableProvider, int columnIndex) {
         this.tableLableProvider = tableLableProvider;
         this.columnIndex = columnIndex;
      }
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.CellLabelProvider#getImage(java.lang.Object)
       */
      @Override
      public Image getImage(Object element) {
         return tableLableProvider.getColumnImage(element, columnIndex);
      }
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.CellLabelProvider#getText(java.lang.Object)
       */
      @Override
      public String getText(Object element) {
         return tableLableProvider.getColumnText(element, columnIndex);
      }
   }

   /**
    * @see de.vw.exam.client.report.manager.editors.ISelectableEditorPage#refresh()
    */
   public void refresh() {
      // nothing to do
   }
   
   /**
    * Sets the focus and selects the given object in this tab page
    * @param object
    */
   public void selectObject(Object object) {
      // Selects the object and scrolls to it, then focuses the table. The viewer selects only an
      // element it currently shows, so an element hidden by a filter is not selected.
      modelMessageViewer.setSelection(new StructuredSelection(object), true);
      modelMessageViewer.getTable().setFocus();
   }
}
