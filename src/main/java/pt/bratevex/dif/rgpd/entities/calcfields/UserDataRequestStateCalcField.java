package pt.bratevex.dif.rgpd.entities.calcfields;

import pt.bratevex.dif.dem.managers.impl.model.data.UserDataRequest;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.dif.rgpd.utils.RGPDUtils;

/**
 * The state of a data request in words.
 */
public class UserDataRequestStateCalcField implements ICalcField {

	private String	language;

	public UserDataRequestStateCalcField(String language) {

		this.language = language;
	}

	public String calculateValue(Object record, String fieldName) {

		return RGPDUtils.getRGPDMessages(language).get("requestState" + ((UserDataRequest) record).getState());
	}
}
