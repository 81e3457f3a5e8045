/*
 * Reads the RGPD settings, here only the configuration ID, as a bean filled by the registered
 * IConfigurations implementation.
 */
package pt.bratevex.dif.rgpd.api;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.utils.config.IConfigurations;

/**
 * The RGPD configuration, read through the application's {@link IConfigurations}. Its ID separates the consents of
 * each application that shares the database.
 */
public class RGPDConfiguration {

	/**
	 * @return the configuration as the configurations hold it
	 */
	public static RGPDConfiguration getInstance() {

		try {
			// Any exception from the registry lookup or the read becomes an IllegalStateException,
			// so callers need no throws clause.
			return DIFIoCRegistry.getRegistry().getImplementation(IConfigurations.class).readConfiguration(RGPDConfiguration.class);
		} catch (Exception e) {
			throw new IllegalStateException("Error reading the RGPD configuration", e);
		}
	}

	private String	configurationID;

	public String getConfigurationID() {

		return configurationID;
	}

	public void setConfigurationID(String configurationID) {

		this.configurationID = configurationID;
	}
}
