/*
 * Neither constructor fills parameters, so the user-friendly template gets no values; user and
 * consent appear only in the technical message.
 */
package pt.bratevex.dif.rgpd.api.exceptions;

/**
 * No user consent exists for the given user and consent.
 */
public class RGPDInvalidUserConsentException extends RGPDException {

	private static final long	serialVersionUID	= 1L;

	public RGPDInvalidUserConsentException() {

		super("Invalid user consent");
	}

	public RGPDInvalidUserConsentException(String user, Object consent) {

		super("No consent '" + consent + "' of the user '" + user + "'");
	}
}
