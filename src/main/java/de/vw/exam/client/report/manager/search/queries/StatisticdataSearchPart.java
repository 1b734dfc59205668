/*
 * Defines how statistic data items are searched: results are sorted by label, a name search
 * matches label case-insensitively, and a text search matches label or value. The time window is
 * applied through the owning report.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class StatisticdataSearchPart extends SearchPart
{
	@Override
	public Class<? extends ReportModelEntity> getClazz()
	{
		return Statisticdataitem.class;
	}

	@Override
	public Order getOrder()
	{
		return Order.asc("label");
	}

	@Override
	protected Criterion getNameCrit(final String search)
	{
		return Restrictions.ilike("label", search);
	}

	@Override
	protected Criterion getTextCrit(final String search)
	{
		Junction disjunction = Restrictions.disjunction();
		disjunction = disjunction.add(Restrictions.ilike("label", search));
		disjunction = disjunction.add(Restrictions.ilike("value", search));
		return disjunction;
	}

	@Override
	protected void addTimeCrit(final Criteria crit, final Long start, final Long end)
	{
		// The join to report is created only when at least one bound is given, and both bounds use
		// its alias r.
		if (start != null || end != null)
			crit.createCriteria("report", "r");
		if (start != null)
			crit.add(Restrictions.ge("r.timeLongValue", start));
		if (end != null)
			crit.add(Restrictions.le("r.timeLongValue", end));
	}
}
