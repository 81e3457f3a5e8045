/*
 * Carries the user ID under the key "userID", so the user-friendly template can show it.
 */
package pt.bratevex.dif.rgpd.api.exceptions;

/**
 * The application cannot tell the e-mail address of a consent user.
 */
public class RGPDCannotDetermineUserEmail extends RGPDException {

	private static final long	serialVersionUID	= 1L;

	public RGPDCannotDetermineUserEmail(String userID) {

		super("Cannot determine the e-mail of the user '" + userID + "'");
		parameters.put("userID", userID);
	}
}
