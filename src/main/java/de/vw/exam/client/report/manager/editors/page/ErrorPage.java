/*
 * Displays the error picked in a master/details form as four read-only fields. The form calls
 * initialize first, and then createContents builds the fields with the form's toolkit. Each
 * selectionChanged stores the first selected element if it is an Error and calls refresh, which
 * copies its values into the fields. The test name is not read from the held object but from a
 * fresh copy loaded in a new database session of the error's connection.
 */
package de.vw.exam.client.report.manager.editors.page;

import de.vw.exam.client.report.datamodel.Error;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.hibernate.DbConnection;
import de.vw.exam.client.utilities.hibernate.DbSession;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Read-only details of the error selected in the errors page: name, time, test and description.
 */
public class ErrorPage implements IDetailsPage {

    /**
     * Set in initialize; createContents reads its toolkit, so initialize must run first.
     */
    private IManagedForm mform;

    /**
     * Null when the selection holds no Error, in which case refresh clears all fields.
     */
    private Error error;

    private Text name;

    private Text time;

    private Text test;

    private Text description;

    @Override
    public void initialize(final IManagedForm form) {
        this.mform = form;
    }

    @Override
    public void createContents(final Composite parent) {
        parent.setLayout(new GridLayout());
        final FormToolkit toolkit = mform.getToolkit();
        // The section fills the whole page and its client grid has two columns, so each
        // createField call fills one row with a caption and a value.
        final Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
        section.marginWidth = 10;
        section.setText("Error Details");
        section.setDescription("Details for the selected Error.");
        section.setLayoutData(new GridData(GridData.FILL_BOTH));
        final Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(2, false));
        name = createField(toolkit, client, "Name: ", SWT.NONE);
        time = createField(toolkit, client, BasicSubtestPage.CREATION_TIME_LABEL, SWT.NONE);
        test = createField(toolkit, client, "Test: ", SWT.NONE);
        description = createField(toolkit, client, "Description: ", SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        // Replaces the single-row layout that createField gave it, so the description grows to
        // fill the remaining height.
        description.setLayoutData(new GridData(GridData.FILL_BOTH));
        toolkit.paintBordersFor(client);
        section.setClient(client);
    }

    private static Text createField(final FormToolkit toolkit, final Composite client, final String caption,
            final int style) {
        final Label label = toolkit.createLabel(client, caption, SWT.NONE);
        label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // READ_ONLY is always added to the style passed in, so none of the four fields can be
        // edited.
        final Text text = toolkit.createText(client, null, style | SWT.READ_ONLY);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    @Override
    public void selectionChanged(final IFormPart part, final ISelection selection) {
        // Cleared first, so selecting some other element, or several elements whose first is not
        // an Error, blanks the page instead of keeping the previous error.
        error = null;
        if (selection instanceof IStructuredSelection
                && ((IStructuredSelection) selection).getFirstElement() instanceof Error) {
            error = (Error) ((IStructuredSelection) selection).getFirstElement();
        }
        refresh();
    }

    /**
     * Shows the error as stored; its test is read in a session of its own.
     */
    @Override
    public void refresh() {
        // The fields are null before createContents and disposed after the form closes; a
        // selection change at either time only stores the error.
        if (name == null || name.isDisposed()) {
            return;
        }
        name.setText(error != null && error.getName() != null ? error.getName() : "");
        time.setText(error != null && error.getTime() != null ? TimeCalculator.getTimeString(error.getTime()) : "");
        description.setText(error != null && error.getDescription() != null ? error.getDescription() : "");
        // A null name, time or description shows as an empty field, and the test lookup runs only
        // when an error is selected.
        test.setText(error != null ? getTestName(error) : "");
    }

    private static String getTestName(final Error error) {
        final DbConnection connection = error.getDbConnection();
        // Without a usable connection the test field stays empty and no session is opened.
        if (connection == null || connection.isInError()) {
            return "";
        }
        final DbSession session = connection.createSession();
        session.setAutoFlushAtCommit(false);
        try {
            session.beginTransaction();
            // The error is reloaded in the new session so its test is read there. A null reload
            // result, a missing test or an unnamed test all give an empty string.
            final Error reloaded = error.reload(session);
            final Test t = reloaded != null ? reloaded.getTest() : null;
            return t != null && t.getName() != null ? t.getName() : "";
        } finally {
            // Runs in finally, so the transaction begun above is ended even when the reload or the
            // test lookup throws.
            session.commitTransaction();
        }
    }

    @Override
    public void commit(final boolean onSave) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isStale() {
        return false;
    }

    @Override
    public void setFocus() {
        if (name != null && !name.isDisposed()) {
            name.setFocus();
        }
    }

    @Override
    public boolean setFormInput(final Object input) {
        return false;
    }
}
