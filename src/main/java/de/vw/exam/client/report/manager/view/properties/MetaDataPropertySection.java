/*
 * Shows the metadata of the first selected object as a read-only tree of categories and their
 * items, in a key column and a value column. createControls builds the form, section and tree,
 * then restores both column widths from the plugin's dialog settings. Each later resize of either
 * column writes both widths back. refresh hands the selection's first element to the tree, and
 * both refresh and setInput expand the category whose name is empty. Nothing is ever written back
 * to the model.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.provider.MetaDataContentProvider;
import de.vw.exam.client.report.manager.provider.MetaDataLabelProvider;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Property section that displays <code>MetaData</code> for a selected
 * object in a tree like structure.
 * 
 * 
 */
public class MetaDataPropertySection extends AbstractBasePropertySection {
	/**
	 * Name of the dialog-settings section that holds this view's column widths; createControls
	 * looks it up and creates it only if it is missing.
	 */
	private static final String METADATA_PROPERTY_SECTION = "MetaDataPropertySection.metaDataPropertySection";
	/**
	 * Keys inside that section for the pixel widths of column 0 (key) and column 1 (value).
	 */
	private static final String KEY_COLUMN_WIDTH = "MetaDataPropertySection.keyColumnWidth";
	private static final String VALUE_COLUMN_WIDTH = "MetaDataPropertySection.valueColumnWidth";
	private Form form;
	private Section section = null;

	/** Tree view that is used to show the MetaData. */
	protected TreeViewer metaDataTree;
	
	/** Section for saving layout and related information. */
	private IDialogSettings settings;

	/**
	 * Creates the <code>MetaDataPropertySection</code>.
	 */
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		IDialogSettings workbenchSettings = Activator.getDefault().getDialogSettings();
		// Reusing the stored section keeps earlier widths; creating one when none exists means
		// restoreState and saveState always have a section to read and write.
		settings = workbenchSettings.getSection(METADATA_PROPERTY_SECTION);
		if (settings == null) {
			settings = workbenchSettings.addNewSection(METADATA_PROPERTY_SECTION);
		}
		
		TabbedPropertySheetWidgetFactory factory = aTabbedPropertySheetPage
				.getWidgetFactory();
		form = factory.createForm(parent);
		form.setText("Metadata");
		GridLayout layout = new GridLayout();
		form.getBody().setLayout(layout);
		this.addHelpActionToToolBarManager(form, this.getClass());
		form.updateToolBar();
		
		section = factory.createSection(form.getBody(),
				ExpandableComposite.TITLE_BAR | ExpandableComposite.EXPANDED);
		section.setText("Metadata");
		section.setDescription("Show the Metadata for the selected Object");
		GridData twd = new GridData(SWT.FILL, SWT.FILL, true, true);
		section.setLayoutData(twd);

		Composite clientArea = factory.createComposite(section);
		clientArea.setLayout(new GridLayout());
		section.setClient(clientArea);

		clientArea.setLayoutData(new GridData(SWT.FILL));
		final GridLayout gl = new GridLayout();
		layout.numColumns = 2;
		clientArea.setLayout(gl);

		factory.paintBordersFor(clientArea);

		// FULL_SELECTION lets a click in either column select the whole row.
		metaDataTree = new TreeViewer(clientArea, SWT.FULL_SELECTION | SWT.BORDER);
		metaDataTree.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		metaDataTree.setContentProvider(new MetaDataContentProvider());

		Tree tree = metaDataTree.getTree();
		TreeViewerColumn keyColumn = createKeyColumn();
		TreeViewerColumn valueColumn = createValueColumn();
		restoreState(); // restore state after columns have been created
		// One listener serves both columns. It is added only after restoreState, because setWidth
		// fires resize events: a listener already attached would save the default value width of
		// 250 while column 0 is restored, and column 1 would then read that 250 back.
		ControlListener controlListener = new ControlAdapter() {
            @Override
			public void controlResized(ControlEvent e) {
            	saveState();
			}
		};
		keyColumn.getColumn().addControlListener(controlListener);
		valueColumn.getColumn().addControlListener(controlListener);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
	}


	private TreeViewerColumn createKeyColumn() {
		TreeViewerColumn keyColumn = new TreeViewerColumn(metaDataTree, SWT.LEFT);
		// 250 pixels is the width that stays when no width has been stored yet.
		keyColumn.getColumn().setWidth(250);
		keyColumn.getColumn().setText("Key");
		keyColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
			public Image getImage(Object element) {
				if (element instanceof Metadata) {
					return Activator.getDefault().getImage("icons/obj16/hierarchical_layout.gif");
				}
				return null;
			}

            @Override
			public String getText(Object element) {
				// A category row shows its category name, and a null or empty name shows as
				// "(default)". An item row shows its label, and any other element gets no text.
				if (element instanceof Metadata) {
					String category = ((Metadata)element).getCategory();
					if (category == null || category.equals("")) {
						category = "(default)";
					}
					return category;
				} else if (element instanceof Metadataitem) {
					Metadataitem metaData = (Metadataitem) element;
					return metaData.getLabel();
				}
				return null;
			}
		});
		return keyColumn;
	}

	private TreeViewerColumn createValueColumn() {
		TreeViewerColumn valueColumn = new TreeViewerColumn(metaDataTree, SWT.LEFT);
		valueColumn.getColumn().setWidth(250);
		valueColumn.getColumn().setText("Value");
		// Value text and images come entirely from MetaDataLabelProvider.
		valueColumn.setLabelProvider(new MetaDataLabelProvider());
		return valueColumn;
	}

	private void restoreState() {
		if (settings != null) {
			try {
				// Index 0 is the key column and index 1 the value column, in the order
				// createControls creates them.
				metaDataTree.getTree().getColumn(0).setWidth(settings.getInt(KEY_COLUMN_WIDTH));
				metaDataTree.getTree().getColumn(1).setWidth(settings.getInt(VALUE_COLUMN_WIDTH));
			} catch (NumberFormatException e) {
				// no stored widths yet - keep the default widths
			}
		}
	}
	
	protected void saveState() {
		// Both widths are written on every resize of either column, so the two keys always hold
		// one consistent pair.
		settings.put(KEY_COLUMN_WIDTH, metaDataTree.getTree().getColumn(0).getWidth());
		settings.put(VALUE_COLUMN_WIDTH, metaDataTree.getTree().getColumn(1).getWidth());
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void synchWidgetsToModel(TypedEvent e) {
		// no changes can be made to the metadata - nothing to do here!
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void synchModelToWidgets() {
		// Only the form icon follows the entity here; the tree content is set in refresh.
		form.setImage(this.getImage(getEntity()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Expands after the base class has taken the new selection, so the default category is
		// open straight away.
		expandDefaultCategory();
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void refresh() {
		super.refresh();
		
		// A selection that is not structured leaves the tree's previous input in place; with
		// several elements, only the first one becomes the input.
		ISelection incoming = this.getSelection();
		if (incoming instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) incoming;
			Object treeNode = selection.getFirstElement(); 
			metaDataTree.setInput(treeNode);
			// Expansion is done again because setting a new input rebuilds the top-level items
			// collapsed.
			expandDefaultCategory();
		}
		
	}
	
	/**
	 * Expands the tree node of the default category (category == "").
	 */
	private void expandDefaultCategory() {
		// Top-level items are cast to Metadata. The first one whose category equals the empty
		// string is expanded two levels, showing the category and its items, and the search stops
		// there. A null category does not match, so it stays collapsed.
		TreeItem[] items = metaDataTree.getTree().getItems();
		for (TreeItem item : items) {
			Metadata metadata = (Metadata)item.getData();
			if ("".equals(metadata.getCategory())) {
				metaDataTree.expandToLevel(metadata, 2);
				break;
			}
		}
	}
}
