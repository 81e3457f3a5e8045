/*
 * Checks the interception that runs before each dispatch and swaps the requested stage for
 * myconsents when a logged-in user's consents are not valid. Most requests go through call, whose
 * JSON answer carries the stage that finally ran and any result messages. One test also runs the
 * registered interceptors directly on a hand-built ConsoleContext, to show that a second pass adds
 * no second alert. The other tests list requests that must not be stopped, and follow one user
 * from a grant, through the review, to a revocation.
 */
package pt.bratevex.dif.rgpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import com.google.gson.JsonObject;

import pt.bratevex.dif.console.ConsoleContext;
import pt.bratevex.dif.console.ConsoleSession;
import pt.bratevex.dif.controller.interfaces.IDIFInterceptorBeforeDispatch;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public class RGPDInterceptorTest extends ConsoleTestCase {

	/** A logged user without valid consents gets myconsents in place of the stage, with the alert once */
	@Test
	public void sendsUserWithoutValidConsentsToMyConsents() throws Exception {

		// ana has no valid consents at this point, so asking for the home stage ends on myconsents
		// instead.
		JsonObject home = call("ana difhomestage");
		assertEquals("myconsents", home.get("stage").getAsString());
		// Exactly one message is expected, and it is the alert with its English title.
		assertEquals(1, home.getAsJsonArray("messages").size());
		assertTrue(home.get("messages").toString().contains("\"title\":\"Review your consents\""));

		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		// The context is built by hand so the interceptors can run without any stage dispatch:
		// stage difhomestage, no event, not AJAX and no parameters, so no pass-through case
		// applies to it.
		ConsoleContext context = new ConsoleContext(new ConsoleSession(registry.getImplementation(IIdentityManager.class).getUser("bruno")), "difhomestage",
				null, false, new HashMap<String, String>());
		// Each interceptor runs twice on the same context, so the checks below require the swap to
		// be repeatable: the stage stays myconsents and the alert is added only once.
		for (IDIFInterceptorBeforeDispatch interceptor : registry.getImplementations(IDIFInterceptorBeforeDispatch.class)) {
			interceptor.process(context);
			interceptor.process(context);
		}
		assertEquals("myconsents", context.getStage());
		assertEquals(1, context.getResultMessages().size());
	}

	/** AJAX, component, template, logout, anonymous and rgpdservice requests pass through */
	@Test
	public void letsThroughWhatItMustNotStop() {

		// The second token of each line, before any colon, is the stage asked for; "-" is the
		// anonymous user, ":refresh" makes the request AJAX, and _mode, logoutparam and the RGPD
		// stages cover the other cases.
		for (String line : new String[] {"- difhomestage", "ana difhomestage:refresh", "ana difhomestage _mode=component", "ana difhomestage _mode=template",
				"ana difhomestage logoutparam=true", "ana manageconsents", "ana editconsent", "ana userconsents", "ana consentvalidationstage"}) {
			JsonObject answer = call(line);
			// Worked split: "ana difhomestage:refresh" gives ana, difhomestage, refresh, so index
			// 1 is difhomestage; the line is also the failure message, so a failure names the
			// request that was stopped.
			assertEquals(line, line.split("[ :]")[1], answer.get("stage").getAsString());
			assertFalse(line, answer.toString().contains("Review your consents"));
		}
	}

	/** Only a user who gave the mandatory consents and answered the optional ones passes, until a revocation */
	@Test
	public void validConsentsPassUntilRevoked() {

		// Granting one consent alone is not enough: carla is still sent to myconsents until the
		// reviewed=true request below.
		call("carla myconsents:grantconsentnoupload consentID=1");
		assertEquals("myconsents", call("carla difhomestage").get("stage").getAsString());
		call("carla myconsents reviewed=true");
		JsonObject home = call("carla difhomestage");
		assertEquals("difhomestage", home.get("stage").getAsString());
		// No messages key is expected, so the answer carries no alert at all once the consents are
		// valid.
		assertFalse(home.has("messages"));
		// Revoking the granted consent makes her consents invalid again, so the redirect comes
		// back.
		call("carla myconsents:revokeconsent consentID=1");
		assertEquals("myconsents", call("carla difhomestage").get("stage").getAsString());
	}
}
