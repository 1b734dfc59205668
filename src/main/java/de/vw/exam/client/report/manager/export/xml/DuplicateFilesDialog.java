/*
 * Modal dialog that asks how to handle an export target that already exists: rename, skip or
 * overwrite, with an option to apply the answer to later conflicts. create fills the title area
 * with a warning naming the path, and createDialogArea builds the radio buttons with rename
 * preselected. okPressed copies the choice into fields that getDecision and isRememberDecision
 * report after the dialog has closed.
 */
package de.vw.exam.client.report.manager.export.xml;

import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DuplicateFilesDialog extends TitleAreaDialog {

	/**
	 * The values getDecision can return; callers compare the decision against these constants.
	 */
	public static final String SKIP = "SKIP";
	public static final String RENAME = "RENAME";
	public static final String OVERWRITE = "OVERWRITE";
	/**
	 * Stays false unless OK is pressed with the checkbox checked.
	 */
	private boolean rememberDecision = false;
	
	private Button rename;
	private Button skip;
	private Button overwrite;
	private Button rememberDec;
	/**
	 * Null until OK is pressed, and still null after Cancel, since okPressed is its only writer.
	 */
	private String decision;
	private String pathName;
	
	
	public DuplicateFilesDialog (Shell parentShell,String pathName){
		super(parentShell);
		this.pathName = pathName;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		final Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1,false);
		container.setLayout(layout);
		String infoLabel = "There is already a file or folder with the same name in this location. Choose how you want to continue.";
		Label label = new Label(container, SWT.SINGLE);
		label.setText(infoLabel);
	
		rename = new Button(container,SWT.RADIO);
		rename.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		rename.setText("rename");
		// Rename is preselected, so pressing OK without changes yields RENAME.
		rename.setSelection(true);
		
		skip = new Button(container,SWT.RADIO);
		skip.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		skip.setText("skip");
		
		overwrite = new Button(container,SWT.RADIO);
		overwrite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		overwrite.setText("overwrite");
		
		// separator
		 Label separator = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		 separator.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 1, 1 ) );
		
		rememberDec = new Button(container,SWT.CHECK);
		rememberDec.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
		rememberDec.setText("remember decision for all upcoming conflicts");

		RCPTools.setExamHelp(container, this);
		
		return container;
	}
	
	@Override
	protected void okPressed(){
		
		// The buttons are read here, before super.okPressed closes the dialog and disposes them.
		if(rename.getSelection()){
			decision = RENAME;
		}else if(skip.getSelection()){
			decision = SKIP;
		}else if(overwrite.getSelection()){
			decision = OVERWRITE;
		}
			
		if(rememberDec.getSelection()){
			rememberDecision = true;
		}
		
		// Closes the dialog with the OK return code, so it must come after the widget values are
		// read.
		super.okPressed();
	}
	
	public String getDecision(){
		return decision;
	}
	
	public boolean isRememberDecision(){
		return rememberDecision;
	}
	
	@Override
	protected void configureShell(Shell newShell){
		super.configureShell(newShell);
		newShell.setText("Export Report");
	}
	
	@Override
	public void create() {
		// super.create builds the title area first; setTitle and setMessage need it to exist.
		super.create();
		String title = "File or folder already exists.";
		// For pathName "report.zip" the message is "'report.zip' already exists.".
		String text = new StringBuilder("'").append(pathName).append("' already exists.").toString();
		setTitle(title);
		setMessage(text, IMessageProvider.WARNING);
		setHelpAvailable(false);
	}
	
}
