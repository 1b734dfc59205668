/*
 * Shows the details half of a master-details block for one Testrunitem: its sequence name and
 * description, plus its parameter set name and description, all in read-only text fields.
 * createContents builds two titled sections, each with a name field and a wrapped, scrollable
 * description field. selectionChanged receives the master's selection, stores the selected
 * Testrunitem and calls refresh. refresh copies that item's values into the fields. createContents
 * must run before refresh has an item to show, because refresh writes straight into the text
 * fields.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Testrunitem;

import java.util.Objects;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A Page to show specific information for a Testrunitem.
 * Shows information about the sequenceName and the parameterSetName on the right side of the Editor.
 * <p>
 * 
 *  @see TestOverviewPage
 */
@SuppressWarnings("javadoc")
public class TestrunitemPage extends BasicSubtestPage {
	/**
	 * The item currently on display. It is null until a Testrunitem is selected, and is cleared
	 * only by a selection that is not an IStructuredSelection.
	 */
	private Testrunitem testrunitem;
	private Section section1, section2;
	private Text sequenceName;
	private Text sequenceDescription;
	private Text parameterSetName;
	private Text parameterSetDescription;
	
	public TestrunitemPage() {
		super();
	}
	
	public void createContents(Composite parent) {
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label label;
		// Reads the toolkit from the managed form held in mform, so mform must already be set when
		// createContents runs.
		FormToolkit toolkit = this.mform.getToolkit();
		//section1 - show information about the selected testrunitem (right side, not on master side)
		section1 = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR);
		section1.setText("Test flow");
		section1.setDescription("Details for the selected test flow");
		section1.setLayout(new GridLayout());
		section1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section1.marginWidth = 10;
		Composite client1 = toolkit.createComposite(section1, Section.EXPANDED);
		client1.setLayout(new GridLayout());
		client1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		label = toolkit.createLabel(client1, "Name: ");
		label.setForeground(toolkit.getColors().getColor(FormColors.TITLE));
		// The text is created empty; refresh fills it in later.
		this.sequenceName = toolkit.createText(client1, null);
		this.sequenceName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.sequenceName.setEditable(false);
		label = toolkit.createLabel(client1, "Description: ");
		label.setForeground(toolkit.getColors().getColor(FormColors.TITLE));
		this.sequenceDescription = toolkit.createText(client1, null, SWT.WRAP | SWT.V_SCROLL);
		// The 50-pixel hints keep the preferred size of the description field small, while FILL
		// and grab let it expand into the space the section has free.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 50;
		gd.widthHint = 50;
		this.sequenceDescription.setLayoutData(gd);
		this.sequenceDescription.setEditable(false);
		
		//section2 - show information about the current testrunitems parameterSet (right side, not on master side)
		section2 = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR);
		section2.setText("Parameter Set");
		section2.setDescription("Details about the used Parameter Set");
		section2.setLayout(new GridLayout());
		section2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section2.marginWidth = 10;
		Composite client2 = toolkit.createComposite(section2, Section.EXPANDED);
		client2.setLayout(new GridLayout());
		client2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		label = toolkit.createLabel(client2, "Name:");
		label.setForeground(toolkit.getColors().getColor(FormColors.TITLE));
		// SWT.SINGLE keeps the parameter set name to one line, unlike the wrapped description
		// fields.
		this.parameterSetName = toolkit.createText(client2, null, SWT.SINGLE);
		this.parameterSetName.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.parameterSetName.setEditable(false);
		label = toolkit.createLabel(client2, "Description:");
		label.setForeground(toolkit.getColors().getColor(FormColors.TITLE));
		this.parameterSetDescription = toolkit.createText(client2, null, SWT.WRAP | SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 50;
		gd.widthHint = 50;
		this.parameterSetDescription.setLayoutData(gd);
		this.parameterSetDescription.setEditable(false);
		// Called only after every text field exists, so the toolkit draws flat-style borders
		// around all of them.
		toolkit.paintBordersFor(client1);
		toolkit.paintBordersFor(client2);
		// Sets each composite as its section's client so that the section shows it below the title
		// and description.
		section1.setClient(client1);
		section2.setClient(client2);
	}
	
	public void refresh() {
		// While no item is selected, refresh changes nothing, so the fields keep whatever text
		// they last showed.
		if (this.testrunitem != null) {
			// The names go to setText as they are, and SWT's Text.setText rejects null. Each item
			// shown therefore needs non-null sequence and parameter set names.
			this.sequenceName.setText(this.testrunitem.getSequenceName());
			this.sequenceName.setToolTipText(this.testrunitem.getSequenceName());
			// A step without descriptions (null) shows empty fields.
			this.sequenceDescription.setText(Objects.toString(this.testrunitem.getSequenceDescription(), ""));
			// The tooltip is set only for the sequence name, so a long name can still be read when
			// it is cut off.
			this.parameterSetName.setText(this.testrunitem.getParameterSetName());
			this.parameterSetDescription.setText(Objects.toString(this.testrunitem.getParameterSetDescription(), ""));
		}
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Detect when different testrunitems are selected and change the internal Testrunitem to the selected one to show it's details.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection s = (IStructuredSelection) selection;
			// An empty structured selection gives null from getFirstElement, which fails this
			// check. For example, clearing the tree selection keeps the previous item, and refresh
			// shows it again.
			if(s.getFirstElement() instanceof Testrunitem) {
				this.testrunitem = ((Testrunitem)s.getFirstElement());
			}
		} else {
			this.testrunitem = null;
		}
		// Runs on every selection event, including those that leave testrunitem unchanged.
		refresh();
	}
}
