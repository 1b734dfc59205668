/*
 * Shows the name, type and link of a selected Subtest in a two-column label/value form. setInput
 * looks up an IReportManagerAdapter for the selected entity through the platform adapter manager.
 * synchModelToWidgets fills the fields only when the entity is a Subtest, taking the name from
 * that adapter. Only the name field is editable and passed to addWidget; type and link are
 * read-only.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Subtest;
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

public class SubtestDetailsPropertySection extends AbstractBasePropertySection {
	private Form form;
	private Section section = null;
	
	private Text typeText;
	private Text nameText;
	private Text linkText;

	/**
	 * Assigned in setInput only when an entity is present, so otherwise it keeps the value from
	 * the previous selection.
	 */
	private IReportManagerAdapter adapter;
	
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage.getWidgetFactory();
		form = factory.createForm(parent);
		form.setText("Details");
		
		// The body has a single column; the client area below uses two, one for labels and one for
		// values.
		TableWrapLayout layout = new TableWrapLayout();
		form.getBody().setLayout(layout);
		
		addHelpActionToToolBarManager(form, this.getClass());

		form.updateToolBar();

		section = factory.createSection(form.getBody(), Section.EXPANDED | Section.TITLE_BAR);
		section.setText("General Attributes");
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB);
		section.setLayoutData(td);
		Composite clientArea = factory.createComposite(section);
		section.setClient(clientArea);

		clientArea.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL));
		layout = new TableWrapLayout();
		layout.numColumns = 2;
		clientArea.setLayout(layout);
		factory.paintBordersFor(clientArea);

		Label nameLabel = factory.createLabel(clientArea, "Name:", SWT.NONE);
		nameLabel.setForeground(factory.getColors().getColor(IFormColors.TITLE) );
		nameText = factory.createText(clientArea, null, SWT.NONE);
		nameText.setEditable(true);
		TableWrapData gdNameText = new TableWrapData(TableWrapData.FILL_GRAB);
		nameText.setLayoutData(gdNameText);
		// Only the editable name field is registered; type and link are display-only.
		addWidget(nameText);

		Label typeLabel = factory.createLabel(clientArea, "Type:", SWT.NONE);
		typeLabel.setForeground(factory.getColors().getColor(IFormColors.TITLE) );
		typeText = factory.createText(clientArea, null, SWT.NONE);
		typeText.setEditable(false);
		TableWrapData gdTypeText = new TableWrapData(TableWrapData.FILL_GRAB);
		typeText.setLayoutData(gdTypeText);
		
		Label l = factory.createLabel(clientArea, "Link:", SWT.NONE);
		l.setForeground(factory.getColors().getColor(IFormColors.TITLE) );
		linkText = factory.createText(clientArea, null, SWT.NONE);
		linkText.setEditable(false);
		TableWrapData gdLinkText = new TableWrapData(TableWrapData.FILL_GRAB);
		linkText.setLayoutData(gdLinkText);
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		
		if (getEntity() != null) {
			// The platform adapter manager returns null when no IReportManagerAdapter is
			// registered for the entity's type.
			adapter = Platform.getAdapterManager().getAdapter(getEntity(), IReportManagerAdapter.class);
		}
	}	
	
	@Override
	public void synchModelToWidgets() {
		if (getEntity() instanceof Subtest) {
			Subtest subtest = (Subtest) getEntity();

			// The label passes through nullCheck before display. The type field shows the runtime
			// class's simple name, so a subclass shows its own name.
			nameText.setText(nullCheck(adapter.getLabel(getEntity())));
			typeText.setText(getEntity().getClass().getSimpleName());
			linkText.setText(LinkFactory.createLink(subtest));
			
			// The form's title image follows the selected entity.
			form.setImage(getImage(getEntity()));
		}
	}

	/**
	 * The body is empty.
	 */
	@Override
	public void synchWidgetsToModel(TypedEvent e) {
		
	}
}
