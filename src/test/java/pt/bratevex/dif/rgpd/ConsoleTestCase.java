/*
 * Base class of the console tests. Before each test it empties the users' consents, consent
 * reviews, data requests and consent users, takes the mail pool's pending actions and starts a new
 * HostConsole. Tests therefore share only the consents, which are never cleared.
 */
package pt.bratevex.dif.rgpd;

import org.junit.Before;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pt.bratevex.dif.console.HostConsole;
import pt.bratevex.dif.dem.managers.impl.model.IRGPDService;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.persistentactions.pool.mail.MailPersistentPool;
import pt.bratevex.dif.rgpd.api.RGPDManager;

/**
 * Runs requests through the host console, each test with new sessions and no answers of any user.
 */
public abstract class ConsoleTestCase {

	protected HostConsole	console;

	protected IRGPDService	rgpd	= DIFIoCRegistry.getRegistry().getImplementation(IRGPDService.class);

	/**
	 * @return the answer to the request line
	 */
	protected JsonObject call(String line) {

		// The console's answer must be a JSON object, or getAsJsonObject throws.
		return JsonParser.parseString(console.request(line)).getAsJsonObject();
	}

	@Before
	public void clean() throws Exception {

		RGPDManager.getInstance();
		clear(rgpd.getUserDataConsentDataSet());
		clear(rgpd.getDataConsentReviewDataSet());
		clear(rgpd.getUserDataRequestDataSet());
		clear(rgpd.getDataConsentUserDataSet());
		// Takes the mail pool's pending actions before the new console is made, so mails queued
		// earlier do not reach the next test's answers.
		MailPersistentPool.getPool().takeActions();
		console = new HostConsole();
	}

	private static <T> void clear(IDataSet<T> dataSet) throws Exception {

		// Each record is deleted by the value of its getId method, called through reflection.
		// Every cleared record type must therefore have a public getId, or the setup fails with
		// NoSuchMethodException.
		for (T record : dataSet.query().asList()) {
			dataSet.delete(String.valueOf(record.getClass().getMethod("getId").invoke(record)));
		}
	}

	/**
	 * @return the example's consent of that business ID
	 */
	protected DataConsent consent(String businessID) throws Exception {

		return RGPDManager.getInstance().getDataConsent(businessID);
	}
}
