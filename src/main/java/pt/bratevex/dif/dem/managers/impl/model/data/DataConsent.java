/*
 * Maps one row of DIF.DATA_CONSENT, a consent that users are asked for within one configuration.
 * It is identified by a sequence-generated ID and also carries businessId and configId. Reviews,
 * translations and user consents all point to it through many-to-one links joined on CONSENT_ID.
 * The nested Fields builder yields JPA attribute paths for queries, either from this entity
 * through FK() or through a related entity's builder.
 */
package pt.bratevex.dif.dem.managers.impl.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A consent that the application asks its users for, in one RGPD configuration.
 */
@Entity
@Table(name = "DATA_CONSENT", schema = "DIF")
public class DataConsent {

	/**
	 * Column methods return the prefix plus the attribute name: from FK() BUSINESSID() is
	 * "businessId", and from UserDataConsent.FK().dataConsent() it is "dataConsent.businessId".
	 */
	public static class Fields extends EntityFields {

		public Fields(String prefix) {

			super(prefix);
		}

		public String BUSINESSID() {

			return path("businessId");
		}

		public String CONFIGID() {

			return path("configId");
		}

		public String ID() {

			return path("id");
		}
	}

	/**
	 * Each call builds a new builder with an empty prefix, so its paths start at this entity.
	 */
	public static Fields FK() {

		return new Fields("");
	}

	@Column(name = "BUSINESS_ID")
	private String	businessId;

	@Column(name = "CONFIG_ID")
	private String	configId;

	@Column(name = "DESCRIPTION", length = 4000)
	private String	description;

	/**
	 * With allocationSize 1 each new row takes the next DIF.SEQ_ID_DATA_CONSENT value, and no
	 * block of IDs is reserved in memory. The mapping annotations sit on fields, so JPA reads and
	 * writes the fields directly rather than through the accessors.
	 */
	@Id
	@SequenceGenerator(name = "SEQ_ID_DATA_CONSENT", sequenceName = "DIF.SEQ_ID_DATA_CONSENT", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_ID_DATA_CONSENT")
	@Column(name = "ID")
	private Long	id;

	/**
	 * The primitive flags start false on a new object, and a NULL in these columns cannot be
	 * loaded into them.
	 */
	@Column(name = "IS_ENABLED")
	private boolean	isEnabled;

	@Column(name = "IS_MANDATORY")
	private boolean	isMandatory;

	@Column(name = "IS_MUST_CONFIRM_BYMAIL")
	private boolean	isMustConfirmBymail;

	@Column(name = "IS_MUST_UPLOAD_PROOF")
	private boolean	isMustUploadProof;

	@Column(name = "IS_PROTECTED")
	private boolean	isProtected;

	@Column(name = "PROFILE_ID")
	private String	profileId;

	/**
	 * A plain number column, not a mapped relation, so loading a consent loads no document.
	 */
	@Column(name = "TEMPLATE_DOCUMENT_ID")
	private Long	templateDocumentId;

	@Column(name = "TITLE", length = 1000)
	private String	title;

	public String getBusinessId() {

		return businessId;
	}

	public String getConfigId() {

		return configId;
	}

	public String getDescription() {

		return description;
	}

	public Long getId() {

		return id;
	}

	public String getProfileId() {

		return profileId;
	}

	public Long getTemplateDocumentId() {

		return templateDocumentId;
	}

	public String getTitle() {

		return title;
	}

	public boolean isIsEnabled() {

		return isEnabled;
	}

	public boolean isIsMandatory() {

		return isMandatory;
	}

	public boolean isIsMustConfirmBymail() {

		return isMustConfirmBymail;
	}

	public boolean isIsMustUploadProof() {

		return isMustUploadProof;
	}

	public boolean isIsProtected() {

		return isProtected;
	}

	public void setBusinessId(String businessId) {

		this.businessId = businessId;
	}

	public void setConfigId(String configId) {

		this.configId = configId;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public void setIsEnabled(boolean isEnabled) {

		this.isEnabled = isEnabled;
	}

	public void setIsMandatory(boolean isMandatory) {

		this.isMandatory = isMandatory;
	}

	public void setIsMustConfirmBymail(boolean isMustConfirmBymail) {

		this.isMustConfirmBymail = isMustConfirmBymail;
	}

	public void setIsMustUploadProof(boolean isMustUploadProof) {

		this.isMustUploadProof = isMustUploadProof;
	}

	public void setIsProtected(boolean isProtected) {

		this.isProtected = isProtected;
	}

	public void setProfileId(String profileId) {

		this.profileId = profileId;
	}

	public void setTemplateDocumentId(Long templateDocumentId) {

		this.templateDocumentId = templateDocumentId;
	}

	public void setTitle(String title) {

		this.title = title;
	}
}
