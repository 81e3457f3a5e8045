package pt.bratevex.dif.rgpd.api;

/**
 * A contribution of an application to the RGPD module: the consents it asks for and the deletion of its personal
 * data. Every registered implementation is called.
 */
public interface IRGPDApplicationSpecific {

	/**
	 * Declares the application's consents, with {@link RGPDManager#addConsentDefinition(ConsentDefinition)}.
	 * 
	 * @param manager
	 * @throws Exception
	 */
	public void declareConsents(RGPDManager manager) throws Exception;

	/**
	 * @param userID
	 * @return the result of deleting the user's personal data kept by the application
	 */
	public ActionResult deletePersonalData(String userID);
}
