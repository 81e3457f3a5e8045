/*
 * Maps DIF.USER_DATA_CONSENT, the answer of one consent user to one consent, both held as
 * many-to-one links. It also holds a state code, the dates the consent was given, confirmed and
 * revoked, and an optional proof document ID. UserConsentStates reads the state, and
 * ConsentValidationStage loads rows of this type by the ID carried in a validation code.
 */
package pt.bratevex.dif.dem.managers.impl.model.data;

import java.sql.Timestamp;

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
 * A consent given by a consent user: its state (see UserConsentStates), dates and proof document.
 */
@Entity
@Table(name = "USER_DATA_CONSENT", schema = "DIF")
public class UserDataConsent {

	/**
	 * From FK(), dataConsent().CONFIGID() gives "dataConsent.configId" and
	 * dataConsentUser().USERID() gives "dataConsentUser.userId".
	 */
	public static class Fields extends EntityFields {

		public Fields(String prefix) {

			super(prefix);
		}

		public DataConsent.Fields dataConsent() {

			return new DataConsent.Fields(relation("dataConsent"));
		}

		public DataConsentUser.Fields dataConsentUser() {

			return new DataConsentUser.Fields(relation("dataConsentUser"));
		}

		public String ID() {

			return path("id");
		}
	}

	public static Fields FK() {

		return new Fields("");
	}

	/**
	 * Fetched eagerly by JPA's many-to-one default; ConsentValidationStage reads the consent from
	 * here to show its translated title.
	 */
	@ManyToOne
	@JoinColumn(name = "CONSENT_ID")
	private DataConsent	dataConsent;

	@ManyToOne
	@JoinColumn(name = "DATA_CONSENT_USER_ID")
	private DataConsentUser	dataConsentUser;

	/**
	 * These are three separate timestamps, and each stays null on a new object until it is set.
	 */
	@Column(name = "DATE_CONFIRMED")
	private Timestamp	dateConfirmed;

	@Column(name = "DATE_GIVEN")
	private Timestamp	dateGiven;

	@Column(name = "DATE_REVOKED")
	private Timestamp	dateRevoked;

	@Id
	@SequenceGenerator(name = "SEQ_ID_USER_DATA_CONSENT", sequenceName = "DIF.SEQ_ID_USER_DATA_CONSENT", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_ID_USER_DATA_CONSENT")
	@Column(name = "ID")
	private Long	id;

	/**
	 * A plain number column; RGPDConsentRequiresProofException is the RGPD error for a consent
	 * granted without a proof document.
	 */
	@Column(name = "PROOF_DOCUMENT_ID")
	private Long	proofDocumentId;

	/**
	 * Holds a UserConsentStates code, "A" or "P". Its tests compare with equals, so any other
	 * value, or null, counts as neither active nor pending.
	 */
	@Column(name = "STATE")
	private String	state;

	public DataConsent getDataConsent() {

		return dataConsent;
	}

	public DataConsentUser getDataConsentUser() {

		return dataConsentUser;
	}

	public Timestamp getDateConfirmed() {

		return dateConfirmed;
	}

	public Timestamp getDateGiven() {

		return dateGiven;
	}

	public Timestamp getDateRevoked() {

		return dateRevoked;
	}

	public Long getId() {

		return id;
	}

	public Long getProofDocumentId() {

		return proofDocumentId;
	}

	public String getState() {

		return state;
	}

	public void setDataConsent(DataConsent dataConsent) {

		this.dataConsent = dataConsent;
	}

	public void setDataConsentUser(DataConsentUser dataConsentUser) {

		this.dataConsentUser = dataConsentUser;
	}

	public void setDateConfirmed(Timestamp dateConfirmed) {

		this.dateConfirmed = dateConfirmed;
	}

	public void setDateGiven(Timestamp dateGiven) {

		this.dateGiven = dateGiven;
	}

	public void setDateRevoked(Timestamp dateRevoked) {

		this.dateRevoked = dateRevoked;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public void setProofDocumentId(Long proofDocumentId) {

		this.proofDocumentId = proofDocumentId;
	}

	public void setState(String state) {

		this.state = state;
	}
}
