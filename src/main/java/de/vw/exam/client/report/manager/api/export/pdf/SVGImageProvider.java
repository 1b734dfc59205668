/*
 * Renders a measure view chart into an SVG file for the PDF report. exportImage builds the chart
 * in a hidden shell, applies colors from the preference store and fixed Arial fonts, and sizes it
 * by its number of y axes. It then paints the chart panel onto an SVG canvas and streams it to the
 * file. The background color chosen in applyPreferenceColors is kept in a field that saveToSvg
 * reads, so colors must be applied before saving. The shell and the chart input are disposed after
 * every export, including failed ones.
 */
package de.vw.exam.client.report.manager.api.export.pdf;

import de.vw.exam.client.report.datamodel.Measureview;
import de.vw.exam.client.report.manager.export.pdf.AbstractReportImageProvider;
import de.vw.exam.client.report.manager.export.pdf.svg.GraphicsSVG;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.measure.editor.ChartEditorInput;
import de.vw.exam.client.report.manager.measure.editor.ChartMode;
import de.vw.exam.client.report.manager.measure.editor.chartcomposite.ChartComposite;
import de.vw.exam.client.report.manager.measure.editor.chartcomposite.ChartFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.DataFormatException;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Shell;

/**
 * Class for rendering measure views as SVG images.
 * 
 *
 */
public class SVGImageProvider extends AbstractReportImageProvider {
	
	/**
	 * Set by applyPreferenceColors during each export and read by saveToSvg to fill the canvas
	 * background.
	 */
	private Color backgroundColor;

	/**
	 * Export image as a temporary file
	 */
	@Override
	public String exportImage(final Measureview measureview) throws IOException {
		// The file is named after the measure view id in the plugin's temp path, e.g. id 42 gives
		// "<temp path>42.svg", so exporting the same view again overwrites that file.
		String pdfname = Activator.getTempPath() + String.valueOf(measureview.getId())  +".svg";
		try {
			exportImage(measureview, pdfname);
		} catch (TransformerFactoryConfigurationError e) {
			// A transformer configuration error is rethrown as IOException, so callers only deal
			// with IOException.
			throw new IOException(e.getMessage(), e);
		}
		return pdfname;

	}
    
    /** 
     * Method for rendering SVG images.
     * @param measureview 
     * @param imagename 
     * @throws IOException 
     */
    public void exportImage(final Measureview measureview, String imagename) throws IOException {
    	ChartEditorInput chartInput = new ChartEditorInput(measureview);

		// The chart composite needs a parent widget, so a hidden shell hosts it for the length of
		// the export.
		Shell shell = new Shell();
		try {
			shell.setVisible(false);
			ChartFactory chartFactory = new ChartFactory(chartInput, true);
			ChartComposite chartComposite = chartFactory.createChartComposite(shell, SWT.BORDER);
			Panel chartPanel = chartComposite.getChartPanel();
			
			applyPreferenceColors(chartComposite);
			applyAxisFonts(chartComposite);
			
			Rectangle bounds = calculateSize(chartInput);
			// The composite is one pixel larger than the SVG canvas in each direction, e.g. 1501 x
			// 801 for a 1500 x 800 canvas.
			chartComposite.setBounds(0, 0, bounds.width+1, bounds.height+1);
			
			saveToSvg(chartPanel, bounds, imagename);

		} finally {
			shell.close();
			shell.dispose();
			chartInput.dispose();
		}
	}

	/**
	 * Chooses one of two key sets from the boolean preference PDFReportUsedColorDefined. Each
	 * key's RGB string is read from the preference store and registered in the JFace color
	 * registry under the same key, and the chart colors are then taken from the registry. A string
	 * that is not a valid RGB makes StringConverter.asRGB throw DataFormatException, which aborts
	 * the export.
	 */
	private void applyPreferenceColors(ChartComposite chartComposite) throws DataFormatException {
		String backgrnd, axis, cursor, grid;
		String useReportRGB = "PDFReportUsedColorDefined";
		IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
		if(Activator.getDefault().getPreferenceStore().getBoolean(useReportRGB)){
			backgrnd = "MeasureviewBackgroundColor"; 
			axis = "MeasureviewAxisColor";
			cursor = "MeasureviewCursorColor";
			grid = "MeasureviewGridColor";
		}else{
			backgrnd = "PDFReportMeasureviewBackgroundColor";
			axis = "PDFReportMeasureviewAxisColor";
			cursor = "PDFReprtMeasureviewCursorColor";
			grid = "PDFReportMeasureviewGridColor";
		}
		ColorRegistry colReg = JFaceResources.getColorRegistry();
		colReg.put(backgrnd, StringConverter.asRGB(prefStore.getString(backgrnd)));
	 	colReg.put(axis, StringConverter.asRGB(prefStore.getString(axis)));
		colReg.put(cursor, StringConverter.asRGB(prefStore.getString(cursor)));
		colReg.put(grid, StringConverter.asRGB(prefStore.getString(grid)));
		
		backgroundColor = colReg.get(backgrnd);
		chartComposite.setBackgroundColor(backgroundColor);
		chartComposite.getChartPanel().setBackgroundColor(backgroundColor);
		chartComposite.setAxisColor(colReg.get(axis));
		chartComposite.setCursorColor(colReg.get(cursor));
		chartComposite.setGridColor(colReg.get(grid));
	}

	/**
	 * Registers Arial 12 normal and bold in the JFace font registry and uses them for the axis
	 * scale and axis label text, whatever the preferences say.
	 */
	private static void applyAxisFonts(ChartComposite chartComposite) {
		FontRegistry fontRegistry = JFaceResources.getFontRegistry();
		fontRegistry.put("Arial12Normal", new FontData[] {new FontData("Arial", 12, SWT.NORMAL)});
		fontRegistry.put("Arial12Bold", new FontData[] {new FontData("Arial", 12, SWT.BOLD)});
		chartComposite.setAxisScaleFont(fontRegistry.get("Arial12Normal"));
		chartComposite.setAxisLabelFont(fontRegistry.get("Arial12Bold"));
	}

	private static Rectangle calculateSize(ChartEditorInput chartInput) {
		// the chart gets a larger height when more y axes are shown than the preference value
		final int scaleMeasureViewAxisCount = Activator.getDefault().getPreferenceStore().getInt("PDFReportMeasureviewCursorColor");
		// In horizontal or vertical mode the active y axes are counted, and in other modes the
		// signal views. Width is always 1500. For example, with a preference value of 4, five
		// counted axes give 1500 x 1750 and four give 1500 x 800.
		final int activeYAxisCount;
		if(chartInput.getChartMode()==ChartMode.HORIZONTAL || chartInput.getChartMode()==ChartMode.VERTICAL){ 
		 activeYAxisCount = chartInput.getActiveYAxis().length;
		}else{
		 activeYAxisCount = chartInput.getSignalviews().length;
		}
			
		int xSpan , ySpan;
		if (activeYAxisCount>scaleMeasureViewAxisCount){
			xSpan = 1500;
			ySpan = 1750;
		}else{
			xSpan = 1500;
			ySpan = 800;
		}
		Rectangle bounds = new Rectangle(0,0,xSpan,ySpan);
		return bounds;
	}

	/**
	 * Paints the opaque chart panel onto an SVG canvas of the given bounds, filled with the chosen
	 * background color. The SVG text is then streamed through an ISO-8859-1 writer into the file,
	 * and the canvas is disposed in every case.
	 */
	private void saveToSvg(Panel chartPanel, Rectangle bounds, String imagename) throws FileNotFoundException, UnsupportedEncodingException, SVGGraphics2DIOException, IOException {
		GraphicsSVG svg;
		svg = GraphicsSVG.getInstance(bounds);
		try {
			svg.setBackgroundColor(backgroundColor);
			chartPanel.setOpaque(true);
			chartPanel.paint(svg);
			// fill the SVG buffer with data
			try (OutputStream fileOut = new FileOutputStream(imagename);
					OutputStreamWriter svgOut = new OutputStreamWriter(fileOut, "ISO-8859-1"); ){
				svg.getSVGGraphics2D().stream(svgOut);	// throws SVGGraphics2DIOException, IOException
			}				
		} finally {
			svg.dispose();
			svg = null;
		}
	}
}
