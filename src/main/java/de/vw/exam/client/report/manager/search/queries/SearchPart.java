/*
 * Describes one entity class to search. It supplies the class, its sort order, and builders for
 * name, text and time criteria. ReportNamedQuery applies these to a Criteria in turn, plus the
 * stored property equality restrictions.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

public abstract class SearchPart {

  private final Map<String, Object> restrictions = new HashMap<String, Object>();

  public abstract Class<? extends ReportModelEntity> getClazz();

  public abstract Order getOrder();

  protected abstract Criterion getNameCrit(String search);

  protected abstract Criterion getTextCrit(String search);

  protected abstract void addTimeCrit(Criteria crit, Long start, Long end);

  public Map<String, Object> getRestrictions() {
    return restrictions;
  }

  /**
   * A repeated key replaces the earlier value, so each property gets at most one equality filter.
   */
  public void putRestriction(String key, Object value) {
    restrictions.put(key, value);
  }
}
