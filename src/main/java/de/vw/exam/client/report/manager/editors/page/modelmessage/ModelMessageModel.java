/*
 * Wraps the editor input to give a model message page its messages as an array and the sorted set
 * of distinct message names.
 */
package de.vw.exam.client.report.manager.editors.page.modelmessage;

import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.manager.editors.IReportManagerEditorInput;

import java.util.SortedSet;
import java.util.TreeSet;

public class ModelMessageModel {
   private final IReportManagerEditorInput input;
   
   public ModelMessageModel(IReportManagerEditorInput input) {
      this.input = input;
   }
   
   public Object[] getItems() {
      return input.getModelMessages();
   }
   
   private SortedSet<String> allNames = null;
   public SortedSet<String> getAllNames() {
      // Built on the first call and then cached, so later changes to the input's messages are not
      // seen. Duplicate names collapse, and order is natural String order.
      if (allNames == null) {
         allNames = new TreeSet<String>();
         for (final Modelmessage modelmessage : input.getModelMessages()) {
            allNames.add(modelmessage.getName());
         }
      }
      return allNames;
   }
}
