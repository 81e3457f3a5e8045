/*
 * Calls RGPDManager.getInstance() when the application starts, so the manager is created then
 * rather than on first use.
 */
package pt.bratevex.dif.rgpd.api;

import pt.bratevex.dif.controller.interfaces.IDIFStartup;

/**
 * Starts the {@link RGPDManager} with the application, so the consents are declared before any stage uses them.
 */
public class RGPDStartup implements IDIFStartup {

	public void startup() throws Exception {

		RGPDManager.getInstance();
	}
}
