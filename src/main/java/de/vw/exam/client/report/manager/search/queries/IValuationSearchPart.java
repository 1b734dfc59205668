package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;

import java.util.Collection;

import org.hibernate.criterion.Criterion;

/**
 * Implemented by search parts whose entities carry a valuation. ReportNamedQuery adds this
 * criterion only for such parts.
 */
public interface IValuationSearchPart {

  /**
   * Creates a valuation criterion (would usually be added to {@link Criteria}
   * object) for the given valuations.
   */
  Criterion getValuationCrit(Collection<ValuationEnum> valuations);
}
