package de.vw.exam.client.report.manager.api.export.pdf;

/**
 * Class for configuration of the PDF reports. 
 * 
 */
public class ReportConfig {
    
    /**
     * Report metadata settings.
     */
    private boolean reportMetadata = false;
    
    /**
     * Report description settings.
     */
    private boolean reportDescription = true;
    
    /**
     * Report statistics settings.
     */
    private boolean reportStatistics = false;
    
    /**
     * Report overview settings.
     */
    private boolean reportOverview = true;
    
    /**
     * Valuation history settings.
     */
    private boolean includeValuationHistory = false;
    
    /**
     * Run table report settings.
     */
    private boolean testMetadata = false;
    /**
     * Run table report settings.
     */
    private boolean testRunItem = true;
    /**
     * Run table report settings.
     */
    private boolean testResultData = true;
    
    /**
     * Report header settings.
     */
    private String freeText;

    /**
     * Defaults to true and is independent of freeText, which stays null until set.
     * setShowAllOptions does not touch it.
     */
    private boolean includeFreeText = true;

    /**
     * returns report overview settings.
     * @return report overview settings
     */
    public boolean showReportOverview() {
        // Defaults: overview, description, run item and result data are on. Metadata, statistics,
        // valuation history and run metadata are off.
        return reportOverview;
    }
    
    /**
     * Sets the report overview setting.
     * @param value
     */
    public void setShowReportOverview(final boolean value) {
        reportOverview = value;
    }
    
    /**
     * returns, if report metadata should be added to the report.
     * @return metadata
     */
    public boolean showReportMetadata() {
        return reportMetadata;
    }

    /**
     * Sets the report metadata setting.
     * @param value
     */
    public void setShowReportMetadata(final boolean value) {
        reportMetadata = value;
    }
    
    /**
     * Returns the report description settings.
     * @return description settings
     */
    public boolean showReportDescription() {
        return reportDescription;
    }
    
    /**
     * sets the report description setting.
     * @param value
     */
    public void setShowReportDescription(final boolean value) {
        reportDescription = value;
    }
    
    /**
     * Returns the report statistics settings.
     * @return statistics
     */
    public boolean showReportStatistics() {
        return reportStatistics;
    }

    /**
     * Sets the report statistics setting.
     * @param value
     */
    public void setShowReportStatistics(final boolean value) {
        reportStatistics = value;
    }
    
    /**
     * Returns the run metadata settings.
     * @return meta data of a run
     */
    public boolean showTestMetadata() {
        return testMetadata;
    }

    /**
     * Sets the run metadata setting.
     * @param value
     */
    public void setShowTestMetadata(final boolean value) {
        testMetadata = value;
    }

    /**
     * Returns, if result data are to be shown in the report.
     * @return result data
     */
    public boolean showTestResultData() {
		return testResultData;
	}
    
    /**
     * Sets the run result data setting.
     * @param value
     */
    public void setShowTestResultData(final boolean value) {
        testResultData = value;
    }

	/**
	 * Returns the action settings of the run table.
	 * @return action settings
	 */
    public boolean showTestRunItem() {
		return testRunItem;
	}

    /**
     * Sets the run item setting.
     * @param value
     */
	public void setShowTestRunItem(final boolean value) {		
		this.testRunItem = value;
	}
    
    /**
     * Valuation History settings.
     * @return valuation history
     */
    public boolean getIncludeValuationHistory() {
        return includeValuationHistory;
    }

    /**
     * Sets the setting of the valuation history. 
     * @param value
     */
    public void setIncludeValuationHistory(final boolean value) {
        includeValuationHistory = value;
    }

	/**
	 * Returns the free text to be shown in the header.
	 * @return free text
	 */
    public String getFreeText() {
		return freeText;
	}

    /**
     * Sets the free text to be shown in the header of the pdf.
	 * @param freeText
	 */
	public void setFreeText(final String freeText) {
		this.freeText = freeText;
	}
	
    /**
     * Getter for the Free Text Option
     * @return flag if a free text has been set
     */
    public boolean getIncludeFreeText() {
        // Returns only the flag. A true value does not mean freeText is non-null.
        return includeFreeText;
    }
    
    /**
     * Setter for the Free Text Option
     * @param includeFreeText
     */
    public void setIncludeFreeText(final boolean includeFreeText) {
        this.includeFreeText = includeFreeText;
    }
    
    /**
     * Sets all show options (except the free text option) to the given value.
     * @param value
     */
    public void setShowAllOptions(boolean value) {
    	// Overwrites all eight show flags, valuation history included. Free text and its flag keep
    	// their values. Setters called afterwards override single flags.
    	this.reportMetadata = value;
    	this.reportDescription = value;
    	this.reportStatistics = value;
    	this.reportOverview = value;
    	this.includeValuationHistory = value;
    	this.testMetadata = value;
    	this.testRunItem = value;
    	this.testResultData = value;
    }
}
