/*
 * Implements the Paste command of the report model browser. It stays enabled only while the
 * clipboard holds content and the first selected element is a Project or IReportProject that the
 * user may write to. For each clipboard entry, that element's IDatabaseManagerAdapter must accept
 * the entry. When run, it schedules a CopyJob that copies or moves the clipboard content under the
 * first selected element. The workbench calls selectionChanged, which stores the part and
 * selection and recomputes the enable state; run reads the clipboard mode again and refreshes the
 * view.
 */
package de.vw.exam.client.report.manager.view.action;

import de.vw.exam.client.report.datamodel.Project;
import de.vw.exam.client.report.datamodel.ProjectHome;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.report.datamodel.project.IReportProject;
import de.vw.exam.client.report.manager.api.adapter.IDatabaseManagerAdapter;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.report.manager.job.CopyJob;
import de.vw.exam.client.report.manager.util.Clipboard;
import de.vw.exam.client.report.manager.view.ReportModelBrowserView;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbFactory;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.project.ProjectHelper;

import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Insert (paste) copied objects from the clipboard into report model browser.
 * 
 */
public class PasteFromClipboardAction extends BaseReportModelBrowserAction {

    /**
     * View whose selection receives the pasted content and which is refreshed after each paste;
     * fixed at construction.
     */
    private ReportModelBrowserView view;
    /**
     * Last part reported through selectionChanged; setEnableState enables pasting only while this
     * is a ReportModelBrowserView.
     */
    private IWorkbenchPart part;

    /**
     * Constructor. Initializes the view field, sets the images (icons)
     * and the actionDefinitionId.
     * 
     * @param view
     *            the report model browser view
     * @param window
     *            the parent window
     */
    public PasteFromClipboardAction(final ReportModelBrowserView view, final IWorkbenchWindow window) {
        super(window);
        setText("Paste");
        this.view = view;
        // Binding to the standard paste command id lets the workbench's paste key binding trigger
        // this action.
        setActionDefinitionId("org.eclipse.ui.edit.paste");

        setImageDescriptor(Activator.getDefault().getImageDescriptor("icons/etool16/paste.gif"));
        setDisabledImageDescriptor(Activator.getDefault().getImageDescriptor("icons/dtool16/paste.gif"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHandled() {
        // Reports the action as handled whenever the view returns any selection, even an empty
        // one; whether pasting is allowed is decided separately in setEnableState.
        final IStructuredSelection selection = (IStructuredSelection) this.view.getSelection();
        if (selection != null) {
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        final IStructuredSelection selection = (IStructuredSelection) this.view.getSelection();
        // Only the first selected element receives the pasted content; further selected elements
        // are ignored.
        final Object receiver = selection.getFirstElement();
        final Clipboard clipBoard = Clipboard.getClipboard();
        // The mode stored in the clipboard decides whether the job copies or moves; any other
        // value schedules no job but still refreshes the view.
        final int action = clipBoard.getAction();

        // 0 = copy, 1 = move
        if (action == 0) {
            final CopyJob job = new CopyJob("Copy elements", clipBoard.getContent(), receiver, false);
            job.setUser(true);
            job.schedule();
        } else if (action == 1) {
            final CopyJob job = new CopyJob("Move elements", clipBoard.getContent(), receiver, true);
            job.setUser(true);
            job.schedule();
        }

        // Only a move empties the clipboard, right after its job is scheduled; copied content
        // stays and can be pasted again into another target.
        if (action == 1) {
            clipBoard.clear();
        }

        // Scheduling returns at once, so this refresh runs without waiting for the job to finish.
        this.view.updateView();
    }

    /**
     * Enable {@link PasteFromClipboardAction} only when the {@link Clipboard}
     * contains objects which are allowed to be pasted into the selected
     * {@link Project} or {@link IReportProject}.
     * {@inheritDoc}
     */
    @Override
    protected void setEnableState() {
        boolean enable = true;
        // Starts disabled, so each early return below leaves pasting off; only a pass through all
        // checks with every entry accepted turns it back on.
        setEnabled(false);

        // nothing is in the clipboard
        final Clipboard clipBoard = Clipboard.getClipboard();
        if (clipBoard.isEmpty()) {
            return;
        }

        // nothing is selected
        if ((this.selection == null) || this.selection.isEmpty()) {
            return;
        }

        final Object receiver = this.selection.getFirstElement();

        // The write right is checked before the type test below; see hasRight for how an
        // IReportProject is resolved to its root project.
        if (!hasRight(receiver, AuthorizationKind.READ_WRITE)) {
            return;
        }

        // check selection
        if ((this.part instanceof ReportModelBrowserView)
                && ((receiver instanceof Project) || (receiver instanceof IReportProject))) {

            // The adapter manager supplies the IDatabaseManagerAdapter that judges, entry by
            // entry, whether each clipboard object may be copied or moved into the receiver.
            final IDatabaseManagerAdapter adapter = Platform.getAdapterManager()
                    .getAdapter(receiver, IDatabaseManagerAdapter.class);
            if (adapter == null) {
                return;
            }

            // The loop matching the clipboard mode stops at the first refused entry; for example,
            // with three entries where the second fails canCopy, the third is not checked and
            // pasting stays disabled. A mode other than 0 or 1 runs no loop and leaves enable
            // true.
            if (clipBoard.getAction() == 0) {
                final Iterator iter = clipBoard.getContent().iterator();
                while (iter.hasNext()) {
                    final Object entry = iter.next();
                    if (!adapter.canCopy(receiver, entry)) {
                        enable = false;
                        break;
                    }
                }
            } else if (clipBoard.getAction() == 1) {
                final Iterator iter = clipBoard.getContent().iterator();
                while (iter.hasNext()) {
                    final Object entry = iter.next();
                    if (!adapter.canMove(receiver, entry)) {
                        enable = false;
                        break;
                    }
                }
            }
        } else {
            return;
        }

        if (enable) {
            setEnabled(true);
        }
        return;
    }

    /**
     * Checks the given right: a ReportModelEntity is asked directly, while an IReportProject is
     * asked through the root project loaded from its database. Any other receiver, or a closed,
     * unconnected or failing project, yields false.
     */
    private static boolean hasRight(final Object receiver, final AuthorizationKind authKind) {
        ReportModelEntity entity = null;
        if (receiver instanceof ReportModelEntity) {
            entity = (ReportModelEntity) receiver;
        } else if (receiver instanceof IReportProject) {
            final IProject project = ((IReportProject) receiver).convert();
            if (!ProjectHelper.isOpen(project)) {
                return false;
            }
            
            final DbConnection connection = DbFactory.getDbConnection(project);
            if (connection == null) {
                return false;
            }
            
            if (connection.isInError()) {
                return false;
            }
            
            final DbSession session = connection.createSession();
            // Opens a short session with auto flush off; the transaction is committed in finally,
            // so it is closed even when loading the root project throws.
            session.setAutoFlushAtCommit(false);
            try {
                session.beginTransaction();
                entity = ProjectHome.getRootProject(session);
            } finally {
                session.commitTransaction();
            }
        } 
        if (entity != null) {
            return entity.hasRightsTo(authKind);
        }
        return false;
    }

    /**
     * Remember active {@link IWorkbenchPart} and update the enable state
     * for structured selections.
     * {@inheritDoc}
     */
    @Override
    public void selectionChanged(final IWorkbenchPart workbenchPart, final ISelection selection) {
        // The part is stored on every call, but selection and enable state change only for
        // structured selections; any other selection leaves the previous ones in place.
        this.part = workbenchPart;

        if (selection instanceof IStructuredSelection) {
            this.selection = (IStructuredSelection) selection;
            setEnableState();
        }
    }
}
