/*
 * Runs the user side of consents through the host console: the myconsents stage, its AJAX events
 * that grant with or without a proof, revoke or decline, the mail confirmation through
 * consentvalidationstage, and the HTML generator's page scripts. Each request line names a user
 * first, with "-" for an anonymous one. Small helpers read the answers' refreshComponents,
 * messages and mails. The example data are four consents with ids 1 to 4: terms, newsletter,
 * photos and staffdirectory. Tests that change one of them restore it in a finally block, because
 * the base cleanup never resets consents.
 */
package pt.bratevex.dif.rgpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import pt.bratevex.dif.console.ConsoleContext;
import pt.bratevex.dif.console.ConsoleSession;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentReview;
import pt.bratevex.dif.dem.managers.impl.model.data.UserDataConsent;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.views.jsp.objects.contributions.JavaScriptDocumentContribution;
import pt.bratevex.dif.presentation.views.jsp.taglibs.DIFTagExecutionContext;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.presentation.taglibs.WebUIRGPDHTMLGenerator;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;
import pt.bratevex.utils.common.DateUtils;

public class MyConsentsTest extends ConsoleTestCase {

	private static RGPDManager m() throws Exception {

		return RGPDManager.getInstance();
	}

	/**
	 * Returns the user's stored answer to the consent with that business id, or null when the user
	 * gave none.
	 */
	private static UserDataConsent given(String user, String consent) throws Exception {

		return m().getUserDataConsentByUserID(user, consent);
	}

	/**
	 * Returns only the response object of an AJAX event's answer.
	 */
	private JsonObject ajax(String line) {

		return call(line).getAsJsonObject("response");
	}

	/**
	 * Returns the HTML the event sends to refresh a consent's block. It is found under the
	 * container div id plus the consent id, for example userConsentReviewContainerDiv1 for consent
	 * 1.
	 */
	private static String block(JsonObject response, int consentID) {

		return response.getAsJsonObject("refreshComponents").get("userConsentReviewContainerDiv" + consentID).getAsString();
	}

	/**
	 * Joins the business ids of a view list with List.toString, so lists compare in order as
	 * strings such as "[terms]".
	 */
	private static String ids(JsonObject view, String list) {

		List<String> ids = new ArrayList<>();
		for (JsonElement consent : view.getAsJsonArray(list)) {
			ids.add(consent.getAsJsonObject().get("businessId").getAsString());
		}
		return ids.toString();
	}

	/**
	 * Returns the first message with that title, or null. A caller that reads a field of a missing
	 * message fails with NullPointerException.
	 */
	private static JsonObject message(JsonObject answer, String title) {

		for (JsonElement message : answer.getAsJsonArray("messages")) {
			if (title.equals(message.getAsJsonObject().get("title").getAsString())) {
				return message.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Takes the code from the first mail's body: the text after the consentvalidationstage link's
	 * validationCode parameter, up to the closing quote. It throws if the answer has no mail or
	 * the link is absent.
	 */
	private static String validationCode(JsonObject answer) {

		String body = answer.getAsJsonArray("mails").get(0).getAsJsonObject().get("body").getAsString();
		return body.split("\"page\\?stage=consentvalidationstage&validationCode=")[1].split("\"")[0];
	}

	/** Anonymous users go home; a user sees the consents that apply to him, pending and answered */
	@Test
	public void listsTheConsentsOfTheLoggedUser() throws Exception {

		// An anonymous request for myconsents is redirected to the home stage.
		assertEquals("difhomestage", call("- myconsents").get("redirect").getAsString());
		// Granting terms (id 1) moves it from the pending list to the answered list for that user.
		ajax("ana myconsents:grantconsentnoupload consentID=1");
		JsonObject ana = call("ana myconsents");
		assertEquals("[newsletter, photos, staffdirectory]", ids(ana, "consentsPending"));
		assertEquals("[terms]", ids(ana, "consentsNotPending"));
		// The second user does not see staffdirectory while its profile is "staff".
		assertEquals("[terms, newsletter, photos]", ids(call("bruno myconsents"), "consentsPending"));

		DataConsent directory = consent("staffdirectory");
		// Setting the directory's profile to "users" makes it pending for the second user too. The
		// finally block puts "staff" back, because consents outlive each test.
		directory.setProfileId("users");
		rgpd.getDataConsentDataSet().update(directory);
		try {
			assertEquals("[terms, newsletter, photos, staffdirectory]", ids(call("bruno myconsents"), "consentsPending"));
		} finally {
			directory.setProfileId("staff");
			rgpd.getDataConsentDataSet().update(directory);
		}
	}

	/** reviewed=true warns of a missing mandatory consent, else reviews the optional ones and goes home */
	@Test
	public void reviewedChecksTheMandatoryConsents() throws Exception {

		// In Portuguese, a user who has not granted the mandatory terms gets a warning listing its
		// translated title, with no redirect and no review recorded.
		JsonObject missing = call("bruno myconsents reviewed=true&_lang=pt");
		assertFalse(missing.has("redirect"));
		JsonObject warning = message(missing, "Consents reviewed");
		assertEquals("warn", warning.get("type").getAsString());
		assertTrue(warning.get("description").getAsString().contains("<ul><li>Termos de utilização</li></ul>"));
		assertNull(m().getUserDataConsentReview("bruno", "staffdirectory"));

		// Once terms is granted, reviewed=true records reviews of the optional consents still
		// unanswered and redirects home.
		ajax("ana myconsents:grantconsentnoupload consentID=1");
		JsonObject reviewed = call("ana myconsents reviewed=true");
		assertEquals("difhomestage", reviewed.get("redirect").getAsString());
		assertEquals("info", message(reviewed, "Consents reviewed").get("type").getAsString());
		assertNotNull(m().getUserDataConsentReview("ana", "newsletter"));
		assertNotNull(m().getUserDataConsentReview("ana", "staffdirectory"));
	}

	/** grantconsentnoupload grants and refreshes the block; a proof-needing or disabled consent fails */
	@Test
	public void grantsWithoutUpload() throws Exception {

		JsonObject granted = ajax("ana myconsents:grantconsentnoupload consentID=1");
		assertTrue(granted.get("success").getAsBoolean());
		// The answer names the consent whose block it refreshed.
		assertEquals(1, granted.get("consentID").getAsInt());
		UserDataConsent terms = given("ana", "terms");
		// Without mail confirmation, the grant is stored at once in state "A".
		assertEquals("A", terms.getState());
		String block = block(granted, 1);
		// The refreshed block starts with the state image, whose tooltip arrives as a JavaScript
		// contribution. The grant date is shown as DateUtils.simpleDateTimeToString formats it.
		assertTrue(block.startsWith("<img id=\"consentImgID1\"") && block.contains("<b>Consent granted</b>"));
		assertTrue(block.contains("Granted on: " + DateUtils.simpleDateTimeToString(terms.getDateGiven())) && block.contains("triggerRevokeConsent('1',true);"));
		assertTrue(granted.get("jsContribs").toString().contains("difInfoTip('consentImgID1', 'Consent granted'"));

		// Photos (id 3) requires a proof, so this event refuses it and stores nothing.
		JsonObject proof = ajax("ana myconsents:grantconsentnoupload consentID=3");
		assertFalse(proof.get("success").getAsBoolean());
		assertEquals("The consent \"Use of photographs\" requires a proof document.", proof.get("message").getAsString());
		assertNull(given("ana", "photos"));

		DataConsent directory = consent("staffdirectory");
		// A disabled consent cannot be granted. It is enabled again in the finally block.
		directory.setIsEnabled(false);
		rgpd.getDataConsentDataSet().update(directory);
		try {
			JsonObject disabled = ajax("ana myconsents:grantconsentnoupload consentID=4");
			assertFalse(disabled.get("success").getAsBoolean());
			assertEquals("The consent \"Staff directory\" is disabled and cannot be granted.", disabled.get("message").getAsString());
			assertNull(given("ana", "staffdirectory"));
		} finally {
			directory.setIsEnabled(true);
			rgpd.getDataConsentDataSet().update(directory);
		}
	}

	/** A consent confirmed by mail is pending and mails its validation link; not for a user without e-mail */
	@Test
	public void mailConfirmedConsentSendsTheValidationMail() throws Exception {

		// Newsletter (id 2) needs confirmation by mail. The grant is stored in state "P", and
		// exactly one mail with the validation link goes to the user's address.
		JsonObject answer = call("ana myconsents:grantconsentnoupload consentID=2");
		assertTrue(block(answer.getAsJsonObject("response"), 2).contains("<b>Waiting for your confirmation by e-mail</b>"));
		UserDataConsent pending = given("ana", "newsletter");
		assertEquals("P", pending.getState());
		assertEquals(1, answer.getAsJsonArray("mails").size());
		JsonObject mail = answer.getAsJsonArray("mails").get(0).getAsJsonObject();
		assertEquals("ana@example.org", mail.get("addressTo").getAsString());
		assertEquals("DIF: confirm your consent \"Newsletter\"", mail.get("subject").getAsString());
		assertTrue(mail.get("body").getAsString().contains("<h3>Newsletter</h3>\n<p>Send me the monthly newsletter by e-mail.</p>"));
		// The code in the mail decodes back to the id of the pending answer.
		assertEquals(pending.getId().toString(), m().decodeValidationCode(validationCode(answer)));

		// A user without e-mail gets an error at the top level of the answer, with no mail sent
		// and no answer stored.
		JsonObject bruno = call("bruno myconsents:grantconsentnoupload consentID=2");
		assertTrue(bruno.get("error").getAsString().contains("has no email"));
		assertEquals(0, bruno.getAsJsonArray("mails").size());
		assertNull(given("bruno", "newsletter"));
	}

	/** consentvalidationstage validates the pending consent of its code; a wrong code changes nothing */
	@Test
	public void validationCodeConfirmsThePendingConsent() throws Exception {

		String code = validationCode(call("ana myconsents:grantconsentnoupload consentID=2"));
		// Two wrong codes are tried: a well-formed code for an id that has no answer, and a string
		// that cannot be decoded. Both warn and leave the answer pending.
		for (String wrong : new String[] {m().encodeValidationCode("999999"), "broken"}) {
			JsonObject refused = call("- consentvalidationstage validationCode=" + wrong);
			assertEquals("warn", message(refused, "The consent was not confirmed").get("type").getAsString());
			assertEquals("P", given("ana", "newsletter").getState());
		}
		// The right code, sent anonymously, makes the answer active and sets its confirmation
		// date.
		JsonObject validated = call("- consentvalidationstage validationCode=" + code);
		assertEquals("Newsletter", message(validated, "Consent confirmed").get("description").getAsString());
		UserDataConsent newsletter = given("ana", "newsletter");
		assertEquals("A", newsletter.getState());
		assertNotNull(newsletter.getDateConfirmed());
	}

	/** The grantConsent form grants with the uploaded proof; without one nothing is stored */
	@Test
	public void grantConsentFormStoresTheProof() throws Exception {

		// The grantConsent form without a proof file fails and stores nothing.
		assertFalse(ajax("ana myconsents:grantConsent consentID=3").get("success").getAsBoolean());
		assertNull(given("ana", "photos"));

		File file = File.createTempFile("proof", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "signed".getBytes());
		// The proof is passed as a file path, which the console uploads. Its bytes are then read
		// back from the repository, and the block links to the document.
		JsonObject granted = ajax("ana myconsents:grantConsent consentID=3&consentProof=" + file.getPath());
		assertTrue(granted.get("success").getAsBoolean());
		UserDataConsent photos = given("ana", "photos");
		assertEquals("A", photos.getState());
		IDocumentRepositoryManager repository = DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);
		assertArrayEquals("signed".getBytes(), repository.getDocument(photos.getProofDocumentId()).getBytes());
		assertTrue(block(granted, 3).contains("Proof document: <a href=\"doc?docID=" + photos.getProofDocumentId() + "\">"));
	}

	/** revokeconsent revokes an active consent once, not a consent never granted */
	@Test
	public void revokesAnActiveConsent() throws Exception {

		// Revoking before granting is refused with a message.
		assertEquals("You have not granted this consent.", ajax("ana myconsents:revokeconsent consentID=1").get("message").getAsString());
		ajax("ana myconsents:grantconsentnoupload consentID=1");
		JsonObject revoked = ajax("ana myconsents:revokeconsent consentID=1");
		assertTrue(revoked.get("success").getAsBoolean());
		UserDataConsent terms = given("ana", "terms");
		// After a revoke the state is "R", and the block offers granting again without a revoke
		// link.
		assertEquals("R", terms.getState());
		String block = block(revoked, 1);
		assertTrue(block.contains("<b>Consent revoked</b>") && block.contains("Revoked on: " + DateUtils.simpleDateTimeToString(terms.getDateRevoked())));
		assertTrue(block.contains("triggerGrantConsentNoUpload('1');") && !block.contains("revokeLink1"));
		// A second revoke is refused with an error that names the consent's business id.
		assertTrue(call("ana myconsents:revokeconsent consentID=1").get("error").getAsString().contains("has already revoked the consent 'terms'"));
	}

	/** dontgrantconsent records a review without a grant */
	@Test
	public void dontGrantRecordsAReview() throws Exception {

		// Without a consentID, the event answers that the consent does not exist.
		assertEquals("The consent does not exist.", ajax("ana myconsents:dontgrantconsent").get("message").getAsString());
		JsonObject answer = ajax("ana myconsents:dontgrantconsent consentID=4");
		assertTrue(answer.get("success").getAsBoolean());
		DataConsentReview review = m().getUserDataConsentReview("ana", "staffdirectory");
		// Declining records a review but no answer. The block keeps the grant link and drops the
		// decline link.
		assertNull(given("ana", "staffdirectory"));
		String block = block(answer, 4);
		assertTrue(block.contains("<b>Reviewed on " + DateUtils.simpleDateTimeToString(review.getLastReviewDate()) + "</b>"));
		assertTrue(block.contains("grantLink4") && !block.contains("dontGrantLink4"));
	}

	/** The dialog, form, AJAX requests and triggers come with the first consent of a page, never on a refresh */
	@Test
	public void commonUIIsEmittedOncePerPage() throws Exception {

		final Map<String, String> messages = new HashMap<>();
		// The stage messages come from the MyConsents bundle, so the generator gets the same
		// labels the stage uses, such as "Grant consent".
		ResourceBundle bundle = ResourceBundle.getBundle("pt.bratevex.dif.rgpd.entities.MyConsents");
		for (String key : bundle.keySet()) {
			messages.put(key, bundle.getString(key));
		}
		// A minimal stage whose id and messages are those of myconsents.
		IStageInstance stage = new IStageInstance() {

			public String getID() {

				return "myconsents";
			}

			public Map<String, String> getStageMessages() {

				return messages;
			}
		};
		// The console context of a session for one example user, on stage myconsents with no
		// parameters.
		ConsoleContext context = new ConsoleContext(new ConsoleSession(DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getUser("ana")),
				"myconsents", null, false, new HashMap<String, String>());
		WebUIRGPDHTMLGenerator generator = new WebUIRGPDHTMLGenerator(context);
		DIFTagExecutionContext page = new DIFTagExecutionContext("myconsents", stage);

		// The first question on a page opens with the grant dialog and its upload form, and adds
		// the AJAX functions and triggers as script contributions.
		String first = generator.generateUserConsentQuestion(page, consent("terms"), false, false);
		assertTrue(first.startsWith("<div id=\"grantConsentDialog\" title=\"Grant consent\"><form name=\"grantConsent\""));
		assertTrue(first.contains("<input type=\"file\" id=\"consentProof\""));
		assertTrue(first.contains("<div id=\"userConsentReviewContainerDiv1\">") && first.contains("triggerGrantConsentNoUpload('1');"));
		String scripts = scripts(page);
		for (String js : new String[] {"grantconsentnouploadfunc = ", "revokeconsentfunc = ", "dontgrantconsentfunc = ", "triggerGrantConsent = "}) {
			assertTrue(js, scripts.contains(js));
		}

		// The second question on the same page context holds only its own block. Photos gets the
		// upload trigger triggerGrantConsent.
		String second = generator.generateUserConsentQuestion(page, consent("photos"), false, false);
		assertTrue(second.startsWith("<div id=\"userConsentReviewContainerDiv3\">") && second.contains("triggerGrantConsent('3');"));

		File js = File.createTempFile("myconsents", ".js");
		js.deleteOnExit();
		Files.write(js.toPath(), scripts(page).getBytes("UTF-8"));
		// The collected scripts are written to a file and checked with node --check, which needs
		// node on the path. Exit code 0 means they parse.
		Process check = new ProcessBuilder("node", "--check", js.getPath()).inheritIO().start();
		assertEquals("the page's scripts must parse as JavaScript", 0, check.waitFor());

		// A fresh page context for the refresh, so its contributions hold only what the refresh
		// adds: a block starting with the image, and no functions or triggers.
		DIFTagExecutionContext refresh = new DIFTagExecutionContext("myconsents", stage);
		String refreshed = generator.generateUserConsentQuestion(refresh, consent("terms"), true, true);
		assertTrue(refreshed.startsWith("<img id=\"consentImgID1\""));
		assertFalse(scripts(refresh).contains("func = ") || scripts(refresh).contains("trigger"));
	}

	private static String scripts(DIFTagExecutionContext page) {

		// Concatenates the page's JavaScript contributions in their order.
		StringBuilder scripts = new StringBuilder();
		for (JavaScriptDocumentContribution contribution : page.getContributions().getContributions()) {
			scripts.append(contribution.getJs());
		}
		return scripts.toString();
	}
}
