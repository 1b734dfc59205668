// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Helpers for element kinds.
 */
public final class ElementKindUtil {

    private ElementKindUtil() {
    }

    /**
     * The set of kinds an element browser shows when it is restricted to the given kinds.
     */
    public static Set<ElementKind> getShownTypesTO(ElementKind[] kinds) {
        Set<ElementKind> shown = EnumSet.noneOf(ElementKind.class);
        shown.addAll(Arrays.asList(kinds));
        return shown;
    }
}
