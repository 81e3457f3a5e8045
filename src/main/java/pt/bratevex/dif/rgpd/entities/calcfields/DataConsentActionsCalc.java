/*
 * Renders a consent's actions cell in the grid as a single HTML link to the editconsent stage,
 * carrying the record's id. The link text is the "edit" entry of the stage messages given to the
 * constructor.
 */
package pt.bratevex.dif.rgpd.entities.calcfields;

import java.util.Map;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;

/**
 * The actions of a consent's grid row: the link to edit it.
 */
public class DataConsentActionsCalc implements ICalcField {

	private Map<String, String>	stageMessages;

	public DataConsentActionsCalc(Map<String, String> stageMessages) {

		this.stageMessages = stageMessages;
	}

	public String calculateValue(Object record, String fieldName) {

		// The record must be a DataConsent, or the cast throws ClassCastException. The fieldName
		// argument is not used.
		return "<a href=\"" + TagLibUtils.getStageLinkWithParameters("editconsent", "id=" + ((DataConsent) record).getId()) + "\">"
				+ stageMessages.get("edit") + "</a>";
	}
}
