/*
 * Maps DIF.USER_DATA_REQUEST, a request raised by a consent user about personal data. It records
 * who made it, in which configuration, its type and state, its text, who handles it, and when it
 * was opened and closed. Only the consent user is a mapped relation: the handler and configuration
 * are plain strings. State and type are free strings, with no codes defined alongside them.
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
 * A request of a consent user about his personal data, and its handling.
 */
@Entity
@Table(name = "USER_DATA_REQUEST", schema = "DIF")
public class UserDataRequest {

	/**
	 * Path methods exist only for the consent-user relation and the ID; for example,
	 * FK().dataConsentUser().BUSINESSID() gives "dataConsentUser.businessId".
	 */
	public static class Fields extends EntityFields {

		public Fields(String prefix) {

			super(prefix);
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

	@Column(name = "CLOSE_DATE")
	private Timestamp	closeDate;

	/**
	 * Stored on the request itself; the linked DataConsentUser also has its own configId column.
	 */
	@Column(name = "CONFIG_ID")
	private String	configId;

	/**
	 * Fetched eagerly by JPA's many-to-one default.
	 */
	@ManyToOne
	@JoinColumn(name = "DATA_CONSENT_USER_ID")
	private DataConsentUser	dataConsentUser;

	/**
	 * Declared length of 4000 characters.
	 */
	@Column(name = "DESCRIPTION", length = 4000)
	private String	description;

	/**
	 * A user ID string, not a link to DataConsentUser.
	 */
	@Column(name = "HANDLER_USER_ID")
	private String	handlerUserId;

	@Id
	@SequenceGenerator(name = "SEQ_ID_USER_DATA_REQUEST", sequenceName = "DIF.SEQ_ID_USER_DATA_REQUEST", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "SEQ_ID_USER_DATA_REQUEST")
	@Column(name = "ID")
	private Long	id;

	/**
	 * requestDate and closeDate are separate timestamps, and closeDate stays null until it is set.
	 */
	@Column(name = "REQUEST_DATE")
	private Timestamp	requestDate;

	@Column(name = "STATE")
	private String	state;

	@Column(name = "TYPE")
	private String	type;

	public Timestamp getCloseDate() {

		return closeDate;
	}

	public String getConfigId() {

		return configId;
	}

	public DataConsentUser getDataConsentUser() {

		return dataConsentUser;
	}

	public String getDescription() {

		return description;
	}

	public String getHandlerUserId() {

		return handlerUserId;
	}

	public Long getId() {

		return id;
	}

	public Timestamp getRequestDate() {

		return requestDate;
	}

	public String getState() {

		return state;
	}

	public String getType() {

		return type;
	}

	public void setCloseDate(Timestamp closeDate) {

		this.closeDate = closeDate;
	}

	public void setConfigId(String configId) {

		this.configId = configId;
	}

	public void setDataConsentUser(DataConsentUser dataConsentUser) {

		this.dataConsentUser = dataConsentUser;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	public void setHandlerUserId(String handlerUserId) {

		this.handlerUserId = handlerUserId;
	}

	public void setId(Long id) {

		this.id = id;
	}

	public void setRequestDate(Timestamp requestDate) {

		this.requestDate = requestDate;
	}

	public void setState(String state) {

		this.state = state;
	}

	public void setType(String type) {

		this.type = type;
	}
}
