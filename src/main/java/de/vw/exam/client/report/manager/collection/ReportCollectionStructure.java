/*
 * Builds the collection tree for a report inside one database transaction. The report is reloaded,
 * its first group without a parent becomes the root named after the report, and transformGroup
 * copies every nested group and test below it in stored order.
 */
package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.utilities.hibernate.DbSession;

public class ReportCollectionStructure {

	/**
	 * Stays null when the report has no group without a parent.
	 */
	private ReportCollectionRootNode root;

	public ReportCollectionStructure(Report report) {
		initStructure(report);
	}

	private void initStructure(Report rep) {
        DbSession session = rep.getDbConnection().createSession();
        session.setAutoFlushAtCommit(false);
        session.beginTransaction();
        try {
        	Report report = rep.reload(session);
			for (Grp group : report.getGrps()) {
				if (group.getParent() == null) {
					root = new ReportCollectionRootNode(group, report.getName());
					transformGroup(group, root);
					break;
				}
			}
        } finally {
        	// The commit runs in finally, so the transaction is committed even when building the
        	// tree throws.
        	session.commitTransaction();
		}
	}
	
	/**
	 * Recursively create collection-nodes from all groups and tests in this group.
	 */
	private void transformGroup(Grp group, GrpReportCollectionNode parent) {
		for (Object o : group.getChildrenInOrder()) {
    		if (o instanceof Grp) {
    			Grp grp = (Grp)o;
    			GrpReportCollectionNode node = new GrpReportCollectionNode(grp);
    			// Passing externalSource false leaves added unset, but add still marks the node
    			// modified and sets its serialize to its list index.
    			parent.add(node, false);
				transformGroup(grp, node);
    		} else if (o instanceof Test) {
    			Test test = (Test)o;
    			TestReportCollectionNode node = new TestReportCollectionNode(test);
    			parent.add(node, false);
    		}
		}
	}
	
	/**
	 * Returns the root node of the collection.
	 */
	public GrpReportCollectionNode getRoot() {
		return root;
	}
	
}
