/*
 * Leaf node of the collection tree wrapping one test; it copies the test's valuation and serialize
 * value when constructed, and getEntity narrows the return type to Test.
 */
package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Test;

public class TestReportCollectionNode extends AbstractReportCollectionNode {

	protected Test entity;
	
	public TestReportCollectionNode(Test test) {
		setEntity(test);
		setValuation(test.getValuation());
		setSerialize(test.getSerialize());
	}
	
	@Override
	public Test getEntity() {
		return entity;
	}

	public void setEntity(Test entity) {
		this.entity = entity;
	}

}
