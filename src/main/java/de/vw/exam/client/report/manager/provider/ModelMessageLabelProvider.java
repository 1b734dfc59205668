/*
 * Renders model messages as table rows: column 0 shows the name plus an icon for the valuation,
 * column 1 the description, and column 2 the time formatted by TimeCalculator. Any other column or
 * element type gets null text and no image.
 */
package de.vw.exam.client.report.manager.provider;

import de.vw.exam.client.report.datamodel.Modelmessage;
import de.vw.exam.client.report.datamodel.enumeration.ValuationEnum;
import de.vw.exam.client.report.manager.internal.Activator;
import de.vw.exam.client.utilities.util.util.TimeCalculator;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * The label provider for model messages.
 */
public class ModelMessageLabelProvider extends LabelProvider implements ITableLabelProvider {

	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public String getColumnText(final Object obj, final int index) {
		if (obj instanceof Modelmessage) {
			switch (index) {
				case 0:
					 return ((Modelmessage) obj).getName();
	
				case 1:
					return ((Modelmessage) obj).getDescription();
	
				case 2:

					return TimeCalculator.getTimeString(((Modelmessage) obj).getTime());
	
				default:
					// NOP
			}
		}

		// Reached for elements that are not a Modelmessage and for any column index other than 0
		// to 2.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Image getColumnImage(final Object obj, final int index) {
		if (index != 0) {
			return null;
		}

		if (obj instanceof Modelmessage) {
			final Modelmessage modelMessage = (Modelmessage) obj;
			// The info icon is the fallback for any valuation that the switch below does not
			// match.
			String imageKey = "icons/obj16/subtest_info.gif";

			switch (modelMessage.getValuation()) {
				case PASS:
					imageKey = "icons/obj16/subtest_pass.gif";
					break;

				case OPEN:
					imageKey = "icons/obj16/subtest_open.gif";
					break;

				case FAIL:
					imageKey = "icons/obj16/subtest_fail.gif";
					break;

				case ERROR:
					imageKey = "icons/obj16/subtest_error.gif";
					break;

				default:
					// NOP
			}

			// The image is looked up through the plugin's Activator by the chosen path key.
			return Activator.getDefault().getImage(imageKey);
		}

		return null;
	}

	// -------------------------------------------------------------------------
}
