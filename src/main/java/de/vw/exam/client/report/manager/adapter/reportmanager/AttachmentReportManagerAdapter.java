/*
 * Supplies report-manager column values for attachments: the type is the runtime class's simple
 * name, the description is read from the Attachment, the creation time is always empty, and
 * setDescription does nothing, so edited text is not stored.
 */
package de.vw.exam.client.report.manager.adapter.reportmanager;

import de.vw.exam.client.report.datamodel.Attachment;
import de.vw.exam.client.report.manager.adapter.workbench.AttachmentWorkbenchAdapter;
import de.vw.exam.client.report.manager.api.adapter.IReportManagerAdapter;

public class AttachmentReportManagerAdapter extends AttachmentWorkbenchAdapter implements IReportManagerAdapter {

	public String getType(Object o) {
		return o.getClass().getSimpleName();
	}

	public String getCreationTime(Object o) {
		return "";
	}

	public String getDescription(Object o) {
		Attachment attachment = (Attachment)o;
		return attachment.getDescription();
	}

	public void setDescription(Object o, String description) {
		
	}

}
