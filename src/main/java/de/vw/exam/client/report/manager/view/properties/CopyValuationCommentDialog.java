/*
 * Lets the user pick a test from the base dialog's table and take over its valuation comment and
 * final valuation for the dialog's own test. Selecting a row fills the comment field and valuation
 * combo from that test. The shared selection field then decides in okPressed whether anything is
 * applied. On OK the comment goes into the caller's text widget, and a ValuationHistory entry is
 * built that the caller reads through getValuationHistroy.
 */
package de.vw.exam.client.report.manager.view.properties;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.ValuationHistory;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.util.DataModelFactory;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CopyValuationCommentDialog extends BaseCopyCommentDialog {

   /**
    * Stays null unless OK was pressed while a Test was selected, so callers get null after cancel.
    */
   private ValuationHistory valHistory;
   protected Combo valuation;

   public CopyValuationCommentDialog(Shell parent, Test pTest, Text pText) {
      super(parent, pTest, pText);
   }

   @Override
   protected void okPressed() {
      if (selection != null && (selection.getFirstElement() instanceof Test)) {
         String comment = commentText.getText();
         text.setText(comment);
         // Records a change from the dialog test's current valuation to the one chosen in the
         // combo, with the session user and the copied comment.
         valHistory = DataModelFactory.createValuationHistory(test, null,
            test.getValuation(),
            ValuationEnum.valueOfIgnoreCase(valuation.getText()),
            test.getDbSession().getUserName(),
            comment, null);
      }
      super.okPressed();
   }

   @Override
   protected Control createContents(final Composite parent) {
      Control content = super.createContents(parent);
      // OK starts disabled, and the listener below enables it only while the comment field is
      // non-empty, so clearing the text disables it again.
      getButton(OK).setEnabled(false);
      commentText.addModifyListener(new ModifyListener() {
         @Override
         public void modifyText(ModifyEvent pModifyevent) {
            getButton(OK).setEnabled(!commentText.getText().isEmpty());
         }
      });
      return content;
   }

   public ValuationHistory getValuationHistroy() {
      return valHistory;
   }

   @Override
   protected void createTableExtension(Composite parent) {
      Label label = new Label(parent, SWT.NONE);
      label.setText("Final Valuation:");
      label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
      createValuationCombo(parent);
   }

   private void createValuationCombo(Composite client) {
      valuation = new Combo(client, SWT.FLAT | SWT.READ_ONLY);
      valuation.setLayoutData(new GridData(SWT.BEGINNING, SWT.LEFT, false, false, 2, 1));
      valuation.setItems(ValuationEnum.getNames());
      // The combo index is the enum ordinal, so getNames must list the values in ordinal order for
      // the right item to show.
      valuation.select(test.getValuation().ordinal());
   }

   @Override
   protected String getTitle() {
      return "Copy Final Valuation";
   }

   @Override
   protected String getCommentTextLabel() {
      return "Valuation Comment:";
   }

   @Override
   protected ISelectionChangedListener getSelectionListener() {
      return new ISelectionChangedListener() {

         @Override
         public void selectionChanged(SelectionChangedEvent pSelectionchangedevent) {
            // Stored in the shared field that okPressed checks; a non-Test row still replaces it,
            // which makes okPressed skip the copy.
            selection = (IStructuredSelection) tableViewer.getSelection();
            if (selection.getFirstElement() instanceof Test) {
               // A test without comment holds null, shown as an empty comment.
               String comment = ((Test) selection.getFirstElement()).getValuationComment();
               // setText fires a modify event, so the listener from createContents re-evaluates
               // the OK button here, and an empty source comment leaves it disabled.
               commentText.setText(comment == null ? "" : comment);
               valuation.select(((Test) selection.getFirstElement()).getValuation().ordinal());
            }
         }
      };
   }

}
