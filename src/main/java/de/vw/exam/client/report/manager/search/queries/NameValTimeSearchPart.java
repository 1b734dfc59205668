/*
 * Adds valuation and inclusive time-range filtering to named search parts, on the valuation and
 * timeLongValue properties. ReportNamedQuery detects the valuation interface and adds this
 * criterion for every such part.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;

import java.util.Collection;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public abstract class NameValTimeSearchPart extends NameSearchPart implements
    IValuationSearchPart {

  @Override
  public Criterion getValuationCrit(Collection<ValuationEnum> valuation) {
    // One equality term is added per valuation, joined by OR. With two valuations the criterion is
    // valuation = first OR valuation = second.
    Junction valuationDisjunction = Restrictions.disjunction();
    for (final ValuationEnum val : valuation) {
      valuationDisjunction = valuationDisjunction.add(Restrictions.eq(
          "valuation", val));
    }
    return valuationDisjunction;
  }

  @Override
  protected void addTimeCrit(Criteria crit, Long start, Long end) {
    if (start != null) {
      crit.add(Restrictions.ge("timeLongValue", start));
    }
    if (end != null) {
      crit.add(Restrictions.le("timeLongValue", end));
    }
  }
}
