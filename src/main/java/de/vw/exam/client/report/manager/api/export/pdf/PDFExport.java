/*
 * Renders a PDF from a BIRT report design and passes a report data provider and a logger to the
 * design as parameters. Each constructor fixes the output target, either a file name or an output
 * stream, and setOutput hands that target to the render options during run. run creates a report
 * engine, runs and renders the design in one task, and logs any errors the engine collected. The
 * engine is destroyed afterwards whether or not rendering succeeded.
 */
package de.vw.exam.client.report.manager.api.export.pdf;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.PDFRenderOption;

/**
 * class for pdf report export.
 * 
 */
public class PDFExport {
    
    private final ReportDataProvider reportDataProvider;
    private final IReportDesignFile reportDesignFile;
    /**
     * Each constructor sets only one of filename and outputStream; the other stays null.
     */
    private String filename = null;
    private OutputStream outputStream = null;
    
    /**
     * Constructor. PDF will be written into the specified file.
     * @param reportDataProvider
     * @param filename
     * @param reportDesignFile
     */
    public PDFExport(final ReportDataProvider reportDataProvider,
    			 	 final String filename,
				 	 final IReportDesignFile reportDesignFile) {
        this.reportDataProvider = reportDataProvider;
		this.filename = filename;
    	this.reportDesignFile = reportDesignFile;
    }
    
    /**
     * Constructor. PDF will be written to the OutputStream 
     * @param reportDataProvider
     * @param os
     * @param reportDesignFile
     */
    public PDFExport(final ReportDataProvider reportDataProvider,
    			 	 final OutputStream os,
				 	 final IReportDesignFile reportDesignFile) {
        this.reportDataProvider = reportDataProvider;
		this.outputStream = os;
    	this.reportDesignFile = reportDesignFile;
    }

    /**
     * Start report generation.
     * @param generateImages 
	 * @throws ReportEngineException 
     */
    public void run(final boolean generateImages) throws ReportEngineException {
        // A new engine is created for each run and destroyed in the finally block, so no engine
        // state carries over between exports.
        final IReportEngineFactory factory = (IReportEngineFactory) Platform.createFactoryObject(IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY);
        final EngineConfig config = new EngineConfig();

        // The PARENT_CLASSLOADER entry in the app context lets the engine resolve classes through
        // this plugin's class loader.
        config.getAppContext().put("PARENT_CLASSLOADER", Activator.class.getClassLoader());
        
        IReportEngine engine = factory.createReportEngine(config);
        engine.changeLogLevel(Level.WARNING);
        
        IReportRunnable design = null;
        
        try {
            // The missing-template check sits inside the try, so the engine created above is still
            // destroyed when it fails.
            if(reportDesignFile == null) {
                throw new ReportEngineException("Report Template has not been specified. PDF Report generation aborted.");
            }
            
            design = engine.openReportDesign(reportDesignFile.getPath());
            IRunAndRenderTask rner = engine.createRunAndRenderTask(design);
            // The names GenerateImages, reportData and logger have to match the parameters
            // declared in the report design. A failed validation only logs a warning, and
            // rendering goes on.
            rner.setParameterValue("GenerateImages", generateImages);
                       
            rner.setParameterValue("reportData", reportDataProvider);
            rner.setParameterValue("logger", Log.logger(this));
            if(!rner.validateParameters()) {
            	Log.logger(this).warn("BIRT parameters are invalid. Report generation may fail.", null);
            }
            
            IRenderOption pdfRenderOption = new PDFRenderOption();
            this.setOutput(pdfRenderOption);
            
            pdfRenderOption.setOutputFormat("pdf");
            pdfRenderOption.setOption("pdfRenderOption.textWrapping", Boolean.TRUE);
            pdfRenderOption.setOption("pdfRenderOption.hyphenation", Boolean.TRUE);
            
            rner.setRenderOption(pdfRenderOption);

            renderReport(rner);
            
        } catch(OutOfMemoryError e) {
        	// An out-of-memory error about native threads is printed and reported to the caller
        	// as a ReportEngineException. Any other one is rethrown.
        	if(e.getMessage().contains("native thread")) {
        		e.printStackTrace();
        		throw new ReportEngineException(e.getMessage());
        	} else {
        		throw e;
        	}
		} catch (EngineException e) {
			// Engine failures are wrapped in ReportEngineException with the cause kept, so callers
			// handle a single exception type.
			throw new ReportEngineException(e.getMessage(), e);
		} finally {
            engine.destroy();
        }
    }

	/**
	 * Runs the task, then attaches every error the engine recorded as a suppressed exception of
	 * one carrier exception, so they all appear in a single log entry. These errors are logged,
	 * not thrown, so run returns normally after them.
	 */
	private static void renderReport(IRunAndRenderTask rner) throws EngineException {
		rner.run();
		List<Exception> errors = rner.getErrors();
		if(errors.size() > 0) {
			// engine hides some errors, let's see them on the log
			Exception ex = new Exception();
			for (Exception throwable : errors) {
				ex.addSuppressed(throwable);
			}
			Log.logger(PDFExport.class).error("Error rendering PDF document", ex);    				    					
		}
		rner.close();
	}    
    
    /**
     * sets the output. Only one output is supported: (file, stream)
     * @param pdfRenderOption
     */
    private void setOutput(IRenderOption pdfRenderOption) {
        // The file name wins when both targets are set. When neither is set, no output is
        // configured.
        if(filename != null) {
            pdfRenderOption.setOutputFileName(filename);
        } else if(outputStream != null) {
            pdfRenderOption.setOutputStream(outputStream);
        }
    }

}
