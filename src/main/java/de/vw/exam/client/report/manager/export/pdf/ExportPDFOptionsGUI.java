/*
 * Builds the option controls of a PDF export dialog: rows for the report template, the report
 * filter and the report view, and a check box for measure images. Each row puts three cells into
 * the parent (a label, a combo, and a filler label or a button), and the check box spans three
 * columns, so the rows line up in a three-column grid. The combos are filled from the provider's
 * design files, the filters in the preference store and the views read from file. The lists behind
 * them are kept so callers can map a combo selection back to an object. The create methods must
 * run before any getter or enable setter is used, because those widget fields stay null until
 * then.
 */
package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.manager.api.export.pdf.IReportDesignFile;
import de.vw.exam.client.report.manager.filter.FilterHelper;
import de.vw.exam.client.report.manager.filter.ReportExplorerFilter;
import de.vw.exam.client.report.manager.filter.view.ReportView;
import de.vw.exam.client.utilities.util.log.Logger;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ExportPDFOptionsGUI {

  protected Shell shell;

  protected ExportPDFReportFileProvider provider;

  private Label templateLabel;
  private Combo templateCombo;

  private Label filterLabel;
  private Combo filterCombo;
  private Button filterBrowseButton;

  private Label reportViewLabel;
  private Combo reportViewCombo;

  private Button measureImagesCheckBox;

  private List<ReportExplorerFilter> filterList;
  private List<ReportView> viewList;
  private List<IReportDesignFile> designFiles;

  /**
   * Creates the file provider at once; no widgets exist until createOptionsComposite or the single
   * row methods are called.
   */
  public ExportPDFOptionsGUI(Shell shell, Logger logger) {
    this.shell = shell;
    provider = new ExportPDFReportFileProvider(logger);
  }

  /**
   * Calls the row builders in display order; changing the order moves the rows in the grid.
   */
  public void createOptionsComposite(Composite parent) {
    createReportTemplate(parent);
    createFilterRow(parent);
    createReportViewRow(parent);
    createMeasureImagesCheckBox(parent);
  }

  public void createReportTemplate(Composite parent) {
    templateLabel = new Label(parent, SWT.NONE);
    templateLabel.setText("Report template:");
    templateLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

    templateCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
    templateCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

    // The template combo has no empty entry, so its index i matches designFiles.get(i).
    designFiles = provider.loadReportDesignFiles();

    for (IReportDesignFile design : designFiles) {
      templateCombo.add(design.getName());
    }

    // Empty third cell that makes the next row start in the first column.
    Label fillTemplateLabel = new Label(parent, SWT.NONE);
    fillTemplateLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
  }

  public void createFilterRow(Composite parent) {
    filterLabel = new Label(parent, SWT.NONE);
    filterLabel.setText("Report filter:");
    filterLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

    filterCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
    filterCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    fillFilterList();

    filterBrowseButton = new Button(parent, SWT.PUSH);
    filterBrowseButton.setText("Configure...");
    filterBrowseButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
    filterBrowseButton.addSelectionListener(
        new SelectionAdapter() {
          @Override
          public void widgetSelected(SelectionEvent e) {
            // After the dialog closes, the combo is rebuilt from the preference store, so filter
            // changes made in the dialog show up at once.
            provider.showFilterDialog(shell);
            fillFilterList();
          }
        });
  }

  /**
   * Reloads the filter list and rebuilds the combo while trying to keep the current selection.
   */
  protected void fillFilterList() {
    filterList = FilterHelper.deserializeFromPreferenceStore();

    // The selection is kept by position, not by name: if entry 3 was chosen and the rebuilt combo
    // has only 2 entries, SWT ignores the out-of-range index and nothing is selected.
    int index = filterCombo.getSelectionIndex();
    filterCombo.removeAll();
    // An empty entry sits at index 0, so combo index i matches filterList.get(i - 1) and index 0
    // matches no list element.
    filterCombo.add("");
    for (ReportExplorerFilter filter : filterList) {
      filterCombo.add(filter.getName());
    }
    filterCombo.select(index);
  }

  public void createReportViewRow(Composite parent) {
    reportViewLabel = new Label(parent, SWT.NONE);
    reportViewLabel.setText("Report view:");
    reportViewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

    reportViewCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
    reportViewCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
    // The same leading empty entry as the filter combo, so combo index i matches viewList.get(i -
    // 1).
    reportViewCombo.add("");

    viewList = FilterHelper.deserializeFromFile();
    for (ReportView view : viewList) {
      reportViewCombo.add(view.getName());
    }

    Label fillReportViewLabel = new Label(parent, SWT.NONE);
    fillReportViewLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
  }

  public void createMeasureImagesCheckBox(Composite parent) {
    measureImagesCheckBox = new Button(parent, SWT.CHECK);
    measureImagesCheckBox.setText("Include measure images in report");
    // Spans all three columns because the check box forms a row of its own.
    measureImagesCheckBox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
  }

  public Combo getTemplateCombo() {
    return templateCombo;
  }

  public Combo getFilterCombo() {
    return filterCombo;
  }

  public Button getFilterBrowseButton() {
    return filterBrowseButton;
  }

  public Combo getReportViewCombo() {
    return reportViewCombo;
  }

  public Button getMeasureImagesCheckBox() {
    return measureImagesCheckBox;
  }

  public void setTemplateRowEnabled(boolean enabled) {
    templateLabel.setEnabled(enabled);
    templateCombo.setEnabled(enabled);
  }

  public void setFilterRowEnabled(boolean enabled) {
    filterLabel.setEnabled(enabled);
    filterCombo.setEnabled(enabled);
    filterBrowseButton.setEnabled(enabled);
  }

  public void setReportViewRowEnabled(boolean enabled) {
    reportViewLabel.setEnabled(enabled);
    reportViewCombo.setEnabled(enabled);
  }

  public void setMeasureImagesCheckboxEnabled(boolean enabled) {
    measureImagesCheckBox.setEnabled(enabled);
  }

  /**
   * Toggles all four rows together; each row setter touches only its own widgets.
   */
  public void setPDFOptionsEnabled(boolean enabled) {
    setTemplateRowEnabled(enabled);
    setFilterRowEnabled(enabled);
    setReportViewRowEnabled(enabled);
    setMeasureImagesCheckboxEnabled(enabled);
  }

  /**
   * Returns the list last loaded by fillFilterList, which is replaced whenever the Configure
   * button is used.
   */
  public List<ReportExplorerFilter> getCurrentFilterList() {
    return filterList;
  }

  public List<ReportView> getCurrentViewList() {
    return viewList;
  }

  public List<IReportDesignFile> getCurrentTemplateList() {
    return designFiles;
  }
}
