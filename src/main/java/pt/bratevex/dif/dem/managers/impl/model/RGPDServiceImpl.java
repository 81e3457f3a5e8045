/*
 * Implements the RGPD service by building one HibernateDataSet per entity class when the service
 * object is created, and handing out those same instances on every call. The fields are final, so
 * each getter returns the same dataset for the lifetime of this object. Each entity's table and
 * columns come from the JPA annotations on its class.
 */
package pt.bratevex.dif.dem.managers.impl.model;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentReview;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentTrans;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataRequest;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;

/**
 * The RGPD data model kept by Hibernate (see hibernate.cfg.xml).
 */
public class RGPDServiceImpl implements IRGPDService {

	/**
	 * The class passed here ties the dataset to its entity's mapping, so it must match the field's
	 * type argument.
	 */
	private final IDataSet<DataConsent>			dataConsentDataSet			= new HibernateDataSet<DataConsent>(DataConsent.class);

	private final IDataSet<DataConsentReview>	dataConsentReviewDataSet	= new HibernateDataSet<DataConsentReview>(DataConsentReview.class);

	private final IDataSet<DataConsentTrans>	dataConsentTransDataSet		= new HibernateDataSet<DataConsentTrans>(DataConsentTrans.class);

	private final IDataSet<DataConsentUser>		dataConsentUserDataSet		= new HibernateDataSet<DataConsentUser>(DataConsentUser.class);

	/**
	 * ConsentValidationStage reads this dataset with the ID decoded from a validation code.
	 */
	private final IDataSet<UserDataConsent>		userDataConsentDataSet		= new HibernateDataSet<UserDataConsent>(UserDataConsent.class);

	private final IDataSet<UserDataRequest>		userDataRequestDataSet		= new HibernateDataSet<UserDataRequest>(UserDataRequest.class);

	public IDataSet<DataConsent> getDataConsentDataSet() {

		return dataConsentDataSet;
	}

	public IDataSet<DataConsentReview> getDataConsentReviewDataSet() {

		return dataConsentReviewDataSet;
	}

	public IDataSet<DataConsentTrans> getDataConsentTransDataSet() {

		return dataConsentTransDataSet;
	}

	public IDataSet<DataConsentUser> getDataConsentUserDataSet() {

		return dataConsentUserDataSet;
	}

	public IDataSet<UserDataConsent> getUserDataConsentDataSet() {

		return userDataConsentDataSet;
	}

	public IDataSet<UserDataRequest> getUserDataRequestDataSet() {

		return userDataRequestDataSet;
	}
}
