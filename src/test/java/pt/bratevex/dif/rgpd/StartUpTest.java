/*
 * Checks what start-up leaves behind. The example configuration has exactly four consents, all
 * protected, and terms has its one Portuguese translation row. The myconsents view shows all four
 * as pending for ana, terms first. Running every application's declareConsents again must leave
 * the totals unchanged, so declaring consents can be repeated.
 */
package pt.bratevex.dif.rgpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rgpd.api.IRGPDApplicationSpecific;
import pt.bratevex.dif.rgpd.api.RGPDManager;

public class StartUpTest extends ConsoleTestCase {

	@Test
	public void consentsAreDeclaredOnceProtectedWithTheirTranslation() throws Exception {

		JsonObject view = call("ana myconsents");
		assertEquals("rgpd/myConsents.jsp", view.get("view").getAsString());
		// This count covers only the example configuration; the one after the second declaration
		// covers all of them.
		assertEquals(4, rgpd.getDataConsentDataSet().query().equals("configId", "example").asList().size());

		for (IRGPDApplicationSpecific application : DIFIoCRegistry.getRegistry().getImplementations(IRGPDApplicationSpecific.class)) {
			// This declares the consents again over the rows created at start-up.
			application.declareConsents(RGPDManager.getInstance());
		}
		assertEquals(4, rgpd.getDataConsentDataSet().query().asList().size());

		for (DataConsent consent : rgpd.getDataConsentDataSet().query().asList()) {
			assertTrue(consent.isIsProtected());
		}
		assertEquals("Termos de utilização", RGPDManager.getInstance().getConsentTranslation("terms", "pt").getTitle());
		assertEquals(1, rgpd.getDataConsentTransDataSet().query().asList().size());

		// The pending list comes from the view taken before the second declaration.
		JsonArray pending = view.getAsJsonArray("consentsPending");
		assertEquals(4, pending.size());
		assertEquals("terms", pending.get(0).getAsJsonObject().get("businessId").getAsString());
	}
}
