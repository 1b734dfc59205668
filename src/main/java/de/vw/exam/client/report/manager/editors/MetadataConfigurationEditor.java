/*
 * Provides a form editor with a namespace page and a configuration page for metadata settings.
 * Each tab change stores the tab text in the preferences, and when tab position storing is
 * enabled, the stored value is passed to setActivePage while the pages are added. The editor is
 * dirty when its own flag is set or when the form pages report changes; saving clears that flag,
 * commits all pages and tells listeners the dirty state changed. Save As is not offered.
 */
package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.manager.editors.page.metadataconfiguration.MetadataConfigurationPage;
import de.vw.exam.client.report.manager.editors.page.metadataconfiguration.MetadataNamespacePage;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.log.Log;
import de.vw.exam.client.utilities.util.rcp.RCPTools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

public class MetadataConfigurationEditor extends FormEditor {

	public static final String ID = "editor.report.metadataConfiguration.nonRestricted";

	/**
	 * is dirty flag
	 */
	protected boolean dirty = false;

	@Override
	protected void addPages() {
		try {
			addPage(new MetadataNamespacePage(this));
			addPage(new MetadataConfigurationPage(this));
			// Restoring the tab is done only after both pages exist, since the active page must
			// already be added.
			if (Activator.getDefault().getPreferenceStore()
					.getBoolean("StoreTabPositionPreference")) {
				setActivePage(Activator.getDefault().getPreferenceStore()
						.getString("LatestMetadataConfigurationEditorTabPreference"));
			}
			RCPTools.setExamHelp(getSite().getWorkbenchWindow().getWorkbench(), getContainer(), this);
		} catch (final PartInitException e) {
			Log.logger(this).error(e.getMessage(), e);
		}
	}

	@Override
	protected void pageChange(final int newPageIndex) {
		// The tab text is stored before the superclass switches the page, so the preference holds
		// the newest choice.
		Activator.getDefault().getPreferenceStore().setValue("LatestMetadataConfigurationEditorTabPreference",
				getPageText(newPageIndex));
		super.pageChange(newPageIndex);
	}

	@Override
	public void doSave(final IProgressMonitor monitor) {
		dirty = false;
		// The flag is cleared first, so the dirty property change fired afterwards reports the
		// saved state.
		commitPages(true);
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	/**
	 * SaveAs must not be allowed!
	 */
	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isDirty() {
		if (dirty) {
			return dirty;
		}
		// With no own change pending, the result depends on whether any form page is dirty.
		return super.isDirty();
	}

	public void setDirty() {
		dirty = true;
		// The property change event makes the workbench show the editor as unsaved.
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

}
