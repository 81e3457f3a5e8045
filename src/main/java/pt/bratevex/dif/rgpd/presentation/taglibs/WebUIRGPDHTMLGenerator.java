/*
 * Builds the HTML fragment and client scripts that show one data consent to the current user: its
 * translated title and description, its state with an icon and dates, download links for proof and
 * template documents, and grant, revoke or decline actions. generateUserConsentQuestion is called
 * once per consent. On the first non-refresh call for a page it also emits a shared grant dialog
 * with an upload form, three AJAX requests and the JavaScript trigger functions, then records a
 * flag in the tag scratch pad so later calls skip them. For each consent, the two private helpers
 * look up the user's latest consent record and latest review, caching each result by consent ID
 * for the life of the instance.
 */
package pt.bratevex.dif.rgpd.presentation.taglibs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentReview;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.ScriptletScope;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.ActionItemObject;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.ActionItemType;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.AJAXRequestActionDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.AJAXRequestActionType;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.AJAXRequestDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.FormOnAJAXSubmitDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputFileDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputHiddenDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.panels.WindowButtonDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.panels.WindowDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.managers.FormManager;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.api.TranslationData;
import pt.bratevex.dif.rgpd.api.UserConsentStates;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDInvalidConsentException;
import pt.bratevex.dif.rgpd.utils.RGPDUtils;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.StringUtils;

/**
 * An instance is bound to one context and one user. Its caches are never cleared, so a reused
 * instance keeps returning the records it first read.
 */
public class WebUIRGPDHTMLGenerator {

	/**
	 * Scratch pad key marking that the shared dialog, AJAX requests and trigger scripts were
	 * already emitted for this tag execution. It is read back as a string and parsed, so an absent
	 * key counts as not present.
	 */
	private static final String 	USER_CONSENT_COMMON_UI_PRESENT_ON_PAGE = "userConsentCommonUIPresentOnPage";
	private IDIFContext 			context;
	private IDocumentRepositoryManager documentRepository;
	private Map<String, String> 	messages;
	private IRGPDService 			rgpdDB;
	/**
	 * Keyed by consent ID. A stored null means the lookup ran and found nothing, which containsKey
	 * tells apart from a consent not yet looked up, so empty results are not queried again.
	 */
	private Map<Long, UserDataConsent> 		userDataConsentCache = new HashMap<>();
	private Map<Long, DataConsentReview>	userDataConsentReviewCache = new HashMap<>();
	/**
	 * Null when the session has no logged user; that null is then passed as the user filter to
	 * both dataset queries.
	 */
	private String					userID;

	public WebUIRGPDHTMLGenerator(IDIFContext context) {

		this.userID = context.getSession().isLogged() ? 
							context.getSession().getUser().getID() : 
			           			null;
		this.context  = context;
		// State texts come from this message map in the context language, while the dialog and
		// script texts come from the tag's own messages.
		this.messages = RGPDUtils.getRGPDMessages(context.getLanguage());
		this.rgpdDB   = DIFIoCRegistry.getRegistry().getImplementation(IRGPDService.class);
		this.documentRepository = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
	}

	public String generateUserConsentQuestion(IDIF2TagExecutionContext tag, DataConsent consent, 
			Boolean ajaxRefresh, boolean isThisARefreshRequest) throws DataSetException, RGPDInvalidConsentException, RGPDException, InternalFrameworkException, ParameterException {

		TranslationData    	translation = RGPDManager.getInstance().getConsentTranslation(consent, context.getLanguage());
		UserDataConsent 	userDataConsent = getUserDataConsent(consent);
		DataConsentReview	dataConsentReview = getUserDataConsentReview(consent);
		StringBuffer		buffer = new StringBuffer();
		// Boolean.parseBoolean yields false for null, so a missing scratch pad entry makes the
		// common UI render.
		boolean				commonUIPresent = Boolean.parseBoolean(StringUtils.toStringOrNull(tag.getScratchPad().get(USER_CONSENT_COMMON_UI_PRESENT_ON_PAGE)));

		// Refresh requests never emit the shared UI, because the page that is refreshed already
		// holds it.
		if (!commonUIPresent && !isThisARefreshRequest) {

			WindowDefinition	window;
			FormManager			form;

			window = new WindowDefinition();
			window.setId("grantConsentDialog");
			window.setTitle(tag.getTagMessage("grantConsentDialogTitle"));

			// The form name grantConsent must match both document.forms.grantConsent in
			// triggerGrantConsent and the action of the grant button below.
			form = new FormManager(tag, "grantConsent");
			form.setLayout("tabular");
			form.setNoActions(true);
			form.setReadonly(false);
			form.setValidationFunction(true);
			form.setSubmitMaskText(tag.getTagMessage("grantingConsent"));
			form.setConfirmationMessage(tag.getTagMessage("areYouSureGrantConsent"));
			form.setDialog(window);

			InputHiddenDefinition hiddenField = new InputHiddenDefinition(form);
			hiddenField.setId("consentID");
			form.addFieldToForm(hiddenField);

			// consentProof is the upload field. consentID stays empty until triggerGrantConsent
			// fills it with the chosen consent's ID.
			InputFileDefinition fileField = new InputFileDefinition(form);
			fileField.setId("consentProof");
			form.addFieldToForm(fileField);

			// Attach the on ajax submit event
			FormOnAJAXSubmitDefinition onAJAXSubmit = new FormOnAJAXSubmitDefinition("extvar_funcgrantConsentDialog.close();", "result", true);
			form.setOnAJAXSubmitJSCode(onAJAXSubmit);

			StringBuffer formContent = new StringBuffer();
			// The form text puts the warning message and two line breaks ahead of the hidden and
			// file fields.
			formContent.append(AbstractDIFTag.getWebUIHTMLGenerator().getFormText(tag, form, tag.getTagMessage("grantConsentBOWarn")+"<br/><br/>", null, false));
			formContent.append(hiddenField.generateFullHTML(tag, form, false));
			formContent.append(fileField.generateFullHTML(tag, form, false));

			StringBuffer formBuffer = AbstractDIFTag.getWebUIHTMLGenerator().getForm(tag, form, formContent.toString(), null, true, true, null, null, false);
			// A LinkedHashMap keeps the buttons in insertion order, so grant is shown before
			// cancel. Cancel has no form action.
			LinkedHashMap<String, WindowButtonDefinition> buttons = new LinkedHashMap<String, WindowButtonDefinition>();
			buttons.put("grant", new WindowButtonDefinition("grant", tag.getTagMessage("authorize"), "grantConsent"));
			buttons.put("cancel", new WindowButtonDefinition("cancel", tag.getTagMessage("cancel"), null));
			window.setButtons(buttons, context);
			buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getWindow(tag, window, formBuffer.toString(), null, null));

			// Create the Ajax requests for the consent actions
			AJAXRequestDefinition grantNoUploadAJAXRequest = new AJAXRequestDefinition(tag, "grantconsentnoupload", "myconsents:grantconsentnoupload");
			AJAXRequestDefinition revokeAJAXRequest        = new AJAXRequestDefinition(tag, "revokeconsent", "myconsents:revokeconsent");
			AJAXRequestDefinition dontGrantAJAXRequest     = new AJAXRequestDefinition(tag, "dontgrantconsent", "myconsents:dontgrantconsent");
			// The three requests share one success action. Its script body only has to exist, so
			// no page update follows a successful request.
			AJAXRequestActionDefinition ajaxRequestAction = new AJAXRequestActionDefinition(revokeAJAXRequest, "Success", AJAXRequestActionType.JAVA_SCRIPT_CONTENT, "// Nothing to do but must exist to trigger an AJAX request", null, null);
			grantNoUploadAJAXRequest.setSuccessAction(ajaxRequestAction);
			revokeAJAXRequest.setSuccessAction(ajaxRequestAction);
			tag.getContributions().addContributions(tag.getWebUIJavascriptAPI().getAPIImpl().getAJAXRequest(tag, grantNoUploadAJAXRequest));
			tag.getContributions().addContributions(tag.getWebUIJavascriptAPI().getAPIImpl().getAJAXRequest(tag, revokeAJAXRequest));
			dontGrantAJAXRequest.setSuccessAction(ajaxRequestAction);
			tag.getContributions().addContributions(tag.getWebUIJavascriptAPI().getAPIImpl().getAJAXRequest(tag, dontGrantAJAXRequest));
			StringBuffer jsBuffer = new StringBuffer();
			// Each decline-type trigger asks for confirmation first. The mandatory flag picks the
			// stronger warning text; only a yes answer sends the AJAX request with the consent ID.
			jsBuffer.append("triggerRevokeConsent = function(consentID,mandatory) {\n");
			jsBuffer.append("    Ext.MessageBox.confirm(\n");
			jsBuffer.append("            '"+tag.getTagMessage("revokeConsent")+"',\n");
			jsBuffer.append("            mandatory?'"+ tag.getTagMessage("areYouSureRevokeMandatory") + "':'" + tag.getTagMessage("areYouSureRevoke") + "',\n");
			jsBuffer.append("            function(btn) {\n");
			jsBuffer.append("                if (btn == 'yes') {\n");
			jsBuffer.append("                    revokeconsentfunc({consentID: consentID});\n");
			jsBuffer.append("                }\n");
			jsBuffer.append("            });\n");
			jsBuffer.append("}\n");
			jsBuffer.append("triggerDontGrantConsent = function(consentID,mandatory) {\n");
			jsBuffer.append("    Ext.MessageBox.confirm(\n");
			jsBuffer.append("            '"+tag.getTagMessage("dontGrantConsent")+"',\n");
			jsBuffer.append("            mandatory?'"+ tag.getTagMessage("areYouSureDontGrantMandatory") + "':'" + tag.getTagMessage("areYouSureDontGrant") + "',\n");
			jsBuffer.append("            function(btn) {\n");
			jsBuffer.append("                if (btn == 'yes') {\n");
			jsBuffer.append("                    dontgrantconsentfunc({consentID: consentID});\n");
			jsBuffer.append("                }\n");
			jsBuffer.append("            });\n");
			jsBuffer.append("}\n");
			jsBuffer.append("triggerGrantConsentNoUpload = function(consentID) {\n");
			jsBuffer.append("    Ext.MessageBox.confirm(\n");
			jsBuffer.append("            '"+tag.getTagMessage("grantConsent")+"',\n");
			jsBuffer.append("            '" + tag.getTagMessage("areYouSureGrantConsent") + "',\n");
			jsBuffer.append("            function(btn) {\n");
			jsBuffer.append("                if (btn == 'yes') {\n");
			jsBuffer.append("                    grantconsentnouploadfunc({consentID: consentID});\n");
			jsBuffer.append("                }\n");
			jsBuffer.append("            });\n");
			jsBuffer.append("}\n");
			// Granting with proof does not call an AJAX request directly. It writes the consent ID
			// into the hidden field and opens the dialog, whose form submission carries the
			// uploaded file.
			jsBuffer.append("triggerGrantConsent = function(consentID) {\n");
			jsBuffer.append("    var form = document.forms.grantConsent;\n");    				
    		jsBuffer.append("    form.consentID.value = consentID;\n");
			jsBuffer.append("    funcgrantConsentDialog();\n");
			jsBuffer.append("}\n");

			tag.getContributions().addContribution(new JavaScriptDocumentContribution(ScriptletScope.ON_LOAD, jsBuffer.toString()).setUniqueID("consentGrantAndRevokeFunctions"));
			// The flag is set only after every shared contribution has been added, so later calls
			// for other consents on the page render only their own block.
			tag.getScratchPad().put(USER_CONSENT_COMMON_UI_PRESENT_ON_PAGE, Boolean.TRUE);
		}

		// Icon and description stay null for record states that none of the branches below match.
		// Then no image and no bold state line are written, though the date details still are.
		String consentStateDesc    = null;
		String consentStateDetails = null;
		String consentStateIcon    = null;
		if (userDataConsent != null) {
			if (UserConsentStates.isPending(userDataConsent)) {
				consentStateDesc    = messages.get("consentPending");
				consentStateIcon    = "popup_warning.png";
			} else if (UserConsentStates.isActive(userDataConsent)) {
				consentStateDesc    = messages.get("consentActive");
				consentStateIcon    = "positive.png";
			} else if ("R".equals(userDataConsent.getState())) {
				consentStateDesc = messages.get("consentRevoked");
				consentStateIcon   = "negative.png";
			} 
		
			// The given date is always listed when a record exists. For example, a confirmed
			// record renders as the given date followed by two spaces and the confirmed date in
			// gray italics within parentheses.
			consentStateDetails =
					messages.get("dateGiven") + ": " + DateUtils.simpleDateTimeToString(userDataConsent.getDateGiven());
			if(userDataConsent.getDateConfirmed()!=null) {
				consentStateDetails+="  <i><span class=\"gray\">(" + messages.get("dateConfirmed") + ": " + DateUtils.simpleDateTimeToString(userDataConsent.getDateConfirmed()) + ")</span></i>";
			}
			if (userDataConsent.getDateRevoked()!=null) {
				consentStateDetails = consentStateDetails + "<br/>" + 
						messages.get("dateRevoked")+ ": " + DateUtils.simpleDateTimeToString(userDataConsent.getDateRevoked());
			}	
			// The proof document is authorised for the current session before its link is written,
			// so the listener URL with the docID parameter can serve the download.
			if (userDataConsent.getProofDocumentId() != null) {
				documentRepository.authorizeDocumentForCurrentSession(context.getSession(), userDataConsent.getProofDocumentId());
				String url = new StringBuilder()
						.append(AbstractDIFTag.getHttpControllerConfig().getListenerDocName())
						.append("?")
						.append("docID")
						.append("=")
						.append(userDataConsent.getProofDocumentId()).toString();
				consentStateDetails = consentStateDetails + 
						"<br/>" 	+ messages.get("documentProof") + ": "+
						"<a href=\"" + url+ "\">" + messages.get("download")+"</a>";
			}
			if (dataConsentReview != null) {
				consentStateDetails = consentStateDetails + "<br/><span class=\"gray\">" + 
						messages.get("consentLastReviewedOn") + " " + DateUtils.simpleDateTimeToString(dataConsentReview.getLastReviewDate())+"</span>";
			}
		} else {
			// Without a record, an existing review means the user reviewed the consent without
			// granting it, shown with the negative icon. With neither record nor review, the
			// question icon marks a consent never reviewed.
			if (dataConsentReview != null) {
				consentStateDesc = messages.get("consentLastReviewedOn") + " " + DateUtils.simpleDateTimeToString(dataConsentReview.getLastReviewDate());
				consentStateIcon = "negative.png";
			} else {
				consentStateDesc = messages.get("consentNotReviewed");	
				consentStateIcon = "popup_question.png";
			}
		}

		if (!isThisARefreshRequest) {
			// The outer div's ID carries the consent ID so a later refresh response, which leaves
			// out this wrapper, has a target for its inner content.
			buffer.append("<div id=\"userConsentReviewContainerDiv" + consent.getId() + "\">");
		}
		if (StringUtils.isNotBlank(consentStateIcon)) {
			// The image ID consentImgID plus the consent ID is the anchor the info tip at the end
			// of this method attaches to.
			buffer.append("<img id=\"consentImgID"+consent.getId().toString()+"\" align=\"left\" width=\"46\" src=\"img/" + consentStateIcon + "\" alt=\""+consentStateDesc+"\" class=\"marginright10\"/>");
		}	
		buffer.append("<div class=\"userConsentReview\">");
		buffer.append("<a href=\"#consent" + consent.getId().toString() + "Anchor\"></a>");
	    buffer.append("  <h3>"+translation.getTitle()+"</h3>");
	    if (StringUtils.isNotBlank(translation.getDescription())) {
			// The only-so-big wrapper is the element handled by the show-more feature contributed
			// at the end of this method.
			buffer.append("  <div class=\"only-so-big\">");
			buffer.append("    <p>"+translation.getDescription()+"</p>");
			buffer.append("  </div>");
	    }
		// The template document is authorised for the session the same way as the proof document,
		// then linked through the listener URL.
		if (consent.getTemplateDocumentId() != null) {
			documentRepository.authorizeDocumentForCurrentSession(context.getSession(), consent.getTemplateDocumentId());
			String url = new StringBuilder()
					.append(AbstractDIFTag.getHttpControllerConfig().getListenerDocName())
					.append("?")
					.append("docID")
					.append("=")
					.append(consent.getTemplateDocumentId()).toString();
			buffer.append("<div>" + messages.get("templateProof") + ": "+
					"<a href=\"" + url+ "\">" + messages.get("download")+"</a></div>");
		}
	    if (StringUtils.isNotBlank(consentStateDesc)) {
	    	buffer.append("  <p><b>"+consentStateDesc+"</b></p>");
	    }
	    if (StringUtils.isNotBlank(consentStateDetails)) {
	    	buffer.append("  <p>"+consentStateDetails+"</p>");
	    }
	    // For a mandatory consent the warning appears when a record exists in any state other than
	    // ACTIVE, or when there is no record but a review exists. Example: a mandatory consent
	    // with a pending record shows the warning.
	    if (consent.isIsMandatory()) {
	    	boolean hasDenied = (userDataConsent != null && !UserConsentStates.ACTIVE.equals(userDataConsent.getState()));
	    	hasDenied = hasDenied || (userDataConsent == null && dataConsentReview != null);
	    	if (hasDenied) {
		    	buffer.append("<br/><div class=\"warnArea\">"+messages.get("areYouSureDontGrantMandatory")+"</div>");	    		
	    	}
	    }

		// An active record yields only a revoke link. Otherwise a grant link is offered, and a
		// don't-grant link is added only when there is neither a record nor a review. Example: a
		// revoked record gets the grant link alone.
		List<ActionItemObject> actions = new ArrayList<ActionItemObject>();
		if (userDataConsent!=null && UserConsentStates.isActive(userDataConsent)) {
			ActionItemObject action;
			// Add a revoke link
			action = new ActionItemObject(tag, ActionItemType.NO.name(),  "revokeLink"+consent.getId().toString(), messages.get("revokeConsent"), messages.get("revokeConsent"));
		    action.setJavascript("triggerRevokeConsent('"+consent.getId().toString()+"',"+(consent.isIsMandatory()? "true" : "false") + ");");
		    actions.add(action);
		} else {
			// Add a grant link
			ActionItemObject action = new ActionItemObject(tag, ActionItemType.YES.name(), "grantLink"+consent.getId().toString(), messages.get("grantConsent"), messages.get("grantConsent"));
			// Consents that require proof route the grant through the upload dialog. The rest
			// confirm and call the no-upload AJAX request directly.
			if (consent.isIsMustUploadProof()) {
  			    action.setJavascript("triggerGrantConsent('"+consent.getId().toString()+"');");      					   			    				
			} else {
  			    action.setJavascript("triggerGrantConsentNoUpload('"+consent.getId().toString()+"');");      					   			    				
			}

			actions.add(action);
			// If the user has never reviewed the consent add a don't grant consent link
			if (userDataConsent == null && dataConsentReview == null) {
				action = new ActionItemObject(tag, ActionItemType.NO.name(), "dontGrantLink"+consent.getId().toString(), messages.get("dontGrantConsent"), messages.get("dontGrantConsent"));
			    action.setJavascript("triggerDontGrantConsent('"+consent.getId().toString()+"',"+(consent.isIsMandatory()? "true" : "false") + ");");
			    actions.add(action);
			}
		}
		if (!actions.isEmpty()) {
			buffer.append(AbstractDIFTag.getWebUIHTMLGenerator().getActions(tag, "padding10", "left", false, actions));
		}
		// Closes the userConsentReview div. The outer container div is closed only when it was
		// opened, on non-refresh requests.
		buffer.append("</div>");
		if (!isThisARefreshRequest) {
			buffer.append("</div>");
		}
		// Both contributions are added on every call, refresh or not. The info tip shows the state
		// description on the consent's image ID.
		tag.getContributions().addContributions(tag.getWebUIJavascriptAPI().getAPIImpl().getShowMoreFeature(tag));
		tag.getContributions().addContributions(tag.getWebUIJavascriptAPI().getAPIImpl().
				getInfoTip(tag, "consentImgID"+consent.getId().toString(), consentStateDesc, "bottom", false));
		return buffer.toString();
	}

	/**
	 * Returns the user's latest record for the consent: the query filters by consent ID and user
	 * ID and sorts by id descending before taking a single value. The first result, null included,
	 * is cached by consent ID.
	 */
	private UserDataConsent getUserDataConsent(DataConsent consent) throws DataSetException {
		UserDataConsent 	userDataConsent = null;
		if (!userDataConsentCache.containsKey(consent.getId())) {
			userDataConsent = rgpdDB.getUserDataConsentDataSet()
                           			.query()
                           			.equals(UserDataConsent.FK().dataConsent().ID(),          consent.getId().toString())
                           			.equals(UserDataConsent.FK().dataConsentUser().USERID(),  userID)
                           			.sortBy("id", SortMode.DESCENDING)
			                         .singleValue();
			userDataConsentCache.put(consent.getId(), userDataConsent);
		} else {
			userDataConsent = userDataConsentCache.get(consent.getId());	
		}
		return userDataConsent;
	}

	/**
	 * Returns the user's latest review of the consent using the same filters, descending id sort
	 * and per-consent caching as getUserDataConsent, but over the review dataset.
	 */
	private DataConsentReview getUserDataConsentReview(DataConsent consent) throws DataSetException {
		DataConsentReview 	userDataConsentReview = null;
		if (!userDataConsentReviewCache.containsKey(consent.getId())) {
			userDataConsentReview = rgpdDB.getDataConsentReviewDataSet()
                          			.query()
                          			.equals(DataConsentReview.FK().dataConsent().ID(),          consent.getId().toString())
                          			.equals(DataConsentReview.FK().dataConsentUser().USERID(),  userID)
                          			.sortBy("id", SortMode.DESCENDING)
                        			.singleValue();
			userDataConsentReviewCache.put(consent.getId(), userDataConsentReview);
		} else {
			userDataConsentReview = userDataConsentReviewCache.get(consent.getId());	
		}
		return userDataConsentReview;
	}
}
