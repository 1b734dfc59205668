/*
 * Searches metadata items, sorted by label, with no valuation or time filtering. The name
 * criterion looks only at the label. The text criterion looks at both label and value.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class MetadataSearchPart extends SearchPart {

  @Override
  public Class<? extends ReportModelEntity> getClazz() {
    return Metadataitem.class;
  }

  @Override
  public Order getOrder() {
    return Order.asc("label");
  }

  @Override
  protected Criterion getNameCrit(String search) {
    return Restrictions.ilike("label", search);
  }

  @Override
  protected Criterion getTextCrit(String search) {
    Junction disjunction = Restrictions.disjunction();
    // Combined with OR, so "%foo%" matches an item whose label or value contains foo, ignoring
    // case.
    disjunction = disjunction.add(Restrictions.ilike("label", search));
    disjunction = disjunction.add(Restrictions.ilike("value", search));
    return disjunction;
  }

  /**
   * Left empty, so start and end times never narrow a metadata item search.
   */
  @Override
  protected void addTimeCrit(Criteria crit, Long start, Long end) {

  }
}
