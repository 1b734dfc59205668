/*
 * Top group node of the tree, carrying a display name; drop checks keep tests off this level.
 */
package de.vw.exam.client.report.manager.collection;

import de.vw.exam.client.report.datamodel.Grp;

public class ReportCollectionRootNode extends GrpReportCollectionNode {

	private String name;
	
	public ReportCollectionRootNode(Grp grp, String name) {
		super(grp);
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

}
