/*
 * Gives a grid cell a consent's description, cut to a fixed length.
 */
package pt.bratevex.dif.rgpd.entities.calcfields;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;

/**
 * The consent's description shortened for a grid cell.
 */
public class DataConsentDescCalc implements ICalcField {

	private static final int	MAX_LENGTH	= 100;

	public String calculateValue(Object record, String fieldName) {

		String description = ((DataConsent) record).getDescription();

		// A null description, or one of up to 100 characters, comes back as it is. A 300-character
		// one becomes its first 100 characters plus "...", 103 characters in all.
		if (description == null || description.length() <= MAX_LENGTH) {
			return description;
		}

		return description.substring(0, MAX_LENGTH) + "...";
	}
}
