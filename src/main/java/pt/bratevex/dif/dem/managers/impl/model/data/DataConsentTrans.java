/*
 * Maps DIF.DATA_CONSENT_TRANS: one consent's title and description in the language named by
 * languageId, linked to its DataConsent by CONSENT_ID. It holds, per language, the same pair of
 * texts that ConsentDefinition keeps in TranslationData objects. Its column lengths match the
 * consent's own title and description.
 */
package pt.bratevex.dif.dem.managers.impl.model.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A translation of a consent's title and description into one language.
 */
@Entity
@Table(name = "DATA_CONSENT_TRANS", schema = "DIF")
public class DataConsentTrans {

	/**
	 * Only the consent relation and the ID have path methods; FK().dataConsent().ID() gives
	 * "dataConsent.id".
	 */
	public static class Fields extends EntityFields {

		public Fields(String prefix) {

			super(prefix);
		}

		public DataConsent.Fields dataConsent() {

			return new DataConsent.Fields(relation("dataConsent"));
		}

		public String ID() {

			return path("id");
		}
	}

	public static Fields FK() {

		return new Fields("");
	}

	@ManyToOne
	@JoinColumn(name = "CONSENT_ID")
	private DataConsent	dataConsent;

	/**
	 * The declared length is 4000 for the description and 1000 for the title, as on DataConsent.
	 */
	@Column(name = "DESCRIPTION", length = 4000)
	private String	description;

	/**
	 * This entity has its own sequence, DIF.SEQ_ID_DATA_CONSENT_TRANS, and takes one value per
	 * insert.
	 */
	@Id
	@SequenceGenerator(name = "SEQ_ID_DATA_CONSENT_TRANS", sequenceName = "DIF.SEQ_ID_DATA_CONSENT_TRANS", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_ID_DATA_CONSENT_TRANS")
	@Column(name = "ID")
	private Long	id;

	@Column(name = "LANGUAGE_ID")
	private String	languageId;

	@Column(name = "TITLE", length = 1000)
	private String	title;

	public DataConsent getDataConsent() {

		return dataConsent;
	}

	public String getDescription() {

		return description;
	}

	public Long getId() {

		return id;
	}

	public String getLanguageId() {

		return languageId;
	}

	public String getTitle() {

		return title;
	}

	public void setDataConsent(DataConsent dataConsent) {

		this.dataConsent = dataConsent;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public void setLanguageId(String languageId) {

		this.languageId = languageId;
	}

	public void setTitle(String title) {

		this.title = title;
	}
}
