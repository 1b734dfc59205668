/*
 * Collects the file path, attachment name and description that NewAttachmentWizard reads in
 * performFinish, laid out in a three-column grid. The page starts incomplete and only modifyText
 * on the name field changes that, so Finish depends on a non-blank name, not on the path. Browsing
 * for a file fills in both the path and a default name. The getters return trimmed text.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The NewAttachmentWizardPage class acts as presentation implementation of the NewAttachmentWizard.
 */
public class NewAttachmentWizardPage extends AbstractReportmanagerWizardPage implements ModifyListener {

    private Text fileText;
    private Text nameText;
    private Text descriptionText;

    private Button fileSelectButton;

    /**
     * Constructor of the NewAttachmentWizardPage.
     * 
     * @param pageName The name of the wizard page.
     */
    public NewAttachmentWizardPage(final String pageName) {
        super(pageName);
        setTitle(pageName);
        setDescription("Attach a file to a report or test");
        // Finish stays disabled until the name field receives non-blank text.
        setPageComplete(false);
        final ImageDescriptor desc = Activator.getDefault().getImageDescriptor("icons/wizban/attachfile_wiz.png");
        setImageDescriptor(desc);
    }

    @Override
    public void createControl(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NULL);
        final GridLayout layout = new GridLayout();
        // The first row holds a label, the path field and the Browse button; the name and
        // description fields span the last two columns.
        layout.numColumns = 3;
        container.setLayout(layout);

        Label l = new Label(container, SWT.NONE);
        l.setText("File: ");
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));

        fileText = new Text(container, SWT.BORDER);
        fileText.setEditable(true);
        fileText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));

        fileSelectButton = new Button(container, SWT.PUSH);
        fileSelectButton.setText("Browse...");
        fileSelectButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final FileDialog dialog = new FileDialog(getContainer().getShell(), SWT.OPEN);
                dialog.setText("Select file");
                final String fileName = dialog.open();
                if (fileName != null) {
                    setErrorMessage(null);
                    fileText.setText(fileName);
                    // The default name is the text after the last separator, so
                    // "/data/run/log.txt" gives "log.txt"; with no separator, lastIndexOf returns
                    // -1 and the whole path is kept. Setting this text fires modifyText, which
                    // completes the page.
                    nameText.setText(fileName.substring(fileName.lastIndexOf(System.getProperty("file.separator")) + 1));
                }
            }
        });

        l = new Label(container, SWT.NONE);
        l.setText("Name: ");
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        nameText = new Text(container, SWT.BORDER);
        nameText.setEditable(true);
        nameText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 2, 1));
        // Only the name field is listened to, so typing a path by hand does not change whether the
        // page is complete.
        nameText.addModifyListener(this);

        l = new Label(container, SWT.NONE);
        l.setText("Description: ");
        l.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        descriptionText = new Text(container, SWT.WRAP | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        descriptionText.setEditable(true);
        final GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1);
        gd.widthHint = 50;
        // These are preferred-size hints of 50 by 50; grabbing and filling let the field grow with
        // the dialog.
        gd.heightHint = 50;
        descriptionText.setLayoutData(gd);

        setControl(container);
        // The help id must already be set when this runs; NewAttachmentWizard.addPages sets it
        // before addPage, before any controls are created.
        RCPTools.setExamHelp(getControl(), getHelp());
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    @Override
    public void modifyText(final ModifyEvent e) {
        // A name that is empty or only whitespace is rejected.
        if ((nameText.getText() == null) || nameText.getText().trim().equals("")) {
            setErrorMessage("Please enter a name for the attachment");
            setPageComplete(false);
        } else {
            setErrorMessage(null);
            setPageComplete(true);
        }
    }

    /**
     * Get the name of the file that shall be attached.
     * 
     * @return The name of the file that shall be attached.
     */
    public String getFileName() {
        // The wizard builds a File from this trimmed path.
        return fileText.getText().trim();
    }

    /**
     * Get the name of the attachment.
     * 
     * @return The name of the new attachment.
     */
    public String getAttachmentName() {
        return nameText.getText().trim();
    }

    /**
     * Get the attachment description.
     * 
     * @return The description of the new attachment.
     */
    public String getAttachmentDescription() {
        return descriptionText.getText().trim();
    }

}
