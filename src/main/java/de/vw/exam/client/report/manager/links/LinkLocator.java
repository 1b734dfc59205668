/*
 * Collects link handlers contributed through an extension point and passes activated links on to
 * them. getInstance builds the shared instance lazily and runs initialize once. initialize reads
 * each contribution's expression and class attributes and wraps the created handler in a
 * LinkLocationListener bound to that regular expression, which it stores in a list. linkActivated
 * then offers the link to every stored wrapper, so each handler whose expression matches the whole
 * link string runs.
 */
package de.vw.exam.client.report.manager.links;

import de.vw.exam.client.report.manager.api.links.ILinkLocationListener;
import de.vw.exam.client.utilities.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

/**
 * used to access the link location listeners
 */
public class LinkLocator
{
  private static final String EXTENSION_POINT = "de.vw.exam.client.report.manager.linkLocationListeners";
  private static final String PATTERN = "expression";
  private static final String CLASS = "class";
  
  private static LinkLocator instance;
  
  /**
   * Filled only by initialize, in the order the registry returns contributions; nothing clears it,
   * so calling initialize a second time adds every handler again.
   */
  private List<ILinkLocationListener> listeners;

  /**
   * creates/gives access to the singleton instance of this class
   * 
   * @return the link location listener instance 
   */
  public static LinkLocator getInstance()
  {
    if (instance == null)
    {
      // The instance is published only after initialize returns, so if initialization throws,
      // instance stays null and the next call starts over.
      LinkLocator locator = new LinkLocator();
      locator.initialize();
      instance = locator;
    }
    return instance;
  }
  
  /**
   * constructor
   */
  public LinkLocator()
  {
    listeners = new ArrayList<ILinkLocationListener>();
  }
  
  /**
   * perform necessary initializations (e.g. load extensions, parse input, ...)
   */
  public void initialize()
  {
    IExtensionPoint point =
        Platform.getExtensionRegistry().getExtensionPoint(EXTENSION_POINT);
    for (IConfigurationElement configurationElement : point.getConfigurationElements())
    {
      String pattern = configurationElement.getAttribute(PATTERN);
      // A contribution without an expression is skipped, since the wrapper needs a pattern to
      // decide which links it handles.
      if (pattern == null)
      {
        Log.logger(this).warn("LinkLocation Listener contributed from plugin '"
            + configurationElement.getContributor().getName() + "' cannot be used because it provides no pattern/expression.");
      }
      else
      {
        try {
          ILinkLocationListener impl =
              (ILinkLocationListener) configurationElement.createExecutableExtension(CLASS);
          ILinkLocationListener wrapper = new LinkLocationListener(pattern, impl);
          listeners.add(wrapper);
        }
        catch (CoreException e) {
          Log.logger(this).warn("LinkLocation Listener contributed from plugin '"
              + configurationElement.getContributor().getName() + "' cannot be used. ", e);
            }
        catch (ClassCastException e) {
          Log.logger(this).warn("LinkLocation Listener contributed from plugin '"
              + configurationElement.getContributor().getName() + "' is of wrong type and will be skipped. ", e);
      }
    }
  }
  }

  /**
   * forwards the activated link to all registered link location listeners
   * 
   * @param link string provided the linkActivated event
   */
  public void linkActivated(String link)
  {
    // Several listeners may match one link; all of them are called, in registration order.
    for (ILinkLocationListener listener : listeners)
    {
      listener.linkActivated(link);
    }
  }
}
