/*
 * Gives typed access to the six RGPD entity stores, one IDataSet per entity, so callers such as
 * ConsentValidationStage read and write consents, reviews, translations, consent users, user
 * consents and data requests through one injected service.
 */
package pt.bratevex.dif.dem.managers.impl.model;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentReview;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentTrans;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataRequest;
import pt.bratevex.dif.model.dataset.IDataSet;

/**
 * The RGPD data model: one dataset for each entity.
 */
public interface IRGPDService {

	public IDataSet<DataConsent> getDataConsentDataSet();

	public IDataSet<DataConsentReview> getDataConsentReviewDataSet();

	public IDataSet<DataConsentTrans> getDataConsentTransDataSet();

	public IDataSet<DataConsentUser> getDataConsentUserDataSet();

	/**
	 * ConsentValidationStage looks rows up here by the decoded validation code, passing the
	 * numeric ID as a string.
	 */
	public IDataSet<UserDataConsent> getUserDataConsentDataSet();

	public IDataSet<UserDataRequest> getUserDataRequestDataSet();
}
