/*
 * Checks a proposed new name for a signal system in an input dialog. It first reloads the system
 * in a short-lived session to confirm it still exists, then rejects empty names, then asks the
 * adapter whether the rename is allowed. It returns the first failure message, or null when every
 * check passes.
 */
package de.vw.exam.client.report.manager.commands;

import de.vw.exam.client.report.datamodel.Signalsystem;
import de.vw.exam.client.report.manager.api.adapter.IReportExplorerAdapter;
import de.vw.exam.client.utilities.hibernate.DbSession;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Implements a new name validator for signalsystems
 *
 */
public class SignalsystemNameValidator implements IInputValidator
{
    private final IReportExplorerAdapter adapter;
    private final Signalsystem system;
    
    /**
     * CTOR: Init members
     * 
     * @param adapter
     * @param system
     */
    public SignalsystemNameValidator (IReportExplorerAdapter adapter, Signalsystem system)
    {
        this.adapter = adapter;
        this.system = system;
    }

    /**
     * @return Error message, null if valid input
     */
    @Override
    public String isValid (String newText)
    {
        DbSession s = system.getDbConnection ().createSession ();
        s.setAutoFlushAtCommit (false);
        s.beginTransaction ();

        try
        {
            // A null reload means the system is no longer found in the database. The return
            // happens inside try, so finally still commits the session.
            if (system.reload (s) == null)
                return "Cannot rename axis: The object does not exist. Please save your editor and try again.";
        }
        finally
        {
            s.commitTransaction ();
        }
        
        // Only null and the empty string are rejected here. A name of spaces passes this check and
        // goes on to the adapter.
        if (newText == null || newText.equals (""))
        {
            return "Name must not be empty.";
        }
        else if (!adapter.canRename (system, newText))
        {
            // This message is returned whenever the adapter's canRename returns false for this
            // system and name.
            return "Label of Y-Axis already exists";
        }
        
        // Under IInputValidator, null marks the input as valid, and the dialog accepts it.
        return null;
    }
}
