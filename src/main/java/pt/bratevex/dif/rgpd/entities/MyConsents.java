/*
 * Lets a logged-in user see the enabled consents of the current RGPD configuration that apply to
 * them, split into pending and already answered, and answer them through AJAX handlers. The view
 * reads getConsentsPending and getConsentsNotPending, or the isHas flags built on them, which
 * build their lists once per stage instance and cache them in the two list fields. Each AJAX
 * handler loads the consent named by consentID, clears the session cache of valid consents, acts
 * through RGPDManager, and returns freshly generated HTML for that consent's container div.
 * execute runs the final review when the reviewed parameter is true and either sends the user home
 * or warns about missing mandatory consents.
 */
package pt.bratevex.dif.rgpd.entities;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAXSubmit;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentReview;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.DIFTagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.JSONResponse;
import pt.bratevex.dif.rgpd.api.ActionResult;
import pt.bratevex.dif.rgpd.api.RGPDConfiguration;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDInvalidConsentException;
import pt.bratevex.dif.rgpd.presentation.taglibs.WebUIRGPDHTMLGenerator;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.utils.common.StringUtils;

/**
 * Stage where the logged user reviews, grants and revokes his data consents
 */
@StageDefinition (
	id="myconsents",
	name="User consents", 
	service="rgpdpublicservice"
)
@View(
	target="rgpd/myConsents.jsp"
)
public class MyConsents {

	
	// Id of the consent an AJAX call acts on; when null, every handler except submitGrantConsent
	// returns a failure response instead of acting.
	@Parameter
	protected Long 								consentID;
	// Proof document bound only to the grantConsent form; its required constraint feeds the
	// injected errors, which submitGrantConsent checks before granting.
	@Parameter(
		linkToForm = "grantConsent",
		constraints = "required"
	)
	protected DocumentRepositoryEntry			consentProof;
	@Context
	protected IDIFContext 						context;
	@InjectParameterErrors
	protected ParameterErrors 					errors;
	@Inject
	protected IIdentityManager 					identityManager;
	// Lazily filled by getConsentsNotPending; null means not yet computed, and nothing here resets
	// it, so later changes in the same instance are not reflected.
	private List<DataConsent>					notPendingConsents = null;
	// Lazily filled by getConsentsPending under the same rule as the answered list.
	private List<DataConsent>					pendingConsents = null;
	// Only Boolean.TRUE makes execute process the review; null or false just shows the page.
	@Parameter
	protected Boolean 							reviewed;
	@Inject
	protected IRGPDService 						rgpd;
	@InjectMessages
	protected Map<String, String>				stageMessages;

	// Records a review without granting, which is enough to take the consent out of the pending
	// list, since getConsentsPending drops consents with a review record.
	@OnAJAX("dontGrantConsent")
	protected JSONResponse dontGrantConsent() throws Exception {
		
		DataConsent consent = null;
		
		if (consentID != null) {
			consent = rgpd.getDataConsentDataSet().get(consentID.toString());
			// Cleared before the change so the next check of the user's valid consents is
			// recomputed rather than read from the session.
			RGPDManager.getInstance().invalidateValidConsentsSessionCache(context.getSession());
			RGPDManager.getInstance().reviewConsentByUserID(consent, context.getSession().getUser().getID());
			// The cast requires this stage to run as an IStageInstance, which the generated tag
			// context is built from.
			IStageInstance stage = (IStageInstance) this;
			DIFTagExecutionContext	tagExecutionContext		= new DIFTagExecutionContext(stage.getID(), stage);
			// Must match the div id the page renders, so consent 42 refreshes
			// "userConsentReviewContainerDiv42".
			String					componentID				= "userConsentReviewContainerDiv" + consent.getId().toString();
			String					componentNewContent		= new WebUIRGPDHTMLGenerator(context).generateUserConsentQuestion(tagExecutionContext, consent, true, true);

			// Carries the consent id, the replacement HTML and the JavaScript contributions
			// collected while generating it.
			return new JSONResponse(true).addItem("consentID", consentID).addRefreshComponent(componentID, componentNewContent).addJSContribs(tagExecutionContext);
		}
		// Without an id, a failure message is taken from RGPDInvalidConsentException in the user's
		// language.
		return new JSONResponse(false, new RGPDInvalidConsentException("").getUserFriendlyMessage(context.getLanguage()));
	}
	
	// Anonymous users are only redirected home; nothing is reviewed for them.
	@Execute
	public void execute() throws RGPDException, DataSetException, IdentityManagerException {
		
		if (!context.getSession().isLogged()) {
			context.redirectTo("difhomestage");
		}
		else if (Boolean.TRUE.equals(reviewed)) {
			// Same filter as the list getters: the active configuration id and the enabled flag,
			// compared as the string "true".
			List<DataConsent>		consents	= rgpd.getDataConsentDataSet().query()
													.equals("configId", RGPDConfiguration.getInstance().getConfigurationID())
													.equals("isEnabled", "true")
													.asList();
			List<String> 			missingMandatoryList	= new ArrayList<>();
			
			for (DataConsent consent : consents) {
				
				// A blank profile makes the consent apply to every user; otherwise it applies when
				// it equals the user's profile ID or is among the session's group IDs, unlike the
				// getters, which ask the identity manager.
				boolean emptyProfile = StringUtils.isBlank(consent.getProfileId());
				boolean profileMatch = !emptyProfile && (consent.getProfileId().equals(context.getSession().getUser().getProfileID()) || context.getSession().getUser().getGroupIDs().contains(consent.getProfileId())); 
				
				if (emptyProfile || profileMatch) {
					
					boolean hasGivenConsent = RGPDManager.getInstance().hasGivenConsentToUserByUserID(context.getSession().getUser().getID(), consent.getId());
					
					// Mandatory and not given is collected by its translated title; mandatory and
					// given needs nothing; optional is marked reviewed whether granted or not.
					if (consent.isIsMandatory() && !hasGivenConsent) {
						missingMandatoryList.add(RGPDManager.getInstance().getConsentTranslation(consent, context.getLanguage()).getTitle());
					}
					else if (!consent.isIsMandatory()) {
						RGPDManager.getInstance().reviewConsentByUserID(consent, context.getSession().getUser().getID());
					}
				}
			}
			
			// With no missing mandatory consents, an info message is queued and the user leaves
			// the stage.
			if (missingMandatoryList.isEmpty()) {
				context.addResultMessage("info", stageMessages.get("consentsReviewed"), stageMessages.get("consentsReviewedBody"), true);
				context.redirectTo("difhomestage");
			}
			else {
				// Builds the warning body as intro text, an HTML list of titles and closing text;
				// for titles A and B the middle part is "<ul><li>A</li><li>B</li></ul>". The user
				// stays on the stage.
				StringBuffer buffer = new StringBuffer();
				buffer.append(stageMessages.get("consentsReviewedBodyMissingMandatory1"));
				buffer.append("<ul>");
				for (String mandatoryConsentTitle : missingMandatoryList) {
					buffer.append("<li>" + mandatoryConsentTitle + "</li>");
				}
				buffer.append("</ul>");
				buffer.append(stageMessages.get("consentsReviewedBodyMissingMandatory2"));
				
				context.addResultMessage("warn", stageMessages.get("consentsReviewed"), buffer.toString(), true, true);
			}
		}
	}
	
	// A consent counts as answered when it applies to the user by profile or group and the user
	// has either a consent record or a review record for it.
	public List<DataConsent> getConsentsNotPending() throws DataSetException, RGPDInvalidConsentException, RGPDException {
		
		if (notPendingConsents == null) {
			notPendingConsents 		= new ArrayList<>();
			Query<DataConsent> 		query = rgpd.getDataConsentDataSet().query()
												.equals("configId", RGPDConfiguration.getInstance().getConfigurationID())
												.equals("isEnabled", "true");
			
			for (DataConsent consent : query.asList()) {
				// Read from the session on each pass; the same id is used for all lookups of this
				// consent.
				String userID = context.getSession().getUser().getID();
				 
				// Fetches the user's consent owner record, creating it with the
				// application-specific business id when absent, before looking up the user's
				// consent.
				DataConsentUser dataConsentUser = RGPDManager.getInstance().getOrCreateDataConsentUser(userID, RGPDManager.getInstance().getAppSpecificBusinessIDForUserID(userID));
				UserDataConsent userConsent 	= RGPDManager.getInstance().getUserDataConsent(dataConsentUser, consent.getId());
				DataConsentReview userReview 	= RGPDManager.getInstance().getUserDataConsentReview(userID, consent.getId());
				
				boolean emptyProfile = false;
				boolean profileMatch = false;
				
				boolean addConsent;
				try {
					emptyProfile = StringUtils.isBlank(consent.getProfileId());
					// Group membership here goes through the identity manager; a blank profile
					// skips the check entirely.
					profileMatch = !emptyProfile && (consent.getProfileId().equals(context.getSession().getUser().getProfileID()) || identityManager.isUserInGroup(userID, consent.getProfileId(), true)); 
					addConsent = emptyProfile || profileMatch;
				}
				catch (IdentityManagerException e) {
					// Identity lookup failures surface as RGPDException, matching the getter's
					// declared exceptions.
					throw new RGPDException(e);
				}
				
				if (addConsent 
					&& (userConsent != null || userReview != null)
				) {
					notPendingConsents.add(consent);
				}
			}
		}
		
		return notPendingConsents;
	}
	
	// The complement of getConsentsNotPending among applicable consents: neither a consent record
	// nor a review exists. Consents that do not apply to the user appear in neither list.
	public List<DataConsent> getConsentsPending() throws DataSetException, RGPDInvalidConsentException, RGPDException {
		
		if (pendingConsents == null) {
			pendingConsents 	= new ArrayList<>();
			Query<DataConsent> 	query = rgpd.getDataConsentDataSet().query()
											.equals("configId", RGPDConfiguration.getInstance().getConfigurationID())
											.equals("isEnabled", "true");
			
			for (DataConsent consent : query.asList()) {
				String userID = context.getSession().getUser().getID();
				 
				DataConsentUser dataConsentUser = RGPDManager.getInstance().getOrCreateDataConsentUser(userID, RGPDManager.getInstance().getAppSpecificBusinessIDForUserID(userID));
				UserDataConsent userConsent 	= RGPDManager.getInstance().getUserDataConsent(dataConsentUser, consent.getId());
				DataConsentReview userReview 	= RGPDManager.getInstance().getUserDataConsentReview(userID, consent.getId());
				
				boolean emptyProfile = false;
				boolean profileMatch = false;
				
				boolean addConsent;
				try {
					emptyProfile = StringUtils.isBlank(consent.getProfileId());
					profileMatch = !emptyProfile && (consent.getProfileId().equals(context.getSession().getUser().getProfileID()) || identityManager.isUserInGroup(userID, consent.getProfileId(), true)); 
					addConsent = emptyProfile || profileMatch;
				}
				catch (IdentityManagerException e) {
					throw new RGPDException(e);
				}
				
				// Both records must be absent, so a review from dontGrantConsent or from execute
				// is enough to stop a consent being pending.
				if (addConsent 
					&& userConsent == null 
					&& userReview == null
				) {
					pendingConsents.add(consent);
				}
			}
		}
		
		return pendingConsents;
	}
	
	
	// Grants a consent that needs no proof document, passing null as the proof.
	@OnAJAX("grantConsentNoUpload")
	protected JSONResponse grantConsent() throws Exception {
		
		DataConsent consent = null;
		
		if (consentID != null) {
			consent = rgpd.getDataConsentDataSet().get(consentID.toString());
			RGPDManager.getInstance().invalidateValidConsentsSessionCache(context.getSession());
			ActionResult		result = RGPDManager.getInstance().giveConsentByUserID(context.getSession().getUser().getID(), consent.getId(), null, context.getLanguage());
			
			// On success, responds like the other handlers by re-rendering the consent's container
			// div.
			if (result.isSuccess()) {
				IStageInstance stage = (IStageInstance) this;
				DIFTagExecutionContext	tagExecutionContext		= new DIFTagExecutionContext(stage.getID(), stage);
				String					componentID				= "userConsentReviewContainerDiv" + consent.getId().toString();
				String					componentNewContent		= new WebUIRGPDHTMLGenerator(context).generateUserConsentQuestion(tagExecutionContext, consent, true, true);
	
				return new JSONResponse(true).addItem("consentID", consentID).addRefreshComponent(componentID, componentNewContent).addJSContribs(tagExecutionContext);
			}
			else if (result.getException() != null) {
				if (result.getException() instanceof RGPDException) {
					RGPDException rgpdException = (RGPDException) result.getException();
					return new JSONResponse(false, rgpdException.getUserFriendlyMessage(context.getLanguage()));
				}
				else {
					throw result.getException();
				}
			}
			else {
				// A failed result without an exception is raised as a BusinessException carrying
				// the result's message.
				throw new BusinessException(result.getMessage());
			}
		}
		return new JSONResponse(false, new RGPDInvalidConsentException("").getUserFriendlyMessage(context.getLanguage()));
	}
	
	// Calling this before getConsentsNotPending triggers and caches the computation.
	public boolean isHasNotPendingConsents() throws RGPDInvalidConsentException, RGPDException, DataSetException {
		
		return !getConsentsNotPending().isEmpty();
	}
	
	// Calling this before getConsentsPending triggers and caches the computation.
	public boolean isHasPendingConsents() throws RGPDInvalidConsentException, RGPDException, DataSetException {
		
		return !getConsentsPending().isEmpty();
	}
	
	// Revokes the user's consent, then reports results the same way as grantConsent.
	@OnAJAX("revokeConsent")
	protected JSONResponse revokeConsent() throws Exception {
		
		DataConsent consent = null;
		
		if (consentID != null) {
			consent = rgpd.getDataConsentDataSet().get(consentID.toString());
			RGPDManager.getInstance().invalidateValidConsentsSessionCache(context.getSession());
			// The revocation outcome comes back as an ActionResult rather than an exception.
			ActionResult		result = RGPDManager.getInstance().revokeConsentByUserID(context.getSession().getUser().getID(), consent.getId());
			
			if (result.isSuccess()) {
				IStageInstance stage = (IStageInstance) this;
				DIFTagExecutionContext	tagExecutionContext		= new DIFTagExecutionContext(stage.getID(), stage);
				String					componentID				= "userConsentReviewContainerDiv" + consent.getId().toString();
				String					componentNewContent		= new WebUIRGPDHTMLGenerator(context).generateUserConsentQuestion(tagExecutionContext, consent, true, true);
	
				return new JSONResponse(true).addItem("consentID", consentID).addRefreshComponent(componentID, componentNewContent).addJSContribs(tagExecutionContext);
			}
			else if (result.getException() != null) {
				if (result.getException() instanceof RGPDException) {
					RGPDException rgpdException = (RGPDException) result.getException();
					return new JSONResponse(false, rgpdException.getUserFriendlyMessage(context.getLanguage()));
				}
				else {
					throw result.getException();
				}
			}
			else {
				throw new BusinessException(result.getMessage());
			}
		}
		return new JSONResponse(false, new RGPDInvalidConsentException("").getUserFriendlyMessage(context.getLanguage()));
	}


	// Form submission that grants a consent with its uploaded proof document.
	@OnAJAXSubmit("grantConsent")
	protected JSONResponse submitGrantConsent() throws Exception {
		
		// Parameter validation errors, such as a missing consentProof, return a bare failure
		// without a message.
		if (errors.hasErrors()) {
			return new JSONResponse(false);
		}
		else {
			RGPDManager.getInstance().invalidateValidConsentsSessionCache(context.getSession());
			DataConsent 		consent = rgpd.getDataConsentDataSet().get(consentID.toString());
			// Unlike grantConsent, the uploaded proof is passed to the grant.
			ActionResult		result = RGPDManager.getInstance().giveConsentByUserID(context.getSession().getUser().getID(), consent.getId(), consentProof, context.getLanguage());
			
			if (result.isSuccess()) {
				IStageInstance stage = (IStageInstance) this;
				DIFTagExecutionContext	tagExecutionContext		= new DIFTagExecutionContext(stage.getID(), stage);
				String					componentID				= "userConsentReviewContainerDiv" + consent.getId().toString();
				String					componentNewContent		= new WebUIRGPDHTMLGenerator(context).generateUserConsentQuestion(tagExecutionContext, consent, true, true);
	
				return new JSONResponse(true).addItem("consentID", consentID).addRefreshComponent(componentID, componentNewContent).addJSContribs(tagExecutionContext);
			}
			else if (result.getException() != null) {
				if (result.getException() instanceof RGPDException) {
					RGPDException rgpdException = (RGPDException) result.getException();
					return new JSONResponse(false, rgpdException.getUserFriendlyMessage(context.getLanguage()));
				}
				else {
					throw result.getException();
				}
			}
			else {
				throw new BusinessException(result.getMessage());
			}
		}
	}
}
