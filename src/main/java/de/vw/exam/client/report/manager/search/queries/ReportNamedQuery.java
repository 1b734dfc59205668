/*
 * Runs the configured search parts against one report database session. For each part it builds a
 * Hibernate Criteria from the part's entity class, fixed equality restrictions, valuations, name,
 * description, time, order and model-configuration joins. Matches are then passed to addHits.
 * ReportAbstractQuery.run calls doWork once per database connection. The search values are copied
 * from a ReportSearchConfig when the query is constructed.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

/**
 * Implementation of {@link ReportAbstractQuery} searching for reports with a
 * defined set of attributes like time, name, description and valuation.
 */
public class ReportNamedQuery extends ReportAbstractQuery {

  private final List<SearchPart> searches;
  private final Collection<ValuationEnum> valuations;
  private final String searchStringName;
  private final String searchStringDescription;
  private final String searchStringModelConfig;
  private final Long searchStringStartTime;
  private final Long searchStringEndTime;
  /**
   * Null means no row limit. It is applied to each part's Criteria separately, not to the whole
   * search.
   */
  private final Integer limit;

  /**
   * Creates an instance based on the given search configuration.
   * 
   * @param projectnames
   *          names of the projects whose report.dbs shall be searched
   * @param searches
   *          more detailed parts of the search, case class specific
   * @param config
   *          {@link ReportSearchConfig}
   */
  public ReportNamedQuery(List<String> projectnames,
      List<SearchPart> searches, ReportSearchConfig config) {
    super(projectnames);
    this.searches = searches;
    // The same collection object the config holds is kept, so valuations added to the config after
    // construction still take effect.
    this.valuations = config.getValuations();
    this.searchStringName = config.getSearchStringName();
    this.searchStringDescription = config.getSearchStringDescription();
    this.searchStringModelConfig = config.getSearchStringModelConfig();
    this.searchStringStartTime = config.getSearchStringStartTime();
    this.searchStringEndTime = config.getSearchStringEndTime();
    this.limit = config.getLimit();
  }

  @Override
  public IStatus doWork(IProgressMonitor monitor, DbSession session) {
    // With no parts, the monitor is never started and nothing is added.
    if (searches.size() == 0) {
      return Status.OK_STATUS;
    }
    // The progress is indeterminate. It advances by one per part.
    monitor.beginTask(getLabel(), IProgressMonitor.UNKNOWN);

    for (final SearchPart part : searches) {

      Criteria crit = null;
      crit = session.createCriteria(part.getClazz());
      // The limit is per part and per database. A limit of 10 with three parts over two databases
      // can fetch up to 60 rows before addHit drops unreadable entries and duplicates.
      if (this.limit != null) {
        crit.setMaxResults(limit);
      }

      // Each stored key and value becomes an exact equality on that property.
      final Map<String, Object> restrictions = part.getRestrictions();
      for (final String key : restrictions.keySet()) {
        crit = crit.add(Restrictions.eq(key, restrictions.get(key)));
      }
      if (part instanceof IValuationSearchPart) {
        crit = crit.add(((IValuationSearchPart) part)
            .getValuationCrit(valuations));
      }
      // Only groups with a parent are returned for Grp searches.
      if (part.getClazz() == Grp.class) {
        crit = crit.add(Restrictions.isNotNull("parent"));
      }
      // Search strings go to the parts unchanged, so a value without % wildcards matches the whole
      // property, ignoring case.
      if (searchStringName != null) {
        crit = crit.add(part.getNameCrit(searchStringName));
      }
      if (searchStringDescription != null) {
        crit = crit.add(part.getTextCrit(searchStringDescription));
      }

      // addTimeCrit adds to crit in place, so its result needs no reassignment.
      part.addTimeCrit(crit, searchStringStartTime, searchStringEndTime);

      crit.addOrder(part.getOrder());

      // ReportCollectionSearchPart is a ReportSearchPart, so it must be tested first, or the next
      // branch would take it. Other part types ignore the model configuration string.
      if ((part instanceof ReportCollectionSearchPart)
          && (searchStringModelConfig != null)) {
        // Goes two metadata levels deep, to a metadata with category ModelConfiguration and an
        // item labelled "ModelConfiguration Name" whose value matches the search.
        crit = crit.createAlias("metadatas", "mdata",
            Criteria.LEFT_JOIN);
        crit = crit.createAlias("mdata.metadatas", "md2",
            Criteria.LEFT_JOIN);
        crit = crit.add(Restrictions.ilike("md2.category",
            "ModelConfiguration"));
        crit = crit.createAlias("md2.metadataitems", "items2",
            Criteria.LEFT_JOIN);
        crit = crit
            .add(Restrictions.ilike("items2.label", "ModelConfiguration Name"));
        crit = crit.add(Restrictions.ilike("items2.value",
            searchStringModelConfig));
      } else if (((part instanceof ReportSearchPart)
          || (part instanceof TestSearchPart) || (part instanceof AdminTestSearchPart))
          && (searchStringModelConfig != null)) {
        // Same filter as above, but starting from the entity's own metadatas.
        crit = crit.createAlias("metadatas", "md1",
            Criteria.LEFT_JOIN);
        crit = crit.add(Restrictions.ilike("md1.category",
            "ModelConfiguration"));
        crit = crit.createAlias("md1.metadataitems", "items1",
            Criteria.LEFT_JOIN);
        crit = crit
            .add(Restrictions.ilike("items1.label", "ModelConfiguration Name"));
        crit = crit.add(Restrictions.ilike("items1.value",
            searchStringModelConfig));
      }
      @SuppressWarnings("unchecked")
      final List<? extends ReportModelEntity> list = crit.list();
      // The joins can return one entity several times. addHits keys hits by connection and id, so
      // repeats are dropped.
      addHits(list);
      monitor.worked(1);
      // Cancellation is checked after each part. Returning early also stops run from visiting
      // further databases.
      if (monitor.isCanceled()) {
        return Status.CANCEL_STATUS;
      }
    }
    return Status.OK_STATUS;
  }

  @Override
  public String getLabel() {
    final StringBuilder name = new StringBuilder(200);
    name.append(super.getLabel());
    // Zero parts also yield "Multi". For one ReportSearchPart with name "%abc%" and limit 50, the
    // label reads "Report search: Type: Report Name(%abc%) Lim(50)". Times appear as raw long
    // values.
    if (searches.size() == 1) {
      final SearchPart searchPart = searches.get(0);
      name.append("Type: ");
      name.append(searchPart.getClazz().getSimpleName());
    } else {
      name.append("Multi");
    }
    if (searchStringName != null) {
      name.append(" Name(");
      name.append(searchStringName);
      name.append(")");
    }
    if (searchStringDescription != null) {
      name.append(" Desc(");
      name.append(searchStringDescription);
      name.append(")");
    }
    if (searchStringStartTime != null) {
      name.append(" StartTime(");
      name.append(searchStringStartTime);
      name.append(")");
    }
    if (searchStringEndTime != null) {
      name.append(" EndTime(");
      name.append(searchStringEndTime);
      name.append(")");
    }
    if (searchStringModelConfig != null) {
      name.append(" Configuration(");
      name.append(searchStringModelConfig);
      name.append(")");
    }
    if (limit != null) {
      name.append(" Lim(");
      name.append(limit);
      name.append(")");
    }
    return name.toString();
  }

}
