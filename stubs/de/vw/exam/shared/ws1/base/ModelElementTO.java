// Stands in for the modelling server client API, which cannot be had here.
package de.vw.exam.shared.ws1.base;

import de.vw.exam.shared.ws1.basetypes.DisplayTextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * A model element of the modelling server, identified by its UUID. Element trees label it by its name.
 */
public abstract class ModelElementTO implements IAdaptable {

    private static final IWorkbenchAdapter LABEL = new WorkbenchAdapter() {
        @Override
        public String getLabel(Object element) {
            return ((ModelElementTO) element).getName().getDisplayText();
        }
    };

    private final String uuid;
    private final DisplayTextTO name;

    protected ModelElementTO(String uuid, String name) {
        this.uuid = uuid;
        this.name = new DisplayTextTO(name);
    }

    /** The element's UUID. */
    public String getUuid() {
        return uuid;
    }

    /** The element's name. */
    public DisplayTextTO getName() {
        return name;
    }

    /** The element's kind. */
    public abstract ElementKind getType();

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter == IWorkbenchAdapter.class ? adapter.cast(LABEL) : null;
    }
}
