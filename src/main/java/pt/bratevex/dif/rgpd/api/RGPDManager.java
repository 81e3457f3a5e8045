/*
 * Keeps consent definitions, per-user consent grants, reviews and revocations for one RGPD
 * configuration, reading and writing them through the IRGPDService datasets. A single lazily built
 * instance gathers consent definitions from every IRGPDApplicationSpecific contribution when it
 * starts, and a background job keeps an in-memory map from business IDs to user IDs up to date.
 * The giveConsent, revokeConsent and validateUserConsent flows take a consent user record, either
 * passed in or resolved by getOrCreateDataConsentUser, and move its UserDataConsent rows between
 * pending, active and revoked states. Consents that need mail confirmation carry an encrypted,
 * HTML-escaped record ID in the mailed link, which decodeValidationCode turns back into the ID.
 * hasUserValidConsents checks a logged session against all enabled consents and caches a positive
 * answer in the session.
 */
package pt.bratevex.dif.rgpd.api;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentReview;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentTrans;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.persistentactions.pool.mail.MailPersistentPool;
import pt.bratevex.dif.presentation.views.jsp.taglibs.TagLibUtils;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDCannotDetermineUserEmail;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDConsentRequiresProofException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDDisabledConsentException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDInvalidConsentException;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDInvalidUserConsentException;
import pt.bratevex.dif.rgpd.utils.RGPDUtils;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.dif.utils.http.HttpUtils;
import pt.bratevex.dif.utils.jobs.RecurrentJob;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.mail.MailAction;
import pt.bratevex.dif.utils.mail.MailType;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.crypto.IEncryptor;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.crypto.impl.EncryptorBase64Impl;

/**
 * Manages the RGPD interactions to grant, revoke an RGPD user consent.
 *
 */
public class RGPDManager {

	/**
	 * Builds a fresh business ID to user ID map from DataConsentUser records streamed by
	 * Query.processList. refreshUserBusinessIDMapping creates a new processor on every refresh, so
	 * each map is built from scratch and is never reused.
	 */
	private class MappingsProcessor implements IListProcessor<DataConsentUser> {

		/**
		 * Keyed by the record's business ID and holding its user ID. The map is handed over as it
		 * stands by getMappings, so whoever holds it afterwards sees the same instance.
		 */
		private Map<String, String> mappings;

		public MappingsProcessor() {

			mappings = new HashMap<String, String>();

		}

		/**
		 * Asks the dataset layer for pages of 100 records, so a large consent user table is read
		 * in chunks rather than all at once.
		 */
		@Override
		public Integer getFetchPageSize() {

			return 100;

		}

		public Map<String, String> getMappings() {

			return mappings;

		}

		/**
		 * Records stay as DataConsentUser beans instead of being turned into object arrays, which
		 * is why processRecord can cast each record straight to DataConsentUser.
		 */
		@Override
		public boolean needsToConvertBeansToObjectArray() {

			return false;

		}

		/**
		 * Every record of the page goes through processRecord, so both entry points fill the same
		 * map the same way.
		 */
		@Override
		public void processAllRecords(List<?> records) throws Exception {

			for (Object record : records) {
				processRecord(record);
			}

		}

		@Override
		public void processRecord(Object record) throws Exception {

			// The cast only holds because the query that feeds this processor is over the
			// DataConsentUser dataset.
			DataConsentUser dataConsentUser = (DataConsentUser) record;

			// If two records share a business ID, the one processed later wins. A record with no
			// business ID is stored under a null key, which HashMap accepts, and a lookup with
			// null never reaches it because getUserIDForBusinessID returns early on null.
			this.mappings
					.put(dataConsentUser.getBusinessId(), dataConsentUser.getUserId());

		}

	}

	/**
	 * Session attribute name. Its value is "OK" only after a full positive check in
	 * hasUserValidConsents, and invalidateValidConsentsSessionCache sets it to null to force the
	 * next full check.
	 */
	private final static String					HAS_CONSENTS_VALID				= "userHasConsentsValid";

	/**
	 * Set and read only under the class lock held by getInstance.
	 */
	private static RGPDManager					instance;

	/**
	 * Seed shared by encodeValidationCode and decodeValidationCode. Both must use the same value,
	 * or codes already mailed could no longer be decoded after it changed.
	 */
	private final static String					SECURITY_SEED					= "<rgpd-security-seed>";

	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final Long					USER_MAPPING_REFRESH_INTERVAL	= 10 * 60 * 1000L;

	/**
	 * Instantiate an existent manager
	 * 
	 * @return
	 * @throws RGPDException
	 */
	public static synchronized RGPDManager getInstance() throws RGPDException {

		if (instance == null) {
			// The instance is published before initialize runs because initialize passes
			// RGPDManager.instance to each declareConsents call. Assigning it afterwards would
			// hand those contributions null.
			instance = new RGPDManager();
			try {
				instance.initialize();
			} catch (RGPDException e) {
				// A failed initialization leaves no half-initialized manager: the next call retries it
				instance = null;
				// The caller gets the original RGPDException, and because instance is null again,
				// the next getInstance call builds and initializes a new manager.
				throw e;
			}
		}

		return instance;

	}

	/**
	 * Used only by hasUserValidConsents to check whether the logged user belongs to a consent's
	 * profile group.
	 */
	private IIdentityManager					identityManager;

	/**
	 * Null until first needed or until the background job first runs. The refresh replaces the
	 * whole reference, and all readers and writers are synchronized methods on this manager, so no
	 * one sees a map while it is being built.
	 */
	private Map<String, String>					usersWithConsentsBusinessIDMapping	= null;

	/**
	 * Resolved once in the constructor. Some methods below look the same interface up again in the
	 * registry on every call instead of using this field.
	 */
	private IRGPDApplicationBehaviour			rgpdAppSpecificBehavior;

	/**
	 * Source of every dataset this manager queries, inserts into and updates.
	 */
	private IRGPDService						rgpdDB;

	private RGPDManager() {

		// All three collaborators come from the IoC registry, so the registry must already hold
		// these implementations before getInstance is first called.
		this.rgpdDB = DIFIoCRegistry.getRegistry().getImplementation(
				IRGPDService.class);

		this.identityManager = DIFIoCRegistry.getRegistry().getImplementation(
				IIdentityManager.class);
		this.rgpdAppSpecificBehavior = DIFIoCRegistry.getRegistry().getImplementation(
				IRGPDApplicationBehaviour.class);

		// Start the _cache_ for BusinessID mappings
		RecurrentJob refreshJob = new RecurrentJob() {

			// Each run rebuilds the whole mapping from the database, dropping entries that
			// refreshUserBusinessIDBinding added in memory in the meantime, unless a stored record
			// also backs them.
			@Override
			protected boolean executeEachTime() throws Exception {

				refreshUserBusinessIDMapping();

				return true;

			}

			@Override
			protected Long getDefaultRunIntervalInSeconds() {

				// The constant is in milliseconds while this method wants seconds: 600000 / 1000 =
				// 600 seconds between refreshes.
				return USER_MAPPING_REFRESH_INTERVAL / 1000;

			}

		};

		// The job is started from the constructor, before initialize has run, so it runs whether
		// or not initialization later succeeds.
		refreshJob.start();

	}

	/**
	 * Add a new consent definition.
	 * 
	 * As consents are needed to be defined each time the application starts, if the consent does not exists in the DB,
	 * the consent is created. It it exists, nothing will be performed.
	 * 
	 * @param consentDef
	 *            the consent do define
	 * @throws IOException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 * 
	 */
	public void addConsentDefinition(ConsentDefinition consentDef) throws DataSetException, IOException,
			DocumentRepositoryException {

		// Check if this consent already exists (same business ID)
		DataConsent consentInDB = rgpdDB.getDataConsentDataSet().query()
				.equals("configId", RGPDConfiguration.getInstance().getConfigurationID())
				.equals("businessId", consentDef.getBusinessId()).singleValue();

		// Only if not exists we create a new one
		if (consentInDB == null) {

			// Create a new consent in DB
			consentInDB = new DataConsent();

			consentInDB.setConfigId(RGPDConfiguration.getInstance().getConfigurationID());
			consentInDB.setBusinessId(consentDef.getBusinessId());
			consentInDB.setDescription(consentDef.getDescription());
			consentInDB.setIsEnabled(consentDef.isEnabled());
			consentInDB.setIsMandatory(consentDef.isMandatory());
			consentInDB.setIsMustConfirmBymail(consentDef.isMustConfirmBymail());
			consentInDB.setIsMustUploadProof(consentDef.isMustUploadProof());
			// Consents declared from code are always stored as protected, whatever the
			// ConsentDefinition holds.
			consentInDB.setIsProtected(true);
			consentInDB.setProfileId(consentDef.getProfileId());
			consentInDB.setTitle(consentDef.getTitle());

			// Create the master template for the consent (if informed)
			if (StringUtils.isNotBlank(consentDef.getTemplatePath())) {

				// The template is read through TemplateUtils and stored as a repository document,
				// and the consent keeps only the document ID.
				IDocumentRepositoryManager repositoryManager = DIFIoCRegistry.getRegistry().getImplementation(
						IDocumentRepositoryManager.class);
				DocumentRepositoryEntry document = new DocumentRepositoryEntry();
				document.setCreatorID(null);
				document.setCreationDate(new Date());
				// File name and MIME type are fixed, so any template path is stored as a PDF named
				// template.pdf.
				document.setFileName("template.pdf");
				document.setName("Template for consent: " + consentDef.getTitle());
				document.setMimeType("pdf");
				// try-with-resources closes the template stream even if reading it fails.
				// IOException from the read propagates, and the consent is not inserted because
				// the insert comes later.
				try (InputStream template = TemplateUtils.getTemplateStream(consentDef.getTemplatePath())) {
					document.setBytes(IOUtils.toByteArray(template));
				}
				// The returned entry carries the repository ID, which is copied into the consent
				// before the consent is inserted.
				document = repositoryManager.addDocument(document);
				consentInDB.setTemplateDocumentId(document.getId());

			}

			// Save the new consent
			consentInDB = rgpdDB.getDataConsentDataSet().insert(consentInDB);

			// Save all the consent translations
			for (String language : consentDef.getTranslationLanguages()) {

				// Translations are written only after the consent insert has returned the stored
				// record, so each translation's foreign key refers to a saved consent. A
				// definition that already existed gets no new translations, because this whole
				// block is skipped.
				TranslationData translation = consentDef.getTranslation(language);

				DataConsentTrans translationInDB = new DataConsentTrans();
				// The consent returned by insert is used, not the object built above, so the link
				// refers to the stored row.
				translationInDB.setDataConsent(consentInDB);
				translationInDB.setLanguageId(language);
				translationInDB.setTitle(translation.getTitle());
				translationInDB.setDescription(translation.getDescription());

				rgpdDB.getDataConsentTransDataSet().insert(translationInDB);

			}

		}

	}

	/**
	 * Decodes a code grabbed from RGPD validation procedure
	 * 
	 * @param code
	 * @return
	 * @throws CryptoException
	 */
	public String decodeValidationCode(String code) throws CryptoException {

		// A new encryptor is built on each call and seeded with the shared seed, so no encryptor
		// state is kept between calls.
		IEncryptor encryptor = new EncryptorBase64Impl();
		encryptor.setSeed(SECURITY_SEED);

		// Steps run in the reverse order of encodeValidationCode: HTML entities are unescaped
		// first and the result is decrypted. Decrypting the escaped text would fail whenever
		// escaping had changed a character.
		return encryptor.decrypt(StringEscapeUtils.unescapeHtml(code));

	}

	/**
	 * Personal data deletion is requested for a specific user ID.
	 * 
	 * Each app that extends this interface will take care of its personal data deletion request.
	 * 
	 * @param userID
	 * @return
	 */
	public List<ActionResult> deletePersonalData(String userID) {

		// Results are gathered from every registered IRGPDApplicationSpecific in registry order.
		// With no contributions the list is empty.
		List<ActionResult> results = new ArrayList<ActionResult>();

		// Iterate through all RGPD extensions deleting personal data
		for (IRGPDApplicationSpecific appSpecific : DIFIoCRegistry.getRegistry().getImplementations(
				IRGPDApplicationSpecific.class)) {

			// Each contribution handles its own data, and one that throws stops the loop, so later
			// contributions are not asked.
			ActionResult result = appSpecific.deletePersonalData(userID);

			// A contribution with nothing to report returns null and is left out, so the list may
			// have fewer entries than there are contributions.
			if (result != null) {
				results.add(result);
			}

		}

		return results;

	}

	/**
	 * Generates and encoded string to be used for validation, following the mail sent from RGPD system
	 * 
	 * @param code
	 * @return
	 * @throws CryptoException
	 */
	public String encodeValidationCode(String code) throws CryptoException {

		IEncryptor encryptor = new EncryptorBase64Impl();
		encryptor.setSeed(SECURITY_SEED);

		// Encrypted output is HTML-escaped so that it can sit inside the mailed validation link.
		// decodeValidationCode undoes the escaping before decrypting.
		return StringEscapeUtils.escapeHtml(encryptor.encrypt(code));

	}

	/**
	 * Get the application specific business ID for the informed user ID
	 * 
	 * @param userID
	 * @return
	 * @throws RGPDException
	 */
	public String getAppSpecificBusinessIDForUserID(String userID) throws RGPDException {

		// The behaviour is looked up in the registry on every call rather than taken from
		// rgpdAppSpecificBehavior. The mapping rule is left entirely to the application.
		IRGPDApplicationBehaviour rgpdAppBehaviour = DIFIoCRegistry.getRegistry().getImplementation(
				IRGPDApplicationBehaviour.class);

		return rgpdAppBehaviour.getUserBusinessID(userID);

	}

	/**
	 * Get the Business name for the business user ID of a consent giving user
	 * 
	 * @param businessUserID
	 * @return
	 * @throws RGPDException
	 * @throws DataSetException
	 */
	public String getAppSpecificBusinessNameForBusinessUserID(String businessUserID) throws RGPDException, DataSetException {

		// Blank or null input short-circuits to null without touching the business users dataset.
		if (StringUtils.isBlank(businessUserID)) {
			return null;
		}

		// The business user record is fetched by its ID, and the field to read is named by the
		// application behaviour, so the value returned depends on getBusinessUsersNameField.
		return this.rgpdAppSpecificBehavior.getBusinessUsersDataSet().get(
				businessUserID).getAttributeAsString(
				this.rgpdAppSpecificBehavior.getBusinessUsersNameField());

	}

	/**
	 * Obtain the consent translation for a language.
	 * 
	 * 
	 * @param dataConsent
	 *            the consent object in DB
	 * @param language
	 *            the language
	 * @return a TranslationData
	 * @throws DataSetException
	 * @throws RGPDInvalidConsentException
	 *             if the consent is null
	 */
	public TranslationData getConsentTranslation(DataConsent dataConsent, String language) throws RGPDInvalidConsentException, DataSetException {

		// A null consent is rejected with an exception that names no consent, since there is no
		// business ID to report.
		if (dataConsent == null) {
			throw new RGPDInvalidConsentException("");
		}

		// Looks for the translation row whose consent belongs to the current configuration, has
		// this consent's ID and matches the language exactly.
		DataConsentTrans translation = this.rgpdDB.getDataConsentTransDataSet().query().equals(
				DataConsentTrans.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				DataConsentTrans.FK().dataConsent().ID(),
				dataConsent.getId().toString()).equals("languageId", language).singleValue();

		// No translation is available. Provide the default one
		if (translation == null) {
			// With no row for the language, the consent's own title and description are returned,
			// so callers always get a TranslationData and never null.
			return new TranslationData(dataConsent.getTitle(), dataConsent.getDescription());
		}

		return new TranslationData(translation.getTitle(), translation.getDescription());

	}

	/**
	 * Obtain the consent translation for a language, based on the consent business ID.
	 * 
	 * @param consentBusinessID
	 *            the consent ID in the business model
	 * @param language
	 *            the language
	 * @return a TranslationData
	 * @throws DataSetException
	 * @throws RGPDInvalidConsentException
	 *             if no consent is found matching the informed business ID
	 */
	public TranslationData getConsentTranslation(String consentBusinessID, String language) throws DataSetException, RGPDInvalidConsentException {

		// Resolves the business ID within the current configuration only, so the same business ID
		// under another configuration is not found.
		DataConsent dataConsent = getDataConsent(consentBusinessID);

		// Unlike the DataConsent overload, the exception here carries the business ID that matched
		// nothing.
		if (dataConsent == null) {
			throw new RGPDInvalidConsentException(consentBusinessID);
		}

		return getConsentTranslation(dataConsent, language);

	}

	/**
	 * Get the consent given the database ID. null if not exists
	 * 
	 * @param consentID
	 *            the database ID
	 * @return the {@link DataConsent} with ID if found. null otherwise
	 * @throws DataSetException
	 */
	public DataConsent getDataConsent(Long consentID) throws DataSetException {

		// Looks up by database ID, with no configuration filter. A null consentID fails at
		// toString with a NullPointerException.
		return this.rgpdDB.getDataConsentDataSet().get(consentID.toString());

	}

	/**
	 * Get a consent given the DataConsent business ID
	 * 
	 * @param consentBusinessID
	 * @return
	 * @throws DataSetException
	 */
	public DataConsent getDataConsent(String consentBusinessID) throws DataSetException {

		// Filters by configuration and business ID, the same pair addConsentDefinition uses to
		// decide whether a consent already exists.
		Query<DataConsent> query = this.rgpdDB.getDataConsentDataSet().query().equals(
				"configId",
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				"businessId",
				consentBusinessID);

		return query.singleValue();

	}

	/**
	 * Obtain a {@link DataConsentUser} object for the specific user and business ids.
	 * 
	 * {@link DataConsentUser} does not exists are created and binded with the informed userID and businessID.
	 * 
	 * 
	 * Is informed, updates the BusinessID for the existent userID
	 * 
	 * 
	 * @param userID
	 * @param businessID
	 * @return
	 * @throws DataSetException
	 */
	public DataConsentUser getOrCreateDataConsentUser(String userID, String businessID) throws DataSetException {

		// Try to get an existent one first
		String configID = RGPDConfiguration.getInstance().getConfigurationID();

		// Stays null when no lookup matches and there is nothing to create, which is what the
		// caller receives when both IDs are blank.
		DataConsentUser userRecord = null;

		// A blank userID skips the user ID lookup and falls through to the business ID lookup.
		if (StringUtils.isNotBlank(userID)) {

			userRecord = rgpdDB.getDataConsentUserDataSet().query().equals(
					"configId",
					configID).equals(
					"userId",
					userID).singleValue();
		}

		// If we have one
		if (userRecord != null) {

			// User business mapping changed
			if (!StringUtils.nvl(businessID, "").equals(userRecord.getBusinessId())) {

				// Example: a record for user "u1" holding business ID "B5", called with "B7", is
				// updated to "B7". Called with a null businessID, nvl yields "", which differs
				// from "B5", so the stored business ID is cleared to null. A record whose business
				// ID is already null is updated again on every call, because "" never equals null.
				userRecord.setBusinessId(businessID);
				userRecord = rgpdDB.getDataConsentUserDataSet().update(userRecord);

			}

		} else {

			// We don't have yet a DataConsentUser record on the userID
			// Try to get an existent DataConsentUser with the businessID
			if (StringUtils.isNotBlank(businessID)) {

				// Reached only when no record matched the user ID, so a record first created from
				// a business ID alone can be claimed by the user later.
				userRecord = rgpdDB.getDataConsentUserDataSet().query().equals(
						"configId",
						configID).equals(
						"businessId",
						businessID).singleValue();

			}

			// If exists one with the business ID, bind the userID
			if (userRecord != null) {

				// The business ID record gets this userID, which may still be blank here when the
				// caller only knew the business ID.
				userRecord.setUserId(userID);
				userRecord = rgpdDB.getDataConsentUserDataSet().update(userRecord);

			} else {

				// No record exists for the userID nor the businessID. Create a new DataConsentUser record with the informed IDs
				if (StringUtils.isNotBlank(userID) || StringUtils.isNotBlank(businessID)) {

					// Reached when neither ID matched a record and at least one is not blank. When
					// both are blank nothing is inserted and null is returned.
					userRecord = new DataConsentUser();
					userRecord.setUserId(userID);
					userRecord.setBusinessId(businessID);
					userRecord.setConfigId(RGPDConfiguration.getInstance().getConfigurationID());

					userRecord = rgpdDB.getDataConsentUserDataSet().insert(userRecord);

				}

			}

		}

		// If the user communicates both identifiers we refresh the userID to/from businessID bindings
		if (userRecord != null && StringUtils.isNotBlank(userRecord.getUserId()) && StringUtils.isNotBlank(userRecord.getBusinessId())) {
			// Only records that carry both IDs are put into the in-memory map. The caller's
			// arguments are used for the binding, not the stored record's fields.
			refreshUserBusinessIDBinding(userID, businessID);
		}

		// The result is the stored record, or null when both IDs were blank.
		return userRecord;

	}

	/**
	 * Get the consent carried on the specific user definition using the consent ID
	 * 
	 * @param dataConsentUser
	 * @param consentID
	 * @return
	 * @throws DataSetException
	 */
	public UserDataConsent getUserDataConsent(DataConsentUser dataConsentUser, Long consentID) throws DataSetException {

		// Joins the consent and consent user tables so the filters can reach the consent's
		// configuration and ID and the consent user's ID. giveConsent inserts a new row each time
		// a revoked consent is granted again, so several rows can exist for one pair, and the
		// descending ID sort puts the newest first.
		Query<UserDataConsent> query = this.rgpdDB.getUserDataConsentDataSet().query().equals(
				UserDataConsent.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				UserDataConsent.FK().dataConsent().ID(),
				consentID.toString()).equals(
				UserDataConsent.FK().dataConsentUser().ID(),
				dataConsentUser.getId().toString()).addJoin(
				UserDataConsent.FK().dataConsent(),
				JoinType.NORMAL).addJoin(
				UserDataConsent.FK().dataConsentUser(),
				JoinType.NORMAL).sortBy(
				"id",
				SortMode.DESCENDING);

		return query.singleValue();

	}

	/**
	 * Get the consent carried on the specific user definition using the consent business ID
	 * 
	 * @param dataConsentUser
	 * @param consentBusinessID
	 * @return
	 * @throws DataSetException
	 */
	public UserDataConsent getUserDataConsent(DataConsentUser dataConsentUser, String consentBusinessID) throws DataSetException {

		// Same query as the Long overload, except the consent is matched by its business ID within
		// the configuration instead of its database ID.
		Query<UserDataConsent> query = this.rgpdDB.getUserDataConsentDataSet().query().equals(
				UserDataConsent.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				UserDataConsent.FK().dataConsent().BUSINESSID(),
				consentBusinessID).equals(
				UserDataConsent.FK().dataConsentUser().ID(),
				dataConsentUser.getId().toString()).addJoin(
				UserDataConsent.FK().dataConsent(),
				JoinType.NORMAL).addJoin(
				UserDataConsent.FK().dataConsentUser(),
				JoinType.NORMAL).sortBy(
				"id",
				SortMode.DESCENDING);

		return query.singleValue();

	}

	/**
	 * Get an user granted consent given the correponding {@link DataConsentUser} business ID and consent ID. null if not exists
	 * 
	 * @param userBusinessID
	 * @param consentID
	 * @return
	 * @throws DataSetException
	 */
	public UserDataConsent getUserDataConsentByBusinessID(String userBusinessID, Long consentID) throws DataSetException {

		// Same shape as getUserDataConsent, except the user side is matched on the consent user's
		// business ID rather than its record ID, so no DataConsentUser record needs to be loaded
		// first.
		Query<UserDataConsent> query = this.rgpdDB.getUserDataConsentDataSet().query().equals(
				UserDataConsent.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				UserDataConsent.FK().dataConsent().ID(),
				consentID.toString()).equals(
				UserDataConsent.FK().dataConsentUser().BUSINESSID(),
				userBusinessID).addJoin(
				UserDataConsent.FK().dataConsent(),
				JoinType.NORMAL).addJoin(
				UserDataConsent.FK().dataConsentUser(),
				JoinType.NORMAL).sortBy(
				"id",
				SortMode.DESCENDING);

		return query.singleValue();

	}

	/**
	 * Get an user granted consent given the correponding {@link DataConsentUser} DI and consent ID. null if not exists
	 * 
	 * @param userID
	 * @param consentID
	 * @return
	 * @throws DataSetException
	 */
	public UserDataConsent getUserDataConsentByUserID(String userID, Long consentID) throws DataSetException {

		// Matches the user side on the application user ID stored in DataConsentUser. A consent
		// user created from a business ID alone, with no user ID yet, is not found here.
		Query<UserDataConsent> query = this.rgpdDB.getUserDataConsentDataSet().query().equals(
				UserDataConsent.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				UserDataConsent.FK().dataConsent().ID(),
				consentID.toString()).equals(
				UserDataConsent.FK().dataConsentUser().USERID(),
				userID).addJoin(
				UserDataConsent.FK().dataConsent(),
				JoinType.NORMAL).addJoin(
				UserDataConsent.FK().dataConsentUser(),
				JoinType.NORMAL).sortBy(
				"id",
				SortMode.DESCENDING);

		return query.singleValue();

	}

	/**
	 * Get an user granted consent identified by the correponding {@link DataConsentUser} DI and the business ID of the consent. null of it does not exists
	 * 
	 * @param userID
	 * @param consentBusinessID
	 * @return
	 * @throws DataSetException
	 */
	public UserDataConsent getUserDataConsentByUserID(String userID, String consentBusinessID) throws DataSetException {

		// Combines a user ID match with a consent business ID match. The revoke and validate
		// methods by user ID and consent business ID rely on it.
		Query<UserDataConsent> query = this.rgpdDB.getUserDataConsentDataSet().query().equals(
				UserDataConsent.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				UserDataConsent.FK().dataConsent().BUSINESSID(),
				consentBusinessID).equals(
				UserDataConsent.FK().dataConsentUser().USERID(),
				userID).addJoin(
				UserDataConsent.FK().dataConsent(),
				JoinType.NORMAL).addJoin(
				UserDataConsent.FK().dataConsentUser(),
				JoinType.NORMAL).sortBy(
				"id",
				SortMode.DESCENDING);

		return query.singleValue();

	}

	/**
	 * Get the user data consent reviewed for the user identified by userID and consent identified by consentID
	 * 
	 * @param userID
	 * @param consentID
	 * @return
	 * @throws DataSetException
	 */
	public DataConsentReview getUserDataConsentReview(String userID, Long consentID) throws DataSetException {

		// Reads the review row written by reviewConsent for this user and consent, newest first if
		// more than one exists.
		Query<DataConsentReview> query = this.rgpdDB.getDataConsentReviewDataSet().query().equals(
				DataConsentReview.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				DataConsentReview.FK().dataConsent().ID(),
				consentID.toString()).equals(
				DataConsentReview.FK().dataConsentUser().USERID(),
				userID).addJoin(
				DataConsentReview.FK().dataConsent(),
				JoinType.NORMAL).addJoin(
				DataConsentReview.FK().dataConsentUser(),
				JoinType.NORMAL).sortBy(
				"id",
				SortMode.DESCENDING);

		return query.singleValue();

	}

	/**
	 * Get the user data consent reviewed for the user identified by userID and consent identified by consentBusinessID
	 * 
	 * @param userID
	 * @param consentBusinessID
	 * @return
	 * @throws DataSetException
	 */
	public DataConsentReview getUserDataConsentReview(String userID, String consentBusinessID) throws DataSetException {

		// Same as the Long overload, matching the consent by business ID within the configuration.
		Query<DataConsentReview> query = this.rgpdDB.getDataConsentReviewDataSet().query().equals(
				DataConsentReview.FK().dataConsent().CONFIGID(),
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				DataConsentReview.FK().dataConsent().BUSINESSID(),
				consentBusinessID).equals(
				DataConsentReview.FK().dataConsentUser().USERID(),
				userID).addJoin(
				DataConsentReview.FK().dataConsent(),
				JoinType.NORMAL).addJoin(
				DataConsentReview.FK().dataConsentUser(),
				JoinType.NORMAL).sortBy(
				"id",
				SortMode.DESCENDING);

		return query.singleValue();

	}

	/**
	 * Return the User ID for the informed business ID or null if not found
	 * 
	 * @param businessID
	 * @return
	 * @throws DataSetException
	 */
	public synchronized String getUserIDForBusinessID(String businessID) throws DataSetException {

		// A null business ID returns at once and does not force the map to load.
		if (businessID == null) {
			return null;
		}

		// The first lookup loads the map synchronously if the background job has not yet built it.
		// Later lookups read the cached map, which can lag the database by up to the refresh
		// interval.
		if (usersWithConsentsBusinessIDMapping == null) {
			refreshUserBusinessIDMapping();
		}

		// Returns null for business IDs with no user ID in the stored records and not yet bound in
		// memory.
		return usersWithConsentsBusinessIDMapping.get(businessID);

	}

	/**
	 * Give consent of an existent user for the specific consent to exists using file contents
	 * 
	 * @param dataConsentUser
	 *            the user data
	 * @param dataConsent
	 *            the consent data
	 * @param consentProof
	 *            the proof is consent requires it
	 * @param language
	 *            the user selected language for email notifications and confirmations
	 * 
	 * @return the result of the operation. If false if returns an RGPDException alongside with the cause.
	 * @throws IOException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public ActionResult giveConsent(DataConsentUser dataConsentUser, DataConsent dataConsent, DocumentRepositoryEntry consentProof, String language)
			throws DataSetException, RGPDException, DocumentRepositoryException, IOException {

		// The consent does not exists
		if (dataConsent == null) {
			// A missing consent is reported in the result rather than thrown, and nothing is
			// written.
			return new ActionResult(false, new RGPDInvalidConsentException(""));
		}

		// Finds the newest stored grant, if any, of this consent for this consent user. Its state
		// decides whether a new grant is made.
		UserDataConsent userDataConsent = getUserDataConsent(dataConsentUser, dataConsent.getId());

		// Stays null unless the consent needs mail confirmation. A non-null value later triggers
		// building and queueing the mail.
		MailAction validationMailToSend = null;

		// Let's see if this consent was already given
		boolean giveConsent = false;

		// No previous records for this consent. We will give consent
		if (userDataConsent == null) {

			// If the consent is disabled, it cannot be granted
			if (!dataConsent.isIsEnabled()) {
				// Checked only when creating a first grant. An existing active grant of a consent
				// that is now disabled is still reported as given below.
				return new ActionResult(false, new RGPDDisabledConsentException(dataConsent));
			}

			giveConsent = true;

		} else {

			// The consent exists and is active
			if (UserConsentStates.isActive(userDataConsent)) {

				// An active grant is not duplicated. The call succeeds with a warning text
				// instead, and nothing is written.
				String warning = "The consent '[" + dataConsent.getId() + "] " + dataConsent.getTitle() + "' was already given";

				// Let's get something to say who gave the consent in this case
				if (StringUtils.isNotBlank(dataConsentUser.getUserId())) {
					warning += " by the user '" + dataConsentUser.getUserId();
				} else {
					warning += " by the business ID '" + dataConsentUser.getBusinessId();
				}

				DIFLogger.getLogger().info(warning);
				return new ActionResult(true, warning);

			} else {

				// If exists and is pending for confirmation the consent handling go to validation
				if (UserConsentStates.PENDING.equals(userDataConsent.getState())) {
					// A pending grant is not re-created. It goes to validation with the supplied
					// proof, which activates it if its proof rule is met.
					return validateUserConsent(userDataConsent, consentProof);
				}

				// If was revoked, review disabled status
				else {

					// A disabled consent cannot be granted again
					if (!dataConsent.isIsEnabled()) {
						// A revoked grant of a disabled consent cannot be renewed. A renewal of an
						// enabled one inserts a new row and keeps the revoked row as history.
						return new ActionResult(false, new RGPDDisabledConsentException(dataConsent));
					}

					giveConsent = true;

				}

			}

		}

		if (giveConsent) {

			// Checks if the consent requires a proof for granting the consent
			if (dataConsent.isIsMustUploadProof() && consentProof == null) {
				// A required proof is checked before anything is written, so a failure here leaves
				// no new row.
				return new ActionResult(false, new RGPDConsentRequiresProofException(dataConsent));
			}

			// Record the user consent
			userDataConsent = new UserDataConsent();

			userDataConsent.setDataConsent(dataConsent);
			userDataConsent.setDataConsentUser(dataConsentUser);
			// The grant date is taken when the row is built, before any mail confirmation, and it
			// stays the same once the grant is later confirmed.
			userDataConsent.setDateGiven(new Timestamp(System.currentTimeMillis()));

			// Store the proof document, if given
			if (consentProof != null) {

				// A proof entry that has no ID yet is stored in the repository first. One that
				// already has an ID is taken as stored and is only linked.
				if (consentProof.getId() == null) {

					// Add the document on repository manager
					IDocumentRepositoryManager repositoryManager = DIFIoCRegistry.getRegistry().getImplementation(
							IDocumentRepositoryManager.class);
					consentProof = repositoryManager.addDocument(consentProof);

				}

				// The consent keeps only the repository document ID, not the document content.
				userDataConsent.setProofDocumentId(consentProof.getId());

			}

			// Checks if is active or pending confirmation (consent confirmation by mail)
			if (dataConsent.isIsMustConfirmBymail()) {

				String userEmail = null;
				// The error text is built ahead of time because two failure paths report the same
				// message: the behaviour throwing RGPDCannotDetermineUserEmail, and an e-mail that
				// comes back blank.
				String noEmailError = "The DataConsentUser '" + dataConsentUser.getId() + "' has no email and the consent '[" + dataConsent.getId()
						+ "] " + dataConsent.getTitle() + "' requires it";

				try {
					// The e-mail is resolved by the application behaviour from the consent user. A
					// failure returns before the row is inserted, so no pending grant is left.
					userEmail = DIFIoCRegistry.getRegistry().getImplementation(
							IRGPDApplicationBehaviour.class).getUserEMail(dataConsentUser);
				} catch (RGPDCannotDetermineUserEmail e) {
					return new ActionResult(false, noEmailError, e);
				}

				if (StringUtils.isBlank(userEmail)) {
					return new ActionResult(false, noEmailError);
				}

				// A mail-confirmed grant starts as pending and becomes active only through
				// validateUserConsent, for example from the mailed link.
				userDataConsent.setState(UserConsentStates.PENDING);

				validationMailToSend = new MailAction();
				validationMailToSend.setAddressTo(userEmail);

			} else {
				userDataConsent.setState(UserConsentStates.ACTIVE);
			}

			// The row is inserted before the mail is built because the validation code is derived
			// from the new row's database ID.
			userDataConsent = rgpdDB.getUserDataConsentDataSet().insert(userDataConsent);

			// Send the validation email
			if (validationMailToSend != null) {

				// Mail subject text comes from the RGPD message bundle for the language, and
				// consent texts come from getConsentTranslation, which falls back to the
				// untranslated texts.
				Map<String, String> messages = RGPDUtils.getRGPDMessages(language);

				Map<String, String> params = new HashMap<String, String>();

				TranslationData consentTranslation = getConsentTranslation(dataConsent, language);

				params.put("appName", HttpUtils.getApplicationTag());
				params.put("consentTitle", consentTranslation.getTitle());
				params.put("consentDescription", consentTranslation.getDescription());

				try {

					// The link points at the consentvalidationstage stage and carries the encoded
					// row ID. Example: row ID 42 is encrypted, HTML-escaped and sent as
					// validationCode, and decodeValidationCode turns it back into "42".
					params.put("validationURL", TagLibUtils.getStageLinkWithParameters(
							"consentvalidationstage",
							"validationCode=" + encodeValidationCode(userDataConsent.getId().toString())));

					// The validationMailTitle message is a template line filled from the same
					// params, so it can refer to appName or consentTitle.
					String mailSubject = TemplateUtils.parseTemplateLine(messages.get("validationMailTitle"), params);
					String mailBody = TemplateUtils.getTemplateContent("templates/consentValidationMail.html", params).toString();

					validationMailToSend.setType(MailType.HTML);
					validationMailToSend.setSubject(mailSubject);
					validationMailToSend.setBody(mailBody);

					// The mail is handed to the persistent mail pool, not sent inline. The
					// returned action replaces the local reference, which is not used again.
					validationMailToSend = (MailAction) MailPersistentPool.getPool().addActionWaitIfEmpty(validationMailToSend);

				} catch (CryptoException e) {
					// The grant row already exists as pending when encoding fails, so the result
					// says it stays pending. Template errors are not caught here and propagate,
					// also leaving the pending row.
					return new ActionResult(false, "Error sending validation mail. The consent '" + dataConsent.getBusinessId()
							+ "' request for the DataConsentUser '" + dataConsentUser.getId() + "' will stay pending until it is handled by the administrator.", e);
				}

			}

		} else {
			// Every branch above either returns or sets giveConsent, so reaching this point means
			// that branching has changed.
			throw new RGPDException("Unhandled exception. Should have been reported some problem or been granted the consent. Review logic for the consent '["
					+ dataConsent.getId() + "] " + dataConsent.getTitle() + "' for the DataConsentUser '" + dataConsentUser.getId() + "'");
		}

		// Success covers both an active grant and a pending one waiting for mail confirmation.
		return new ActionResult(true);

	}

	/**
	 * Give consent of an existent user for the specific consent to exists using file contents
	 * 
	 * @param dataConsentUser
	 * @param consentBusinessID
	 * @param consentProof
	 * @param language
	 * @return
	 * @throws DataSetException
	 * @throws RGPDException
	 * @throws DocumentRepositoryException
	 * @throws IOException
	 */
	public ActionResult giveConsent(DataConsentUser dataConsentUser, String consentBusinessID, DocumentRepositoryEntry consentProof, String language)
			throws DataSetException, RGPDException, DocumentRepositoryException, IOException {

		// Unlike the DataConsent overload, the user's grant is looked up by consent business ID
		// before the consent itself is resolved, so a missing consent is detected only on the
		// no-grant path below.
		UserDataConsent userDataConsent = getUserDataConsent(dataConsentUser, consentBusinessID);
		// The consent is resolved within the current configuration. The rest of the flow matches
		// the overload taking a DataConsent.
		DataConsent dataConsent = getDataConsent(consentBusinessID);

		MailAction validationMailToSend = null;

		// Let's see if this consent was already given
		boolean giveConsent = false;

		// No previous records for this consent. We will give consent
		if (userDataConsent == null) {

			// The consent does not exists
			if (dataConsent == null) {
				// Reported with the business ID that matched no consent in this configuration.
				return new ActionResult(false, new RGPDInvalidConsentException(consentBusinessID));
			}

			// If the consent is disabled, it cannot be granted
			if (!dataConsent.isIsEnabled()) {
				return new ActionResult(false, new RGPDDisabledConsentException(dataConsent));
			}

			giveConsent = true;

		} else {

			// The consent exists and is active
			if (UserConsentStates.isActive(userDataConsent)) {

				// The warning names the consent by its business ID instead of its database ID and
				// title.
				String warning = "The consent '" + consentBusinessID + "' was already given";

				// Let's get something to say who gave the consent in this case
				if (StringUtils.isNotBlank(dataConsentUser.getUserId())) {
					warning += " by the user '" + dataConsentUser.getUserId();
				} else {
					warning += " by the business ID '" + dataConsentUser.getBusinessId();
				}

				DIFLogger.getLogger().info(warning);
				return new ActionResult(true, warning);

			} else {

				// If exists and is pending for confirmation the consent handling go to validation
				if (UserConsentStates.PENDING.equals(userDataConsent.getState())) {
					return validateUserConsent(userDataConsent, consentProof);
				}

				// If was revoked, review disabled status
				else {

					// A disabled consent cannot be granted again
					if (!dataConsent.isIsEnabled()) {
						return new ActionResult(false, new RGPDDisabledConsentException(dataConsent));
					}

					giveConsent = true;

				}

			}

		}

		if (giveConsent) {

			// Checks if the consent requires a proof for granting the consent
			if (dataConsent.isIsMustUploadProof() && consentProof == null) {
				// The exception carries the business ID instead of the DataConsent, so it reports
				// the same failure with the business ID only.
				return new ActionResult(false, new RGPDConsentRequiresProofException(consentBusinessID));
			}

			// Record the user consent
			userDataConsent = new UserDataConsent();

			userDataConsent.setDataConsent(dataConsent);
			userDataConsent.setDataConsentUser(dataConsentUser);
			userDataConsent.setDateGiven(new Timestamp(System.currentTimeMillis()));

			// Store the proof document, if given
			if (consentProof != null) {

				if (consentProof.getId() == null) {

					// Add the document on repository manager
					IDocumentRepositoryManager repositoryManager = DIFIoCRegistry.getRegistry().getImplementation(
							IDocumentRepositoryManager.class);
					consentProof = repositoryManager.addDocument(consentProof);

				}

				userDataConsent.setProofDocumentId(consentProof.getId());

			}

			// Checks if is active or pending confirmation (consent confirmation by mail)
			if (dataConsent.isIsMustConfirmBymail()) {

				String userEmail = null;
				String noEmailError = "The DataConsentUser '" + dataConsentUser.getId() + "' has no email and the consent '" + consentBusinessID
						+ "' requires it";

				try {
					userEmail = DIFIoCRegistry.getRegistry().getImplementation(
							IRGPDApplicationBehaviour.class).getUserEMail(dataConsentUser);
				} catch (RGPDCannotDetermineUserEmail e) {
					return new ActionResult(false, noEmailError, e);
				}

				if (StringUtils.isBlank(userEmail)) {
					return new ActionResult(false, noEmailError);
				}

				userDataConsent.setState(UserConsentStates.PENDING);

				validationMailToSend = new MailAction();
				validationMailToSend.setAddressTo(userEmail);

			} else {
				userDataConsent.setState(UserConsentStates.ACTIVE);
			}

			// As in the other overload, the row must be stored before the mail so that its
			// database ID can be encoded into the link.
			userDataConsent = rgpdDB.getUserDataConsentDataSet().insert(userDataConsent);

			// Send the validation email
			if (validationMailToSend != null) {

				Map<String, String> messages = RGPDUtils.getRGPDMessages(language);

				Map<String, String> params = new HashMap<String, String>();

				TranslationData consentTranslation = getConsentTranslation(dataConsent, language);

				params.put("appName", HttpUtils.getApplicationTag());
				params.put("consentTitle", consentTranslation.getTitle());
				params.put("consentDescription", consentTranslation.getDescription());

				try {

					// Builds the same kind of link as the other overload, carrying the encoded ID
					// of the row just inserted.
					params.put("validationURL", TagLibUtils.getStageLinkWithParameters(
							"consentvalidationstage",
							"validationCode=" + encodeValidationCode(userDataConsent.getId().toString())));

					String mailSubject = TemplateUtils.parseTemplateLine(messages.get("validationMailTitle"), params);
					String mailBody = TemplateUtils.getTemplateContent("templates/consentValidationMail.html", params).toString();

					validationMailToSend.setType(MailType.HTML);
					validationMailToSend.setSubject(mailSubject);
					validationMailToSend.setBody(mailBody);

					validationMailToSend = (MailAction) MailPersistentPool.getPool().addActionWaitIfEmpty(validationMailToSend);

				} catch (CryptoException e) {
					return new ActionResult(false, "Error sending validation mail. The consent '" + dataConsent.getBusinessId()
							+ "' request for the DataConsentUser '" + dataConsentUser.getId() + "' will stay pending until it is handled by the administrator.", e);
				}

			}

		} else {
			// Reached only if the branching above stops returning or setting giveConsent on some
			// path.
			throw new RGPDException("Unhandled exception. Should have been reported some problem or been granted the consent. Review logic for the consent '"
					+ consentBusinessID + "' for the DataConsentUser '" + dataConsentUser.getId() + "'");
		}

		return new ActionResult(true);

	}

	/**
	 * Give consent of an existent user for the specific consent to exists using file contents
	 * 
	 * @param userBusinessID
	 *            the user identified using the business ID
	 * @param consentID
	 *            the consent ID
	 * @param consentProof
	 *            the proof is consent requires it
	 * @param language
	 *            the user selected language for email notifications and confirmations
	 * 
	 * @return the result of the operation. If false if returns an RGPDException alongside with the cause.
	 * @throws IOException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public ActionResult giveConsentByBusinessID(String userBusinessID, Long consentID, DocumentRepositoryEntry consentProof, String language)
			throws DataSetException, RGPDException, DocumentRepositoryException, IOException {

		// The user ID comes from the cached business ID mapping and may be null, in which case
		// getOrCreateDataConsentUser falls back to a record found or created by business ID alone.
		return giveConsent(getOrCreateDataConsentUser(getUserIDForBusinessID(userBusinessID), userBusinessID), getDataConsent(consentID), consentProof,
				language);

	}

	/**
	 * Give consent of an existent user for the specific consent to exists using file contents
	 * 
	 * @param userBusinessID
	 *            the user identified using the business ID
	 * @param consentBusinessID
	 *            the consent ID
	 * @param consentProof
	 *            the proof is consent requires it
	 * @param language
	 *            the user selected language for email notifications and confirmations
	 * 
	 * @return the result of the operation. If false if returns an RGPDException alongside with the cause.
	 * @throws IOException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public ActionResult giveConsentByBusinessID(String userBusinessID, String consentBusinessID, DocumentRepositoryEntry consentProof, String language)
			throws DataSetException, RGPDException, DocumentRepositoryException, IOException {

		// Same resolution of the consent user as above, with the consent taken by business ID
		// inside giveConsent.
		return giveConsent(getOrCreateDataConsentUser(getUserIDForBusinessID(userBusinessID), userBusinessID), consentBusinessID, consentProof, language);

	}

	/**
	 * Give consent of an existent user for the specific consent to exists using file contents
	 * 
	 * @param userID
	 *            the user app-specific ID
	 * @param consentID
	 *            the consent ID
	 * @param consentProof
	 *            the proof is consent requires it
	 * @param language
	 *            the user selected language for email notifications and confirmations
	 * 
	 * @return the result of the operation. If false if returns an RGPDException alongside with the cause.
	 * @throws IOException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public ActionResult giveConsentByUserID(String userID, Long consentID, DocumentRepositoryEntry consentProof, String language)
			throws DataSetException, RGPDException, DocumentRepositoryException, IOException {

		// The business ID comes from the application behaviour, so getOrCreateDataConsentUser may
		// update a stored record whose business ID has changed before the grant is made.
		return giveConsent(getOrCreateDataConsentUser(userID, getAppSpecificBusinessIDForUserID(userID)), getDataConsent(consentID), consentProof, language);

	}

	/**
	 * Give consent of an existent user for the specific consent to exists using file contents
	 * 
	 * @param userID
	 *            the user app-specific ID
	 * @param consentBusinessID
	 *            the consent ID
	 * @param consentProof
	 *            the proof is consent requires it
	 * @param language
	 *            the user selected language for email notifications and confirmations
	 * 
	 * @return the result of the operation. If false if returns an RGPDException alongside with the cause.
	 * @throws IOException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public ActionResult giveConsentByUserID(String userID, String consentBusinessID, DocumentRepositoryEntry consentProof, String language)
			throws DataSetException, RGPDException, DocumentRepositoryException, IOException {

		// Resolves the consent user as above and grants the consent named by its business ID.
		return giveConsent(getOrCreateDataConsentUser(userID, getAppSpecificBusinessIDForUserID(userID)), consentBusinessID, consentProof, language);

	}

	/**
	 * Checks if a specific consent was given for an user. ID reference in {@link DataConsentUser} record
	 * 
	 * @param dataConsentUser
	 * @param consentID
	 * @return
	 * @throws DataSetException
	 */
	public boolean hasGivenConsentToUser(DataConsentUser dataConsentUser, Long consentID) throws DataSetException {

		// Only the newest grant row for the pair is considered, so a grant revoked after an older
		// active one counts as not given.
		return UserConsentStates.isActive(getUserDataConsent(dataConsentUser, consentID));

	}

	/**
	 * Checks if a specific consent was given for an user. ID reference in {@link DataConsentUser} record
	 * 
	 * @param dataConsentUser
	 * @param consentBusinessID
	 * @return
	 * @throws DataSetException
	 */
	public boolean hasGivenConsentToUser(DataConsentUser dataConsentUser, String consentBusinessID) throws DataSetException {

		DataConsent dataConsent = getDataConsent(consentBusinessID);

		// A business ID that matches no consent yields false without querying the user's grants.
		return dataConsent != null && UserConsentStates.isActive(getUserDataConsent(dataConsentUser, dataConsent.getId()));

	}

	/**
	 * Checks if a specific consent was given for an user. Business ID reference in {@link DataConsentUser} record
	 * 
	 * @param businessID
	 * @param consentID
	 * @return
	 * @throws DataSetException
	 */
	public boolean hasGivenConsentToUserByBusinessID(String businessID, Long consentID) throws DataSetException {

		// Matches the user by business ID, so it also works for consent users that have no
		// application user ID.
		return UserConsentStates.isActive(getUserDataConsentByBusinessID(businessID, consentID));

	}

	/**
	 * Checks if a specific consent was given for an user. Business ID reference in {@link DataConsentUser} record
	 * 
	 * @param businessID
	 * @param consentBusinessID
	 * @return
	 * @throws DataSetException
	 */
	public boolean hasGivenConsentToUserByBusinessID(String businessID, String consentBusinessID) throws DataSetException {

		DataConsent dataConsent = getDataConsent(consentBusinessID);

		// A missing consent yields false, the same short circuit as the DataConsentUser overload.
		return dataConsent != null && UserConsentStates.isActive(getUserDataConsentByBusinessID(businessID, dataConsent.getId()));

	}

	/**
	 * Checks if a specific consent was given for an user. UserID reference in {@link DataConsentUser} record
	 * 
	 * @param userID
	 * @param consentID
	 * @return
	 * @throws DataSetException
	 */
	public boolean hasGivenConsentToUserByUserID(String userID, Long consentID) throws DataSetException {

		// hasUserValidConsents calls this for each mandatory consent in scope.
		return UserConsentStates.isActive(getUserDataConsentByUserID(userID, consentID));

	}

	/**
	 * Checks if the logged user has given all the mandatory consents that apply to him/her and has reviewed or answered
	 * the optional ones. A positive result is cached in the session.
	 * 
	 * @param session
	 * @return
	 * @throws DataSetException
	 * @throws IdentityManagerException
	 */
	public boolean hasUserValidConsents(IDIFSession session) throws DataSetException, IdentityManagerException {

		// No one logged in can grant or not consents
		if (!session.isLogged()) {
			// Anonymous sessions pass and nothing is cached for them.
			return true;
		}

		// Is cached
		if ("OK".equals(session.getAttribute(HAS_CONSENTS_VALID))) {
			// Only a positive result is cached. A failed check leaves the attribute cleared, so
			// every later call recomputes until all consents are met.
			return true;
		}

		// Clear out the session cache to check all the consents realy valid
		invalidateValidConsentsSessionCache(session);

		// -- STEP 1 : Obtain the current enabled consents.
		List<DataConsent> enabledConsents = this.rgpdDB.getDataConsentDataSet().query().equals(
				"configId",
				RGPDConfiguration.getInstance().getConfigurationID()).equals(
				"isEnabled",
				"true").asList();

		// -- STEP 2 : Get all the user reviewed data consents to speed up the proccess
		ListDataSet<DataConsentReview> reviewed = new ListDataSet<DataConsentReview>(
				DataConsentReview.class,
				DataConsentReview.FK().dataConsent().ID(),
				this.rgpdDB.getDataConsentReviewDataSet().query().equals(
						DataConsentReview.FK().dataConsent().CONFIGID(),
						RGPDConfiguration.getInstance().getConfigurationID()).equals(
						DataConsentReview.FK().dataConsentUser().USERID(),
						session.getUser().getID()).asList());

		// -- STEP 3 : Calculate current user data consent state
		// Check all the data consents
		for (DataConsent consent : enabledConsents) {

			/*
			 * Evaluate if the user is selected in the consent. Empty profile, everybody is a candidate, or is the same profile assigned to the user
			 * or he belongs to the profile group.
			 */

			boolean emptyProfile = StringUtils.isBlank(consent.getProfileId());
			// A consent with a profile applies when it equals the user's profile ID or when the
			// identity manager reports the user in that group. The identity call is skipped for
			// consents with no profile.
			boolean profileMatch = !emptyProfile
					&& (consent.getProfileId().equals(session.getUser().getProfileID()) || identityManager.isUserInGroup(
							session.getUser().getID(),
							consent.getProfileId(),
							true));

			// Consents that apply to neither everyone nor this user are skipped and cannot fail
			// the check.
			if (emptyProfile || profileMatch) {

				// The grant counts only if its newest row is active. A pending or revoked row does
				// not satisfy a mandatory consent.
				boolean hasGivenConsent = hasGivenConsentToUserByUserID(session.getUser().getID(), consent.getId());
				// Looks the consent ID up in the ListDataSet built in step 2, which is keyed by
				// the review's consent ID, so no database query is made per consent.
				boolean hasReviewedConsent = reviewed.get(consent.getId().toString()) != null;

				// Fetch the consent record that belongs to the user
				UserDataConsent userDataConsent = getUserDataConsentByUserID(session.getUser().getID(), consent.getId());

				// Example: a mandatory consent with a pending grant fails here, while an optional
				// consent with the same pending row passes the next check, because any stored
				// grant row counts as answered.
				if (consent.isIsMandatory()) {

					// If the user did not gave the consent (and it is mandatory), the session is not fullfilling all consents
					if (!hasGivenConsent) {
						// The check stops at the first unmet consent and the session stays
						// uncached.
						return false;
					}

				} else {

					// Optional consents must at least have been reviewed or answered by the user
					if (!hasReviewedConsent && userDataConsent == null) {
						// A revoked grant row still counts as answered, so revoking an optional
						// consent does not fail the check.
						return false;
					}

				}

			}

		}

		// Cached only after every enabled consent in scope has passed, which lets later calls
		// return at once.
		session.addAttribute(HAS_CONSENTS_VALID, "OK");

		return true;

	}

	/**
	 * Initialize the RGPD structures from iterating all the registered RGPD application contributions ( {@link IRGPDApplicationSpecific}
	 * 
	 * @throws RGPDException
	 */
	private void initialize() throws RGPDException {

		// Taken from the registry here rather than from the field, although the constructor has
		// already set the field from the same registry.
		IRGPDApplicationBehaviour rgpdBehaviour = DIFIoCRegistry.getRegistry().getImplementation(
				IRGPDApplicationBehaviour.class);

		// If the configuration ID is not defined, obtain it from the application and store it in the configurations
		if (StringUtils.isBlank(RGPDConfiguration.getInstance().getConfigurationID())) {

			// The configuration ID is set in memory before the write, so it stays in use for this
			// run even if writing the configuration fails.
			RGPDConfiguration.getInstance().setConfigurationID(rgpdBehaviour.getConfigurationsDefaultID());

			try {
				IConfigurations configs = DIFIoCRegistry.getRegistry().getImplementation(
						IConfigurations.class);

				// Persists the configuration so that later starts reuse the same ID instead of
				// asking the application again.
				configs.writeConfiguration(RGPDConfiguration.getInstance());

			} catch (Exception e) {
				// Any failure to obtain or write the configuration becomes an RGPDException, which
				// makes getInstance drop the instance.
				throw new RGPDException("Error wrinting the RGPD configuration", e);
			}

		}

		// Iterate through all RGPD extensions to collect all consent definitions
		for (IRGPDApplicationSpecific appSpecific : DIFIoCRegistry.getRegistry().getImplementations(IRGPDApplicationSpecific.class)) {

			try {
				// Each contribution declares its consents through the already published manager,
				// typically with addConsentDefinition, which only inserts consents that are not
				// yet stored.
				appSpecific.declareConsents(RGPDManager.instance);
			} catch (Exception e) {
				// The first failing contribution aborts initialization. Later contributions are
				// not asked, while consents already declared stay stored.
				throw new RGPDException("Error initializing the consents from '" + appSpecific.getClass().getSimpleName() + "' application contribution", e);
			}

		}

	}

	/**
	 * Removes the cached {@link #HAS_CONSENTS_VALID} of the session.
	 * It forces the full check of user consents during the next {@link #hasUserValidConsents(IDIFSession)} method call.
	 * 
	 * @param session
	 */
	public void invalidateValidConsentsSessionCache(IDIFSession session) {

		if (session != null) {
			// Setting the attribute to null rather than to another value makes the "OK" test in
			// hasUserValidConsents fail, forcing a full check. A null session is ignored.
			session.addAttribute(
					HAS_CONSENTS_VALID,
					null);
		}

	}

	/**
	 * Links the two IDs in the cache. Save time in subsequent getUserIDForBusinessID(businessID) calls.
	 * If the mapping cache does not exists yet, it is loaded first.
	 * 
	 * @param userID
	 * @param businessID
	 * @throws DataSetException
	 */
	private synchronized void refreshUserBusinessIDBinding(String userID, String businessID) throws DataSetException {

		// Loads the full map first, so that adding one binding never leaves the cache holding only
		// that entry.
		if (usersWithConsentsBusinessIDMapping == null) {
			refreshUserBusinessIDMapping();
		}

		// The business ID becomes the key, so a user bound again under the same business ID
		// replaces the earlier user ID.
		usersWithConsentsBusinessIDMapping.put(businessID, userID);

	}

	/**
	 * Refresh the translation between the Business User ID and the Session User ID, from the DataConsentUser records.
	 * Triggered on demand and periodically on a background Job.
	 * 
	 * @throws DataSetException
	 */
	private synchronized void refreshUserBusinessIDMapping() throws DataSetException {

		// List all the consent users of the current configuration
		MappingsProcessor processor = new MappingsProcessor();

		// Streams every consent user of the current configuration through the processor in pages,
		// not only those that have granted consents.
		rgpdDB.getDataConsentUserDataSet().query().equals(
				"configId",
				RGPDConfiguration.getInstance().getConfigurationID()).processList(
				processor);

		// The new map replaces the old reference in one assignment under the manager's lock, so
		// readers see either the old map or the complete new one.
		this.usersWithConsentsBusinessIDMapping = processor.getMappings();

	}

	/**
	 * Mark the consent as reviewed for the specific user data consent
	 * 
	 * @param consent
	 *            the consent
	 * @param dataConsentUser
	 *            an existent and previously saved {@link DataConsentUser}
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public void reviewConsent(DataConsent consent, DataConsentUser dataConsentUser) throws DataSetException, RGPDException {

		// Do we have any review to this consent ?

		DataConsentReview review = rgpdDB.getDataConsentReviewDataSet().query().equals(
				DataConsentReview.FK().dataConsent().ID(),
				consent.getId().toString()).equals(
				DataConsentReview.FK().dataConsentUser().ID(),
				dataConsentUser.getId().toString()).singleValue();

		// Create the review register
		if (review == null) {

			// The first review of a consent by a consent user creates the row. Later reviews only
			// move its date, so one row per pair is kept.
			review = new DataConsentReview();

			review.setDataConsent(consent);
			review.setDataConsentUser(dataConsentUser);
			// The current time is the last review date. hasUserValidConsents checks only that a
			// review exists, not when it happened.
			review.setLastReviewDate(new Timestamp(new Date().getTime()));

			review = rgpdDB.getDataConsentReviewDataSet().insert(review);

		} else {

			// Update the revision review
			review.setLastReviewDate(new Timestamp(new Date().getTime()));

			// An existing review is updated in place, with no history of earlier review dates.
			review = rgpdDB.getDataConsentReviewDataSet().update(review);
		}

	}

	/**
	 * Marks a specific consent as reviewed for a business ID
	 * 
	 * @param consent
	 *            the consent that was reviewed
	 * @param userBusinessID
	 *            the user def ID in business domain
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public void reviewConsentByBusinessID(DataConsent consent, String userBusinessID) throws DataSetException, RGPDException {

		// The consent user is resolved, or created, from the cached business ID mapping, so the
		// review can be recorded before any application user ID is known.
		reviewConsent(
				consent,
				getOrCreateDataConsentUser(getUserIDForBusinessID(userBusinessID), userBusinessID));

	}

	/**
	 * Marks a specific consent as reviewed for a user.
	 * 
	 * @param consent
	 *            the consent that was reviewed
	 * @param userID
	 *            the user def ID in app user's repository
	 * @throws DataSetException
	 * @throws RGPDException
	 */
	public void reviewConsentByUserID(DataConsent consent, String userID) throws DataSetException, RGPDException {

		// The business ID comes from the application, so the consent user record may have its
		// business ID updated as a side effect of a review.
		reviewConsent(
				consent,
				getOrCreateDataConsentUser(userID, getAppSpecificBusinessIDForUserID(userID)));

	}

	/**
	 * Revoke a specific UserDataConsent given the previous existing {@link UserDataConsent}.
	 * 
	 * @param userConsent
	 *            the user consent to revoke.
	 * @return the instance of the operation. true is successful, false otherwise.
	 */
	public ActionResult revokeConsent(UserDataConsent userConsent) throws DataSetException, RGPDInvalidUserConsentException {

		// Invalid consent for the user
		if (userConsent == null) {
			// A missing grant is reported as a failed result rather than thrown, which is what
			// happens when the lookup by user and consent finds nothing.
			return new ActionResult(false, new RGPDInvalidUserConsentException());
		}

		// Already revoked the consent. Return a warning about revoking it again
		if ("R".equals(userConsent.getState())) {

			// Already revoked grants are not touched again, so the first revocation date is kept.
			String problem = "The user '" + userConsent.getDataConsentUser().getUserId() + "' has already revoked the consent '"
					+ userConsent.getDataConsent().getBusinessId() + "'";

			DIFLogger.getLogger().warn(problem);

			// A repeated revoke is reported as failed, unlike giveConsent, which reports an
			// already active consent as success.
			return new ActionResult(false, problem);

		}

		// Set the consent as REVOKED
		userConsent.setState("R");
		// Any state other than "R" can be revoked, including a pending grant that was never
		// confirmed.
		userConsent.setDateRevoked(new Timestamp(System.currentTimeMillis()));

		// The row is updated, not deleted, so the grant and revocation dates stay as a record.
		userConsent = rgpdDB.getUserDataConsentDataSet().update(userConsent);

		return new ActionResult(true);

	}

	/**
	 * Revoke a UserDataConsent identified by the consent ID ({@link DataConsent}) and user business ID ({@link DataConsentUser}
	 * 
	 * @param userBusinessID
	 *            the application business user ID
	 * @param consentID
	 *            the database consent ID
	 * @return the result of the operation. True if was revoked, false if any problem happened.
	 */
	public ActionResult revokeConsentByBusinessID(String userBusinessID, Long consentID) throws DataSetException, RGPDInvalidUserConsentException {

		// Targets the newest grant row for the business ID and consent, so an older row is never
		// revoked through this call.
		return revokeConsent(getUserDataConsentByBusinessID(userBusinessID, consentID));

	}

	/**
	 * Revoke a UserDataConsent identified by the consent ID and user ID
	 * 
	 * @param userID
	 *            the user ID for the consent
	 * @param consentID
	 *            the consent ID to revoke consent for the user
	 * @return the result of the operation. True if was revoked, false if any problem happened.
	 */
	public ActionResult revokeConsentByUserID(String userID, Long consentID) throws DataSetException, RGPDInvalidUserConsentException {

		// A null lookup result reaches revokeConsent and comes back as an invalid user consent
		// result.
		return revokeConsent(getUserDataConsentByUserID(userID, consentID));

	}

	/**
	 * Revoke a specific consent identified by the user ID and the business ID of the consent
	 * 
	 * @param userID
	 *            the user identifier
	 * @param consentBusinessID
	 *            the consent business ID
	 * @return
	 * @throws RGPDInvalidUserConsentException
	 * @throws DataSetException
	 */
	public ActionResult revokeConsentByUserID(String userID, String consentBusinessID) throws DataSetException, RGPDInvalidUserConsentException {

		// Resolves the consent by business ID within the current configuration and revokes the
		// user's newest grant of it.
		return revokeConsent(getUserDataConsentByUserID(userID, consentBusinessID));

	}

	/**
	 * Checks if a specific user consent request is valid and active for the informed document to validate it.
	 * 
	 * Only UserDataConsents in state = 'P' can be validated. Any other will result with 'false' with an invalid state reason
	 * 
	 * @param userConsent
	 *            the user data consent to validate
	 * @param consentProof
	 *            if the consent requires some proof, one must be provided
	 * @return an ActionResult with the result of operation
	 * @throws RGPDException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 */
	public ActionResult validateUserConsent(UserDataConsent userConsent, DocumentRepositoryEntry consentProof) throws RGPDException, DataSetException,
			DocumentRepositoryException {

		// Invalid consent
		if (userConsent == null) {
			// A missing grant yields a failed result instead of an exception.
			return new ActionResult(false, new RGPDInvalidUserConsentException());
		}

		// State is not pending
		if (!UserConsentStates.PENDING.equals(userConsent.getState())) {

			// Active and revoked grants both end up here. The message is returned but, unlike
			// revokeConsent, not logged.
			String problem = "The user consent '" + userConsent.getDataConsent().getBusinessId() + "' is not pending for the user '"
					+ userConsent.getDataConsentUser().getUserId() + "'.";

			return new ActionResult(false, problem);

		}

		// It must provide a proof document
		if (userConsent.getDataConsent().isIsMustUploadProof() && userConsent.getProofDocumentId() == null && consentProof == null) {
			// A proof stored when the grant was created or supplied now satisfies the rule. Only
			// when both are missing does validation fail, and the row is left pending.
			return new ActionResult(false, new RGPDConsentRequiresProofException(userConsent.getDataConsent().getBusinessId()));
		}

		// Activate it with the current date
		userConsent.setState(UserConsentStates.ACTIVE);
		// The confirmation date records when the grant became active. The original grant date is
		// left unchanged.
		userConsent.setDateConfirmed(new Timestamp(System.currentTimeMillis()));

		// Checks if the consent must provide proof of the consent
		if (consentProof != null) {

			// As in giveConsent, a proof without an ID is stored in the repository before it is
			// linked.
			if (consentProof.getId() == null) {

				// Add the document on repository manager
				IDocumentRepositoryManager repositoryManager = DIFIoCRegistry.getRegistry().getImplementation(
						IDocumentRepositoryManager.class);
				consentProof = repositoryManager.addDocument(consentProof);

			}

			// A new proof replaces any proof document ID stored earlier, and the older document is
			// no longer linked from the grant.
			userConsent.setProofDocumentId(consentProof.getId());

		}

		// State, confirmation date and proof link are written in one update, so a failure leaves
		// the stored row pending.
		userConsent = rgpdDB.getUserDataConsentDataSet().update(userConsent);

		return new ActionResult(true);

	}

	/**
	 * Checks if a specific user consent request is valid and active for the informed document to validate it.
	 * 
	 * @param userBusinessID
	 *            the user business ID
	 * @param consentID
	 *            the consent ID
	 * @param documentRepositoryEntry
	 *            the proof document
	 * @return an ActionResult with the result of operation
	 * @throws RGPDException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 */
	public ActionResult validateUserConsentByBusinessID(String userBusinessID, Long consentID, DocumentRepositoryEntry documentRepositoryEntry)
			throws DataSetException, RGPDException, DocumentRepositoryException {

		// The newest grant row for the business ID and consent ID is the one validated.
		UserDataConsent userConsent = getUserDataConsentByBusinessID(userBusinessID, consentID);

		if (userConsent == null) {
			// The exception carries the business ID and consent ID, which is more than
			// validateUserConsent could report for a null grant.
			return new ActionResult(false, new RGPDInvalidUserConsentException(userBusinessID, consentID));
		}

		return validateUserConsent(userConsent, documentRepositoryEntry);

	}

	/**
	 * Checks if a specific user consent request is valid and active for the informed document to validate it.
	 * 
	 * @param userID
	 *            the user ID
	 * @param consentBusinessID
	 *            the consent business ID
	 * @param documentRepositoryEntry
	 *            the proof document
	 * @return an ActionResult with the result of operation
	 * @throws RGPDException
	 * @throws DocumentRepositoryException
	 * @throws DataSetException
	 */
	public ActionResult validateUserConsentByUserID(String userID, String consentBusinessID, DocumentRepositoryEntry documentRepositoryEntry)
			throws DataSetException, RGPDException, DocumentRepositoryException {

		// Resolves the consent by business ID within the current configuration before matching the
		// user ID.
		UserDataConsent userConsent = getUserDataConsentByUserID(userID, consentBusinessID);

		if (userConsent == null) {
			return new ActionResult(false, new RGPDInvalidUserConsentException(userID, consentBusinessID));
		}

		// State and proof rules are left to validateUserConsent, so a grant that is not pending is
		// reported there.
		return validateUserConsent(userConsent, documentRepositoryEntry);

	}

}
