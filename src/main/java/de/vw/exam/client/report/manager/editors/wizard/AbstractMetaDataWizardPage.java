/*
 * Wizard page base that edits a metadata key/value pair. The key field offers Ctrl+Space proposals
 * from the validation's names. The value is a combo whose items are refilled for the current key,
 * and a Browse button can insert a file path. Every edit runs modifyText, which checks the pair
 * against MetaDataValidation and sets page completion and the error message. Subclasses supply the
 * description, the image and the initial completeness, and read the result through getKey and
 * getValue.
 */
package de.vw.exam.client.report.manager.editors.wizard;

import de.vw.exam.client.report.manager.api.util.MetaDataValidation;
import de.vw.exam.shared.common.constants.Empty;

import java.util.List;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractMetaDataWizardPage extends WizardPage implements
        ModifyListener {

    protected Text key;
    protected Combo value;
    protected Button browse;
    /**
     * createControl and modifyText dereference this field, so pages built with the three-argument
     * constructor need it set before the controls are created.
     */
    protected MetaDataValidation metaDataValidation;

    public AbstractMetaDataWizardPage(String pageName, String title,
            ImageDescriptor titleImage, MetaDataValidation metaDataValidation) {
        this(pageName, title, titleImage);
        this.metaDataValidation = metaDataValidation;
    }

    /**
     * The abstract getters are called while the superclass constructor runs, before any subclass
     * fields are set, so their implementations must not rely on instance state.
     */
    public AbstractMetaDataWizardPage(String pageName, String title,
            ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
        setDescription(getDescription());
        setPageComplete(isInitialPageComplete());
        setImageDescriptor(getImageDescriptor());
    }

    public abstract String getDescription();

    public abstract ImageDescriptor getImageDescriptor();

    public abstract boolean isInitialPageComplete();

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        // Three columns: the key row is a label plus a text spanning two cells, and the value row
        // is a label, the combo and the Browse button.
        layout.numColumns = 3;
        container.setLayout(layout);
        createKeyControl(container);
        createValueControl(container);
        setControl(container);
    }

    private void createKeyControl(Composite parent) {
        Label labelPath = new Label(parent, SWT.NULL);
        labelPath.setText("Key:");
        labelPath.setLayoutData(new GridData(GridData.BEGINNING,
                GridData.BEGINNING, false, false));
        key = new Text(parent, SWT.BORDER);
        key.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
                false, 2, 1));
        key.addModifyListener(this);
        key.setToolTipText("Press Ctrl+Space to show possible MetadataConfigurations");
        // keyStroke stays null if parsing the string throws, and the proposal adapter is then
        // created without that key binding.
        KeyStroke keyStroke = null;
        try {
            keyStroke = KeyStroke.getInstance("Ctrl+Space");
        } catch (Exception e) {
        }
        SimpleContentProposalProvider proposalProvider = new SimpleContentProposalProvider(
                metaDataValidation.getNames());
        // With filtering on, only proposals that match what is already typed in the key field are
        // listed.
        proposalProvider.setFiltering(true);
        ContentProposalAdapter proposalAdapter = new ContentProposalAdapter(
                key, new TextContentAdapter(), proposalProvider, keyStroke,
                null);
        // An accepted proposal replaces the whole key text instead of being inserted at the caret.
        proposalAdapter
                .setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    }

    private void createValueControl(Composite container) {
        Label label = new Label(container, SWT.NULL);
        label.setText("Value:");
        label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING,
                false, false));
        value = new Combo(container, SWT.NULL);
        value.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
                false));
        value.addModifyListener(this);
        browse = new Button(container, SWT.PUSH);
        browse.setText("Browse...");
        browse.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(container.getShell());
                // The dialog starts in the directory given by the current value text. A cancelled
                // dialog returns null, and a blank path leaves the value untouched.
                fileDialog.setFilterPath(value.getText());
                String file = fileDialog.open();
                if (file != null) {
                    file = file.trim();
                    if (file.length() > 0) {
                        value.setText(file);
                    }
                }
            }
        });
    }

    @Override
    public void modifyText(ModifyEvent e) {
        // The combo items are refreshed only when the key changes and the validation has entries.
        // After that, every edit to either field revalidates the pair.
        if (e.getSource() == key && !metaDataValidation.isEmpty()) {
            updatePage();
        }
        // The page is complete only when the key is non-empty and isValueValid accepts the value
        // for that key. Otherwise the matching error message is shown and Finish stays disabled.
        if (key.getText() != null && !key.getText().equals("")) {
            if ((value.getText()) != null
                    && metaDataValidation.isValueValid(key.getText(),
                            value.getText())) {
                setPageComplete(true);
                setErrorMessage(null);
            } else {
                setPageComplete(false);
                setErrorMessage("Enter a value Text. The Value must be one of the predefined values.");
            }
        } else {
            setPageComplete(false);
            setErrorMessage("Enter a key Text. The Key can't be empty.");
        }
    }

    /**
     * Fills the combo with the allowed values for the current key. Browse is disabled when
     * isMandatory reports true for that key. An empty key enables Browse and clears the combo
     * items.
     */
    private void updatePage() {
        if (key.getText() != null && !key.getText().equals("")) {
            List<String> possibleValues = metaDataValidation.getValues(key
                    .getText());
            value.setItems(possibleValues.toArray(Empty.NO_STRING));
            if (metaDataValidation.isMandatory(key.getText())) {
                browse.setEnabled(false);
            } else {
                browse.setEnabled(true);
            }
        } else {
            browse.setEnabled(true);
            value.removeAll();
        }
    }

    public String getKey() {
        return key.getText();
    }

    public String getValue() {
        return value.getText();
    }
}
