/*
 * Searches Grp entities with the name, valuation and time filters of the base class, matching
 * description text case-insensitively. ReportNamedQuery also restricts this class to groups whose
 * parent is set.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class GrpSearchPart extends NameValTimeSearchPart {

  @Override
  public Class<? extends ReportModelEntity> getClazz() {
    return Grp.class;
  }

  @Override
  protected Criterion getTextCrit(String search) {
    return Restrictions.ilike("description", search);
  }

}
