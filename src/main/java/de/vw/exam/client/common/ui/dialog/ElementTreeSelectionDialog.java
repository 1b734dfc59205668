/*
 * Specialises the workbench element tree dialog for model elements: labels and children come from
 * workbench adapters, a viewer filter hides nodes by kind, a validator blocks picks of other
 * kinds, open may start the tree below a lone project, and the bounds are stored in a
 * dialog-settings section named by the settings id.
 */
package de.vw.exam.client.common.ui.dialog;

import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Dialog to pick elements of the modelling server's model. The tree is built from the
 * {@link org.eclipse.ui.model.IWorkbenchAdapter}s of the input and its children. Model elements
 * are shown only if their kind is one of the shown kinds, and only those can be picked; other
 * nodes (projects, folders) are shown if they have children. The dialog's bounds are kept per
 * settings id.
 */
public class ElementTreeSelectionDialog extends org.eclipse.ui.dialogs.ElementTreeSelectionDialog {

    /**
     * Kept to answer hasChildren in the filter and the top-level elements in open.
     */
    private final ITreeContentProvider contentProvider;
    private final String settingsId;
    /**
     * The input as the caller set it; open changes only the viewer's input, never this field, so
     * each open starts again from it.
     */
    private Object input;
    private boolean excludeProjectIfUnambiguous = true;

    /**
     * @param parent the parent shell
     * @param shownKinds the kinds of model elements shown and selectable
     * @param settingsId the name under which the dialog's bounds are kept
     */
    public ElementTreeSelectionDialog(Shell parent, Set<ElementKind> shownKinds, String settingsId) {
        this(parent, new BaseWorkbenchContentProvider(), shownKinds, settingsId);
    }

    private ElementTreeSelectionDialog(Shell parent, ITreeContentProvider contentProvider,
            Set<ElementKind> shownKinds, String settingsId) {
        super(parent, new WorkbenchLabelProvider(), contentProvider);
        this.contentProvider = contentProvider;
        this.settingsId = settingsId;
        // Elements with a kind show only if that kind is listed; kindless nodes show if the
        // content provider reports children, which doesn't consult this filter, so a folder whose
        // children are all hidden still appears.
        addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                ElementKind kind = kindOf(element);
                return kind != null ? shownKinds.contains(kind) : contentProvider.hasChildren(element);
            }
        });
        // Every selected element must have a listed kind; a selected folder or project yields an
        // error status, which disables OK. An empty selection passes this check.
        setValidator(selection -> {
            for (Object element : selection) {
                if (!shownKinds.contains(kindOf(element))) {
                    return new Status(IStatus.ERROR, ElementTreeSelectionDialog.class, "Select a model element.");
                }
            }
            return new Status(IStatus.OK, ElementTreeSelectionDialog.class, "");
        });
    }

    /**
     * Sets whether the tree starts below the project when the input holds exactly one project;
     * true by default.
     */
    public void setExcludeProjectIfUnambiguous(boolean exclude) {
        this.excludeProjectIfUnambiguous = exclude;
    }

    @Override
    public void setInput(Object input) {
        this.input = input;
        super.setInput(input);
    }

    @Override
    public int open() {
        if (excludeProjectIfUnambiguous && input != null) {
            Object[] projects = contentProvider.getElements(input);
            // E.g. an input with the one project P opens with P as root, so its folders form the
            // top level; with two projects both stay visible.
            if (projects.length == 1) {
                super.setInput(projects[0]);
            }
        }
        return super.open();
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        Bundle bundle = FrameworkUtil.getBundle(ElementTreeSelectionDialog.class);
        // Returning null keeps no bounds, which happens outside OSGi or without a settings id.
        if (bundle == null || settingsId == null) {
            return null;
        }
        IDialogSettings settings = PlatformUI.getDialogSettingsProvider(bundle).getDialogSettings();
        IDialogSettings section = settings.getSection(settingsId);
        // The section is created on first use and reused afterwards.
        return section != null ? section : settings.addNewSection(settingsId);
    }

    /**
     * Both transfer types carry a kind; anything else counts as a structural node.
     */
    private static ElementKind kindOf(Object element) {
        if (element instanceof BrowserElementTO) {
            return ((BrowserElementTO) element).getType();
        }
        if (element instanceof ModelElementTO) {
            return ((ModelElementTO) element).getType();
        }
        return null;
    }
}
