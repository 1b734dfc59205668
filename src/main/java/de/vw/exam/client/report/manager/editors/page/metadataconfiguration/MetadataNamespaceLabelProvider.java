/*
 * Gives each row its namespace's name as text and no image. Each element is cast to
 * MetadataNamespace, so any other element type causes a ClassCastException.
 */
package de.vw.exam.client.report.manager.editors.page.metadataconfiguration;

import de.vw.exam.client.report.datamodel.MetadataNamespace;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * A Label Provider for Metadata Namespaces.
 * 
 */
public class MetadataNamespaceLabelProvider extends BaseLabelProvider implements ILabelProvider {

  /**
   * {@inheritDoc}
   */
  public String getText(Object element) {
    return ((MetadataNamespace) element).getName();
  }

  /**
   * {@inheritDoc}
   */
  public Image getImage(Object element) {
    return null;
  }

}
