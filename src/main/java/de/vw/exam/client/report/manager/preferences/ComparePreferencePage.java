/*
 * Lets the user edit the COMPARE settings (a time range in days, a result limit and a checkbox for
 * creating a report view) held in the plug-in's shared preference store. The field editors load
 * their values from that store and write them back on OK by themselves. init only keeps the
 * workbench so that createFieldEditors can attach help to the page control.
 */
package de.vw.exam.client.report.manager.preferences;

import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Page that allows configurable settings for the COMPARE operation.
 */
public class ComparePreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage
{
    private IWorkbench workbench;

    public ComparePreferencePage()
    {
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Settings for the COMPARE operation.");
    }

    @Override
    public void init(IWorkbench workbench_)
    {
        workbench = workbench_;
    }

    @Override
    protected void createFieldEditors()
    {
        // The keys must match those given defaults in PreferenceInitializer, so Restore Defaults
        // yields 100 days and 30 results.
        addField(new IntegerFieldEditor("CompareTimeRangePreference", "Time range [days]:",
            getFieldEditorParent()));
        addField(new IntegerFieldEditor("CompareMaxResultsPreference", "Maximum results:",
            getFieldEditorParent()));
        addField(new BooleanFieldEditor("CompareCreateReportViewPreference",
            "Create report view for compared reports", getFieldEditorParent()));

        RCPTools.setExamHelp(workbench, getControl(), this);
    }
}
