/*
 * Searches Error entities by name, description text and time, sorted by name. The name and
 * description criteria use case-insensitive LIKE, so callers supply their own wildcards.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

public class ErrorSearchPart extends NameSearchPart {

  @Override
  public Class<? extends ReportModelEntity> getClazz() {
    return de.vw.exam.client.report.datamodel.Error.class;
  }

  @Override
  protected Criterion getTextCrit(String search) {
    return Restrictions.ilike("description", search);
  }

  @Override
  protected void addTimeCrit(Criteria crit, Long start, Long end) {
    // Each bound is inclusive and independent: with only start set, every error at or after start
    // matches, and with neither set no time filter is added.
    if (start != null) {
      crit.add(Restrictions.ge("timeLongValue", start));
    }
    if (end != null) {
      crit.add(Restrictions.le("timeLongValue", end));
    }
  }
}
