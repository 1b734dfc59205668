/*
 * Wizard page that collects the new valuation, a mandatory comment and a flag for subtests.
 * createControl builds a two-column grid of label and control pairs, preselects the current
 * valuation of a single selected item and registers the page as modify listener on the comment
 * field. modifyText then decides whether the page is complete. The newValuation and comment fields
 * are inherited, and getSetSubtests reads the checkbox, so it works only after createControl.
 */
package de.vw.exam.client.report.manager.wizard;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SetTestValuationWizardPage extends
		AbstractSetValuationWizardPage implements ModifyListener {

	final private IStructuredSelection selection;
	private Button subtests;

	public SetTestValuationWizardPage(String pagename,
			IStructuredSelection selection) {
		super(pagename);
		this.selection = selection;
		setTitle("Set Valuation");
		setDescription("Changes the valuation of selected items");
		// Finish stays disabled until modifyText accepts a comment.
		setPageComplete(false);
		setImageDescriptor(Activator.getDefault().getImageDescriptor(
				"icons/wizban/settestvaluation_wiz.png"));
	}

	/**
	 * The error is set first and cleared only if the text is non-empty, not made only of hyphens
	 * and not only whitespace; "---" and "   " are rejected, "ok -" is accepted.
	 */
	public void modifyText(final ModifyEvent e) {
		this.setErrorMessage("Comment must be specified");
		this.setPageComplete(false);
		if ((comment.getText() != null) && !comment.getText().equals("")
				&& !comment.getText().matches("-*")
				&& !comment.getText().matches("\\s*")) {

			this.setErrorMessage(null);
			this.setPageComplete(true);
		}
	}

	public void createControl(final Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);

		Label tmp = new Label(container, SWT.NULL);
		tmp.setText("Final Valuation:");
		tmp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		// Read-only, so only names from ValuationEnum.getNames can be chosen.
		newValuation = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		newValuation.setItems(ValuationEnum.getNames());
		// Must follow setItems, because getValuationIndex searches the combo's items.
		newValuation.select(getValuationIndex());

		tmp = new Label(container, SWT.NULL);
		tmp.setText("Comment:");
		tmp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		comment = new Text(container, SWT.BORDER | SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL);
		comment.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		comment.addModifyListener(this);

		tmp = new Label(container, SWT.NULL);
		tmp.setText("Subtests:");
		tmp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		subtests = new Button(container, SWT.CHECK);
		subtests.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		subtests.setText("Set valuation to all subtests");
		// Unchecked by default, so subtests keep their valuation unless the user opts in.
		subtests.setSelection(false);

		setControl(container);
		// init help
		RCPTools.setExamHelp(getControl(), getHelp());
	}

	/**
	 * Looks up the name of the single selected Test, Grp or Report's valuation among the combo
	 * items. A multi-selection, any other type (empty name) or a name not in the list yields 0,
	 * the first item.
	 */
	private int getValuationIndex() {
		if (selection.size() == 1 && selection.getFirstElement() != null) {
			String firstValuation = "";
			if (selection.getFirstElement() instanceof Test) {
				firstValuation = ((Test) selection.getFirstElement())
						.getValuation().name();
			} else if (selection.getFirstElement() instanceof Grp) {
				firstValuation = ((Grp) selection.getFirstElement())
						.getValuation().name();
			} else if (selection.getFirstElement() instanceof Report) {
				firstValuation = ((Report) selection.getFirstElement())
						.getValuation().name();
			}

			for (int i = 0; i < newValuation.getItemCount(); i++) {
				if (firstValuation.equals(newValuation.getItem(i)))
					return i;
			}
			return 0;
		}
		return 0;
	}

	public boolean getSetSubtests() {
		return subtests.getSelection();
	}
}
