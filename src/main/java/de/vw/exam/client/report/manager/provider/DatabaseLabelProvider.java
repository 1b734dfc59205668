/*
 * Supplies text and icons for report database entities in JFace viewers by looking up each
 * element's IReportManagerAdapter through the Eclipse adapter manager. The text is the adapter's
 * label, or an empty string when no adapter is registered. Images are produced only for
 * database-manager adapters. An element currently held in the clipboard for a cut gets the
 * adapter's cut icon, and every other such element gets the valuation-decorated image. The cut
 * check compares entity ids rather than object identity, so an entity reloaded in another session
 * still counts as cut.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.common.labelprovider.ValuationImageDecorator;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.util.Clipboard;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class DatabaseLabelProvider extends LabelProvider {

    /**
     * Asks for the IReportManagerAdapter of the element and returns it typed as IWorkbenchAdapter;
     * getText and getImage both treat a null result as an element with no label.
     */
    protected IWorkbenchAdapter getAdapter(final Object o) {
        return (IWorkbenchAdapter) Platform.getAdapterManager()
            .getAdapter(o, IReportManagerAdapter.class);
    }

    @Override
    public String getText(final Object element) {
        final IReportManagerAdapter adapter = (IReportManagerAdapter) getAdapter(element);
        if (adapter == null) {
            return "";
        }
        return adapter.getLabel(element);
    }

    @Override
    public Image getImage(final Object element) {
        final IWorkbenchAdapter adapter = getAdapter(element);
        if (adapter == null) {
            return null;
        }

        if (adapter instanceof IDatabaseManagerAdapter) {
            final IDatabaseManagerAdapter _databaseAdapter = (IDatabaseManagerAdapter) adapter;
            // A cut element gets the adapter's cut icon, which replaces the valuation decoration.
            if (isInCutClipboard(element)) {
                return Activator.getDefault().getImage(_databaseAdapter.getCutImageKey(element));
            }
            return ValuationImageDecorator.getDecoratedImage(element);
        }
        return null;
    }

    private static boolean isInCutClipboard(final Object element) {
        if (!(element instanceof ReportModelEntity)) {
            return false;
        }

        final Clipboard cb = Clipboard.getClipboard();
        if (cb.isEmpty()) {
            return false;
        }

        // Aktion 1 der Zwischenablage: Ausschneiden
        if (cb.getAction() != 1) {
            return false;
        }

        // Matching is by id, so any ReportModelEntity with an equal id counts, whichever object
        // instance the clipboard holds; non-entity clipboard content is skipped.
        final Long elementId = ((ReportModelEntity) element).getId();

        for (Object o : cb.getContent()) {
            if (o instanceof ReportModelEntity) {
                if (((ReportModelEntity) o).getId().equals(elementId)) {
                    return true;
                }
            }
        }

        return false;
    }
}
