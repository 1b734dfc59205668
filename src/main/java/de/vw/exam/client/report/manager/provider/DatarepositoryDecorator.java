package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.utilities.util.image.ExamImageDescriptor;
import de.vw.exam.client.utilities.util.image.ImageHelper;

import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Decorator fuer Reporte, deren Parameter ueber ein Datarepository verfuegen
 */
public class DatarepositoryDecorator extends LabelProvider implements ILightweightLabelDecorator {

    /**
     * The overlay icon comes from this plug-in's icons/ovr16 folder and is shared by all decorator
     * instances.
     */
    private static final ExamImageDescriptor IMG = new ExamImageDescriptor(
        "de.vw.exam.client.report.manager", "icons/ovr16/repo.png");

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ILightweightLabelDecorator#decorate(java.lang.Object, org.eclipse.jface.viewers.IDecoration)
     */
    public void decorate(final Object element, final IDecoration decoration) {
        try {
            // Only reports with a data repository link get the overlay. Any runtime failure leaves
            // the element undecorated instead of disrupting the viewer's decoration pass.
            if (element instanceof Report && ((Report) element).getDatarepositoryLink() != null) {
                decoration.addOverlay(ImageHelper.getImageDescriptor(IMG));
            }
        }
        catch (final RuntimeException e) {
            // Wir ignorieren jetzt einmal alle Fehler, sodass der DatarepositoryDecorator nur an- oder abwesend ist
        }
    }
}
