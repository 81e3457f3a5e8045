/*
 * Describes a consent that an application passes to RGPDManager.addConsentDefinition. The business
 * ID, title and description are set at construction; the flags, profile and template are set by
 * setters, and translations are keyed by language. Its flags carry the same names as DataConsent's
 * columns.
 */
package pt.bratevex.dif.rgpd.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The definition of a consent that an application declares at start-up.
 */
public class ConsentDefinition {

	private String						businessId;

	private String						description;

	/**
	 * Starts true while the other flags start false, so a definition is enabled unless
	 * setEnabled(false) is called.
	 */
	private boolean						enabled				= true;

	private boolean						mandatory;

	private boolean						mustConfirmBymail;

	private boolean						mustUploadProof;

	private String						profileId;

	private String						templatePath;

	private String						title;

	/**
	 * Insertion order is kept, so getTranslationLanguages lists languages in the order they were
	 * added.
	 */
	private Map<String, TranslationData>	translations		= new LinkedHashMap<String, TranslationData>();

	public ConsentDefinition(String businessId, String title, String description) {

		this.businessId = businessId;
		this.title = title;
		this.description = description;
	}

	public void addTranslation(String language, TranslationData translation) {

		// Adding a language again replaces its earlier translation.
		translations.put(language, translation);
	}

	public String getBusinessId() {

		return businessId;
	}

	public String getDescription() {

		return description;
	}

	public String getProfileId() {

		return profileId;
	}

	/**
	 * @return the classpath path of the consent's template document, or null
	 */
	public String getTemplatePath() {

		return templatePath;
	}

	public String getTitle() {

		return title;
	}

	public TranslationData getTranslation(String language) {

		// Returns null for a language with no translation.
		return translations.get(language);
	}

	public Set<String> getTranslationLanguages() {

		// A live key-set view: removing a language from it also drops that translation.
		return translations.keySet();
	}

	public boolean isEnabled() {

		return enabled;
	}

	public boolean isMandatory() {

		return mandatory;
	}

	public boolean isMustConfirmBymail() {

		return mustConfirmBymail;
	}

	public boolean isMustUploadProof() {

		return mustUploadProof;
	}

	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}

	public void setMandatory(boolean mandatory) {

		this.mandatory = mandatory;
	}

	public void setMustConfirmBymail(boolean mustConfirmBymail) {

		this.mustConfirmBymail = mustConfirmBymail;
	}

	public void setMustUploadProof(boolean mustUploadProof) {

		this.mustUploadProof = mustUploadProof;
	}

	public void setProfileId(String profileId) {

		this.profileId = profileId;
	}

	public void setTemplatePath(String templatePath) {

		this.templatePath = templatePath;
	}
}
