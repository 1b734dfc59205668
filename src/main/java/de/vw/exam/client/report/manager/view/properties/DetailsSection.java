/*
 * Shows a name and a type for the selected report model entity. setInput fetches an
 * IReportManagerAdapter for the entity from the platform adapter manager. synchModelToWidgets
 * takes the name from that adapter and the type from the entity itself. Only the name field is
 * editable and passed to addWidget; synchWidgetsToModel writes it back for projects and reports
 * only, and the type field is display-only.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class DetailsSection extends AbstractBasePropertySection {
    
	private Form form;
    
	private Section section = null;
    
	private Text typeText;
    
	private Text nameText;
    
	private IReportManagerAdapter adapter;
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
    {
        super.createControls(parent, aTabbedPropertySheetPage);
        TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage.getWidgetFactory();
        this.form = factory.createForm(parent);
        this.form.setText("Details");
        
        TableWrapLayout layout = new TableWrapLayout();
        this.form.getBody().setLayout(layout);

        addHelpActionToToolBarManager(this.form,getClass());
        this.form.updateToolBar();
        
        this.section = factory.createSection(this.form.getBody(), Section.TITLE_BAR | Section.EXPANDED);
        this.section.setText("General Attributes");
        
        TableWrapData twd = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
        this.section.setLayoutData(twd);
        Composite clientArea = factory.createComposite(this.section);
        this.section.setClient(clientArea);
        clientArea.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL));
        layout = new TableWrapLayout();
        // Two columns put each label on the same row as its field.
        layout.numColumns = 2;
        clientArea.setLayout(layout);
        factory.paintBordersFor(clientArea);
        
        Label nameLabel = factory.createLabel(clientArea, "Name:", SWT.NONE);
        // The labels take the form's title color so they stand apart from the values.
        nameLabel.setForeground(factory.getColors().getColor( IFormColors.TITLE ));
        this.nameText = factory.createText(clientArea, null, SWT.NONE);
        this.nameText.setEditable(true);
        TableWrapData gdNameText = new TableWrapData(TableWrapData.FILL_GRAB);
        this.nameText.setLayoutData(gdNameText);
        addWidget(this.nameText);
        
        Label typeLabel = factory.createLabel(clientArea, "Type:", SWT.NONE);
        typeLabel.setForeground(factory.getColors().getColor( IFormColors.TITLE ));
        this.typeText = factory.createText(clientArea, null, SWT.NONE);
        // Read-only and not passed to addWidget, so the type is never written back.
        this.typeText.setEditable(false);
       	TableWrapData gdTypeText = new TableWrapData(TableWrapData.FILL_GRAB);
        this.typeText.setLayoutData(gdTypeText);
    }
    
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection)
    {
        super.setInput(part, selection);
		if (getEntity() != null) {
			// The adapter from the previous input stays in place when there is no entity.
			this.adapter = Platform.getAdapterManager().getAdapter(getEntity(), IReportManagerAdapter.class);
		}
    }
    
    @Override
    public void synchModelToWidgets()
    {
        Object entity = getEntity();
        // The name comes from the adapter and goes through the base class's nullCheck before it is
        // shown.
        this.nameText.setText(nullCheck(this.adapter.getLabel(entity)));
        // A Measurement reports its own type string; any other entity shows the simple name of its
        // runtime class, so an instance of Report shows "Report".
        if (entity instanceof Measurement) {
            this.typeText.setText(((Measurement) entity).getType());
        } else {
            this.typeText.setText(entity.getClass().getSimpleName());
        }
        this.form.setImage(getImage(getEntity()));
    }
    
    @Override
    public void synchWidgetsToModel(TypedEvent e)
    {
        String name = this.nameText.getText();
        // An empty name is ignored, so clearing the field never blanks the stored name.
        if (name != null && !name.isEmpty()) {
            // Only Project and Report names are written here; for any other entity the edited name
            // is not stored by this method.
            if (getEntity() instanceof Project) {
                Project p = (Project) getEntity();
                p.setName(name);
            } else if (getEntity() instanceof Report) {
                Report r = (Report) getEntity();
                r.setName(name);
            }
        }
    }
}
