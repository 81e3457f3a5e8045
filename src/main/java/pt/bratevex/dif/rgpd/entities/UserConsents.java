/*
 * Backs a consents page for one person's consent record. It finds that record from userConsentID,
 * or from userID by fetching or creating it, and publishes the user and business details as stage
 * results. It also serves two AJAX grids: consent definitions, where a row can be refreshed or
 * revoked, and the person's data requests. It handles the grant-consent form as well. The record
 * is cached in dataConsentUser after the first successful load, and loading by userID also fills
 * userConsentID. getUserDataRequests reads the cached field directly, so it returns data only once
 * getDataConsentUser has run on the same instance.
 */
package pt.bratevex.dif.rgpd.entities;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAXSubmit;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataRequest;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseDataSetGrid;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ConstantValue;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ToDate;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.UserNameCalcField;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.JSONResponse;
import pt.bratevex.dif.rgpd.api.ActionResult;
import pt.bratevex.dif.rgpd.api.RGPDConfiguration;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rgpd.entities.calcfields.UserConsentForConsentCalcField;
import pt.bratevex.dif.rgpd.entities.calcfields.UserDataRequestStateCalcField;
import pt.bratevex.dif.rgpd.entities.calcfields.UserDataRequestTypeCalcField;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.identity.IdentityManagerCache;
import pt.bratevex.dif.utils.identity.UserBean;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.StringUtils;

@StageDefinition(name="User consents", service = "rgpdservice", id = "userconsents")
@View(target="rgpd/userConsents.jsp")
public class UserConsents {

	@Parameter
	protected Long							consentID;
	
	/**
	 * Required and bound to the grantConsent form, so a missing proof shows up in errors and stops
	 * submitGrantConsent before anything is saved.
	 */
	@Parameter(constraints = "required", linkToForm = "grantConsent")
	protected DocumentRepositoryEntry		consentProof;
	
	@Context
	protected IDIFContext					context;
	
	/**
	 * Null means not yet loaded or not found; a null result is never cached, so getDataConsentUser
	 * queries again on the next call.
	 */
	private DataConsentUser					dataConsentUser	= null;
	
	@InjectParameterErrors
	protected ParameterErrors				errors;
	
	@Inject
	protected IRGPDService					rgpd;
	
	@InjectMessages
	protected Map<String, String>			stageMessages;
	
	@Parameter
	protected Long							userConsentID;
	
	@Parameter
	protected String						userID;

	@Execute
	public void execute() throws IdentityManagerException, DataSetException, RGPDException {
		// Called first so that a request carrying only userID gets userConsentID filled from the
		// loaded record, which lets the block below run.
		getDataConsentUser();
		
		if (userConsentID != null) {
			UserBean	user	= null;
			
			// A consent user ID with no record, or a blank user id, skips the cache lookup, so the
			// "user does not exist" result is shown.
			if (getDataConsentUser() != null && StringUtils.isNotBlank(getDataConsentUser().getUserId())) {
				user	= IdentityManagerCache.getUsersCache(false).get(getDataConsentUser().getUserId());
			}
			
			if ( user == null ) {
				Map<String, String> params = new HashMap<String, String>();
				
				// If there is no record, the message shows the consent user ID itself, because
				// there is no user id to quote.
				params.put("userID", getDataConsentUser() == null ? userConsentID.toString() : getDataConsentUser().getUserId());
				
				// The key is set explicitly to null so the view always finds a "user" entry.
				context.addStageResult("user", null);
				
				context.addStageResult("message", stageMessages.get("userDoesNotExist"));
				context.addStageResult("messageText", TemplateUtils.parseTemplateLine( stageMessages.get("userDoesNotExistText"), params));
			} else {
				context.addStageResult("user", user.getUser());
			}
			
			if (getDataConsentUser() != null && StringUtils.isNotBlank(getDataConsentUser().getBusinessId())) {
				// Produces "[business id of the consent user] business name".
				context.addStageResult("businessInfo", "[" + getDataConsentUser().getBusinessId() + "] " + RGPDManager.getInstance().getAppSpecificBusinessNameForBusinessUserID(getDataConsentUser().getBusinessId()));
			}
		}
	}
	
	/**
	 * Lazily loads the consent user, by consent user ID or else by user ID (creating it if needed).
	 * 
	 * @return the consent user, or null if none could be determined
	 * @throws RGPDException 
	 * @throws DataSetException 
	 */
	public DataConsentUser getDataConsentUser() throws DataSetException, RGPDException {
		if (dataConsentUser == null) {
			if (userConsentID != null) {
				// The dataset is keyed by string, so the numeric ID is converted first.
				dataConsentUser		= rgpd.getDataConsentUserDataSet().get(StringUtils.toStringOrNull(userConsentID));
			} else if (StringUtils.isNotBlank(userID)) {
				// The record is fetched, or created if absent, under the business ID that the
				// application assigns to this user.
				dataConsentUser		= RGPDManager.getInstance().getOrCreateDataConsentUser(userID, RGPDManager.getInstance().getAppSpecificBusinessIDForUserID(userID));
				
				if (dataConsentUser != null) {
					// Storing the ID makes later checks on userConsentID, in execute and
					// getUserConsents, treat this user as known.
					userConsentID	= dataConsentUser.getId();
				}
			}
		}
		
		return dataConsentUser;
	}
	
	@OnAJAX("userconsents")
	public IJSONResponse getUserConsents() throws DataSetException, RGPDException {
		// userConsentID is tested before the loader runs, so a request carrying only userID
		// returns null here unless an earlier call on this instance already set the ID.
		if (userConsentID == null || getDataConsentUser() == null) {
			return null;
		}
		
		// The grid lists consent definitions, not this user's consents, showing title and
		// isEnabled; per-user state comes from the calculated fields below.
		JSONResponseDataSetGrid<DataConsent>	response	= new JSONResponseDataSetGrid<DataConsent>(rgpd.getDataConsentDataSet(), new String [] {"title", "isEnabled"});
		
		response.setHandleRESTActions(true, false, true, false, null);
		
		// One calc field, bound to this consent user, supplies both the "state" and "actions"
		// columns.
		UserConsentForConsentCalcField	userConsentCalc	= new UserConsentForConsentCalcField(getDataConsentUser(), context);
		
		response.addCalculatedField("state", userConsentCalc);
		response.addCalculatedField("actions", userConsentCalc);
		// Every row gets an empty "action" value.
		response.addCalculatedField("action", new ConstantValue(""));
		
		// Only consents of the active RGPD configuration are listed.
		response.addFilter(new Filter("configId", FilterType.EQUALS, RGPDConfiguration.getInstance().getConfigurationID()));
		
		// A PUT carries a row action: the body's "action" names it and "id" is the consent
		// definition's ID.
		if (context.getRequest().getRestAction() == RESTAction.PUT) {
			Map<String, String>	params		= response.getBeanAttributesFromJSONRequestBody(context);
			String				action		= params.get("action");
			String				consentID	= params.get("id");
			DataConsent			consent		= rgpd.getDataConsentDataSet().get(consentID);
			
			if ("refresh".equals(action)) {
				// Refresh just sends back the row as the grid executor currently reads it.
				response.setActionResponse(response.getRESTfulExecutor().get(consentID));
			} else if ("revoke".equals(action)) {
				try {
					// An id that matches no consent leaves consent null, so the exception from
					// consent.getId() lands in the catch below.
					UserDataConsent	userDataConsent	= RGPDManager.getInstance().getUserDataConsent(getDataConsentUser(), consent.getId());
					ActionResult 	result			= RGPDManager.getInstance().revokeConsent(userDataConsent);
					
					if (result.isSuccess()) {
						response.setActionResponse(response.getRESTfulExecutor().get(consentID));
					} else {
						String message	= result.getUserFriendlyMessage(context.getLanguage());
						
						// On failure the row's current data is still returned along with the
						// message, so the grid keeps showing the row.
						response.setActionResponse(new RESTfullResponse(message, false, response.getRESTfulExecutor().get(consentID).getData()));
					}
				} catch (Exception e) {
					// Any exception while revoking becomes a failed response with the row data and
					// no message.
					response.setActionResponse(new RESTfullResponse(false, response.getRESTfulExecutor().get(consentID).getData()));
				}
			} else {
				// Any action other than refresh or revoke is answered as a failure.
				response.setActionResponse(new RESTfullResponse(false, response.getRESTfulExecutor().get(consentID).getData()));
			}
		}
		
		return response;
	}
	
	@OnAJAX("userrequests")
	public IJSONResponse getUserDataRequests() throws RGPDException, DataSetException {
		// This checks the field, not getDataConsentUser(), so nothing is loaded here.
		if (dataConsentUser == null) {
			return null;
		}
		
		JSONResponseDataSetGrid<UserDataRequest>	response	= new JSONResponseDataSetGrid<UserDataRequest>(rgpd.getUserDataRequestDataSet());
		
		response.addCalculatedField("typeCalc", new UserDataRequestTypeCalcField(context.getLanguage()));
		response.addCalculatedField("requestDate", new ToDate("requestDate", true));
		response.addCalculatedField("closeDate", new ToDate("closeDate", true));
		response.addCalculatedField("handlerUserId", new UserNameCalcField("handlerUserId"));
		response.addCalculatedField("stateCalc", new UserDataRequestStateCalcField(context.getLanguage()));
		
		response.addFilter(new Filter("configId", FilterType.EQUALS, RGPDConfiguration.getInstance().getConfigurationID()));
		// Only requests linked to this consent user's ID are returned.
		response.addFilter(new Filter(UserDataRequest.FK().dataConsentUser().ID(), FilterType.EQUALS, getDataConsentUser().getId().toString()));
		
		return response;
	}

	@OnAJAXSubmit("grantConsent")
	protected JSONResponse submitGrantConsent() throws Exception {
		// Parameter errors, such as the missing required proof, give a plain failure response.
		if (errors.hasErrors()) {
			return new JSONResponse(false);
		}
		
		DataConsent	consent	= rgpd.getDataConsentDataSet().get(consentID.toString());
		
		// The proof document and the request language are passed along with the consent user and
		// the chosen consent definition.
		ActionResult	result	= RGPDManager.getInstance().giveConsent(getDataConsentUser(), consent, consentProof, context.getLanguage());
		
		if (result.isSuccess()) {
			return new JSONResponse(true);
		} else {
			// An RGPDException becomes a failure response with its message in the request
			// language, and any other exception is rethrown. A failed result with no exception is
			// raised as a BusinessException carrying the result's message.
			if (result.getException() != null) {
				if (result.getException() instanceof RGPDException){
					RGPDException rgpdException = (RGPDException) result.getException();
					return new JSONResponse(false, rgpdException.getUserFriendlyMessage(context.getLanguage()));
				} else {
					throw result.getException();
				}
			} else {
				throw new BusinessException(result.getMessage());
			}
		}
	}
	
}
