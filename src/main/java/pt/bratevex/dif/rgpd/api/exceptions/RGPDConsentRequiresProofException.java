/*
 * Names the consent by its title, both in the technical message and in the "consent" parameter
 * used by the user-friendly template.
 */
package pt.bratevex.dif.rgpd.api.exceptions;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;

/**
 * A consent that requires a proof document was granted without one.
 */
public class RGPDConsentRequiresProofException extends RGPDException {

	private static final long	serialVersionUID	= 1L;

	public RGPDConsentRequiresProofException(DataConsent dataConsent) {

		// dataConsent must not be null, because its title is read first.
		this(dataConsent.getTitle());
	}

	public RGPDConsentRequiresProofException(String consent) {

		super("The consent '" + consent + "' requires a proof document");
		parameters.put("consent", consent);
	}
}
