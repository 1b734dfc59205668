package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.manager.editors.TestCaseEditorInput;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A Master-Details Block to show all Testrunitems for a report. 
 * <p>
 * Uses a TestrunitemContentProvider to show information 
 * about the Testrunitems for the Tree-Viewer (left side).
 * <p>
 * Uses a TestrunitemLabelProvider to show labels for 
 * the Testrunitems in the Tree-Viewer (left side).
 * <p>
 *
 * @see SubtestBlock
 * @see TestrunitemContentProvider
 * @see TestrunitemLabelProvider
 */
@SuppressWarnings("javadoc")
public class TestrunitemBlock extends MasterDetailsBlock {
    /**
     * Used to reach the editor input when loading the tree.
     */
    protected final FormPage page;
    /**
     * Assigned in createMasterPart. refresh and select must be called only after that.
     */
    private TreeViewer viewer;
    
    public TestrunitemBlock(FormPage page) {
        this.page = page;
    }

    /**
     * A ContentProvider for the TreeViewer to show all Testrunitems for the report.
     */
    class TestrunitemContentProvider implements ITreeContentProvider {
    	/**
    	 * Filled by getElements and null until then. getChildren and getParent walk it in
    	 * iteration order and treat that order as the run order of the items.
    	 */
    	private Set<Testrunitem> set; 
    	
    
        /**
         * Returns a Set of all Testrunitems.
         * This is done, so it is only necessary to load the Set once. 
         * 
         * @return all Testrunitems-Set for the report
         */
        private Set<Testrunitem> getTestrunitems() {
        	return this.set;
        }
        
        /**
         * {@inheritDoc}
         * <p>
         * Creates a Set with all Testrunitems for the Report and returns also the list of top-most Testrunitems.
         * The Set is necessary for the children dependencies.
         * <p>
         * @see #getChildren(Object)
         */
        public Object[] getElements(Object inputElement) {
            // Any other input yields an empty tree.
            if (inputElement instanceof TestCaseEditorInput) {
                // Reads the editor's current input rather than inputElement. createMasterPart
                // passes the same object through setInput.
                TestCaseEditorInput input = (TestCaseEditorInput) page.getEditor().getEditorInput();
                Test test = input.getTest();
                // A fresh session is used for each load. Auto-flush at commit is switched off
                // because this transaction only reads.
                DbSession session = test.getDbConnection().createSession();
                session.setAutoFlushAtCommit(false);
                try {
                	session.beginTransaction();
                	// The test is reloaded into this session so its Testrunitems are loaded while
                	// the transaction is open.
                	test = test.reload(session);
                	this.set = test.getTestrunitems(); //assign set of testrunitems to instance variable
                	List<Testrunitem> ret = new ArrayList<Testrunitem>(); //create new List for top-most testrunitems (callstack = 0)
                	for (Testrunitem testrunitem : this.set) {
                		// A call stack of 0 marks a top-level item.
                		if (testrunitem.getCallStack() == 0) {
                			ret.add(testrunitem);	//add all top-most testrunitems
                		}
                	}
                	return ret.toArray(); //return all top-most testrunitems
                } finally {
					// The commit sits in finally, so the transaction is closed even if the reload
					// throws.
					session.commitTransaction(); 
                }
            }
            return new Object[0];
        }
        
        /**
         * {@inheritDoc}
         * <p>
         * Creates a new List with Testcaserunitems.
         * A testrunitem is a child when it's CallStack is the given elements CallStack + 1 (the direct successor) and 
         * the element comes after the given testrunitem (childs are down in hierarchy)
         * and it breaks when it finds the next Testrunitem on the same level.
         * <p>
         * @return Array
         */
        public Object[] getChildren(Object parentElement) {
        	// Example for items in order A(0), B(1), C(2), D(1), E(0): getChildren(A) gives B and
        	// D and stops at E. getChildren(B) gives C and stops at D. C is skipped for A because
        	// its depth is not 0+1.
        	int stack = 0; //declare new, named callstack which should be accepted as callstack
        	boolean chk = false; //declare boolean which is used for deciding wether or not to add testrunitems within the loop
        	List<Testrunitem> ret = new ArrayList<Testrunitem>(); //declare return value
        	
        	for (Testrunitem item : getTestrunitems()) {
        		int callStack = item.getCallStack();	//declare callstack value as int value
        		// Checked before the parent match, so the parent itself is never added.
        		if (chk) {
        			if (callStack == stack+1) { 		//callstack is current callstack+1 -> add to results
        				ret.add(item); 
        			} else if (callStack == stack) { 		//callstack is current callstack -> break search
        				break;
        			}
        		}
        		// Identity comparison, so the element must be an instance from this set.
        		if (parentElement == item) {			//match parent element in set
        			stack = callStack; 					//new stack is the stack of the parent object
        			chk = true; 						//activate search for children
        		}
        	}
        	return ret.toArray();
        }
        
        /**
         * {@inheritDoc}
         * <p>
         * Finds the parent for a child testcaserunitem.
         * <p>
         * @return Object
         */
        public Object getParent(Object element) {
        	// Returns the item directly before element in set order. Returns null for the first
        	// item or for an element not in the set.
        	Testrunitem parent = null; //values get stored during iteration
        	
        	for (Testrunitem item : getTestrunitems()) {
        		if (element == item) {	//element found
        			return parent;		//return the latest parent
        		}
        		parent = item;			//value stored during iteration
        	}
        	return null; //return null if no parent exists
        }
        
        /**
         * {@inheritDoc}
         * <p>
         * Looks for Children for the given element.
         * <p>
         * @see #getChildren(Object)
         * @return boolean
         */
        public boolean hasChildren(Object element) {
        	// Each call runs a full getChildren scan over the set.
        	if (getChildren(element).length > 0) {
        		return true;
        	}
        	return false;
        }
        
    	/** {@inheritDoc} */
        public void dispose() {
            // do nothing
        }
        
        /** {@inheritDoc} */
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            // do nothing because content providers should not store
            // input (input may change after content provider is created)
        }
    }
    
    /**
     * A LabelProvider for the Testrunitems in the TreeViewer (left side).
     * Extracts the Name of the Testrunitem for the LabelProvider. 
     */
    protected static class TestrunitemLabelProvider extends LabelProvider {
        /**
         * {@inheritDoc}
         * <p>
         * Shows the Testrunitems Name for the Tree Labels. 
         * <p>
         */
        public String getText(Object obj) {
            if (obj instanceof Testrunitem) {
                String s = ((Testrunitem)obj).getSequenceName();
                // The label is the part after the last dot. For "a.b.Step" it shows "Step".
                // Without a dot, lastIndexOf gives -1 and the whole name is shown.
                return s.substring(s.lastIndexOf(".")+1);
            }
            return null;
        }
      
        /**
         * {@inheritDoc}
         * <p>
         * No Icon is needed.
         * <p>
         */
        public Image getImage(Object obj) {
            return null;
        }
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ui.forms.MasterDetailsBlock#createMasterPart(org.eclipse.ui.forms.IManagedForm, org.eclipse.swt.widgets.Composite)
     */
    @SuppressWarnings("unchecked")
	protected void createMasterPart(final IManagedForm managedForm, Composite parent) {
        FormToolkit toolkit = managedForm.getToolkit();
        Section section = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR);
        section.setText("All Testrunitems");
        section.setDescription("Shows all Testrunitem for this Report.");
        section.marginWidth = 10;
        section.marginHeight = 5;
        Composite client = toolkit.createComposite(section, Section.EXPANDED);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginWidth = 2;
        layout.marginHeight = 2;
        client.setLayout(layout);
        Tree t = toolkit.createTree(client, SWT.NULL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.heightHint = 20;
        gd.widthHint = 100;
        t.setLayoutData(gd);
        toolkit.paintBordersFor(client);
        section.setClient(client);
        final SectionPart spart = new SectionPart(section);
        managedForm.addPart(spart);
        viewer = new TreeViewer(t);		
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Forwards the selection to the managed form so the registered details page
                // receives selectionChanged.
                managedForm.fireSelectionChanged(spart, event.getSelection());
            }
        });
        // The providers must be set before setInput, which triggers getElements and loads the set.
        viewer.setContentProvider(new TestrunitemContentProvider());
        viewer.setLabelProvider(new TestrunitemLabelProvider());
        viewer.setInput(page.getEditor().getEditorInput());
        // sashForm comes from MasterDetailsBlock. Horizontal orientation puts the tree on the left
        // and the details on the right.
        sashForm.setOrientation(SWT.HORIZONTAL);
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.MasterDetailsBlock#createToolBarActions(org.eclipse.ui.forms.IManagedForm)
     */
    protected void createToolBarActions(IManagedForm managedForm) {
    	// do nothing
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.forms.MasterDetailsBlock#registerPages(org.eclipse.ui.forms.DetailsPart)
     */
    protected void registerPages(DetailsPart det) {
    	// The details page is chosen by the selected object's class, so only Testrunitem
    	// selections show details.
    	det.registerPage(Testrunitem.class, new TestrunitemPage());
    }

    /**
     * Refresh the current selection with all the changed values.
     */
    public void refresh(final Testrunitem item) {
        viewer.refresh(item);
    }
    
    public void select(final Object object) {
    	// Expanding everything first makes the viewer create items at every level before
    	// collapsing again. The selection below then reveals the path to the object.
    	viewer.expandAll();
    	viewer.collapseAll();
        viewer.setSelection(new StructuredSelection(object), true);
        viewer.getTree().setFocus();
    }
}
