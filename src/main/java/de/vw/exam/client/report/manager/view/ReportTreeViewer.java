package de.vw.exam.client.report.manager.view;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The TreeViewer used for the report trees.
 * 
 *
 */
public class ReportTreeViewer extends TreeViewer
{
    /**
     * @param parent
     * @param style
     */
    public ReportTreeViewer(Composite parent, int style)
    {
        super(parent, style);    
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkBusy()
    {
        return isBusy();
    }
}
