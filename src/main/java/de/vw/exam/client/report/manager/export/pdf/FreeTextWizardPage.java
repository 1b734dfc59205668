/*
 * Builds a wizard page where the user chooses whether to add free HTML text to a PDF report, edits
 * that text in a JavaFX HTML editor embedded in SWT, and can load it from or save it to a file.
 * createControl creates the checkbox, the editor canvas and the button column in that order, then
 * restores the checkbox from the dialog settings. finish writes the checkbox state back. The
 * checkbox and editor fields exist only after createControl has run, so the two public getters
 * must not be called before it.
 */
package de.vw.exam.client.report.manager.export.pdf;

import de.vw.exam.client.report.manager.wizard.AbstractReportmanagerWizardPage;
import de.vw.exam.client.utilities.util.file.FileTools;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javafx.embed.swt.FXCanvas;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.HTMLEditor;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Additional Free Text Page (shows HTML editor as canvas)
 */
public class FreeTextWizardPage extends AbstractReportmanagerWizardPage {

	/** Checkbox to include free text **/
	protected Button includeFreeText;
	/** Button to save HTML text to file **/
	protected Button saveHtml;
	/** Button to load HTML text from file **/
	protected Button loadHtml;
	/** Editor shown in canvas **/
	protected HTMLEditor htmlEditor;

	/** HTML file filter **/
	static final String[] FILTER_NAMES = { "*.html", "*.*" };

	/**
	 * ID for Dialog Settings: The widget ID for include checkbox
	 **/
	protected static final String INCLUDEFREETEXT_ID = "FreeTextWizardPage.INCLUDEFREETEXT_ID"; //$NON-NLS-1$

	public FreeTextWizardPage(String pageName) {
		super(pageName);
		setDescription("Include free text in the Report");
		setTitle("PDF Report");
		setImageDescriptor(de.vw.exam.client.report.manager.internal.Activator
				.getDefault().getImageDescriptor(
						"icons/wizban/exportpdf_wiz.png"));
		setImageDescriptor(de.vw.exam.client.report.manager.internal.Activator
				.getDefault().getImageDescriptor(
						"icons/wizban/exportpdf_wiz.png"));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse. swt.widgets.Composite)
	 */
	public void createControl(final Composite parent) {

		/* Central Composite */
		Composite centralComposite = new Composite(parent, SWT.NONE);
		setControl(centralComposite);
		centralComposite.setLayout(new GridLayout());
		centralComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_BEGINNING));
		centralComposite.setFont(parent.getFont());

		/* Inner Composite */
		final Composite innerComposite = new Composite(centralComposite, 4);

		GridLayout layoutGrid = new GridLayout();
		layoutGrid.numColumns = 2;
		layoutGrid.makeColumnsEqualWidth = false;
		innerComposite.setLayout(layoutGrid);
		innerComposite.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_BEGINNING));
		innerComposite.setFont(centralComposite.getFont());

		// The inner grid has two columns and the checkbox spans both, so it fills the first row.
		// The editor canvas then takes the left cell of the second row and the button composite
		// takes the right cell.
		createIncludeTextCheckButton(innerComposite);

		createHTMLEditor(innerComposite);

		createLoadandSaveButtons(innerComposite);

		// The box starts unchecked, and restoreWidgetValues changes that only when a value was
		// stored earlier. On first use the page therefore shows it unchecked.
		includeFreeText.setSelection(false);

		restoreWidgetValues();
		setErrorMessage(null);

		setControl(centralComposite);

		RCPTools.setExamHelp(getControl(), getHelp());
	}

	/**
	 * Only the checkbox state is persisted; the editor text is not kept between wizard runs. The
	 * method always returns true, so this page never blocks finishing.
	 */
	public boolean finish() {
		internalSaveWidgetValues();
		return true;
	}

	/**
	 * Saves current widget values
	 */
	protected void internalSaveWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			settings.put(INCLUDEFREETEXT_ID, includeFreeText.getSelection());
		}
	}

	/**
	 * Restore widget values
	 */
	protected void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			// When the key has never been stored, the selection is left at the unchecked default
			// that createControl set just before this call.
			if (settings.get(INCLUDEFREETEXT_ID) != null)
				includeFreeText.setSelection(settings
						.getBoolean(INCLUDEFREETEXT_ID));
		}
	}

	/**
	 * Creates checkbox for include free text
	 * 
	 * @param parent
	 *            the parent control
	 */
	protected void createIncludeTextCheckButton(Composite parent) {
		includeFreeText = new Button(parent, SWT.CHECK);
		includeFreeText.setText("Include free text");
		includeFreeText.setFont(parent.getFont());

		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gridData.horizontalSpan = 2;
		includeFreeText.setLayoutData(gridData);

	}

	/**
	 * Creates canvas with HTML editor
	 * 
	 * @param parent
	 *            the parent control
	 */
	protected void createHTMLEditor(Composite parent) {

		FXCanvas canvas = new FXCanvas(parent, SWT.NONE);
		// JavaFX must outlive this page: once its last window closes it ends and cannot start again
		javafx.application.Platform.setImplicitExit(false);
		canvas.setLayout(new GridLayout());
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// The canvas asks for a width of 530 pixels. FILL_BOTH lets it grow, and it takes the
		// extra width because the button column does not grab horizontal space.
		gridData.widthHint = 530;
		canvas.setLayoutData(gridData);
		canvas.setFont(parent.getFont());

		BorderPane layout = new BorderPane();
		/* set root color to same color as parent */
		Color bg = parent.getShell().getBackground();
		// SWT colour parts are ints from 0 to 255, and JavaFX Color.rgb takes the same range. A
		// shell background of (240, 240, 240) therefore carries over unchanged, and the scene
		// blends with the dialog.
		Scene scene = new Scene(layout, javafx.scene.paint.Color.rgb(
				bg.getRed(), bg.getGreen(), bg.getBlue()));
		canvas.setScene(scene);
		// This editor is the one instance that Load and Save, and getHTMLFreeText, all read from
		// or write to.
		htmlEditor = new HTMLEditor();
		layout.setCenter(htmlEditor);
	}

	/**
	 * Creates load and save buttons
	 * 
	 * @param parent
	 *            the parent control
	 */
	protected void createLoadandSaveButtons(Composite parent) {
		Composite bComposite = new Composite(parent, 4);

		bComposite.setLayout(new GridLayout());
		bComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				true));
		bComposite.setFont(parent.getFont());

		Composite buttonsComposite = new Composite(bComposite, SWT.NONE);
		buttonsComposite.setFont(bComposite.getFont());

		GridLayout layoutGrid2 = new GridLayout();
		layoutGrid2.numColumns = 1;
		layoutGrid2.makeColumnsEqualWidth = false;
		RowLayout rowlayout = new RowLayout(128);
		rowlayout.type = SWT.VERTICAL;

		buttonsComposite.setLayout(new GridLayout());

		loadHtml = new Button(buttonsComposite, 524288);
		loadHtml.setText("Load...");
		loadHtml.setFont(bComposite.getFont());
		loadHtml.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER,
				SWT.TOP, true, true));
		loadHtml.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A null result means the dialog was cancelled or the read failed. In both cases
				// the editor keeps its current text.
				String htmlText = loadFromFile();
				if (htmlText != null) {
					htmlEditor.setHtmlText(htmlText);
				}
			}
		});

		saveHtml = new Button(buttonsComposite, 524288);
		saveHtml.setText("Save...");
		saveHtml.setFont(buttonsComposite.getFont());
		saveHtml.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER,
				SWT.TOP, true, true));
		saveHtml.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String htmlText = htmlEditor.getHtmlText();
				if (htmlText != null) {
					saveToFile(htmlText);
				}
			}
		});

	}

	/**
	 * load from a file
	 * 
	 * @return string with file content
	 */
	protected String loadFromFile() {

		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);

		// The filter order puts "*.html" first, so HTML files are offered by default and "*.*" is
		// the fallback.
		if (FILTER_NAMES != null && FILTER_NAMES.length != 0) {
			fileDialog.setFilterExtensions(FILTER_NAMES);
		}

		String filename = fileDialog.open();
		String content = null;
		if (filename != null) {
			// try-with-resources closes the stream even when reading fails. On IOException the
			// error is logged and content stays null, so the caller treats it like a cancel.
			try (FileInputStream fis = new FileInputStream(new File(filename))) {
				content = FileTools.readTextFile(fis);
			} catch (IOException e) {
				Log.logger(this).error(
						"Could not read file content: " + e.getMessage(), e);
			}
		}
		return content;
	}

	/**
	 * save HTML text to a file
	 * 
	 * @param content
	 *            the text to write
	 */
	protected void saveToFile(String content) {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);

		if (FILTER_NAMES != null && FILTER_NAMES.length != 0) {
			fileDialog.setFilterExtensions(FILTER_NAMES);
		}

		String filename = fileDialog.open();
		if (filename != null) {
			// The editor HTML is written as UTF-8 to the chosen path. If the dialog was cancelled,
			// open returned null and nothing is written.
			FileTools.writeStringInFile(new File(filename),
					content, StandardCharsets.UTF_8.name(), false,
					Log.logger(this));
		}
	}

	/**
	 * Access to HTMLEditor text
	 */
	public String getHTMLFreeText() {
		// Returns the editor's current HTML at call time; call only after createControl has built
		// the editor.
		return htmlEditor.getHtmlText();
	}

	/**
	 * Access to include free text checkbox
	 */
	public boolean getIncludeFreeText() {
		return includeFreeText.getSelection();
	}

}
