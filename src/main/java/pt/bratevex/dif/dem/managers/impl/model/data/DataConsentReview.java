/*
 * Maps DIF.DATA_CONSENT_REVIEW, a row linking a consent and a consent user with the time of their
 * last review. Both links are many-to-one, which JPA fetches eagerly by default, so loading a
 * review also loads its consent and its user. Fields reaches their attributes through relation
 * paths such as "dataConsentUser.userId".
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
 * The last time a consent user reviewed a consent, granted or not.
 */
@Entity
@Table(name = "DATA_CONSENT_REVIEW", schema = "DIF")
public class DataConsentReview {

	/**
	 * dataConsent() and dataConsentUser() return the related builders with the prefix
	 * "dataConsent." or "dataConsentUser.", so their column methods give dotted paths.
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
	 * CONSENT_ID is the same join column name used in DATA_CONSENT_TRANS and USER_DATA_CONSENT.
	 */
	@ManyToOne
	@JoinColumn(name = "CONSENT_ID")
	private DataConsent	dataConsent;

	@ManyToOne
	@JoinColumn(name = "DATA_CONSENT_USER_ID")
	private DataConsentUser	dataConsentUser;

	@Id
	@SequenceGenerator(name = "SEQ_ID_DATA_CONSENT_REVIEW", sequenceName = "DIF.SEQ_ID_DATA_CONSENT_REVIEW", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_ID_DATA_CONSENT_REVIEW")
	@Column(name = "ID")
	private Long	id;

	/**
	 * A java.sql.Timestamp holds both date and time, down to nanoseconds.
	 */
	@Column(name = "LAST_REVIEW_DATE")
	private Timestamp	lastReviewDate;

	public DataConsent getDataConsent() {

		return dataConsent;
	}

	public DataConsentUser getDataConsentUser() {

		return dataConsentUser;
	}

	public Long getId() {

		return id;
	}

	public Timestamp getLastReviewDate() {

		return lastReviewDate;
	}

	public void setDataConsent(DataConsent dataConsent) {

		this.dataConsent = dataConsent;
	}

	public void setDataConsentUser(DataConsentUser dataConsentUser) {

		this.dataConsentUser = dataConsentUser;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public void setLastReviewDate(Timestamp lastReviewDate) {

		this.lastReviewDate = lastReviewDate;
	}
}
