/*
 * Decides, for Eclipse expression evaluation, whether a selected group of report model entities
 * passes a shared check. The receiver must be a non-empty List whose first element is a
 * ReportModelEntity with READ rights, and no element may be one of eight excluded datamodel types.
 * The copy, cut, delete and rename testers unwrap the receiver with getSelectedEntities and, once
 * their own property name and type checks pass, end by calling this test through super.
 */
package de.vw.exam.client.report.manager.commands.propertytester;

import de.vw.exam.client.report.datamodel.Grp;
import de.vw.exam.client.report.datamodel.Metadata;
import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.Statisticdataitem;
import de.vw.exam.client.report.datamodel.Subtest;
import de.vw.exam.client.report.datamodel.Test;
import de.vw.exam.client.report.datamodel.Testrunitem;
import de.vw.exam.client.report.datamodel.enumeration.AuthorizationKind;
import de.vw.exam.client.report.datamodel.model.ReportModelEntity;

import java.util.List;

import org.eclipse.core.expressions.PropertyTester;

public class BaseReportmanagerPropertyTester extends PropertyTester {

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {
		
		// The property argument is not checked here, so any property name reaches this logic when
		// the base class is registered directly.
		List<Object> selection = getSelectedEntities(receiver);
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		Object obj = selection.get(0);
		if (obj instanceof ReportModelEntity) {
			ReportModelEntity entity = (ReportModelEntity) obj;
			// Only the first element's rights are checked, but the type exclusion scans every
			// element, so one Grp anywhere in a mixed selection yields false.
			if (isNotCopyableCutableDeletable(selection.toArray()) && entity.hasRightsTo(AuthorizationKind.READ)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	protected List<Object> getSelectedEntities(Object receiver) {
		// Any other receiver, such as an array or a single object, yields null, which each caller
		// shown treats like an empty selection.
		if (receiver instanceof List) {
			List<Object> selectedObjects = (List<Object>) receiver;
			return selectedObjects;
		}
		return null;
	}

	/**
	 * Returns false as soon as any element is an instance of one of the listed types and true
	 * otherwise; an empty array returns true.
	 */
	protected boolean isNotCopyableCutableDeletable(Object[] selectionList) {
		for (Object element : selectionList) {
			if (element instanceof Grp) {
				return false;
			}
			if (element instanceof Subtest) {
				return false;
			}
			if (element instanceof Testrunitem) {
				return false;
			}
			if (element instanceof Modelmessage) {
				return false;
			}
			if (element instanceof Metadata) {
				return false;
			}
			if (element instanceof Test) {
				return false;
			}
			if (element instanceof de.vw.exam.client.report.datamodel.Error) {
				return false;
			}
			if (element instanceof Statisticdataitem) {
				return false;
			}
		}
		return true;
	}
}
