/*
 * Wizard page with two text fields, label and value, filled from a Statisticdataitem. The page
 * starts complete, and each edit makes it complete again only while the label is non-empty. The
 * value may be anything, including empty.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.datamodel.Statisticdataitem;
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

public class EditStatisticDataItemWizardPage extends WizardPage implements ModifyListener {

    private Text label;
    private Text value;

    private final Statisticdataitem item;

    public EditStatisticDataItemWizardPage(String pageName, String title, ImageDescriptor titleImage, Statisticdataitem item)
    {
        super(pageName, title, titleImage);
        this.item = item;
        setDescription("Change the Statistic Data Item.");
        // Complete from the start. Each text is set before its listener is added in createControl,
        // so filling the fields does not run modifyText.
        setPageComplete(true);
        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/wizban/editstatistic_wiz.png"));
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        container.setLayout(layout);
        Label labelLabel = new Label(container, SWT.NULL);
        labelLabel.setText("Label:");
        labelLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        label = new Text(container, SWT.BORDER);
        label.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        // item.getLabel is passed straight to setText, so the item must have a label.
        label.setText(item.getLabel());
        label.addModifyListener(this);
        Label valueLabel = new Label(container, SWT.NULL);
        valueLabel.setText("Value:");
        valueLabel.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false));
        value = new Text(container, SWT.BORDER);
        value.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
        // A null value is shown as an empty field, and performFinish then compares it as "".
        value.setText(item.getValue() == null ? "" : item.getValue());
        value.addModifyListener(this);
        setControl(container);
    }

    @Override
    public void modifyText(ModifyEvent e)
    {
        // Only the label is checked. An empty value is accepted.
        if ((label.getText() != null) && (!label.getText().equals("")))
        {
            setPageComplete(true);
            setErrorMessage(null);
        }
        else
        {
            setPageComplete(false);
            setErrorMessage("Enter a Label Text. The Label can't be empty.");
        }
    }

    /**
     * Read by EditStatisticDataItemWizard.performFinish after createControl has built the fields.
     */
    public String getLabel()
    {
        return label.getText();
    }

    public String getValue()
    {
        return value.getText();
    }
}
