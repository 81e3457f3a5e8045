/*
 * Maps DIF.DATA_CONSENT_USER, the person side of the consent model: a generated ID plus userId,
 * businessId and configId strings. Reviews, user consents and data requests all point to it by
 * DATA_CONSENT_USER_ID. Their Fields builders reach its attributes through "dataConsentUser."
 * paths.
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
 * A user who answers consents, known by user ID, business ID or both, in one RGPD configuration.
 */
@Entity
@Table(name = "DATA_CONSENT_USER", schema = "DIF")
public class DataConsentUser {

	/**
	 * The only builder with a USERID() method; reached through
	 * UserDataRequest.FK().dataConsentUser(), it gives "dataConsentUser.userId".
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

		public String USERID() {

			return path("userId");
		}
	}

	public static Fields FK() {

		return new Fields("");
	}

	/**
	 * Neither identifying string is required by the mapping, so either may be null on a given row.
	 */
	@Column(name = "BUSINESS_ID")
	private String	businessId;

	@Column(name = "CONFIG_ID")
	private String	configId;

	/**
	 * Uses the sequence DIF.SEQ_ID_DATA_CONSENT_USER, one value per insert.
	 */
	@Id
	@SequenceGenerator(name = "SEQ_ID_DATA_CONSENT_USER", sequenceName = "DIF.SEQ_ID_DATA_CONSENT_USER", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_ID_DATA_CONSENT_USER")
	@Column(name = "ID")
	private Long	id;

	@Column(name = "USER_ID")
	private String	userId;

	public String getBusinessId() {

		return businessId;
	}

	public String getConfigId() {

		return configId;
	}

	public Long getId() {

		return id;
	}

	public String getUserId() {

		return userId;
	}

	public void setBusinessId(String businessId) {

		this.businessId = businessId;
	}

	public void setConfigId(String configId) {

		this.configId = configId;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public void setUserId(String userId) {

		this.userId = userId;
	}
}
