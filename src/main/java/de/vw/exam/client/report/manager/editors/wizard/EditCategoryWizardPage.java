/*
 * Wizard page that shows the dotted category path of a Metadata's parents, read-only, and an
 * editable name field filled with the item's own category. The page is complete only while the
 * name is non-empty.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class EditCategoryWizardPage extends WizardPage implements ModifyListener {

    private Text path;
    private Text name;

    private final Metadata item;

    public EditCategoryWizardPage(String pageName, String title, ImageDescriptor titleImage, Metadata item)
    {
        super(pageName, title, titleImage);
        this.item = item;
        setDescription("Change the MetaData Category.");
        // Starts incomplete. Because the name listener is attached before name.setText in
        // createControl, that call runs modifyText, which completes the page when the existing
        // category is non-empty.
        setPageComplete(false);
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/editmetadata_wiz.png"));
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        container.setLayout(layout);
        Label labelPath = new Label(container, SWT.NULL);
        labelPath.setText("Path:");
        labelPath.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        path = new Text(container, SWT.BORDER);
        path.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        // The text is set before the listener is added, so filling the path does not run
        // modifyText.
        path.setText(getPath());
        path.addModifyListener(this);
        path.setEditable(false);
        Label label = new Label(container, SWT.NULL);
        label.setText("Name:");
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        name = new Text(container, SWT.BORDER);
        name.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
        name.addModifyListener(this);
        name.setFocus();
        name.setText(item.getCategory());
        setControl(container);
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
        if ((name.getText() != null) && (!name.getText().equals("")))
        {
            setPageComplete(true);
        }
        else
        {
            setPageComplete(false);
        }
    }

    /**
     * Read by EditCategoryWizard.performFinish after the page controls exist.
     */
    public String getCategoryName()
    {
        return name.getText();
    }

    /**
     * Walks from the direct parent up to the root, prepending each category and a dot, and shows
     * null or empty categories as "(default)". For example, parent "b" under "a" under an empty
     * root builds "(default).a.b." and returns "(default).a.b". An item with no parent gives "".
     */
    private String getPath()
    {
        Metadata p = item.getParent();
        String mPath = "";
        while (p != null)
        {
            if (p.getCategory() == null || p.getCategory().equals(""))
            {
                mPath = "(default)." + mPath;
            }
            else
            {
                mPath = p.getCategory() + "." + mPath;
            }
            p = p.getParent();
        }
        // strip the trailing separator
        if (mPath.length() > 0)
        {
            mPath = mPath.substring(0, mPath.length() - 1);
        }
        return mPath;
    }
}
