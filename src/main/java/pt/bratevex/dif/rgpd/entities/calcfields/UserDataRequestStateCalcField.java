/*
 * Turns a data request's state into words in the language given at construction, using the RGPD
 * messages loaded once by RGPDUtils.
 */
package pt.bratevex.dif.rgpd.entities.calcfields;

import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.UserDataRequest;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.dif.rgpd.utils.RGPDUtils;

/**
 * The state of a data request in words.
 */
public class UserDataRequestStateCalcField implements ICalcField {

	private Map<String, String>	messages;

	public UserDataRequestStateCalcField(String language) {

		this.messages = RGPDUtils.getRGPDMessages(language);
	}

	public String calculateValue(Object record, String fieldName) {

		// The message key is "requestState" followed by the record's state value. A state with no
		// message of that key gives null.
		return messages.get("requestState" + ((UserDataRequest) record).getState());
	}
}
