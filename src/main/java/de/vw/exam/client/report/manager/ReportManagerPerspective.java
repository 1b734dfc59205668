/*
 * Builds the initial Report Manager layout around the visible editor area: a left folder holds the
 * report model browser and space for report explorer views, and a bottom folder holds the property
 * sheet and the signal explorer. The browser and the signal explorer cannot be closed.
 */
package de.vw.exam.client.report.manager;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IViewLayout;

/**
 * Describes a Perspective which setup all View initially for the ReportManger.
 */
public class ReportManagerPerspective implements IPerspectiveFactory
{
	/**
	 * {@inheritDoc}
	 */
	public void createInitialLayout(final IPageLayout layout)
	{
        final String editorArea = layout.getEditorArea();
        
        layout.setEditorAreaVisible( true );
        
		//Set the left side folder with the report model browser and a placeholder for report explorers.
		IFolderLayout left = layout.createFolder("left", IPageLayout.LEFT, 0.35f, editorArea );
		left.addView("view.report.manager.reportModelBrowser.nonRestricted");
		// The ":*" suffix matches every secondary id, so each report explorer instance opened
		// later lands in this folder.
		left.addPlaceholder( "view.report.manager.reportExplorer.nonRestricted:*" );
		
		// The bottom folder splits what is left of the editor area after the left split, so it
		// sits under the editor and not under the left folder.
		IFolderLayout bottom = layout.createFolder( "bottom", IPageLayout.BOTTOM, 0.50f, editorArea );
		bottom.addView(IPageLayout.ID_PROP_SHEET);
		bottom.addView( "view.report.manager.signalExplorer.nonRestricted" );
		
        final IViewLayout vl = layout.getViewLayout( "view.report.manager.reportModelBrowser.nonRestricted" );
        vl.setCloseable( false );
        
        final IViewLayout vl2 = layout.getViewLayout( "view.report.manager.signalExplorer.nonRestricted" );
        vl2.setCloseable( false );
	}

}
