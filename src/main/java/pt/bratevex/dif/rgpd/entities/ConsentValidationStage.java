/*
 * Handles the link in a consent validation mail. It has RGPDManager decode validationCode into a
 * user consent ID, loads that row from the RGPD service, and asks RGPDManager to validate it. On
 * success it clears the session's cached valid consents and shows the translated consent title. On
 * failure it shows the result's user-friendly message.
 */
package pt.bratevex.dif.rgpd.entities;

import com.google.inject.Inject;

import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rgpd.api.ActionResult;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * The stage that the consent validation mail links to: it validates the pending user consent of the validation code.
 */
@StageDefinition(id = "consentvalidationstage", name = "Consent validation", service = "rgpdservice")
@View(target = "rgpd/consentValidation.jsp")
public class ConsentValidationStage {

	@Context
	protected IDIFContext			context;

	@Inject
	protected IRGPDService			rgpd;

	@InjectMessages
	protected Map<String, String>	stageMessages;

	@Parameter
	protected String				validationCode;

	@Execute
	public void execute() throws RGPDException, DataSetException, DocumentRepositoryException {

		// Stays null when the code cannot be decoded or parsed, and that null is what
		// validateUserConsent receives.
		UserDataConsent userDataConsent = null;

		try {
			// Long.valueOf turns a decoded value that is not a number into a
			// NumberFormatException, caught below as a RuntimeException. toString then passes the
			// ID to get as a decimal string.
			userDataConsent = rgpd.getUserDataConsentDataSet().get(Long.valueOf(RGPDManager.getInstance().decodeValidationCode(validationCode)).toString());
		} catch (CryptoException | RuntimeException e) {
			// A broken code finds no user consent, and the validation below says so
		}

		ActionResult result = RGPDManager.getInstance().validateUserConsent(userDataConsent, null);

		if (result.isSuccess()) {
			// Runs only on success, so a failed validation leaves the session cache unchanged.
			RGPDManager.getInstance().invalidateValidConsentsSessionCache(context.getSession());
			context.addResultMessage("info", stageMessages.get("consentValidated"), RGPDManager.getInstance()
					.getConsentTranslation(userDataConsent.getDataConsent(), context.getLanguage()).getTitle(), true);
		} else {
			// The shown text is the RGPD template when the result's exception is an RGPDException,
			// and otherwise the result's own message.
			context.addResultMessage("warn", stageMessages.get("consentNotValidated"), result.getUserFriendlyMessage(context.getLanguage()), true);
		}
	}
}
