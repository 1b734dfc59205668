package de.vw.exam.client.report.manager.links;

import de.vw.exam.client.report.manager.api.links.ILinkLocationListener;
import de.vw.exam.client.utilities.util.platform.OS;

/**
 * handles links to HTML files or HTTP Links
 */
public class HTMLLinkLocationListener implements ILinkLocationListener
{

  /**
   * Tries the link as a URL first and falls back to opening it as a file only when the URL could
   * not be opened.
   */
  @Override
  public void linkActivated(String link)
  {
    if (!OS.openURL(link))
    {
      OS.openFile(link);
    }
  }

}
