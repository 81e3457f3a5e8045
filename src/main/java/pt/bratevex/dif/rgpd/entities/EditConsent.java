/*
 * Backs the editconsent form: execute loads a stored DataConsent by id into the form fields,
 * getProfiles fills the profile combo box with the cached groups plus an all-groups placeholder,
 * and submit writes the form back to the consent record. The placeholder ID EMPTY_ID links the
 * three: execute shows a consent with no profile as the placeholder, and submit turns the
 * placeholder back into a null profile. On submit the template document is first added to or
 * deleted from the document repository, then the consent stores its id, and a successful save
 * redirects to manageconsents.
 */
package pt.bratevex.dif.rgpd.entities;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.DIFGroupImpl;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.parameter.InjectParameterErrors;
import pt.bratevex.dif.dem.annotations.parameter.Parameter;
import pt.bratevex.dif.dem.annotations.parameter.Rule;
import pt.bratevex.dif.dem.annotations.presentation.OnAJAX;
import pt.bratevex.dif.dem.annotations.presentation.OnSubmit;
import pt.bratevex.dif.dem.annotations.stage.Context;
import pt.bratevex.dif.dem.annotations.stage.Execute;
import pt.bratevex.dif.dem.annotations.stage.InjectMessages;
import pt.bratevex.dif.dem.annotations.stage.View;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterErrors;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.JSONResponseComboBox;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDInvalidConsentException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.identity.GroupBean;
import pt.bratevex.dif.utils.identity.IdentityManagerCache;
import pt.bratevex.utils.common.StringUtils;

/**
 * Edit the definition of a {@link DataConsent}.
 */
@StageDefinition(id = "editconsent", name = "Edit consent", service = "rgpdservice")
@View(target = "rgpd/editConsent.jsp")
public class EditConsent {

	/**
	 * Placeholder profile ID that means no specific profile; it is offered as the all-groups
	 * option and submit never stores it on a consent.
	 */
	private static String			EMPTY_ID				= "-1|empty";

	@Context
	protected IDIFContext			context;

	@Inject
	protected IDocumentRepositoryManager	documentRepositoryManager;

	@InjectParameterErrors
	protected ParameterErrors		errors;

	@Parameter(constraints = "maxsize=255", linkToForm = "editconsent")
	protected String				formBusinessID;

	@Parameter(linkToForm = "editconsent")
	protected String				formDescription;

	@Parameter(linkToForm = "editconsent")
	protected Boolean				formIsEnabled;

	@Parameter(linkToForm = "editconsent")
	protected Boolean				formIsMandatory;

	@Parameter(linkToForm = "editconsent")
	protected Boolean				formIsMustConfirmByemail;

	/**
	 * The dependent rule ties this checkbox to formTemplateDocumentId; submit discards the errors
	 * for this parameter when the checkbox is off.
	 */
	@Parameter(linkToForm = "editconsent")
	@Rule(ruleId = "dependent", parameters = "formTemplateDocumentId")
	protected Boolean				formIsMustUploadProof;

	@Parameter(linkToForm = "editconsent")
	protected Boolean				formIsProtected;

	@Parameter(constraints = "required", linkToForm = "editconsent")
	protected String				formProfileId;

	@Parameter(linkToForm = "editconsent")
	protected DocumentRepositoryEntry	formTemplateDocumentId;

	@Parameter(constraints = "required,maxsize=1000", linkToForm = "editconsent")
	protected String				formTitle;

	/**
	 * Required identifier of the consent being edited; execute and submit both look the record up
	 * by its string form.
	 */
	@Parameter(constraints = "required", linkToForm = "editconsent")
	protected Long					id;

	@Inject
	protected IIdentityManager		identityManager;

	@Inject
	protected IRGPDService			rgpd;

	@InjectMessages
	protected Map<String, String>	stageMessages;

	/**
	 * Default constructor
	 */
	public EditConsent() {

	}

	@Execute
	public void execute() throws DataSetException, DocumentRepositoryException {

		// A missing id, or one with no stored consent, leaves every form field as it was bound
		// from the request.
		DataConsent dataConsent = null;
		if (id != null) {
			dataConsent = rgpd.getDataConsentDataSet().get(id.toString());
		}

		if (dataConsent != null) {

			formBusinessID = dataConsent.getBusinessId();
			// A consent without a profile is shown as the EMPTY_ID placeholder, which matches the
			// first option returned by getProfiles.
			formProfileId = StringUtils.nvl(dataConsent.getProfileId(), EMPTY_ID);
			formDescription = dataConsent.getDescription();
			formTitle = dataConsent.getTitle();
			formIsEnabled = dataConsent.isIsEnabled();
			formIsMandatory = dataConsent.isIsMandatory();
			formIsMustConfirmByemail = dataConsent.isIsMustConfirmBymail();
			formIsMustUploadProof = dataConsent.isIsMustUploadProof();
			formIsProtected = dataConsent.isIsProtected();
			if (dataConsent.getTemplateDocumentId() != null) {
				// Resolves the stored document id into a repository entry so the form can show the
				// current template.
				formTemplateDocumentId = documentRepositoryManager.getDocument(dataConsent.getTemplateDocumentId());
			} else {
				formTemplateDocumentId = null;
			}
		}
	}

	@OnAJAX(value = "profiles")
	public IJSONResponse getProfiles() throws IdentityManagerException, DataSetException {

		JSONResponseComboBox response = new JSONResponseComboBox();

		// The cached groups are copied into a new list so inserting the placeholder does not
		// modify the list the cache returns.
		List<GroupBean> options = new ArrayList<>(IdentityManagerCache.getGroupsCache(false).getData());
		DIFGroupImpl fakeGroup = new DIFGroupImpl();
		fakeGroup.setID(EMPTY_ID);
		fakeGroup.setName(stageMessages.get("allGroupsName"));
		// The placeholder goes first, for example cached groups A and B give the options all
		// groups, A, B; its label comes from the allGroupsName stage message.
		options.add(0, new GroupBean(fakeGroup));

		// Each option takes its value from group.ID and its label from group.name on the
		// GroupBean.
		response.setRecords(options, "group.ID", "group.name");

		return response;
	}

	@OnSubmit("editconsent")
	public void submit() throws DataSetException, DocumentRepositoryException {

		// With proof upload off, any template document is dropped and this parameter's errors,
		// such as those from its dependent rule, are discarded so the form can still be saved.
		if (formIsMustUploadProof == false) {
			formTemplateDocumentId = null;
			errors.discardErrors("formismustuploadproof");
		}

		// Nothing is saved while any other parameter error remains.
		if (!errors.hasErrors()) {
			DataConsent dataConsent = rgpd.getDataConsentDataSet().get(id.toString());
			// An id with no stored consent, such as one deleted meanwhile, is reported on the id.
			if (dataConsent == null) {
				errors.addParameterError("id", new RGPDInvalidConsentException(id.toString()).getUserFriendlyMessage(context.getLanguage()));
				return;
			}
			// The all-groups placeholder is stored as a null profile.
			dataConsent.setProfileId(EMPTY_ID.equals(formProfileId) ? null : formProfileId);
			dataConsent.setDescription(formDescription);
			dataConsent.setTitle(formTitle);
			dataConsent.setIsEnabled(formIsEnabled);
			dataConsent.setIsMandatory(formIsMandatory);
			dataConsent.setIsMustConfirmBymail(formIsMustConfirmByemail);
			dataConsent.setIsMustUploadProof(formIsMustUploadProof);

			if (formIsMustUploadProof && formTemplateDocumentId != null) {
				// A delete request on an already stored document removes it from the repository
				// and unlinks it; the next branch then sees null and does nothing.
				if (formTemplateDocumentId.isDeleteRequested() && formTemplateDocumentId.getId() != null) {

					documentRepositoryManager.deleteDocument(formTemplateDocumentId.getId());
					formTemplateDocumentId = null;
					dataConsent.setTemplateDocumentId(null);
				}
				if (formTemplateDocumentId != null) {
					// An entry without an id is a new upload: it is named after its file and
					// added, and the entry returned by the repository supplies the id to link.
					if (formTemplateDocumentId.getId() == null) {
						formTemplateDocumentId.setName(formTemplateDocumentId.getFileName());
						formTemplateDocumentId = documentRepositoryManager.addDocument(formTemplateDocumentId);
					}
					dataConsent.setTemplateDocumentId(formTemplateDocumentId.getId());
				}

			} else {
				// With proof upload off or no document given, the consent keeps no template.
				dataConsent.setTemplateDocumentId(null);
			}

			// The record is written only here, after the document steps, and the user is then sent
			// back to manageconsents with a saved message.
			rgpd.getDataConsentDataSet().update(dataConsent);
			context.addResultMessage("info", stageMessages.get("savedTitle"), stageMessages.get("saved"), true);
			context.redirectTo("manageconsents");
		}
	}

}
