package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Searches Report entities. Free text matches the description only.
 */
public class ReportSearchPart extends NameValTimeSearchPart {

  @Override
  public Class<? extends ReportModelEntity> getClazz() {
    return Report.class;
  }

  @Override
  protected Criterion getTextCrit(String search) {
    return Restrictions.ilike("description", search);
  }

  /**
   * Creates a criterion for limiting the testsuite by the given uuid value.
   * 
   * @return criterion
   */
  public Criterion getTestSuiteCrit(String uuid) {
    // Exact equality on the testsuite property, with no wildcards.
    return Restrictions.eq("testsuite", uuid);
  }
}
