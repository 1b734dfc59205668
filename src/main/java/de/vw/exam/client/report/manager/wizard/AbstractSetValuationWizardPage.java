package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * Base class for the "Set Valuation" wizard pages.
 *
 */
public abstract class AbstractSetValuationWizardPage extends AbstractReportmanagerWizardPage {
    
    protected Combo newValuation;
    protected Text comment;

    /**
     * Constructor.
     * @param pageName Name of this wizard page.
     */
    public AbstractSetValuationWizardPage(final String pageName) {
        super(pageName);
    }
    
    public String getValuationComment() {
        return comment.getText();
    }
    
    /**
     * Requires an item to be selected in newValuation. The item's text is matched to ValuationEnum
     * ignoring case.
     */
    public ValuationEnum getNewValuation() {
        return ValuationEnum.valueOfIgnoreCase(newValuation.getItem(newValuation.getSelectionIndex()));
    }
}
