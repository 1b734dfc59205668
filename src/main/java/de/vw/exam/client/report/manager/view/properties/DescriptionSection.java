/*
 * Shows and edits, in one multi-line text field, the description of the selected report model
 * entity. setInput looks up an IReportManagerAdapter for the entity through the platform adapter
 * manager, and both synch methods read or write the description only through that adapter. The
 * text field is passed to the base class through addWidget, as DetailsSection does for its name
 * field.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class DescriptionSection extends AbstractBasePropertySection {

	private IReportManagerAdapter adapter;
	
	private Form form;
	private Section section = null;
	private Text descriptionText;
	
	@Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {

		super.createControls(parent, aTabbedPropertySheetPage);
		TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage.getWidgetFactory();
		form = factory.createForm(parent);
		form.setText("Description");

		//Initialize the layout in the body of the form
		GridLayout layout = new GridLayout();
		form.getBody().setLayout(layout);
		form.setImage(Activator.getDefault().getImage(
				"icons/obj16/description.gif"));
		addHelpActionToToolBarManager(form,getClass());
		form.updateToolBar();


		section = factory.createSection(form.getBody(), Section.NO_TITLE | Section.EXPANDED);
		section.setText("Description");
		section.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		Composite clientArea = factory.createComposite(section);
		clientArea.setLayout(new GridLayout());

		section.setClient(clientArea);

		clientArea.setLayoutData(new GridData(GridData.FILL));
		GridLayout gl = new GridLayout();
		layout.numColumns = 2;
		clientArea.setLayout(gl);
		factory.paintBordersFor(clientArea);

		descriptionText = factory.createText(clientArea, null, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		// Sets a preferred size of 50 by 50 pixels, so the field's own content doesn't set its
		// size; with grab on both axes it still stretches to fill the section.
		gd.heightHint = 50;
		gd.widthHint = 50;
		descriptionText.setLayoutData(gd);
		descriptionText.setEditable(true);
		addWidget(descriptionText);
	}
	
	@Override
	public void synchModelToWidgets() {
		// A null description shows as empty and any other is trimmed, so "  draft " shows as
		// "draft" and is stored that way once synchWidgetsToModel writes the field back.
		descriptionText.setText(adapter.getDescription(getEntity())==null?"":adapter.getDescription(getEntity()).trim());
	}
	
	@Override
	public void synchWidgetsToModel(TypedEvent e) {
		ReportModelEntity entity = getEntity();
		adapter.setDescription(entity, descriptionText.getText());
	}
	
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// With no entity, the adapter from the previous input is kept rather than cleared.
		if (getEntity() != null) {
			adapter = Platform.getAdapterManager().getAdapter(getEntity(), IReportManagerAdapter.class);
		}
	}
	
}
