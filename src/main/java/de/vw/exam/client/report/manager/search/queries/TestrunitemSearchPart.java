/*
 * Defines how test run items are searched: results are sorted by sequence name, a name search
 * matches the sequence or parameter set name, and a text search matches their descriptions. The
 * time window is applied through the owning test's timeLongValue.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class TestrunitemSearchPart extends SearchPart
{
	@Override
	public Class<? extends ReportModelEntity> getClazz()
	{
		return Testrunitem.class;
	}

	@Override
	public Order getOrder()
	{
		return Order.asc("sequenceName");
	}

	@Override
	protected Criterion getNameCrit(final String search)
	{
		// A hit on either name is enough, because both ilike criteria are combined in a
		// disjunction.
		Junction disjunction = Restrictions.disjunction();
		disjunction = disjunction.add(Restrictions.ilike("sequenceName", search));
		disjunction = disjunction.add(Restrictions.ilike("parameterSetName", search));
		return disjunction;
	}

	@Override
	protected Criterion getTextCrit(final String search)
	{
		Junction disjunction = Restrictions.disjunction();
		disjunction = disjunction.add(Restrictions.ilike("sequenceDescription", search));
		disjunction = disjunction.add(Restrictions.ilike("parameterSetDescription", search));
		return disjunction;
	}

	@Override
	protected void addTimeCrit(final Criteria crit, final Long start, final Long end)
	{
		// The join to test is added only when at least one bound is given, and both bounds are
		// inclusive on the alias t.
		if (start != null || end != null)
			crit.createCriteria("test", "t");
		if (start != null)
			crit.add(Restrictions.ge("t.timeLongValue", start));
		if (end != null)
			crit.add(Restrictions.le("t.timeLongValue", end));
	}
}
