/*
 * Fills two grid columns for each consent row from the answer of the user set at construction.
 * Each call looks the answer up through RGPDManager by that user and the row's consent id. "state"
 * turns it into one of four messages, and every other field name gets the action links. The
 * messages are loaded once, in the context's language, and reused for every row.
 */
package pt.bratevex.dif.rgpd.entities.calcfields;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.api.UserConsentStates;
import pt.bratevex.dif.rgpd.utils.RGPDUtils;

/**
 * The consent user's answer to a consent of the grid: "state" gives its state in words, "actions" the links to refresh
 * the row and to revoke an active consent or grant it with a proof.
 */
public class UserConsentForConsentCalcField implements ICalcField {

	private DataConsentUser	dataConsentUser;

	private Map<String, String>	messages;

	public UserConsentForConsentCalcField(DataConsentUser dataConsentUser, IDIFContext context) {

		this.dataConsentUser = dataConsentUser;
		this.messages = RGPDUtils.getRGPDMessages(context.getLanguage());
	}

	public String calculateValue(Object record, String fieldName) throws Exception {

		DataConsent consent = (DataConsent) record;
		// A null result means the user never answered this consent. The state branch below handles
		// that first.
		UserDataConsent userDataConsent = RGPDManager.getInstance().getUserDataConsent(dataConsentUser, consent.getId());

		// Only "state" is checked by name. Any other fieldName, including "actions", falls through
		// to the links.
		if ("state".equals(fieldName)) {
			if (userDataConsent == null) {
				return messages.get("consentNotGiven");
			} else if (UserConsentStates.isPending(userDataConsent)) {
				return messages.get("consentPending");
			} else if (UserConsentStates.isActive(userDataConsent)) {
				return messages.get("consentActive");
			}

			// An answer that is neither pending nor active is reported as revoked.
			return messages.get("consentRevoked");
		}

		// The refresh link is always present. It calls the page's userConsentAction function with
		// the consent id and 'refresh'.
		String actions = "<a href=\"javascript:userConsentAction(" + consent.getId() + ",'refresh');\">" + messages.get("refresh") + "</a>";

		// Only an active answer gets a revoke link. In every other case the second link opens the
		// grant dialog through triggerGrantConsent.
		if (UserConsentStates.isActive(userDataConsent)) {
			return actions + " <a href=\"javascript:userConsentAction(" + consent.getId() + ",'revoke');\">" + messages.get("revokeConsent") + "</a>";
		}

		return actions + " <a href=\"javascript:triggerGrantConsent('" + consent.getId() + "');\">" + messages.get("grantConsent") + "</a>";
	}
}
