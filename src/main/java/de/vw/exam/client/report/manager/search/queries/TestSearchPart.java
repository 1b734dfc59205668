/*
 * Searches tests. Free text is matched case-insensitively across four descriptive properties, and
 * a separate criterion finds a test by its exact test case id.
 */
package de.vw.exam.client.report.manager.search.queries;

import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class TestSearchPart extends NameValTimeSearchPart
{
	public TestSearchPart()
	{
		// Registers a restriction on Hibernate's this.class property with Test.class as its value.
		putRestriction("this.class", getClazz());
	}

	@Override
	public Class<? extends ReportModelEntity> getClazz()
	{
		return Test.class;
	}

	@Override
	protected Criterion getTextCrit(final String search)
	{
		final Junction crit = Restrictions.disjunction();
		crit.add(Restrictions.ilike("description", search));
		crit.add(Restrictions.ilike("testComment", search));
		crit.add(Restrictions.ilike("testCaseId", search));
		crit.add(Restrictions.ilike("valuationComment", search));
		return crit;
	}

	public Criterion getTestCaseIdCrit(final String testCaseId)
	{
		// Unlike the ilike criteria, this is an exact, case-sensitive equality on testCaseId.
		return Restrictions.eq("testCaseId", testCaseId);
	}
}
