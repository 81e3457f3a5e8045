/*
 * Defines the state codes stored in UserDataConsent.state, with tests for them that accept null.
 */
package pt.bratevex.dif.rgpd.api;

import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;

/**
 * The states of a {@link UserDataConsent}: pending confirmation by mail, active, or revoked ("R").
 */
public class UserConsentStates {

	public static final String	ACTIVE	= "A";

	public static final String	PENDING	= "P";

	/**
	 * @param userDataConsent
	 * @return true if the consent exists and is active
	 */
	public static boolean isActive(UserDataConsent userDataConsent) {

		// Calls equals on the constant, so a null consent or state yields false rather than an
		// exception, and a lowercase "a" does not match.
		return userDataConsent != null && ACTIVE.equals(userDataConsent.getState());
	}

	/**
	 * @param userDataConsent
	 * @return true if the consent exists and waits for its confirmation
	 */
	public static boolean isPending(UserDataConsent userDataConsent) {

		return userDataConsent != null && PENDING.equals(userDataConsent.getState());
	}
}
