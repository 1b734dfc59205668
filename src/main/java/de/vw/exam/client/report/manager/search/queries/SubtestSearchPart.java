/*
 * Searches subtests. Free text matches, case-insensitively, the data or valuationComment
 * properties; everything else comes from NameValTimeSearchPart.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class SubtestSearchPart extends NameValTimeSearchPart
{
	@Override
	public Class<? extends ReportModelEntity> getClazz()
	{
		return Subtest.class;
	}

	@Override
	protected Criterion getTextCrit(final String search)
	{
		Junction disjunction = Restrictions.disjunction().
										add(Restrictions.ilike("data", search)).
										add(Restrictions.ilike("valuationComment", search));
		return disjunction;
	}
}
