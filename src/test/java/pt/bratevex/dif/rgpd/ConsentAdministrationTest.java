/*
 * Runs the consent administration stages through the host console: the manageconsents grid's REST
 * actions and the editconsent form, with its profiles combo and submit. Each test creates its own
 * consents straight in the data set, sends requests, then reads the records back with stored to
 * see what the stage persisted. The base cleanup never removes consents, so the ones created here
 * stay for later tests. Consents of configuration "other" are never listed. A recurring rule is
 * the protection flag: no request may set or clear it, and only direct data set updates change it.
 */
package pt.bratevex.dif.rgpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import pt.bratevex.dif.dem.managers.impl.model.data.DataConsent;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.extensions.document.IDocumentRepositoryManager;

public class ConsentAdministrationTest extends ConsoleTestCase {

	/**
	 * Request line of the form submit. Tests append the consent id and the form fields. The
	 * profile value -1|empty is the "all groups" key of the profiles combo, which the submit
	 * stores as a null profile.
	 */
	private static final String	FORM	= "admin editconsent:editconsent formProfileId=-1|empty&id=";

	/**
	 * Repository used to read back, or check for the absence of, template documents handled by the
	 * form.
	 */
	private IDocumentRepositoryManager	documents	= DIFIoCRegistry.getRegistry().getImplementation(IDocumentRepositoryManager.class);

	/**
	 * Inserts a consent with title "Old" and profile "staff" directly, bypassing the stages, and
	 * returns the inserted record with its id. The fixed title lets the invalid-form checks prove
	 * that nothing was saved.
	 */
	private DataConsent create(String configId, String description) throws Exception {

		DataConsent consent = new DataConsent();
		consent.setConfigId(configId);
		consent.setBusinessId("admintest");
		consent.setTitle("Old");
		consent.setDescription(description);
		consent.setProfileId("staff");
		return rgpd.getDataConsentDataSet().insert(consent);
	}

	/**
	 * Reads the consent again from the data set, so assertions see what was persisted and not the
	 * local object. A deleted consent gives null.
	 */
	private DataConsent stored(Long id) throws Exception {

		return rgpd.getDataConsentDataSet().get(id.toString());
	}

	/**
	 * Sends a REST action to the consents grid event and returns only the answer's response
	 * object. The JSON body goes into the line as it is, unencoded.
	 */
	private JsonObject rest(String action, String body) {

		return call("admin manageconsents:consents _rest=" + action + "&_body=" + body).getAsJsonObject("response");
	}

	/** GET lists the current configuration's consents with the short description and the edit link. */
	@Test
	public void gridListsCurrentConfigurationConsents() throws Exception {

		// A consent of another configuration, which the grid must leave out.
		Long other = create("other", "x").getId();
		char[] chars = new char[300];
		Arrays.fill(chars, 'd');
		String longText = new String(chars);
		// The grid's descCalc cuts this 300-character description to 100 characters plus "...",
		// 103 in all. The check below therefore only asks for under 150 characters and the first
		// 50 of the text.
		Long longId = create("example", longText).getId();

		List<Long> expected = new ArrayList<>();
		// The expected ids come in the data set's own query order for configuration "example". The
		// grid must list exactly those, in the same order.
		for (DataConsent consent : rgpd.getDataConsentDataSet().query().equals("configId", "example").asList())
			expected.add(consent.getId());
		List<Long> listed = new ArrayList<>();
		for (JsonElement element : rest("GET", "{}").getAsJsonArray("rows")) {
			JsonObject row = element.getAsJsonObject();
			long id = row.get("id").getAsLong();
			listed.add(id);
			// Each row's actions cell must be exactly one Edit link whose URL ends with that row's
			// id.
			assertTrue(row.get("actions").getAsString().matches("<a href=\"[^\"]*stage=editconsent&id=" + id + "\">Edit</a>"));
			if (id == longId)
				assertTrue(row.get("descCalc").getAsString().length() < 150 && row.get("descCalc").getAsString().startsWith(longText.substring(0, 50)));
			else
				assertEquals(row.get("description"), row.get("descCalc"));
		}
		// Comparing the full lists checks both the membership and the order of the rows.
		assertEquals(expected, listed);
		assertFalse(listed.contains(other));
		// The example's "terms" consent belongs to the current configuration, so it is listed
		// beside the ones created here.
		assertTrue(listed.contains(consent("terms").getId()));
	}

	/** POST creates an unprotected consent in the current configuration, PUT never changes isProtected. */
	@Test
	public void postCreatesUnprotectedAndPutKeepsProtection() throws Exception {

		// The body asks for configuration "other" and for protection, and both are ignored. The
		// consent is stored in "example" and unprotected. An empty id still counts as a create.
		JsonObject created = rest("POST", "{\"id\":\"\",\"businessId\":\"posted\",\"title\":\"P\",\"configId\":\"other\",\"isProtected\":true}");
		assertTrue(created.get("success").getAsBoolean());
		DataConsent consent = stored(created.getAsJsonObject("data").get("id").getAsLong());
		assertEquals("posted", consent.getBusinessId());
		assertEquals("example", consent.getConfigId());
		assertFalse(consent.isIsProtected());
		// The same outcome holds when the id field is absent altogether.
		DataConsent withoutId = stored(rest("POST", "{\"businessId\":\"posted2\",\"configId\":\"other\",\"isProtected\":true}").getAsJsonObject("data").get("id").getAsLong());
		assertEquals("example", withoutId.getConfigId());
		assertFalse(withoutId.isIsProtected());

		// PUT updates the title but leaves an unprotected consent unprotected.
		rest("PUT", "{\"id\":" + consent.getId() + ",\"title\":\"Q\",\"isProtected\":true}");
		assertEquals("Q", stored(consent.getId()).getTitle());
		assertFalse(stored(consent.getId()).isIsProtected());

		// Protection set directly in the data set survives a PUT that asks to clear it, while the
		// PUT still changes the title.
		consent.setIsProtected(true);
		rgpd.getDataConsentDataSet().update(consent);
		rest("PUT", "{\"id\":" + consent.getId() + ",\"title\":\"R\",\"isProtected\":false}");
		assertEquals("R", stored(consent.getId()).getTitle());
		assertTrue(stored(consent.getId()).isIsProtected());
	}

	/** DELETE deletes an unprotected consent and refuses a protected one. */
	@Test
	public void deleteRefusesProtectedConsents() throws Exception {

		// Protection is set directly, because no request can set it.
		DataConsent consent = create("example", "x");
		consent.setIsProtected(true);
		rgpd.getDataConsentDataSet().update(consent);
		String body = "{\"id\":" + consent.getId() + "}";
		JsonObject refused = rest("DELETE", body);
		assertFalse(refused.get("success").getAsBoolean());
		assertEquals("A protected consent cannot be deleted.", refused.get("message").getAsString());
		// A refused delete answers success false with its message and leaves the record stored.
		assertNotNull(stored(consent.getId()));

		consent.setIsProtected(false);
		rgpd.getDataConsentDataSet().update(consent);
		// Once protection is cleared, the same body deletes the consent and reading it back gives
		// null.
		assertTrue(rest("DELETE", body).get("success").getAsBoolean());
		assertNull(stored(consent.getId()));
	}

	/** The form is filled from the requested consent, with its template document. */
	@Test
	public void editFormShowsConsent() throws Exception {

		// Loads the form for the example's photos consent, which requires a proof and has a
		// template document.
		JsonObject form = call("admin editconsent id=" + consent("photos").getId()).getAsJsonObject("parameters");
		assertEquals("Use of photographs", form.get("formTitle").getAsString());
		assertEquals("photos", form.get("formBusinessID").getAsString());
		assertTrue(form.get("formIsMustUploadProof").getAsBoolean());
		// The photos consent's profile shows as the "all groups" key, while staffdirectory below
		// shows its own "staff".
		assertEquals("-1|empty", form.get("formProfileId").getAsString());
		assertEquals(consent("photos").getTemplateDocumentId().longValue(), form.getAsJsonObject("formTemplateDocumentId").get("id").getAsLong());

		form = call("admin editconsent id=" + consent("staffdirectory").getId()).getAsJsonObject("parameters");
		assertEquals("staff", form.get("formProfileId").getAsString());
		// With no template document, the field is JSON null rather than an object holding an id.
		assertTrue(form.get("formTemplateDocumentId").isJsonNull());
	}

	/** The profiles combo has the "all groups" entry first, then every group. */
	@Test
	public void profilesStartWithAllGroups() {

		JsonArray records = call("admin editconsent:profiles").getAsJsonObject("response").getAsJsonArray("records");
		assertEquals("All groups", records.get(0).getAsJsonObject().get("description").getAsString());
		List<String> keys = new ArrayList<>();
		for (JsonElement record : records)
			keys.add(record.getAsJsonObject().get("key").getAsString());
		// The keys must be exactly these, in this order: the "all groups" entry, then the groups
		// admins and staff.
		assertEquals(Arrays.asList("-1|empty", "admins", "staff"), keys);
	}

	/** Submitting the form saves the consent, but not its protection, and goes back to the grid. */
	@Test
	public void submitSavesConsent() throws Exception {

		Long id = create("example", "x").getId();
		// Every flag is sent as true, including formIsProtected. formIsMustUploadProof is left
		// out, so it must be saved as false.
		JsonObject answer = call(FORM + id + "&formTitle=New&formDescription=Desc&formIsEnabled=true&formIsMandatory=true&formIsMustConfirmByemail=true&formIsProtected=true");
		// A successful submit redirects to the grid stage and leaves the saved message.
		assertEquals("manageconsents", answer.get("redirect").getAsString());
		assertTrue(answer.get("messages").toString().contains("The consent was saved."));
		DataConsent consent = stored(id);
		assertEquals("New", consent.getTitle());
		assertEquals("Desc", consent.getDescription());
		// The "all groups" key from FORM is stored as a null profile.
		assertNull(consent.getProfileId());
		assertTrue(consent.isIsEnabled() && consent.isIsMandatory() && consent.isIsMustConfirmBymail());
		// Protection stays false despite the form, and the absent proof flag is saved as false.
		assertFalse(consent.isIsProtected() || consent.isIsMustUploadProof());
	}

	/** An empty or too long title, or a proof without template, saves nothing and leaves the errors. */
	@Test
	public void invalidFormSavesNothing() throws Exception {

		Long id = create("example", "x").getId();
		char[] chars = new char[1001];
		Arrays.fill(chars, 't');
		// Three invalid submits: an empty title, a 1001-character title, and a proof required
		// without a template. Each must give exactly one error and no redirect.
		for (String query : new String[] {"&formTitle=", "&formTitle=" + new String(chars), "&formTitle=New&formIsMustUploadProof=true"}) {
			JsonObject answer = call(FORM + id + query + "&formDescription=Desc");
			assertFalse(answer.has("redirect"));
			assertEquals(1, answer.getAsJsonObject("errors").size());
			// Title and description keep the values from create, so no part of the submit was
			// stored.
			assertEquals("Old", stored(id).getTitle());
			assertEquals("x", stored(id).getDescription());
		}
	}

	/** A proof template is uploaded to the repository, deleted on request and cleared when no proof is needed. */
	@Test
	public void submitManagesTemplateDocument() throws Exception {

		Long id = create("example", "x").getId();
		// The temporary file's path is passed as the template field, which is how the console
		// uploads a file.
		File file = File.createTempFile("template", ".pdf");
		file.deleteOnExit();
		Files.write(file.toPath(), "PDF".getBytes());
		String upload = FORM + id + "&formTitle=T&formIsMustUploadProof=true&formTemplateDocumentId=" + file.getPath();

		assertEquals("manageconsents", call(upload).get("redirect").getAsString());
		Long docID = stored(id).getTemplateDocumentId();
		// The uploaded bytes can be read from the repository under the document id stored on the
		// consent.
		assertEquals("PDF", new String(documents.getDocument(docID).getBytes()));
		assertTrue(stored(id).isIsMustUploadProof());

		// The document id followed by ":delete" removes the document from the repository and
		// clears the consent's reference to it.
		call(FORM + id + "&formTitle=T&formIsMustUploadProof=true&formTemplateDocumentId=" + docID + ":delete");
		assertNull(documents.getDocument(docID));
		assertNull(stored(id).getTemplateDocumentId());

		// Uploads again, then submits with no proof required. The template reference is cleared,
		// the proof flag is saved as false, and the submit still redirects.
		call(upload);
		assertNotNull(stored(id).getTemplateDocumentId());
		assertEquals("manageconsents", call(FORM + id + "&formTitle=T&formIsMustUploadProof=false").get("redirect").getAsString());
		assertNull(stored(id).getTemplateDocumentId());
		assertFalse(stored(id).isIsMustUploadProof());
	}
}
