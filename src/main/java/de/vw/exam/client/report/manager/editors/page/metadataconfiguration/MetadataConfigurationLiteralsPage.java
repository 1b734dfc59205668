/*
 * Edits the ordered list of literal strings that belongs to whichever MetadataConfiguration is
 * selected in the master part of a master-details form. selectionChanged keeps the first selected
 * element if it is a MetadataConfiguration, and refresh copies its literals into the SWT list.
 * Every user action (new, delete, rename, move, sort) changes the list widget's items directly and
 * then calls commit. commit copies the items back into the configuration and hands that
 * configuration to the editor input, so the widget never holds changes of its own. initialize must
 * run before createContents, which needs the form's toolkit, and createContents must run before
 * any action, since it creates literalList.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.datamodel.MetadataConfiguration;
import de.vw.exam.client.report.manager.editors.MetadataConfigurationEditorInput;
import de.vw.exam.client.report.manager.editors.NameNotUniqueException;
import de.vw.exam.client.utilities.util.image.ImageConstants;
import de.vw.exam.client.utilities.util.image.ImageHelper;
import de.vw.exam.shared.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * MasterDetailsPage for literals of a MetadataConfiguration item. Components
 * include
 * <ul>
 * <li>Viewer for selected MetadataConfiguration literals</li>
 * <li>New Button- creates and adds a new MetadataConfiguration to the list of
 * selected MetadataConfiguration literals. Opens Dialog for the new literal's
 * name.</li>
 * <li>Delete Button - removes the selected literals from the list;</li>
 * <li>Rename Button - Opens Dialog to rename an MetadataConfiguration literal.
 * </li>
 * <li>Up/Down Button- Moves one or several selected literal up or down within
 * the list. Beeps in case of a non-continual selection.</li>
 * </ul>
 */
public class MetadataConfigurationLiteralsPage implements IDetailsPage {
    /**
     * Set in initialize; createContents takes its toolkit from here.
     */
    protected IManagedForm managedForm;
    protected List literalList;
    protected Button upButton;
    protected Button downButton;
    protected MetadataConfigurationBlock masterBlock;
    /**
     * The configuration whose literals are shown; it is null after initialize until
     * selectionChanged receives a MetadataConfiguration, and refresh and commit dereference it.
     */
    protected MetadataConfiguration masterSelection;
    /**
     * Captured in createContents and used as the parent of the error dialog in commit.
     */
    private Shell activeShell;

    /**
     * Toolbar action that sorts the literals; createContents adds two instances to the section's
     * title bar, one for each direction.
     */
    protected static class SortAction extends Action {
        private MetadataConfigurationLiteralsPage page;
        private boolean ascending;

        public SortAction(final MetadataConfigurationLiteralsPage page, final boolean ascending) {
            // No label text is passed, so the button shows only the direction's icon plus the
            // tooltip set below.
            super(null, ImageHelper.getImageDescriptor(ascending ? ImageConstants.SORT : ImageConstants.SORT_DESC));
            this.page = page;
            setToolTipText("Sort alphabetically " + (ascending ? "ascendingly" : "descendingly"));
            this.ascending = ascending;
        }

        @Override
        public void run() {
            page.sortLiterals(ascending);
        }
    }

    public MetadataConfigurationLiteralsPage(final MetadataConfigurationBlock masterBlock) {
        this.masterBlock = masterBlock;
    }

    @Override
    public void initialize(final IManagedForm form) {
        managedForm = form;
        masterSelection = null;
    }

    @Override
    public void createContents(final Composite parent) {
        this.activeShell = parent.getShell();
        // General layout
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        parent.setLayout(new GridLayout());
        ((GridLayout) parent.getLayout()).marginBottom = 35;
        final FormToolkit toolkit = managedForm.getToolkit();
        // Section containing the literal list and its buttons
        final Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.setText("Literals of selected MetadataConfiguration");
        section.marginWidth = 5;
        section.setLayout(new GridLayout());
        // The toolbar is placed in the section's title bar through setTextClient rather than
        // inside the client composite.
        final ToolBarManager tbm = new ToolBarManager(SWT.FLAT);
        final ToolBar tb = tbm.createControl(section);

        tbm.add(new SortAction(this, true));
        tbm.add(new SortAction(this, false));

        tbm.update(true);
        section.setTextClient(tb);

        // Content composite
        final Composite client = toolkit.createComposite(section, SWT.NONE);
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two columns: the list on the left and the buttons stacked in the right column.
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        client.setLayout(layout);

        literalList = new List(client, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
        // The list spans five rows so that the five buttons sit one per row beside it.
        literalList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
        // A double-click or Enter on the list (default selection) opens the rename dialog, just as
        // the Rename button does.
        literalList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(final SelectionEvent e) {
                renameLiteral();
            }
        });

        final Button newButton = new Button(client, SWT.NONE);
        newButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        ((GridData) newButton.getLayoutData()).widthHint = MetadataConfigurationPage.BUTTON_WIDTH_HINT;
        newButton.setText("New");
        newButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                createLiteral();
            }
        });

        final Button deleteButton = new Button(client, SWT.NONE);
        deleteButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        ((GridData) deleteButton.getLayoutData()).widthHint = MetadataConfigurationPage.BUTTON_WIDTH_HINT;
        deleteButton.setText("Delete");
        deleteButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                deleteLiteral();
            }
        });

        final Button renameButton = new Button(client, SWT.NONE);
        renameButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        ((GridData) renameButton.getLayoutData()).widthHint = MetadataConfigurationPage.BUTTON_WIDTH_HINT;
        renameButton.setText("Rename");
        renameButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                renameLiteral();
            }
        });

        upButton = new Button(client, SWT.NONE);
        upButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        ((GridData) upButton.getLayoutData()).widthHint = MetadataConfigurationPage.BUTTON_WIDTH_HINT;
        upButton.setText("Up");
        upButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Up passes false, which lowers the selected literals' indices by one.
                moveSelectedLiterals(false);
            }
        });

        downButton = new Button(client, SWT.NONE);
        downButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        ((GridData) downButton.getLayoutData()).widthHint = MetadataConfigurationPage.BUTTON_WIDTH_HINT;
        downButton.setText("Down");
        downButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                moveSelectedLiterals(true);
            }
        });
        section.setClient(client);
    }

    /**
     * Asks for a name and inserts it at the selected index, pushing the selected item down, or
     * appends it when nothing is selected; for example, with [a, b, c], index 1 selected and the
     * name x, the list becomes [a, x, b, c]. The validator checks the configuration's committed
     * literals, which match the widget because every edit commits at once.
     */
    protected void createLiteral() {
        // Name for new item
        final InputDialog inputDlg = new InputDialog(masterBlock.page.getEditor().getSite().getShell(),
                "New MetadataConfiguration Item", "Please enter a name for the new MetadataConfiguration Item",
                "New Item", new IInputValidator() {
                    @Override
                    public String isValid(final String newName) {
                        if (StringUtil.isEmpty(newName)) {
                            return "Name of a MetadataConfiguration Item must not be empty.";
                        }
                        if (masterSelection.getLiterals().contains(newName)) {
                            return "MetadataConfiguration \"" + masterSelection.getName()
                                    + "\" already contains a literal named \"" + newName + "\".";
                        }
                        return null;
                    }
                });
        // On Cancel nothing is added and nothing is committed.
        if (inputDlg.open() == Window.OK) {
            // Add to list
            final int selectionIndex = literalList.getSelectionIndex();
            if (selectionIndex < 0) {
                literalList.add(inputDlg.getValue());
            } else {
                literalList.add(inputDlg.getValue(), selectionIndex);
            }
            // Commit changes
            commit(true);
        }
    }

    /**
     * Removes all selected items; with an empty selection nothing is removed, but commit still
     * runs.
     */
    protected void deleteLiteral() {
        // Delete item(s)
        literalList.remove(literalList.getSelectionIndices());
        // Commit changes
        commit(true);
    }

    /**
     * Renames the item at the selected index, or beeps and returns when nothing is selected.
     */
    protected void renameLiteral() {
        // Check selection
        final int selectionIndex = literalList.getSelectionIndex();
        if (selectionIndex < 0) {
            Display.getDefault().beep();
            return;
        }

        // Open Dialog
        final String selectedItem = literalList.getItem(selectionIndex);
        final InputDialog inputDlg = new InputDialog(masterBlock.page.getEditor().getSite().getShell(),
                "Rename MetadataConfiguration Item", "Please enter a new name for the MetadataConfiguration Item",
                selectedItem, new IInputValidator() {
                    @Override
                    public String isValid(final String newName) {
                        if (StringUtil.isEmpty(newName)) {
                            return "Name of a MetadataConfiguration Item must not be empty.";
                        }
                        // Keeping the current name passes validation, so the dialog can be
                        // confirmed without any change.
                        if ((!selectedItem.equals(newName)) && masterSelection.getLiterals().contains(newName)) {
                            return "MetadataConfiguration \"" + masterSelection.getName()
                                    + "\" already contains a literal named \"" + newName + "\".";
                        }
                        return null;
                    }
                });
        // An unchanged name skips both setItem and commit.
        if ((inputDlg.open() == Window.OK) && (!selectedItem.equals(inputDlg.getValue()))) {
            // Rename item
            literalList.setItem(selectionIndex, inputDlg.getValue());
            // Commit changes
            commit(true);
        }
    }

    /**
     * Shifts a contiguous block of selected literals one place: true moves it to higher indices
     * (Down), false to lower ones (Up). The neighbouring item jumps to the other side of the
     * block. It beeps and changes nothing if the selection is empty or has gaps, or if the block
     * is already at the end it would move toward.
     */
    protected void moveSelectedLiterals(final boolean increasePosition) {
        // Check selection (continual selection necessary)
        if (literalList.getSelectionCount() < 1) {
            Display.getDefault().beep();
            return;
        }
        int[] selectionIndices = literalList.getSelectionIndices();
        // Sorting lets the gap check and firstSelected/lastSelected rely on ascending order.
        Arrays.sort(selectionIndices);
        // Any gap fails, e.g. [2, 3, 5] stops at 3 because the next index is not 4.
        for (int i = 0; i < selectionIndices.length - 1; i++) {
            if (selectionIndices[i] != (selectionIndices[i + 1] - 1)) {
                Display.getDefault().beep();
                return;
            }
        }
        // Check if selection can be shifted further
        final int firstSelected = selectionIndices[0];
        final int lastSelected = selectionIndices[selectionIndices.length - 1];
        final String[] items = literalList.getItems();
        if (increasePosition) {
            // Down is impossible when the block already ends at the last item.
            if (lastSelected == (items.length - 1)) {
                Display.getDefault().beep();
                return;
            }
            // Cache element to move
            final String temp = items[lastSelected + 1];
            // Move selection one position back
            System.arraycopy(items, firstSelected, items, firstSelected + 1, lastSelected - firstSelected + 1);
            // Write cached element to free field
            items[firstSelected] = temp;
        } else {
            if (firstSelected == 0) {
                Display.getDefault().beep();
                return;
            }
            // Cache element to move
            final String temp = items[firstSelected - 1];
            // Move selection one position forward
            System.arraycopy(items, firstSelected, items, firstSelected - 1, lastSelected - firstSelected + 1);
            // Write cached element to free field
            items[lastSelected] = temp;
        }
        // setItems rebuilds the widget's contents, so the selection is set again below, shifted so
        // the block stays selected at its new position.
        literalList.setItems(items);
        // Add +/- 1 to every selection index
        for (int i = 0; i < selectionIndices.length; i++) {
            selectionIndices[i] += increasePosition ? 1 : -1;
        }
        literalList.setSelection(selectionIndices);
        // Commit changes
        commit(true);
    }

    /**
     * Sorts with String.compareTo, which compares UTF-16 code units and is case-sensitive, so
     * ascending puts "B" before "a". Multiplying by -1 reverses the order for descending.
     */
    protected void sortLiterals(final boolean ascending) {
        // Dump alphabetically sorted listItems
        final String[] items = literalList.getItems();
        Arrays.sort(items, new Comparator<String>() {
            @Override
            public int compare(final String o1, final String o2) {
                return (ascending ? 1 : -1) * o1.compareTo(o2);
            }
        });
        literalList.setItems(items);
        // Commit changes
        commit(true);
    }

    @Override
    public boolean isDirty() {
        // Changes are committed immediately. No local changes to consider.
        return false;
    }

    @Override
    public boolean isStale() {
        return false;
    }

    @Override
    public void refresh() {
        // Replaces the widget's items with the current configuration's literals.
        final java.util.List<String> literals = masterSelection.getLiterals();
        literalList.setItems(literals.toArray(new String[literals.size()]));
    }

    @Override
    public boolean setFormInput(final Object input) {
        return false;
    }

    @Override
    public void setFocus() {
    }

    /**
     * Clears the list and takes the first selected element as the new configuration only if it is
     * a MetadataConfiguration. For any other selection, the previous configuration stays and its
     * literals are reloaded by refresh.
     */
    @Override
    public void selectionChanged(final IFormPart part, final ISelection selection) {
        if (isDirty()) {
            commit(true);
        }
        literalList.removeAll();
        if (selection instanceof IStructuredSelection) {
            final IStructuredSelection s = (IStructuredSelection) selection;
            if (s.getFirstElement() instanceof MetadataConfiguration) {
                masterSelection = (MetadataConfiguration) s.getFirstElement();
            }
        }
        refresh();
    }

    /**
     * Copies the widget's items into a new list, sets them on the configuration, and then passes
     * the configuration to the editor input. The onSave argument is not read.
     */
    @Override
    public void commit(final boolean onSave) {
        // Update MetadataConfiguration
        final java.util.List<String> literals = new ArrayList<String>(literalList.getItemCount());
        for (final String item : literalList.getItems()) {
            literals.add(item);
        }
        masterSelection.setLiterals(literals);
        try {
            ((MetadataConfigurationEditorInput) masterBlock.page.getEditor().getEditorInput())
                    .updateMetadataConfiguration(masterSelection);
        } catch (final NameNotUniqueException e) {
            // The literals already set on the configuration stay as they are; only the error
            // message is shown.
            MessageDialog.openError(activeShell, "Name Conflict", e.getMessage());
        }
    }

    @Override
    public void dispose() {
    }
}
