/*
 * For ID 7 and title "Marketing" the message reads "The consent '[7] Marketing' is disabled", but
 * only "Marketing" goes into the "consent" parameter.
 */
package pt.bratevex.dif.rgpd.api.exceptions;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;

/**
 * A disabled consent cannot be granted.
 */
public class RGPDDisabledConsentException extends RGPDException {

	private static final long	serialVersionUID	= 1L;

	public RGPDDisabledConsentException(DataConsent dataConsent) {

		super("The consent '[" + dataConsent.getId() + "] " + dataConsent.getTitle() + "' is disabled");
		parameters.put("consent", dataConsent.getTitle());
	}
}
