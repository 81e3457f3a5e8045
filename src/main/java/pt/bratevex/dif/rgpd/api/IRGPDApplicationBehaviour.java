package pt.bratevex.dif.rgpd.api;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDCannotDetermineUserEmail;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;

/**
 * What the application that uses the RGPD module tells about its users. The application registers one implementation.
 */
public interface IRGPDApplicationBehaviour {

	/**
	 * @return the business users, keyed by business ID
	 */
	public IDataSet<GenericBeanAttributes> getBusinessUsersDataSet();

	/**
	 * @return the attribute of a business user that holds its name
	 */
	public String getBusinessUsersNameField();

	/**
	 * @return the RGPD configuration ID to use when none is configured
	 */
	public String getConfigurationsDefaultID();

	/**
	 * @param userID
	 * @return the business ID of the user, or null
	 * @throws RGPDException
	 */
	public String getUserBusinessID(String userID) throws RGPDException;

	/**
	 * @param dataConsentUser
	 * @return the e-mail address of the consent user
	 * @throws RGPDCannotDetermineUserEmail
	 */
	public String getUserEMail(DataConsentUser dataConsentUser) throws RGPDCannotDetermineUserEmail;
}
