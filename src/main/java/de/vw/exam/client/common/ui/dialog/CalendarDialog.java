/*
 * Selection dialog with one SWT calendar: createDialogArea builds it and moves it to the first
 * initial selection if that is a Date, and computeResult turns the shown year, month and day back
 * into a Date when OK is pressed.
 */
package de.vw.exam.client.common.ui.dialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Dialog with a month calendar to pick one day. It starts on the first {@link Date} of the initial
 * selections, or on today. Its result is a new {@link Date} at 00:00:00 of the picked day.
 */
public class CalendarDialog extends SelectionStatusDialog {

    private DateTime calendar;

    public CalendarDialog(Shell parent) {
        super(parent);
        setTitle("Select Date");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        calendar = new DateTime(area, SWT.CALENDAR | SWT.BORDER);
        calendar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        List<?> initial = getInitialElementSelections();
        if (!initial.isEmpty() && initial.get(0) instanceof Date) {
            Calendar start = Calendar.getInstance();
            start.setTime((Date) initial.get(0));
            // Calendar and DateTime both count months from 0, so the month passes through
            // unchanged; the time of day of the initial Date is dropped.
            calendar.setDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH));
        }
        return area;
    }

    @Override
    protected void computeResult() {
        Calendar picked = Calendar.getInstance();
        // clear() zeroes every field, time included, so the result is midnight of the picked day
        // in the default time zone.
        picked.clear();
        picked.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        setResult(List.of(picked.getTime()));
    }
}
