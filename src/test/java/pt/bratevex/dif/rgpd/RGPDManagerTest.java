/*
 * Exercises the shared RGPDManager through both of its keys, user IDs and business IDs. Each key
 * reaches one consent-user record, against which consents are given, validated by mail, revoked
 * and reviewed. A consent can be named either by its numeric ID or by its name such as "terms",
 * and the tests mix the two. Results are read back through the manager and also counted directly
 * in the rgpd data sets, so the tests pin how many rows each call may create. Further tests cover
 * translations, validation codes, deletion through every IRGPDApplicationSpecific, the validity
 * check kept in the session, and the recurrent job that refreshes the mapping from business ID to
 * user ID.
 */
package pt.bratevex.dif.rgpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;

import pt.bratevex.dif.console.ConsoleSession;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.dem.managers.impl.model.data.DataConsentUser;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.rgpd.api.ActionResult;
import pt.bratevex.dif.rgpd.api.IRGPDApplicationSpecific;
import pt.bratevex.dif.rgpd.api.RGPDManager;
import pt.bratevex.dif.rgpd.api.TranslationData;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDInvalidConsentException;
import pt.bratevex.dif.utils.jobs.RecurrentJob;

public class RGPDManagerTest extends ConsoleTestCase {

	private RGPDManager	m;

	@Before
	public void manager() throws Exception {

		m = RGPDManager.getInstance();
	}

	/** By user ID: give, confirm by mail, refuse without proof, revoke once, give again, review. */
	@Test
	public void consentsByUserID() throws Exception {

		// Numeric IDs are taken here and names are used below, so the two overloads must reach the
		// same records.
		long terms = consent("terms").getId(), news = consent("newsletter").getId();
		assertTrue(m.giveConsentByUserID("ana", terms, null, "en").isSuccess());
		assertTrue(m.hasGivenConsentToUserByUserID("ana", terms));
		// The first grant created ana's consent-user row already carrying business ID C100,
		// although no business ID was passed.
		DataConsentUser ana = rgpd.getDataConsentUserDataSet().query().equals("userId", "ana").singleValue();
		assertEquals("C100", ana.getBusinessId());

		assertTrue(m.giveConsentByUserID("ana", "newsletter", null, "en").isSuccess());
		// A newsletter grant stays unconfirmed until validateUserConsentByUserID runs; validating
		// it a second time fails because it is already confirmed.
		assertFalse(m.hasGivenConsentToUser(ana, news));
		assertTrue(m.validateUserConsentByUserID("ana", "newsletter", null).isSuccess());
		assertTrue(m.hasGivenConsentToUser(ana, "newsletter"));
		assertFalse(m.validateUserConsentByUserID("ana", "newsletter", null).isSuccess());
		// Giving photos with a null proof fails; UserConsentsTest grants photos only through the
		// form that sends a proof file.
		assertFalse(m.giveConsentByUserID("ana", "photos", null, "en").isSuccess());

		assertTrue(m.revokeConsentByUserID("ana", "terms").isSuccess());
		// A revocation sets the state to "R", and a second revocation of the same consent fails.
		assertEquals("R", m.getUserDataConsentByUserID("ana", terms).getState());
		assertFalse(m.revokeConsentByUserID("ana", terms).isSuccess());
		assertTrue(m.giveConsentByUserID("ana", "terms", null, "en").isSuccess());
		assertTrue(m.giveConsentByUserID("ana", "terms", null, "en").isSuccess());
		// An exact total of three rows pins what all the calls above may create, including the two
		// back-to-back gives of terms.
		assertEquals(3, rgpd.getUserDataConsentDataSet().query().asList().size());

		m.reviewConsentByUserID(consent("photos"), "ana");
		m.reviewConsentByUserID(consent("photos"), "ana");
		assertNotNull(m.getUserDataConsentReview("ana", "photos"));
		// Reviewing photos twice leaves one review row, and the review reuses ana's existing
		// consent-user, so that data set still has a single row.
		assertEquals(1, rgpd.getDataConsentReviewDataSet().query().asList().size());
		assertEquals(1, rgpd.getDataConsentUserDataSet().query().asList().size());
	}

	/** By business ID: one without user gets its own consent user, later bound to the user. */
	@Test
	public void consentsByBusinessID() throws Exception {

		long terms = consent("terms").getId(), news = consent("newsletter").getId();
		assertTrue(m.giveConsentByBusinessID("C300", terms, null, "en").isSuccess());
		assertTrue(m.hasGivenConsentToUserByBusinessID("C300", "terms"));
		// A business ID given without a user gets a consent-user with a null userId, so no user ID
		// maps to it.
		assertNull(rgpd.getDataConsentUserDataSet().query().equals("businessId", "C300").singleValue().getUserId());
		assertNull(m.getUserIDForBusinessID("C300"));
		assertTrue(m.revokeConsentByBusinessID("C300", terms).isSuccess());
		m.reviewConsentByBusinessID(consent("photos"), "C300");
		// The review attaches to that same business-only record, found through its business ID.
		assertEquals("C300", rgpd.getDataConsentReviewDataSet().query().singleValue().getDataConsentUser().getBusinessId());

		assertTrue(m.giveConsentByBusinessID("C200", "terms", null, "en").isSuccess());
		assertNull(m.getUserIDForBusinessID("C200"));
		// C200 had no user until carla gave a consent by user ID. After that C200 maps to carla,
		// and the terms consent given earlier under C200 counts for her.
		assertTrue(m.giveConsentByUserID("carla", "newsletter", null, "en").isSuccess());
		assertEquals("carla", m.getUserIDForBusinessID("C200"));
		assertTrue(m.hasGivenConsentToUserByUserID("carla", terms));
		assertTrue(m.validateUserConsentByBusinessID("C200", news, null).isSuccess());
		assertTrue(m.hasGivenConsentToUserByBusinessID("C200", news));
		// Two rows, one for C300 and one shared by C200 and carla: binding the user reused the
		// business record and created no second row.
		assertEquals(2, rgpd.getDataConsentUserDataSet().query().asList().size());
	}

	/** Translations fall back to the consent's texts; codes round-trip; each application deletes. */
	@Test
	public void translationsCodesAndDeletion() throws Exception {

		// Terms has a Portuguese translation; the English text below and the Portuguese newsletter
		// title come from the consent's own texts.
		TranslationData text = m.getConsentTranslation(consent("terms"), "pt");
		assertEquals("Aceito os termos de utilização da aplicação.", text.getDescription());
		text = m.getConsentTranslation("terms", "en");
		assertEquals("Terms of use", text.getTitle());
		assertEquals("I accept the terms of use of the application.", text.getDescription());
		assertEquals("Newsletter", m.getConsentTranslation("newsletter", "pt").getTitle());
		// An unknown consent name must throw RGPDInvalidConsentException; fail() catches the case
		// where nothing is thrown.
		try {
			m.getConsentTranslation("none", "pt");
			fail();
		} catch (RGPDInvalidConsentException e) {
		}

		String code = m.encodeValidationCode("42");
		// The code must differ from the input and decode back to it exactly.
		assertNotEquals("42", code);
		assertEquals("42", m.decodeValidationCode(code));

		List<ActionResult> results = m.deletePersonalData("bruno");
		// One ActionResult per registered application; only the first is checked for success.
		assertEquals(DIFIoCRegistry.getRegistry().getImplementations(IRGPDApplicationSpecific.class).size(), results.size());
		assertTrue(results.get(0).isSuccess());
	}

	/** Applicable mandatory consents given, optional ones answered or reviewed; true kept in the session. */
	@Test
	public void hasUserValidConsents() throws Exception {

		IIdentityManager identity = DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class);
		ConsoleSession ana = new ConsoleSession(identity.getUser("ana")), carla = new ConsoleSession(identity.getUser("carla"));
		m.reviewConsentByUserID(consent("terms"), "ana");
		m.reviewConsentByUserID(consent("newsletter"), "ana");
		m.reviewConsentByUserID(consent("photos"), "ana");
		// Reviews alone are not enough: terms must be given, not just reviewed.
		assertFalse(m.hasUserValidConsents(ana));
		m.giveConsentByUserID("ana", "terms", null, "en");
		assertFalse(m.hasUserValidConsents(ana));
		// Even with terms given, the answer stays false until staffdirectory is also answered, so
		// every consent that applies to ana must be answered.
		m.reviewConsentByUserID(consent("staffdirectory"), "ana");
		assertTrue(m.hasUserValidConsents(ana));
		m.revokeConsentByUserID("ana", "terms");
		// The same session still answers true after the revocation, because the earlier true is
		// kept in the session; a fresh session checks again and gets false.
		assertTrue(m.hasUserValidConsents(ana));
		assertFalse(m.hasUserValidConsents(new ConsoleSession(identity.getUser("ana"))));

		m.giveConsentByUserID("carla", "terms", null, "en");
		m.reviewConsentByUserID(consent("photos"), "carla");
		// Carla passes without ever answering staffdirectory, so that consent applies to ana but
		// not to her; the newsletter answer is what she lacks.
		assertFalse(m.hasUserValidConsents(carla));
		m.giveConsentByUserID("carla", "newsletter", null, "en");
		assertTrue(m.hasUserValidConsents(carla));
	}

	/** The mapping job runs every 10 minutes on a daemon thread and reloads the bindings off the request thread. */
	@Test
	public void mappingRefreshJob() throws Exception {

		Thread thread = null;
		// The job thread is found by its name, which starts with the manager's class name; if
		// several match, the last one wins.
		for (Thread each : Thread.getAllStackTraces().keySet()) {
			thread = each.getName().startsWith(RGPDManager.class.getName()) ? each : thread;
		}
		assertTrue(thread.isDaemon());
		// TIMED_WAITING means the daemon thread is sleeping between runs.
		assertEquals(Thread.State.TIMED_WAITING, thread.getState());
		// The thread name doubles as the job's class name. Its only constructor takes the manager,
		// as an inner class's constructor takes its enclosing instance.
		Constructor<?> constructor = Class.forName(thread.getName()).getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		RecurrentJob job = (RecurrentJob) constructor.newInstance(m);
		Method interval = RecurrentJob.class.getDeclaredMethod("getDefaultRunIntervalInSeconds");
		Method refresh = RecurrentJob.class.getDeclaredMethod("executeEachTime");
		interval.setAccessible(true);
		refresh.setAccessible(true);
		// The interval and the run method are not public, so they are reached through reflection;
		// 600 seconds is the ten-minute period.
		assertEquals(600L, interval.invoke(job));

		assertNull(m.getUserIDForBusinessID("C900"));
		DataConsentUser bruno = new DataConsentUser();
		bruno.setConfigId("example");
		bruno.setUserId("bruno");
		bruno.setBusinessId("C900");
		rgpd.getDataConsentUserDataSet().insert(bruno);
		// A row inserted straight into the data set is not seen until a refresh, so the mapping is
		// cached.
		assertNull(m.getUserIDForBusinessID("C900"));

		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Fifty refreshes run on another thread while fifty gives run on this one. Every give must
		// succeed during the reloads, and get() rethrows anything a refresh threw.
		Future<?> refreshes = executor.submit(() -> {
			for (int i = 0; i < 50; i++) {
				refresh.invoke(job);
			}
			return null;
		});
		for (int i = 0; i < 50; i++) {
			assertTrue(m.giveConsentByUserID("ana", "terms", null, "en").isSuccess());
		}
		refreshes.get();
		// One more refresh on the executor must return true.
		assertEquals(true, executor.submit(() -> refresh.invoke(job)).get());
		executor.shutdown();
		// After the refresh, the inserted row makes C900 map to bruno.
		assertEquals("bruno", m.getUserIDForBusinessID("C900"));
	}
}
