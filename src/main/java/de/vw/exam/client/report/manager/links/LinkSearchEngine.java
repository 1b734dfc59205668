/*
 * Starts opening an exam link on a background OpenLinkThread, which is created on the SWT UI
 * thread, and keeps that thread so that cancel can stop it.
 */
package de.vw.exam.client.report.manager.links;

import de.vw.exam.client.common.core.links.IExamLinkSearchEngine;
import de.vw.exam.client.report.common.links.LinkFactory;
import de.vw.exam.shared.common.types.BooleanByRef;

import org.eclipse.swt.widgets.Display;

/**
 * launches the opening of an exam link in report context
 */
public class LinkSearchEngine implements IExamLinkSearchEngine
{
  private boolean canceled = false;
  private OpenLinkThread openLinkThread;

  public void cancel()
  {
    canceled = true;
    if (openLinkThread != null)
    {
      openLinkThread.cancel();
    }
  }

  public boolean search(final String text, final boolean checkbefore)
  {
    // Stays true unless checkbefore is set and resolving the link throws; the thread is started in
    // both cases, so the return value only reports the pre-check.
    final BooleanByRef result = new BooleanByRef(true);
    Display.getDefault().syncExec(() -> {
      if (canceled)
      {
        return;
      }
      
      if (checkbefore)
      {
        try
        {
          LinkFactory.resolveLink(text);
        }
        catch (Exception e)
        {
          result.set(false);
        }
      }
      
      openLinkThread = new OpenLinkThread(text);
      openLinkThread.start();
    });
    
    return result.toBoolean();
    
  }

}
