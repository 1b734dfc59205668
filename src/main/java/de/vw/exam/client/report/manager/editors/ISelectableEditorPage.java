/*
 * Lets an editor page be told to bring a given object into view.
 */
package de.vw.exam.client.report.manager.editors;

public interface ISelectableEditorPage {
  public void selectObject(Object obj);
}
