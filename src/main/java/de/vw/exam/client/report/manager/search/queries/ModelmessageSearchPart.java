/*
 * Searches Modelmessage entities by name, valuation and time through the base class, and matches
 * the description text with a case-insensitive LIKE on the description property.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class ModelmessageSearchPart extends NameValTimeSearchPart {

  @Override
  public Class<? extends ReportModelEntity> getClazz() {
    return Modelmessage.class;
  }

  @Override
  protected Criterion getTextCrit(String search) {
    return Restrictions.ilike("description", search);
  }
}
