/*
 * Wizard page where the user names a new metadata category and chooses its parent. setParent
 * normalises the parent: a missing parent falls back to the editor's data object, and a selected
 * item is replaced by the category that holds it. A read-only path field shows the parent as a
 * dotted chain of category names, which getPath rebuilds whenever the Browse dialog returns a new
 * parent. Any text change re-checks only the name field, which alone decides completeness; the
 * wizard then reads getCategoryName and getParent.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.provider.MetaDataEditorSelectContentProvider;
import de.vw.exam.client.report.manager.provider.MetaDataSelectLabelProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

/**
 * Wizard Page which handles the Creation of a new metadata category
 * 
 */
public class NewCategoryWizardPage extends WizardPage implements ModifyListener {

    /**
     * Read-only display of getPath; the parent can change only through the Browse dialog.
     */
    protected Text path;

    private Text name;

    /**
     * Parent after setParent has normalised it, so it is never a Metadataitem.
     */
    private Object parent;

    protected final IReportManagerEditorInput input;

    /**
     * Creates the new page
     * 
     * @param pageName
     *            the name
     * @param title
     *            the title
     * @param titleImage
     *            the image
     * @param p
     *            the initial parent
     * @param input
     *            the editor input
     */
    public NewCategoryWizardPage(final String pageName, final String title, final ImageDescriptor titleImage,
            final Object p, final IReportManagerEditorInput input) {
        super(pageName, title, titleImage);
        this.input = input;
        setParent(p);
        setDescription("Create a MetaData Category.");
        // Starts incomplete because the name field is still empty.
        setPageComplete(false);
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/newmetadata_wiz.png"));
    }

    @Override
    public void createControl(final Composite p) {
        final Composite container = new Composite(p, SWT.NULL);
        final GridLayout layout = new GridLayout();
        layout.numColumns = 3;
        container.setLayout(layout);
        final Label l = new Label(container, SWT.NULL);
        l.setText("Path:");
        l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        path = new Text(container, SWT.BORDER);
        path.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        // The path is filled before the listener is added, so this first setText does not call
        // modifyText.
        path.setText(getPath());
        path.addModifyListener(this);
        path.setEditable(false);

        final Button browse = new Button(container, SWT.NONE);
        browse.setText("Browse...");
        browse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {

                final ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(),
                        new MetaDataSelectLabelProvider(), new MetaDataEditorSelectContentProvider());
                dialog.setInput(input);
                dialog.setHelpAvailable(false);
                // The dialog tree is built from the editor input and opens with the current parent
                // selected.
                dialog.setInitialSelection(getParent());
                dialog.setTitle("Select the Parent...");
                dialog.setMessage("Select the Parent Object for the new MetaData Category.");
                if (dialog.open() == Window.OK) {
                    // An empty result passes null, which setParent turns back into the editor's
                    // data object. The following setText fires modifyText, which only re-checks
                    // the name.
                    setParent(dialog.getFirstResult());
                    path.setText(getPath());
                }
            }
        });

        final CLabel label = new CLabel(container, SWT.NULL);
        label.setText("Name:");
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        name = new Text(container, SWT.BORDER);
        name.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
        name.addModifyListener(this);
        name.setFocus();

        setControl(container);
    }

    @Override
    public void modifyText(final ModifyEvent e) {
        // Only the name decides completeness; a name made only of spaces still completes the page.
        if (name.getText() != null && !name.getText().equals("")) {
            setPageComplete(true);
            setErrorMessage(null);
        } else {
            setErrorMessage("Please enter a name for the category");
            setPageComplete(false);
        }
    }

    /**
     * Returns the category name
     * 
     * @return name
     */
    public String getCategoryName() {
        return name.getText();
    }

    public Object getParent() {
        return parent;
    }

    /**
     * Builds the path from the parent upward. Each category name and a dot are put in front of the
     * path so far, with (default) used for a null or empty category, and the trailing dot is
     * dropped at the end. Example: category B, whose parent has an empty category and no parent of
     * its own, gives B. then (default).B. and finally (default).B
     */
    protected String getPath() {
        String mPath = "";
        // No path is shown for a missing parent, or for a report or test, which carry no category
        // name.
        if (parent == null || parent instanceof Report || parent instanceof Test) {
            return mPath;
        }

        Object p = parent;
        while (p != null) {
            // Every ancestor reached through getParent is cast to Metadata, so the walk needs a
            // chain of categories that ends in null.
            final Metadata metadata = (Metadata) p;
            if (metadata.getCategory() == null || metadata.getCategory().equals("")) {
                mPath = "(default)." + mPath;
            } else {
                mPath = metadata.getCategory() + "." + mPath;
            }
            p = metadata.getParent();
        }
        return mPath.substring(0, mPath.length() - 1);
    }

    /**
     * Null falls back to the editor input's data, and a Metadataitem is replaced by its owning
     * Metadata, so a new category never hangs below an item.
     */
    protected void setParent(final Object parent) {
        if (parent == null) {
            this.parent = input.getData();
        } else {
            this.parent = parent;
        }
        if (this.parent instanceof Metadataitem) {
            this.parent = ((Metadataitem) this.parent).getMetadata();
        }
    }
}
