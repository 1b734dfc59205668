/*
 * Serves as both content and label provider for the export page's tree, showing a
 * MeasurementAndMeasuredata as a flat list. getElements delegates to getChildren, which returns
 * the set's measuredata followed by its measurements with nulls dropped, and an empty array for
 * any other element. getText and getImage choose name and icon by element type, so listed items
 * are always leaves.
 */
package de.vw.exam.client.report.manager.export.csv;

import de.vw.exam.client.report.datamodel.Measuredata;
import de.vw.exam.client.report.datamodel.Measurement;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.shared.common.constants.Empty;

import java.util.stream.Stream;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class ExportContentLabelProvider extends LabelProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        Object[] array;
        if (parentElement instanceof MeasurementAndMeasuredata) {
            MeasurementAndMeasuredata measures = (MeasurementAndMeasuredata) parentElement;
            // Built from the getters' copies, so the tree reflects the set as it was at the last
            // refresh, with measuredata always before measurements.
            array = Stream.concat(measures.getMeasuredata().stream()
                    .map(e -> e)
                    .filter(e -> e != null),
                measures.getMeasurements().stream()
                    .map(e -> e)
                    .filter(e -> e != null))
                .toArray();
        } else {
            array = Empty.NO_OBJECT;
        }
        return array;

    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // True for everything except the two item types, but getChildren returns nothing for other
        // elements, so only the input set actually yields children.
        return !((element instanceof Measuredata) || (element instanceof Measurement));
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof Measurement) {
            return Activator.getDefault().getImage("icons/obj16/measurement.gif");
        } else {
            // Every element that is not a Measurement, including Measuredata, gets the measuredata
            // icon.
            return Activator.getDefault().getImage("icons/obj16/measuredata.gif");
        }
    }

    @Override
    public String getText(Object element) {
        if (element instanceof Measuredata) {
            return ((Measuredata) element).getName();
        } else if (element instanceof Measurement) {
            return ((Measurement) element).getName();
        } else {
            // Text for the input set itself, which the viewer does not show as a row.
            return "Root";
        }
    }
}
