/*
 * Drives the userconsents stage as admin through the console. A plain request shows the user
 * chosen by userID or by userConsentID. AJAX events on the same stage serve the consents grid, the
 * requests grid and the grant form that takes a proof file. The helpers build those lines: ajax
 * returns what a handler answered under "response", and put sends a REST PUT whose JSON body names
 * a consent ID and an action. Answers are compared with rows read or inserted directly through the
 * rgpd data sets and RGPDManager.
 */
package pt.bratevex.dif.rgpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataRequest;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.utils.common.DateUtils;

public class UserConsentsTest extends ConsoleTestCase {

	private JsonObject ajax(String query) {

		// Worked example: ajax("userrequests userID=ana") sends "admin userconsents:userrequests
		// userID=ana", so userrequests is the event and the rest is the query.
		return call("admin userconsents:" + query).getAsJsonObject("response");
	}

	private JsonObject put(long id, String action) {

		// put(5, "revoke") sends userID=ana&_rest=PUT&_body={"id":5,"action":"revoke"}. The body
		// is not encoded, so it must hold no & or +, which the query parsing would split on or
		// turn into a space.
		return ajax("userconsents userID=ana&_rest=PUT&_body={\"id\":" + id + ",\"action\":\"" + action + "\"}");
	}

	private static String text(JsonObject object, String name) {

		return object.get(name).getAsString();
	}

	private static boolean ok(JsonObject answer) {

		return answer.get("success").getAsBoolean();
	}

	/** A known user is shown with his business, an unknown one as not existing. */
	@Test
	public void showsUserByUserID() throws Exception {

		JsonObject view = call("admin userconsents userID=ana");
		JsonObject results = view.getAsJsonObject("results");
		DataConsentUser ana = rgpd.getDataConsentUserDataSet().query().equals("userId", "ana").singleValue();
		// The view's userConsentID is ana's consent-user row ID, so the stage resolved her record
		// from userID alone.
		assertEquals(ana.getId().longValue(), view.getAsJsonObject("parameters").get("userConsentID").getAsLong());
		assertEquals("ana", text(results.getAsJsonObject("user"), "id"));
		// businessInfo is shown as the bracketed business ID followed by the business name.
		assertEquals("[C100] Ana Silva, Lda.", text(results, "businessInfo"));

		results = call("admin userconsents userID=zed").getAsJsonObject("results");
		assertTrue(results.get("user").isJsonNull());
		assertEquals("User does not exist", text(results, "message"));
		assertEquals("The user \"zed\" does not exist.", text(results, "messageText"));
		// The answer is serialized with nulls kept, so a missing key means businessInfo was never
		// set for an unknown user.
		assertFalse(results.has("businessInfo"));
	}

	/** userConsentID wins over userID, also for a business ID without user. */
	@Test
	public void showsUserByUserConsentID() throws Exception {

		long ana = RGPDManager.getInstance().getOrCreateDataConsentUser("ana", "C100").getId();
		// Both parameters are given, and ana's record ID wins over userID=carla.
		JsonObject results = call("admin userconsents userID=carla&userConsentID=" + ana).getAsJsonObject("results");
		assertEquals("ana", text(results.getAsJsonObject("user"), "id"));
		assertEquals("[C100] Ana Silva, Lda.", text(results, "businessInfo"));

		// This record has a business ID but no user, and its business info is still shown.
		long c300 = RGPDManager.getInstance().getOrCreateDataConsentUser(null, "C300").getId();
		results = call("admin userconsents userConsentID=" + c300).getAsJsonObject("results");
		assertEquals("[C300] Sem Utilizador, S.A.", text(results, "businessInfo"));
	}

	/** The consents grid: this configuration's consents in the user's state; PUT refresh or revoke. */
	@Test
	public void consentsGrid() throws Exception {

		// A consent of another configuration is inserted, so the grid must filter by
		// configuration: four rows, not five.
		DataConsent other = new DataConsent();
		other.setConfigId("other");
		other.setTitle("Other");
		rgpd.getDataConsentDataSet().insert(other);
		long terms = consent("terms").getId();
		RGPDManager.getInstance().giveConsentByUserID("ana", "terms", null, "en");

		JsonArray rows = ajax("userconsents userID=ana").getAsJsonArray("rows");
		assertEquals(4, rows.size());
		for (JsonElement element : rows) {
			JsonObject row = element.getAsJsonObject();
			assertEquals(rgpd.getDataConsentDataSet().get(text(row, "id")).getTitle(), text(row, "title"));
			assertTrue(row.get("isEnabled").getAsBoolean());
			// Only terms was granted, so every other row reads Not granted.
			assertEquals(row.get("id").getAsLong() == terms ? "Consent granted" : "Not granted", text(row, "state"));
		}
		JsonObject answer = put(terms, "refresh");
		assertTrue(ok(answer));
		// Refresh answers the row again, and for a granted consent its actions include revoke.
		assertTrue(text(answer.getAsJsonObject("data"), "actions").contains("'revoke'"));

		answer = put(terms, "revoke");
		assertTrue(ok(answer));
		assertEquals("Consent revoked", text(answer.getAsJsonObject("data"), "state"));
		assertEquals("R", RGPDManager.getInstance().getUserDataConsentByUserID("ana", "terms").getState());

		// A second revocation fails with "already revoked", but the row still comes back in its
		// current state.
		answer = put(terms, "revoke");
		assertFalse(ok(answer));
		assertTrue(text(answer, "message").contains("already revoked"));
		assertEquals("Consent revoked", text(answer.getAsJsonObject("data"), "state"));

		// Revoking the newsletter, which was never granted, fails and the row reads Not granted.
		answer = put(consent("newsletter").getId(), "revoke");
		assertFalse(ok(answer));
		assertEquals("You have not granted this consent.", text(answer, "message"));
		assertEquals("Not granted", text(answer.getAsJsonObject("data"), "state"));

		// A PUT with the action grant is refused, yet the answer still echoes the row by its ID.
		answer = put(terms, "grant");
		assertFalse(ok(answer));
		assertEquals(terms, answer.getAsJsonObject("data").get("id").getAsLong());
	}

	/**
	 * Inserts a request straight into the data set, always handled by admin.
	 */
	private void request(DataConsentUser user, String config, String type, String state, Timestamp date) throws Exception {

		UserDataRequest request = new UserDataRequest();
		request.setDataConsentUser(user);
		request.setConfigId(config);
		request.setType(type);
		request.setState(state);
		request.setRequestDate(date);
		request.setHandlerUserId("admin");
		rgpd.getUserDataRequestDataSet().insert(request);
	}

	/** The requests grid: the user's requests of this configuration, in words. */
	@Test
	public void userRequestsGrid() throws Exception {

		DataConsentUser ana = RGPDManager.getInstance().getOrCreateDataConsentUser("ana", "C100");
		// A fixed timestamp keeps the formatted request date predictable.
		Timestamp date = new Timestamp(1700000000000L);
		// Each entry holds the type code, the state code, the expected type text and the expected
		// state text.
		String[][] expected = {{"A", "P", "Access to personal data", "Pending"}, {"R", "C", "Rectification of personal data", "Closed"},
				{"D", "R", "Deletion of personal data", "Refused"}, {"P", "P", "Portability of personal data", "Pending"}};
		for (String[] request : expected) {
			request(ana, "example", request[0], request[1], date);
		}
		// A request in another configuration and one of carla's are added; neither may appear, so
		// ana's grid keeps four rows.
		request(ana, "other", "A", "P", date);
		request(RGPDManager.getInstance().getOrCreateDataConsentUser("carla", "C200"), "example", "A", "P", date);

		JsonArray rows = ajax("userrequests userID=ana").getAsJsonArray("rows");
		assertEquals(4, rows.size());
		for (JsonElement element : rows) {
			JsonObject row = element.getAsJsonObject();
			// Worked lookup: A gives 0, R 1, D 2, P 3. Each type appears once, so every row finds
			// its own expected entry.
			String[] request = expected["ARDP".indexOf(text(row, "type"))];
			assertEquals(request[1], text(row, "state"));
			assertEquals(request[2], text(row, "typeCalc"));
			assertEquals(request[3], text(row, "stateCalc"));
			assertEquals(DateUtils.simpleDateTimeToString(date), text(row, "requestDate"));
			// The handler column shows Administrator for the stored handler ID admin.
			assertEquals("Administrator", text(row, "handlerUserId"));
		}
	}

	/** The grant form grants a consent with its proof, else fails. */
	@Test
	public void grantConsentWithProof() throws Exception {

		// The temporary file is passed to the grant form by its path in consentProof.
		File proof = File.createTempFile("proof", ".pdf");
		Files.write(proof.toPath(), "signed".getBytes());
		String grant = "grantConsent userID=ana&consentID=";
		long photos = consent("photos").getId();

		// Without a proof the grant fails and no consent row is created.
		assertFalse(ok(ajax(grant + photos)));
		assertNull(RGPDManager.getInstance().getUserDataConsentByUserID("ana", "photos"));
		// A consent ID that matches no consent fails with its own message, even with a proof.
		JsonObject answer = ajax(grant + "999&consentProof=" + proof.getPath());
		assertFalse(ok(answer));
		assertEquals("The consent does not exist.", text(answer, "message"));

		assertTrue(ok(ajax(grant + photos + "&consentProof=" + proof.getPath())));
		UserDataConsent granted = RGPDManager.getInstance().getUserDataConsentByUserID("ana", "photos");
		// With a proof the consent is stored in state "A" and records the ID of the proof
		// document.
		assertEquals("A", granted.getState());
		assertNotNull(granted.getProofDocumentId());
	}
}
