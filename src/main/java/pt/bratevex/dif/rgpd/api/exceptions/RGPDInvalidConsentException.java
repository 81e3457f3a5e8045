/*
 * Reports a consent business ID that matched nothing, and carries it as the "consent" template
 * parameter.
 */
package pt.bratevex.dif.rgpd.api.exceptions;

/**
 * No consent exists for the given identification.
 */
public class RGPDInvalidConsentException extends RGPDException {

	private static final long	serialVersionUID	= 1L;

	public RGPDInvalidConsentException(String consentBusinessID) {

		super("Invalid consent '" + consentBusinessID + "'");
		parameters.put("consent", consentBusinessID);
	}
}
