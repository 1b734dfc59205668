/*
 * Builds a tabbed property-sheet form that shows a Report's name, version, link, data repository
 * link, creation time, collection flag and model configuration names, and writes an edited name
 * back to the Report. createControls builds the widgets once. setInput looks up an
 * IReportManagerAdapter for the selected entity through the platform adapter manager.
 * synchModelToWidgets fills the fields from the Report and that adapter, and synchWidgetsToModel
 * copies the name field back. Because synchModelToWidgets reads the adapter field that setInput
 * stores, setInput must run for the current entity first.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.util.ModelConfig;
import de.vw.exam.client.report.datamodel.util.ModelConfigUtil;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property Sheet Section for {@link Report } provides a simple
 * form (view) for viewing and editing. ReportDetailsSection
 * allows users to view/edit object details.
 */
public class ReportDetailsPropertySection extends AbstractBasePropertySection {
    private Form             form;
    private Section          detailsSection = null;		
    private Text             nameText;
    private Text             versionText;
    private Text             linkText;
    private Text             datarepositoryLinkText;
    private Text             dateText;
    /**
     * Holds configuration names as plain strings; its input is the Object array built by
     * getConfigs.
     */
    private ListViewer       modelConfigListViewer;
    private Button           collectionButton;
    /**
     * Assigned in setInput for the current entity and used by synchModelToWidgets for the name
     * label and creation time; a null entity leaves the previously stored adapter in place.
     */
    private IReportManagerAdapter adapter;

    @Override
    public void createControls(final Composite parent,
            final TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage
            .getWidgetFactory();

        // create form view
        form = factory.createForm(parent);
        form.setText("Details");
        form.getBody().setLayout(new GridLayout());

        // add help
        addHelpActionToToolBarManager(form, this.getClass());
        // Refreshes the toolbar so the help action just added becomes visible.
        form.updateToolBar();

        detailsSection = factory.createSection(form.getBody(),
                ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
        detailsSection.setText("Report Details");
        detailsSection.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite clientArea = factory.createComposite(detailsSection);
        detailsSection.setClient(clientArea);
        clientArea.setLayoutData(new GridData(SWT.FILL));
        GridLayout dgl = new GridLayout();
        // Two columns pair each caption label with its value widget, so widgets must be created in
        // label-then-value order or the rows shift.
        dgl.numColumns = 2;
        clientArea.setLayout(dgl);
        factory.paintBordersFor(clientArea);

        Label label = factory.createLabel(clientArea, "Name:", SWT.NULL);
        label.setForeground(factory.getColors().getColor(
                IFormColors.TITLE));
        nameText = factory.createText(clientArea, null, SWT.NONE);
        // Name is the only editable field; its text reaches the model through synchWidgetsToModel.
        nameText.setEditable(true);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        // Only the name field is passed to addWidget; the read-only fields below are not.
        addWidget(nameText);

        label = factory.createLabel(clientArea, "Version:", SWT.NULL);
        label.setForeground(factory.getColors().getColor(
                IFormColors.TITLE));
        versionText = factory.createText(clientArea, null, SWT.NONE);
        // Version, link, repository link and date are display-only.
        versionText.setEditable(false);
        versionText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        label = factory.createLabel(clientArea, "Link:", SWT.NULL);
        label.setForeground(factory.getColors().getColor(
                IFormColors.TITLE));
        linkText = factory.createText(clientArea, null, SWT.NONE);
        linkText.setEditable(false);
        linkText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        label = factory.createLabel(clientArea, "DatarepositoryLink:", SWT.NULL);
        label.setForeground(factory.getColors().getColor(
                IFormColors.TITLE));
        datarepositoryLinkText = factory.createText(clientArea, null, SWT.NONE);
        datarepositoryLinkText.setEditable(false);
        datarepositoryLinkText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

        label = factory.createLabel(clientArea, "Date:", SWT.NULL);
        label.setForeground(factory.getColors().getColor(
                IFormColors.TITLE));
        dateText = factory.createText(clientArea, null, SWT.NONE);
        dateText.setEditable(false);
        dateText.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        
        label = factory.createLabel(clientArea, "ModelConfiguration:", SWT.NULL);
        label.setForeground(factory.getColors().getColor(
                IFormColors.TITLE));
        // Pins the caption to the top left so it stays level with the first row of the list, which
        // grows to fill the remaining height.
        label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        modelConfigListViewer = new ListViewer(clientArea,
                SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        modelConfigListViewer.getList().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // ArrayContentProvider takes the Object array from getConfigs directly as the list's
        // elements.
        modelConfigListViewer.setContentProvider(new ArrayContentProvider());
        
        collectionButton = factory.createButton(clientArea, "Report Collection", SWT.CHECK);
        // The checkbox only mirrors Report.isCollection and cannot be toggled by the user.
        collectionButton.setEnabled(false);
        // Spans both grid columns because it has no caption label of its own.
        collectionButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    @Override
    public void setInput(final IWorkbenchPart part, final ISelection selection) {
        super.setInput(part, selection);

        // The adapter lookup is skipped for a null entity.
        if (getEntity() != null) {
            adapter = Platform.getAdapterManager().getAdapter(getEntity(), IReportManagerAdapter.class);
        }
    }

    @Override
    public void synchModelToWidgets() {
        // Non-Report entities leave every field as it was, but the form image below is still
        // updated.
        if (getEntity() instanceof Report) {
            final Report report = (Report) getEntity();
            // A missing version is shown as "0"; for example, a null version displays 0, while a
            // version of 3 displays 3.
            if(report.getVersion() == null) {
                versionText.setText("0");
            }
            else {
                versionText.setText(report.getVersion().toString());
            }
            // The name comes from the adapter's label for the entity, not from a getter on the
            // Report.
            nameText.setText(nullCheck(adapter.getLabel(getEntity())));
            linkText.setText(LinkFactory.createLink(report));
            datarepositoryLinkText.setText(nullCheck(report.getDatarepositoryLink()));
            dateText.setText(nullCheck(adapter.getCreationTime(report)));
            collectionButton.setSelection(report.isCollection());
            // Setting a new input rebuilds the list from the current config names.
            modelConfigListViewer.setInput(getConfigs(report));
        }
        // Runs for every entity, whether or not it is a Report.
        form.setImage(this.getImage(getEntity()));
    }

    @Override
    public void synchWidgetsToModel(final TypedEvent e) {
        String name = nameText.getText();
        // An empty or null name is ignored, so clearing the field never blanks the Report's name;
        // for example, text "" keeps the old name, while text "A" sets it to "A".
        if ((name != null) && !name.isEmpty()) {
            if (getEntity() instanceof Report) {
                Report r = (Report) getEntity();
                r.setName(nameText.getText());
            }
        }
    }
    
    /**
     * Returns all configuration names used in this report as array. 
     * 
     * @param report Report for which configs should be evaluated
     * @return Array of configuration names
     */
    private static Object[] getConfigs(final Report report) {
        // The list is presized to the config count and keeps the order in which ModelConfigUtil
        // returns the configs; duplicate names are kept.
        Collection<ModelConfig> configs = ModelConfigUtil.getConfigs(report);
        List<String> configList = new ArrayList<String>(configs.size());
        for (ModelConfig cfg : configs) {
            configList.add(cfg.getName());
        }
        return configList.toArray();
    }
}
