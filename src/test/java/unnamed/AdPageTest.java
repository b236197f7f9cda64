/*
 * Drives the demo MIDlet through its ad pages against the local ad server from stubs/ and checks
 * what users see and what gets logged. Most tests first sign in and cache a batch through
 * cached(), then call loadAds to bring up a cached ad. They act only through Phone's reflective
 * press, click and text helpers. The form loads pages on a loader thread, so these helpers settle
 * it before acting or reading.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

import com.sun.net.httpserver.HttpServer;

/** The ad pages' links, forms and errors, and live ads, in the wrapper's demo app. */
public class AdPageTest {
	/**
	 * One server process serves the whole class: started before the first test, stopped after the
	 * last.
	 */
	@ClassRule
	public static final ExternalResource adServer = Phone.adServer();

	@Before
	public void newPhone() {
		// Stores are wiped so that cached() goes through sign-in and a fresh first batch in every
		// test.
		Phone.stores.deleteStores();
		Phone.platformRequests.clear();
	}

	/** demo.Test signed in with the first batch cached; the start-up ads shown. */
	static AdForm cached(String... properties) throws Exception {
		// Each property replaces the JAD line with the same key, or is appended; for example,
		// "Debug: true".
		MIDlet midlet = Phone.start("demo.Test", properties);
		AdForm form = AdWrapperTest.form(midlet);
		Phone.press(form, "Start Game");
		// The first press signs in; Start Game comes back once that is done, and the second press
		// loads the batch.
		Phone.waitFor("sign-in", () -> Phone.command(form, "Start Game") != null);
		Phone.press(form, "Start Game");
		Phone.waitFor("the ads", () -> Phone.command(form, "Continue") != null);
		return form;
	}

	static void waitForText(AdForm form, String text) throws Exception {
		// Settling first makes sure the download thread has ended, so the text is not read from a
		// page still loading.
		Phone.settle(form);
		Phone.waitFor(text, () -> Phone.text(form).contains(text));
	}

	@Test
	public void formsSendTheirFieldsByPostAndByGet() throws Exception {
		AdForm form = cached();
		form.loadAds(new byte[] {2}, true);
		assertEquals("Sign-up ad", form.getTitle());
		Phone.item(form, TextField.class, 0).setString("Ann Lee");
		Phone.item(form, TextField.class, 1).setString("s3cret");
		assertEquals(TextField.PASSWORD, Phone.item(form, TextField.class, 1).getConstraints());
		// Index 1 is the choice group's second entry; the expected reply text below shows it as
		// colour=blue.
		Phone.item(form, ChoiceGroup.class, 0).setSelectedIndex(1, true);
		Phone.click(form, "Send by POST");
		// The page after the send lists the method, the URL and every submitted field, so typed
		// text, the password and the choice all show.
		waitForText(form, "POST http://ads.example/signup\n{name=Ann Lee, password=s3cret, source=cache, colour=blue}");

		form.loadAds(new byte[] {3}, true);
		assertTrue(form.get(0) instanceof ImageItem);
		// The banner image stays a single item and is not added a second time.
		assertFalse("the banner once", form.get(1) instanceof ImageItem);
		Phone.click(form, "Send by GET");
		waitForText(form, "GET http://ads.example/survey\n{answer=yes, ad=survey, stars=1}");
	}

	@Test
	public void linksOpenInTheFormOrGoToThePlatformAndAreLogged() throws Exception {
		AdForm form = cached();
		form.loadAds(new byte[] {1}, true);
		// The transaction ID is taken before the click, because the next loadAds may change it.
		String browsed = form.transactionId;
		Phone.click(form, "Read more");
		waitForText(form, "GET http://ads.example/more");
		// A link opened inside the form must not reach Phone.platformRequest.
		assertTrue(Phone.platformRequests.isEmpty());

		form.loadAds(new byte[] {1}, true);
		String called = form.transactionId;
		Phone.click(form, "Open the site");
		Phone.click(form, "Call us");
		// Both links went to the platform, in click order, and neither opened in the form.
		assertEquals("[http://ads.example/site, tel:5550100]", Phone.platformRequests.toString());

		Phone.press(form, "More games");
		waitForText(form, "GET http://ads.example/menu");
		// Record 5 of the TOC store holds the view log, with entries such as CallID=id@number.
		String log = AdWrapperTest.toc(5);
		assertTrue(log, log.contains("BrowseID=" + browsed + "@"));
		assertTrue(log, log.contains("CallID=" + called + "@"));
		assertTrue(log, log.contains("MenuID=menu1@"));

		// Views stored beyond the ad's transaction IDs fall back to its first ID.
		RecordStore store = RecordStore.openRecordStore("AdCache1", false);
		AdCache.writeStringRecord(store, 4, "5");
		String ids = AdCache.getStringRecord(store, 2, null);
		store.closeRecordStore();
		form.loadAds(new byte[] {1}, true);
		// The expected ID is record 2's text up to its first comma.
		assertEquals(ids.substring(0, ids.indexOf(',')), form.transactionId);
	}

	/** 404 and 500 replies: an alert only in debug mode, and always the way on to the game. */
	@Test
	public void errorRepliesAlertInDebugModeAndKeepTheWayOn() throws Exception {
		AdForm form = cached("Debug: true");
		form.loadAds(new byte[] {1}, true);
		Phone.click(form, "Broken link");
		// With Debug on, the 404 reply replaces the form with an Alert.
		Phone.waitFor("the 404 alert", () -> Phone.current(form.midlet) instanceof Alert);
		assertEquals("Error", Phone.current(form.midlet).getTitle());
		// Even under the alert, the form still offers Goto Game.
		assertNotNull(Phone.command(form, "Goto Game"));

		// The stores are wiped again, so the second cached() signs in without the Debug property.
		Phone.stores.deleteStores();
		AdForm quiet = cached();
		quiet.loadAds(new byte[] {1}, true);
		Phone.click(quiet, "Failing link");
		Phone.waitFor("the way on", () -> Phone.command(quiet, "Goto Game") != null);
		// With Debug off there is no alert, and the form stays current.
		assertEquals(quiet, Phone.current(quiet.midlet));
	}

	@Test
	public void refusedNetworkAsksForAccessWithHelp() throws Exception {
		MIDlet midlet = Phone.start("demo.Test");
		AdForm form = AdWrapperTest.form(midlet);
		// The failure is passed in directly, so no network is involved.
		form.handleFailure(new SecurityException());
		// Phone.text ends each StringItem with '|', hence the trailing bar.
		assertEquals("Please allow network access.|", Phone.text(form).substring(Phone.text(form).indexOf("Please")));
		assertNotNull(Phone.command(form, "Exit"));
		assertNotNull(Phone.command(form, "Help"));
	}

	/** A broken batch from the gateway leaves the way on to the game. */
	@Test
	public void brokenBatchLeavesTheWayOn() throws Exception {
		// Port 0 on loopback lets the system pick any free port for this one-off gateway.
		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets a 200 reply with the ad content type but a body that is not a valid
		// batch.
		gateway.createContext("/", exchange -> {
			byte[] body = "BinaryResponsesContentBroken".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.hovr.ad+response");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		gateway.start();
		try {
			MIDlet midlet = Phone.start("demo.Test", "Gateway: http://127.0.0.1:" + gateway.getAddress().getPort()
					+ "/Gateway", "UserName: ann", "PasswordHash: h", "SubscriberID: S9");
			AdForm form = AdWrapperTest.form(midlet);
			Phone.press(form, "Start Game");
			// This message, and later Goto Game, show that the failed batch still leads on to the
			// game.
			waitForText(form, "Please press Goto Game to continue.");
			Phone.press(form, "Goto Game");
			Phone.waitFor("the test app", () -> "Test App".equals(Phone.current(midlet).getTitle()));
		} finally {
			// The gateway is stopped even when a wait above times out.
			gateway.stop(0);
		}
	}

	/** With caching off, the start and exit ads come live from the gateway. */
	@Test
	public void cachingOffFetchesTheStartAndExitAdsLive() throws Exception {
		MIDlet midlet = Phone.start("demo.Test", "AdCaching: false");
		AdForm form = AdWrapperTest.form(midlet);
		Phone.press(form, "Start Game");
		Phone.waitFor("sign-in", () -> Phone.command(form, "Start Game") != null);
		Phone.press(form, "Start Game");
		Phone.waitFor("the live start ad", () -> Phone.command(form, "Goto Game") != null);
		// With caching off, this title comes from the live reply, not from the cache.
		assertEquals("Live ad st", form.getTitle());
		Phone.press(form, "Goto Game");
		Phone.waitFor("the test app", () -> "Test App".equals(Phone.current(midlet).getTitle()));

		// Exit on the game screen brings up a new AdForm carrying the exit ad.
		Phone.press(Phone.current(midlet), "Exit");
		AdForm exit = AdWrapperTest.form(midlet);
		Phone.press(exit, "Exit");
		assertEquals("Live ad en", exit.getTitle());
		// A null context means the MIDlet has ended after the exit ad.
		assertEquals(null, org.microemu.MIDletBridge.getMIDletContext(midlet));
	}
}
