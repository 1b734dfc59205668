/*
 * Eclipse editor that shows a measurement chart for a ChartEditorInput. init stores the input and
 * registers the editor as selection provider, part listener and preference listener.
 * createPartControl builds the chart composite through ChartFactory, applies colours and fonts,
 * and creates the toolbar, trace-cursor and tooltip helpers that later methods rely on. Setters
 * that change the input's measureview or chart mode mark the editor dirty and rebuild the chart
 * through recreateChart. Grid, node and zoom changes go straight to the composite. dispose removes
 * the listeners added in init and createPartControl.
 */
package de.vw.exam.client.report.manager.measure.editor;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.manager.api.preferences.PreferenceConstants;
import de.vw.exam.client.report.manager.editors.AbstractReportEditor;
import de.vw.exam.client.report.manager.editors.BasicEditorInput;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.editor.chartcomposite.ChartComposite;
import de.vw.exam.client.report.manager.measure.editor.chartcomposite.ChartFactory;
import de.vw.exam.client.report.manager.measure.view.SignalExplorerView;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.nebula.visualization.xygraph.figures.ZoomType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.EditorSite;

public class ChartEditor extends AbstractReportEditor implements IPropertyChangeListener {
    public static final String ID = "editor.report.chart.nonRestricted";

    /**
     * Set in init and exposed through getInput; SignalEnabledComparator reads it in its
     * constructor to decide which signal systems are active.
     */
    protected ChartEditorInput input;
    /**
     * Only setDirty raises this flag, and only for modifiable inputs; doSave clears it.
     */
    private boolean isDirty = false;
    private Composite parentComposite;
	private ChartComposite chartViewer;
	private TraceCursorAndRangeManager traceCursorAndRangeManager;
	private ToolbarManager toolbarManager;
	
	private CursorTooltipUpdater cursorTooltipUpdater;

    /**
     * Saves through the BasicEditorInput, then clears the flag and fires PROP_DIRTY so the
     * workbench refreshes its save state.
     */
    public void doSave(IProgressMonitor monitor) {
        ((BasicEditorInput) getEditorInput()).save();
        isDirty = false;
        firePropertyChange(PROP_DIRTY);
    }

    @Override
    public void doSaveAs() {}

    @Override
    public void init(final IEditorSite site, final IEditorInput editorInput) throws PartInitException {
        // The cast means any editor input other than a ChartEditorInput throws ClassCastException
        // when the editor opens.
        input = (ChartEditorInput) editorInput;
        super.init(site, editorInput);
        getSite().setSelectionProvider(this);
        getEditorSite().getPage().addPartListener(this);
        // Registers propertyChange with the preference store; dispose removes it again.
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    }
    
    @Override
    public void createPartControl(final Composite parent) {
        this.parentComposite = parent;
        
        // show the SignalExplorer part
        try {
			// If the signal explorer cannot be opened, the error is only logged and the chart is
			// still built.
			RCPTools.showView("view.report.manager.signalExplorer.nonRestricted");
		} catch (Throwable e) {
			//we just log it.
			Log.logger(this).error(e.toString(), e);
		}
        
		// The axis comparator is set on the input before ChartFactory is created from that same
		// input, so the factory uses the explorer's current order.
		input.setAxisSignalComparator(SignalExplorerView.getCurrentActiveComparator());
     
		//create the chart composite, with its chart panel and their y- and x-Axes.
        ChartFactory chartFactory = new ChartFactory(input);
        chartViewer  = chartFactory.createChartComposite(parent, SWT.NONE);
        
        // applySettings works on chartViewer, so it must run after the composite exists.
        applySettings();
       
		ICommandService service = getSite().getService(ICommandService.class);
        // setFocus, recreateChart and setZoomType call updateToolbarButtons, so they depend on
        // this manager being created here.
        toolbarManager = new ToolbarManager(input, chartViewer, service);
        
	    this.traceCursorAndRangeManager = new TraceCursorAndRangeManager(chartViewer, toolbarManager, this);
	    chartViewer.getChartNotifier().addChartListener(traceCursorAndRangeManager);
	    
	    cursorTooltipUpdater = new CursorTooltipUpdater(chartViewer);
		// Registered with the Activator's own listener list, not the preference store; dispose
		// removes it.
		Activator.addPropertyChangeListener(cursorTooltipUpdater);
	      
		RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), parent, this);
		
		boolean mayContainsStructuredChannels = input.mayContainsStructuredChannels();
		
		// Opens a warning dialog when the input reports that the measurement may contain
		// structured channels.
		if(mayContainsStructuredChannels) {
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Structured Channels are not supported", "It seems that the MDF-Measurement contains at least one Structured Channel which is not supported by the Chart Viewer. \nIn that case instead of the Signals contained in that Channel, the Chart Viewer only lists a dummy Signal with the same name as the Channel and a constant value.");
		}
    }
    
    /**
     * Updates the order of the axis signals in the input to the comparator currently
     * active in the SignalExplorerView and recreates the chart content.
     */
    public void recreateChart() {
    	// Re-reads the explorer's comparator so a changed sort order reaches the axes. The content
    	// is rebuilt inside the existing composite, then colours, fonts and toolbar buttons are
    	// refreshed.
    	input.setAxisSignalComparator(SignalExplorerView.getCurrentActiveComparator());	
    	ChartFactory chartFactory  = new ChartFactory(input);
		chartFactory.reCreateChartCompositeContent(chartViewer);
		applySettings();
		toolbarManager.updateToolbarButtons();
	}
   
	/**
	 * Copies four colour preferences into the JFace colour registry under their preference keys
	 * and applies them to the composite and its chart panel. It also registers Arial 8 normal and
	 * bold fonts for axis scales and labels. Because put replaces a key's entry, repeated calls
	 * pick up new values.
	 */
	void applySettings() {
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();

		ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
		String bgColorID = "MeasureviewBackgroundColor";
		// StringConverter.asRGB turns a stored string such as "255,255,255" into RGB(255,255,255);
		// a malformed string throws DataFormatException.
		colorRegistry.put(bgColorID,     StringConverter.asRGB(preferenceStore.getString(bgColorID)));
		colorRegistry.put("MeasureviewAxisColor",   StringConverter.asRGB(preferenceStore.getString("MeasureviewAxisColor")));
		colorRegistry.put("MeasureviewCursorColor", StringConverter.asRGB(preferenceStore.getString("MeasureviewCursorColor")));
		colorRegistry.put("MeasureviewGridColor",   StringConverter.asRGB(preferenceStore.getString("MeasureviewGridColor")));
		
		chartViewer.setBackgroundColor(colorRegistry.get("MeasureviewBackgroundColor"));
		chartViewer.getChartPanel().setBackgroundColor(colorRegistry.get("MeasureviewBackgroundColor"));
		chartViewer.setAxisColor(colorRegistry.get("MeasureviewAxisColor"));
		chartViewer.setCursorColor(colorRegistry.get("MeasureviewCursorColor"));
		chartViewer.setGridColor(colorRegistry.get("MeasureviewGridColor"));
		
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		fontRegistry.put("Arial8Normal", new FontData[]{new FontData("Arial", 8, SWT.NORMAL)});
		fontRegistry.put("Arial8Bold", new FontData[]{new FontData("Arial", 8, SWT.BOLD)});
		
		chartViewer.setAxisScaleFont(fontRegistry.get("Arial8Normal"));
		chartViewer.setAxisLabelFont(fontRegistry.get("Arial8Bold"));
	}
	
    @Override
    public boolean isDirty() {
        return isDirty;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void setFocus() {
    	toolbarManager.updateToolbarButtons();
    	
		//Update SelectionProvider
		BasicEditorInput editorInput = (BasicEditorInput) getEditorInput();
        // Publishes the editor's data as the current selection each time the editor gains focus.
        setSelection(new StructuredSelection(editorInput.getData()));
    	
		//Set focus on the parent composite.
		parentComposite.setFocus();

		//change tracecursor related views to the current measurement
		if(editorInput instanceof ChartEditorInput) {
			// getEditorInput is only known to be a BasicEditorInput, so the trace cursor event is
			// sent only for chart inputs.
			traceCursorAndRangeManager.fireTracecursorChangedEvent(this, ((ChartEditorInput)editorInput).getMeasureview().getTracecursor());
		}
    }

    /**
     * Sets the dirty flag of the editor, if the input can be modified.
     */
    public void setDirty() {
        // Does nothing for inputs that cannot be modified, so they never show as dirty.
        if (input.canModify()) {
            isDirty = true;
            firePropertyChange(PROP_DIRTY);
        }
    }
    
    public ChartEditorInput getInput() {
		return input;
	}
    
    /**
     * Paints the chart panel into an off-screen image of the panel's size and saves it with
     * ImageLoader. imageFormat is an SWT image format constant such as SWT.IMAGE_PNG. SWT rejects
     * a zero width or height with IllegalArgumentException.
     */
    public void exportChart(String fileName, int imageFormat) {
    	Panel chartPanel = chartViewer.getChartPanel();
    	
    	Image image = new Image(PlatformUI.getWorkbench().getDisplay(), chartPanel.getSize().width, chartPanel.getSize().height);
		GC gc = new GC(image);
		SWTGraphics swtGraphics = new SWTGraphics(gc);
		
		chartPanel.paint(swtGraphics);
		
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.data = new ImageData[] { image.getImageData() };
		imageLoader.save(fileName, imageFormat);
		
		// Graphics, GC and image are released in the reverse order of their creation.
		swtGraphics.dispose();
		gc.dispose();
		image.dispose();
    }
    
    @Override
    public void dispose() {
    	// Without an editor site, init never registered anything, so the removal steps are
    	// skipped.
    	if (getEditorSite()==null) {
			return;
		}
        getEditorSite().getPage().removePartListener(this);
        Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        Activator.removePropertyChangeListener(cursorTooltipUpdater);
        input.dispose();
        super.dispose();
    }

	@Override
	public void partDeactivated(IWorkbenchPart part) {
		// When the newly active editor is still a chart editor, this site's action bars are
		// activated again through the internal EditorSite.
		if (RCPTools.getActiveEditor() instanceof ChartEditor) {			
			((EditorSite)getEditorSite()).activateActionBars(true);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only the measureview colour settings trigger applySettings; all other preference changes
		// are ignored.
		List<String> allPrefConstants = Arrays.asList(PreferenceConstants.P_ALL_MEASUREVIEW_COLOR_SETTINGS);
		
		if(allPrefConstants.contains(event.getProperty())) {
			this.applySettings();
		}
	}
	
	public TraceCursorAndRangeManager getTraceCursorManager() {
		return traceCursorAndRangeManager;
	}
	
	public void setChartMode(ChartMode newChartMode) {
		ChartMode curChartMode = this.input.getChartMode();
		// Setting the current mode again changes nothing and does not mark the editor dirty.
		if(newChartMode != curChartMode) {
			input.setChartMode(newChartMode);
			this.setDirty();
			this.recreateChart();
		}
	}

	public void autoscale() {
		// After the chart autoscales, the stored range limits of every y-axis system and of the
		// x-axis are set to null, so the saved ranges no longer fix the axes.
		this.chartViewer.autoscale();
		
		//Remove the configured Ranges for signal systems.
		Signalsystem[] yAxis = input.getYAxis();
		for (Signalsystem signalsystem : yAxis) {
			signalsystem.setRangeMin(null);
			signalsystem.setRangeMax(null);
		}
		
		Signalsystem xAxis = input.getXAxis();
		xAxis.setRangeMin(null);
		xAxis.setRangeMax(null);
	}

	public void setShowGrid(boolean isSelected) {
		// Grid and node visibility change only the composite, so the editor is neither marked
		// dirty nor rebuilt.
		this.chartViewer.setShowGrid(isSelected);
	}
	
	public void setShowLegend(boolean isSelected) {
		// The legend flag is stored in the measureview, so the editor is marked dirty and the
		// chart is rebuilt.
		this.input.getMeasureview().setShowLegend(isSelected);
		this.setDirty();
		this.recreateChart();
	}
	
	public void setShowNodes(boolean isSelected) {
		this.chartViewer.setShowNodes(isSelected);
	}
	
	public void setZoomType(ZoomType zoomType) {
		this.chartViewer.stopSetCursor(); //Make sure setting the free cursor is cancelled.
		this.chartViewer.setZoomType(zoomType);
		this.toolbarManager.updateToolbarButtons();
	}
	
	public boolean canRedo() {
		return chartViewer.canRedo();
	}
	
	public boolean canUndo() {
		return chartViewer.canUndo();
	}
	
	public void undo() {
		chartViewer.undo();
	}
	
	public void redo() {
		chartViewer.redo();
	}
	
	public boolean isFreeCursorEnabled() {
		return chartViewer.isCursorFreeAllowed();
	}

	public ChartComposite getChartComposite() {
		return chartViewer;
	}
}
