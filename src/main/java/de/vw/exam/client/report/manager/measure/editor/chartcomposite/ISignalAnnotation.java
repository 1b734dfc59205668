package de.vw.exam.client.report.manager.measure.editor.chartcomposite;

import de.vw.exam.client.report.manager.measure.util.CursorKind;

/**
 * Schnittstelle fuer eine Annotation eines {@link SignalXYGraph}-Diagramms mit einem Cursortyp.
 */
public interface ISignalAnnotation {

    /**
     * @return Annotationstyp
     */
    CursorKind getCursorKind();

}
