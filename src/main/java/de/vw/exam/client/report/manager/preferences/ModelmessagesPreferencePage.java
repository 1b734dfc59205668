/*
 * Edits two Modelmessage settings in the plug-in's shared preference store: a delta time in
 * milliseconds (default 100) and whether ReportExplorer shows visual feedback (default false). The
 * field editors read and write the store themselves. The workbench kept by init is used only to
 * attach help once the editors exist.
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
 * Page that allows configurable settings for the Modelmessages.
 */
public class ModelmessagesPreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage
{
    private IWorkbench workbench;

    public ModelmessagesPreferencePage()
    {
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Settings for Modelmessages.");
    }

    @Override
    public void init(IWorkbench workbench_)
    {
        workbench = workbench_;
    }

    @Override
    protected void createFieldEditors()
    {
        // The ampersand in each label marks its mnemonic letter, D and S here.
        addField(new IntegerFieldEditor("ModelmessageTimeDelayPreference",
            "&Delta time for the Modelmessages [ms]:", getFieldEditorParent()));
        addField(new BooleanFieldEditor("MMFailInReportExplorerPreference",
            "&Show visual feedback in ReportExplorer", getFieldEditorParent()));
        RCPTools.setExamHelp(workbench, getControl(), this);
    }
}
