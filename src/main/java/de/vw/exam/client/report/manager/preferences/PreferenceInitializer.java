/*
 * Registers default values for the preference keys used by the ReportManager preference pages and
 * other readers of the plug-in's shared store. The runtime calls initializeDefaultPreferences.
 * setDefault only fills the default layer, so values the user has saved stay in effect, and a
 * page's Restore Defaults reads these entries back. Keys not listed here, such as
 * ReportLogfileUseCustomEditor and ReportLogfileCustomEditorPath, fall back to the store's
 * built-in defaults of false and an empty string.
 */
package de.vw.exam.client.report.manager.preferences;

import de.vw.exam.client.report.manager.editors.page.modelmessage.ModelMessageFilterAttribute;
import de.vw.exam.client.report.manager.internal.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize a default preferences for this plug-in.
 */
public class PreferenceInitializer
    extends AbstractPreferenceInitializer
{
    @Override
    public void initializeDefaultPreferences()
    {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        // Report Manager
        store.setDefault("ReportHistoryCountPreference", 10);
        store.setDefault("LatestReportCountPreference", 10);
        store.setDefault("StoreTabPositionPreference", true);
        store.setDefault("SearchViewDeleteEnabledPreference", false);
        store.setDefault("ReportExplorerInstances", 2);
        store.setDefault("MaxLogfileSize", 5);
        store.setDefault("CustomReportDesignFolder", "");
        store.setDefault("CustomStylesheetFolder", "");

        // ReportLogfile
        store.setDefault("ReportLogfileUseSystemEditor", true);
        // [logfilename] is the same token that ReportManagerPreferencePage appends to custom
        // editor arguments whenever it is missing.
        store.setDefault("ReportLogfileCustomEditorArgs", "[logfilename]");

        // Compare
        store.setDefault("CompareTimeRangePreference", 100);
        store.setDefault("CompareMaxResultsPreference", 30);
        store.setDefault("CompareCreateReportViewPreference", false);

        // Measureview chart
        store.setDefault("MeasureviewAxisColor", "255,255,255");
        store.setDefault("MeasureviewBackgroundColor", "0,0,0");
        store.setDefault("MeasureviewCursorColor", "255,255,255");
        store.setDefault("MeasureviewGridColor", "64,64,64");

        // Measureview chart in PDF reports
        store.setDefault("PDFReportUsedColorDefined", false);
        store.setDefault("PDFReportMeasureviewBackgroundColor", "255,255,255");
        store.setDefault("PDFReportMeasureviewGridColor", "64,64,64");
        store.setDefault("PDFReportMeasureviewAxisColor", "0,0,0");
        // Two similar keys hold different types. PDFReprtMeasureviewCursorColor is the PDF cursor
        // color, while PDFReportMeasureviewCursorColor holds the integer y-axis threshold (5)
        // edited on the measureview page.
        store.setDefault("PDFReprtMeasureviewCursorColor", "0,0,0");
        store.setDefault("PDFReportMeasureviewCursorColor", 5);
        
        // Modelmessages
        store.setDefault("ModelmessageTimeDelayPreference", 100);
        store.setDefault("MMFailInReportExplorerPreference", false);
        // Stored as the enum constant's name, so readers can turn it back into the constant with
        // valueOf.
        store.setDefault("FilterByModelmessagePreference", ModelMessageFilterAttribute.NONE.name());
        
        // Valuation history
        store.setDefault("GroupByValuationHistory", "None");
        
        // Linking
        store.setDefault("LinkEditor", false);
        
        // Editor
        store.setDefault("LatestReportEditorTabPreference", "Overview");
        store.setDefault("LatestMetadataConfigurationEditorTabPreference", "MetadataNamespace");
        store.setDefault("LatestTestEditorTabPreference", "Overview");
        
        //Test preference
        store.setDefault("AppendTestComment", false);
    }
}
