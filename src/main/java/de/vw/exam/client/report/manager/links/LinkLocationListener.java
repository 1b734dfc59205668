package de.vw.exam.client.report.manager.links;

import de.vw.exam.client.report.manager.api.links.ILinkLocationListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * provides an ILinkLocationListener-wrapper which is only executed if the url matches a
 * given pattern
 */
public class LinkLocationListener implements ILinkLocationListener
{
  private Pattern pattern;
  private ILinkLocationListener delegate;
  
  /**
   * body of this link location listener will be only executed if
   * the url-string matches the given pattern/expression
   * 
   * @param pattern to be used for matching urls
   * @param delegate the instance providing the link location listener functionality
   */
  public LinkLocationListener(String pattern, ILinkLocationListener delegate)
  {
    // An invalid expression throws PatternSyntaxException here, at construction time.
    this.pattern = Pattern.compile(pattern);
    this.delegate = delegate;
  }
  
  @Override
  public void linkActivated(String link)
  {
    Matcher m = pattern.matcher(link);
    if (m.matches())
    {
      delegate.linkActivated(link);
    }
  }

}
