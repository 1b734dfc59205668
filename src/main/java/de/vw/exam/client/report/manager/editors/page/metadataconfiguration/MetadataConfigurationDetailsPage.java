/*
 * Shows a master/details page with two tables for the metadata namespace that is selected in the
 * master block. The left table lists that namespace's configuration assignments, and a row's
 * checkbox is its mandatory flag. The right table lists the configurations that are not yet
 * assigned to it. Both tables take the namespace through selectionChanged, and both read their
 * rows from the shared editor input. The arrow buttons create or delete assignments on that input,
 * and every checkbox or button edit calls commit, which writes the checkbox states back to the
 * input and refreshes both tables. initialize must run before createContents, and createContents
 * must run before any selection, commit or refresh, because the viewers are built there.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.common.ui.viewer.NotGrowingTableColumnLayout;
import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.datamodel.MetadataConfigurationAssignment;
import de.vw.exam.client.report.datamodel.MetadataNamespace;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;
import de.vw.exam.client.report.manager.editors.NameNotUniqueException;
import de.vw.exam.client.report.manager.internal.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class MetadataConfigurationDetailsPage implements IDetailsPage {

	/**
	 * Set by initialize; createContents takes its form toolkit from here.
	 */
	protected IManagedForm managedform;

	/**
	 * Each row's data is a MetadataConfigurationAssignment, and its checkbox state is copied into
	 * that assignment's mandatory flag by commit.
	 */
	protected TableViewer associatedMetadataConfigurationsTableViewer;
	/**
	 * Each row's data is a MetadataConfiguration; the move-left handler passes the selected rows
	 * on as configurations.
	 */
	protected TableViewer unassociatedMetadataConfigurationsTableViewer;

	/**
	 * Supplies the editor input, which every method here casts to MetadataConfigurationEditorInput
	 * before reading or changing assignments.
	 */
	protected MetadataNamespaceBlock masterBlock;

	public MetadataConfigurationDetailsPage(MetadataNamespaceBlock masterBlock) {
		this.masterBlock = masterBlock;
	}

	@Override
	public void initialize(IManagedForm form) {
		// Must happen before createContents, which would otherwise fail when it asks this form for
		// its toolkit.
		managedform = form;
	}


	@Override
	public void dispose() {
	}

	@Override
	public void createContents(Composite parent) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		parent.setLayout(new GridLayout());
		((GridLayout)parent.getLayout()).marginBottom = 5;
		
		FormToolkit toolkit = managedform.getToolkit();

		/** Sash Form **/
		SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		sashForm.setLayout(new GridLayout(2, false));

		// The sash places its children in creation order, so the associated table ends up on the
		// left and the unassociated one on the right.
		createLeftSashContent(toolkit, sashForm);

		createRightSashContent(toolkit, sashForm);

	}

	@Override
	public boolean isDirty() {
		// Edits are never held back on this page, because each one is pushed to the editor input
		// at once by commit.
		return false;
	}

	@Override
	public void commit(boolean onSave) {
		// Reads every row, not just the selected ones, so the whole assignment list is rebuilt
		// each time. With three rows where only the second is checked, the list becomes
		// [first(optional), second(mandatory), third(optional)], and that list is handed over in
		// full. The onSave flag is ignored.
		TableItem[] items = associatedMetadataConfigurationsTableViewer.getTable().getItems();
		List<MetadataConfigurationAssignment> metadataConfigurationAssignments = new ArrayList<MetadataConfigurationAssignment>(items.length);
		for (TableItem tableItem : items) {
			MetadataConfigurationAssignment data = (MetadataConfigurationAssignment) tableItem.getData();
			// Changes the assignment object itself before it goes into the list.
			data.setMandatory(tableItem.getChecked());
			metadataConfigurationAssignments.add(data);
		}

		((MetadataConfigurationEditorInput) masterBlock.getEditorInput()).updateMetadataConfigurationAssigments(metadataConfigurationAssignments);
		// Both viewers ask their content providers again, so any change the editor input made
		// shows up on both sides.
		refresh();
	}

	@Override
	public boolean setFormInput(Object input) {
		// The tables get their input through selectionChanged, not through this method.
		return false;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public boolean isStale() {
		return false;
	}

	public void refresh() {
		associatedMetadataConfigurationsTableViewer.refresh();
		unassociatedMetadataConfigurationsTableViewer.refresh();
	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Only a structured selection of exactly one MetadataNamespace drives the tables. An empty
		// selection, several elements or any other type clears both tables by setting a null
		// input.
		if(selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if(structuredSelection.size() == 1 && structuredSelection.getFirstElement() instanceof MetadataNamespace) {
				// Both viewers share the same namespace as input; the move-left handler reads it
				// back from the associated viewer.
				associatedMetadataConfigurationsTableViewer.setInput(structuredSelection.getFirstElement());
				unassociatedMetadataConfigurationsTableViewer.setInput(structuredSelection.getFirstElement());
				return;
			}
		}
		associatedMetadataConfigurationsTableViewer.setInput(null);
		unassociatedMetadataConfigurationsTableViewer.setInput(null);
	}

	protected void createLeftSashContent(FormToolkit toolkit, SashForm sashForm) {
		Section leftSection = toolkit.createSection(sashForm, Section.TITLE_BAR | Section.EXPANDED);
		leftSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		leftSection.marginWidth = 5;
		leftSection.setText("Associated MetadataConfigurations");

		Composite leftClient = toolkit.createComposite(leftSection, SWT.NONE);
		GridLayout leftLayout = new GridLayout(2,true);
		leftLayout.marginWidth = 2;
		leftLayout.marginHeight = 2;
		leftClient.setLayout(leftLayout);

		Composite tableComposite = new Composite(leftClient, SWT.NONE);
		// Spans both grid columns, so the two buttons below each take one half of the width.
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		tableComposite.setLayout(new NotGrowingTableColumnLayout());

		// SWT.CHECK adds the per-row checkbox for the mandatory flag. SWT.MULTI lets the Optional
		// and Mandatory buttons act on several rows at once.
		associatedMetadataConfigurationsTableViewer = new TableViewer(tableComposite, SWT.CHECK | SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		associatedMetadataConfigurationsTableViewer.setContentProvider(new AssignedMetadataConfigurationsContentProvider((MetadataConfigurationEditorInput) masterBlock.getEditorInput()));
		associatedMetadataConfigurationsTableViewer.getTable().setHeaderVisible(true);
		associatedMetadataConfigurationsTableViewer.getTable().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The event detail contains SWT.CHECK only when a checkbox was toggled, so
				// clicking on a row just to select it does not commit.
				if((e.detail & SWT.CHECK) > 0) {
					commit(true);
				}
			}
		});

		// A single provider serves all three columns, so it must choose its text by column.
		CellLabelProvider labelProvider = new AssignedMetadataConfigurationsLabelProvider();

		TableViewerColumn c0 = new TableViewerColumn(associatedMetadataConfigurationsTableViewer, SWT.NONE);
		((TableColumnLayout)tableComposite.getLayout()).setColumnData(c0.getColumn(), new ColumnWeightData(20, 70, false));
		c0.getColumn().setText("Mandatory");
		c0.setLabelProvider(labelProvider);

		TableViewerColumn c1 = new TableViewerColumn(associatedMetadataConfigurationsTableViewer, SWT.NONE);
		((TableColumnLayout)tableComposite.getLayout()).setColumnData(c1.getColumn(), new ColumnWeightData(60, true));
		c1.getColumn().setText("Name");
		c1.setLabelProvider(labelProvider);

		TableViewerColumn c2 = new TableViewerColumn(associatedMetadataConfigurationsTableViewer, SWT.NONE);
		((TableColumnLayout)tableComposite.getLayout()).setColumnData(c2.getColumn(), new ColumnWeightData(20, 60, false));
		c2.getColumn().setText("ID");
		c2.setLabelProvider(labelProvider);



		// The Optional button is right-aligned in the first of two equal columns and the Mandatory
		// button is left-aligned in the second, so the pair meets in the middle under the table.
		Button optionalButton = new Button(leftClient, SWT.NONE);
		optionalButton.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false, 1, 1));
		((GridData)optionalButton.getLayoutData()).widthHint = 70;
		optionalButton.setText("Optional");
		optionalButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Table table = associatedMetadataConfigurationsTableViewer.getTable();
				int[] selectionIndices = table.getSelectionIndices();
				// Unchecks only the selected rows, then commits every row. If nothing is selected,
				// commit still runs and pushes the unchanged states.
				for (int i : selectionIndices) {
					table.getItem(i).setChecked(false);
				}
				commit(true);
			}
		});

		Button mandatoryButton = new Button(leftClient, SWT.NONE);
		mandatoryButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 1, 1));
		((GridData)mandatoryButton.getLayoutData()).widthHint = 70;
		mandatoryButton.setText("Mandatory");
		mandatoryButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				Table table = associatedMetadataConfigurationsTableViewer.getTable();
				int[] selectionIndices = table.getSelectionIndices();
				for (int i : selectionIndices) {
					table.getItem(i).setChecked(true);
				}
				commit(true);
			}
		});

		leftSection.setClient(leftClient);
	}

	protected void createRightSashContent(FormToolkit toolkit, SashForm sashForm) {
		Section rightSection = toolkit.createSection(sashForm, Section.TITLE_BAR | Section.EXPANDED);
		rightSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		rightSection.marginWidth = 5;
		rightSection.setText("Not associated MetadataConfigurations");

		Composite rightClient = toolkit.createComposite(rightSection, SWT.NONE);
		// The first column holds the two arrow buttons; the table sits in the second column and
		// spans both rows.
		GridLayout rightLayout = new GridLayout(2,false);
		rightLayout.marginWidth = 2;
		rightLayout.marginHeight = 2;
		// Leaves 30 pixels free under the table.
		rightLayout.marginBottom = 30;
		rightClient.setLayout(rightLayout);


		Button moveLeftButton = new Button(rightClient, SWT.NONE);

		// The button is bottom-aligned in a row that grabs vertical space, while the move-right
		// button is top-aligned in the next row, so the two arrows sit together near the table's
		// vertical middle.
		moveLeftButton.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, false, true, 1, 1));
		((GridData)moveLeftButton.getLayoutData()).widthHint = 40;
		moveLeftButton.setImage(Activator.getDefault().getImage("icons/etool16/backward_nav.gif"));
		moveLeftButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ISelection selection = unassociatedMetadataConfigurationsTableViewer.getSelection();

				if(selection.isEmpty()) {
					return;
				}

				if(selection instanceof IStructuredSelection) {
					// The namespace comes from the input that selectionChanged gave to the left
					// viewer.
					MetadataNamespace selectedMetadataNamespace = (MetadataNamespace) associatedMetadataConfigurationsTableViewer.getInput();
					List<MetadataConfiguration> selectedMetadataConfigurations = ((IStructuredSelection)selection).toList();
					// If the editor input rejects a name, its message is shown in an error dialog;
					// refresh runs afterwards either way.
					try {
						((MetadataConfigurationEditorInput)masterBlock.getEditorInput()).createMetdataConfigurationAssignments(selectedMetadataNamespace, selectedMetadataConfigurations);
					} catch (NameNotUniqueException e) {
						MessageDialog.openError(sashForm.getShell(), "Name Conflict", e.getMessage());
					}
					refresh();
				}
			}
		});

		Composite tableComposite = new Composite(rightClient, SWT.NONE);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		tableComposite.setLayout(new NotGrowingTableColumnLayout());

		// There is no SWT.CHECK here, because unassigned configurations have no mandatory flag.
		unassociatedMetadataConfigurationsTableViewer = new TableViewer(tableComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		unassociatedMetadataConfigurationsTableViewer.setContentProvider(new UnassociatedConfigurationsContentProvider((MetadataConfigurationEditorInput) masterBlock.getEditorInput()));
		unassociatedMetadataConfigurationsTableViewer.getTable().setHeaderVisible(true);

		CellLabelProvider labelProvider = new MetadataConfigurationsCellLabelProvider();
		TableViewerColumn c1 = new TableViewerColumn(unassociatedMetadataConfigurationsTableViewer, SWT.NONE);
		((TableColumnLayout)tableComposite.getLayout()).setColumnData(c1.getColumn(), new ColumnWeightData(60, true));
		c1.getColumn().setText("Name");
		c1.setLabelProvider(labelProvider);

		TableViewerColumn c2 = new TableViewerColumn(unassociatedMetadataConfigurationsTableViewer, SWT.NONE);
		((TableColumnLayout)tableComposite.getLayout()).setColumnData(c2.getColumn(), new ColumnWeightData(20, 60, false));
		c2.getColumn().setText("ID");
		c2.setLabelProvider(labelProvider);


		Button moveRightButton = new Button(rightClient, SWT.NONE);

		moveRightButton.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, true, 1, 1));
		((GridData)moveRightButton.getLayoutData()).widthHint = 40;
		moveRightButton.setImage(Activator.getDefault().getImage("icons/etool16/forward_nav.gif"));
		moveRightButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ISelection selection = associatedMetadataConfigurationsTableViewer.getSelection();

				if(selection.isEmpty()) {
					return;
				}

				if(selection instanceof IStructuredSelection) {
					// The selected rows are assignments. Deleting them and refreshing makes the
					// content providers list their configurations again in the right table.
					List<MetadataConfigurationAssignment> selectedMetadataConfigurationAssignments = ((IStructuredSelection)selection).toList();
					((MetadataConfigurationEditorInput)masterBlock.getEditorInput()).deleteMetdataConfigurationAssignments(selectedMetadataConfigurationAssignments);
					refresh();
				}
			}
		});

		rightSection.setClient(rightClient);
	}

}
