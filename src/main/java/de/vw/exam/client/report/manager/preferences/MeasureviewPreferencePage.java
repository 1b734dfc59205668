/*
 * Edits the colors of the ReportManager measureview chart and of the same chart in PDF reports,
 * plus the y-axis count above which that chart is scaled to a full page, all in the plug-in's
 * shared preference store. createFieldEditors puts four color editors into each of two groups. A
 * checkbox in the PDF group stores whether the Chart Editor colors are used. The integer threshold
 * sits directly on the parent under the key PDFReportMeasureviewCursorColor, while the PDF cursor
 * color uses PDFReprtMeasureviewCursorColor. Both names must stay as they are to match
 * PreferenceInitializer.
 */
package de.vw.exam.client.report.manager.preferences;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * preferences page. This page is used to modify preferences only. They are
 * stored in the preference store that belongs to the main plug-in class. That
 * way, preferences can be accessed directly via the preference store.
 */
public class MeasureviewPreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage
{
    private IWorkbench workbench;

    public MeasureviewPreferencePage()
    {
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors()
    {
        Composite parent = getFieldEditorParent();
        GridLayout layout = new GridLayout(1, false);
        parent.setLayout(layout);
        
        // settings for Measureview chart
        
        Group groupSettingsMeasureView = new Group(parent, SWT.NONE);
        groupSettingsMeasureView.setLayout(new GridLayout(2, false));
        groupSettingsMeasureView.setText("Settings for the measureview chart of the ReportManager perspective");
        // The group fills the row horizontally, spans two columns and grabs any spare width.
        groupSettingsMeasureView.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        // Color for background, grid, axis, scanLine
        addField(new ColorFieldEditor("MeasureviewBackgroundColor", "&Background color:                                                                             ",
            groupSettingsMeasureView));
        // The background label above is padded with trailing spaces, which widens the label column
        // of this group and so pushes all four color buttons further right.
        addField(new ColorFieldEditor("MeasureviewGridColor", "&Grid color:", groupSettingsMeasureView));
        addField(new ColorFieldEditor("MeasureviewAxisColor", "&Axis color:",
            groupSettingsMeasureView));
        addField(new ColorFieldEditor("MeasureviewCursorColor", "&Cursor color:", groupSettingsMeasureView));

        // Each field editor built on the group installs its own GridLayout on it. Setting the
        // layout again after the editors restores two columns with 5-pixel margins on every side.
        groupSettingsMeasureView.setLayout(createLayout(2, 5, 5, 5, 5));

        // settings for PDF Reports

        Group groupPDFReports = new Group(parent, SWT.NONE);
        groupPDFReports.setLayout(new GridLayout(2, false));
        groupPDFReports.setText("Settings for the measureview chart in PDF Reports");
        // Unlike the first group, this one does not grab extra horizontal space.
        groupPDFReports.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));

        addField(new BooleanFieldEditor("PDFReportUsedColorDefined",
            "Use colors defined for the Chart Editor", groupPDFReports));

        // Color for background, grid, axis, scanLine
        addField(new ColorFieldEditor("PDFReportMeasureviewBackgroundColor", "&Background color:",
            groupPDFReports));
        addField(new ColorFieldEditor("PDFReportMeasureviewGridColor", "&Grid color:", groupPDFReports));
        addField(new ColorFieldEditor("PDFReportMeasureviewAxisColor", "&Axis color:",
            groupPDFReports));
        addField(new ColorFieldEditor("PDFReprtMeasureviewCursorColor", "&Cursor color:", groupPDFReports));

        // Same reset as for the first group, done after its editors have replaced the layout.
        groupPDFReports.setLayout(createLayout(2, 5, 5, 5, 5));

        // Threshold - show measureview one sheet

        addField(new IntegerFieldEditor("PDFReportMeasureviewCursorColor",
            "&Scale measureview to full page if number of y-axis exceeds: ", parent));

        // Attaches help to the page control, using the workbench kept by init.
        RCPTools.setExamHelp(workbench, getControl(), this);
    }

    /**
     * Builds a GridLayout with columns of unequal width and the given margins in pixels. For
     * example, (2, 5, 5, 5, 5) gives two columns with 5 pixels on each side.
     */
    private static GridLayout createLayout(int numOfColumns, int top, int bottom, int left, int right)
    {
        GridLayout layout = new GridLayout(numOfColumns, false);
        layout.marginTop = top;
        layout.marginBottom = bottom;
        layout.marginLeft = left;
        layout.marginRight = right;
        return layout;
    }


    @Override
    public void init(IWorkbench workbench_)
    {
        workbench = workbench_;
    }
}
