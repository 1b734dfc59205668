/*
 * Base for search parts whose entities have a name property. It sorts results by name ascending
 * and matches the name search string with case-insensitive LIKE.
 */
package de.vw.exam.client.report.manager.search.queries;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public abstract class NameSearchPart extends SearchPart {

  @Override
  public Order getOrder() {
    return Order.asc("name");
  }

  @Override
  protected Criterion getNameCrit(String search) {
    return Restrictions.ilike("name", search);
  }
}
