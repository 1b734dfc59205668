package de.vw.exam.client.report.manager.editors;

import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Metadataitem;
import de.vw.exam.client.report.datamodel.Report;
import de.vw.exam.client.report.manager.collection.AbstractReportCollectionNode;
import de.vw.exam.client.report.manager.collection.ReportCollectionStructure;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.hibernate.DbSession;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for one collection report. It holds the node tree and the nodes waiting for
 * deletion until save.
 */
public class ReportCollectionEditorInput implements IEditorInput {

	private Report report;

	private ReportCollectionStructure structure;

	/**
	 * These nodes are deleted from the database only when the editor is saved.
	 */
	private List<AbstractReportCollectionNode> removed = new ArrayList<AbstractReportCollectionNode>();

	/**
	 * Null means not loaded yet; getSourceReports fills it on first call.
	 */
	private List<String> sourceReports = null;

	public ReportCollectionEditorInput(Report report) {
		this.report = report;
		this.structure = new ReportCollectionStructure(report);
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return Activator.getDefault().getImageDescriptor("icons/obj16/report_collection.gif"); //$NON-NLS-1$
	}

	public String getName() {
		return report.getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		// *51* --> limit to 50 lines
		String s = report.getDescription();
		int cnt = 1, i, clear = -1;
		for (i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				cnt++;
				// On the 50th newline, where line 51 starts, the cut point is set just before it.
				if (cnt == 51) {
					clear = i - 1;
				}
			}
		}
		// Descriptions of 50 lines or fewer are returned unchanged.
		if (clear > 0) {
			s = s.substring(0, clear);
			s += "\n[...]"; //$NON-NLS-1$
		}
		return s;
	}

	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(report, adapter);
	}

	public Report getReport() {
		return this.report;
	}

	public ReportCollectionStructure getStructure() {
		return structure;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ReportCollectionEditorInput) {
			ReportCollectionEditorInput input = (ReportCollectionEditorInput) obj;
			// Two inputs are equal when their reports are (same id and database connection).
			return input.getReport().equals(this.report);
		}
		else {
			return super.equals(obj);
		}
	}

	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Add the node to the list of nodes that should be removed, when the collection is
	 * saved.
	 * 
	 * @param node The node to be removed
	 */
	public void addRemovedNode(AbstractReportCollectionNode node) {
		removed.add(node);
	}

	/**
	 * Return the list of nodes that needs to be removed
	 * 
	 * @return The list of nodes to be removed
	 */
	public List<AbstractReportCollectionNode> getRemovedNodes() {
		return removed;
	}

	/**
	 * Clear the list of nodes that needs to be removed
	 */
	public void clearRemovedNodes() {
		// The list is replaced rather than emptied, so a list obtained earlier from
		// getRemovedNodes keeps its entries.
		removed = new ArrayList<AbstractReportCollectionNode>();
	}


	public List<String> getSourceReports() {
		//Fill the list to avoid duplicates
		if (sourceReports == null) {
			sourceReports = new ArrayList<String>();
			DbSession targetSession = report.getDbConnection().createSession();
			targetSession.setAutoFlushAtCommit(false);
			targetSession.beginTransaction();
			try {
				Report rep = report.reload(targetSession);
				// Only the first "Source Report" item of each metadata entry is taken; the labeled
				// continue moves on to the next entry.
				METADATA:
				for (Metadata m : rep.getMetadatas()) {
					for (Metadataitem item : m.getMetadataitems()) {
						/* Verify if Source Report already exists */
						if (item.getLabel().equals("Source Report")) { //$NON-NLS-1$
							sourceReports.add(item.getValue());
							continue METADATA;
						}
					}
				}
			} finally {
				targetSession.commitTransaction();
			}
		}
		return sourceReports;
	}

}
