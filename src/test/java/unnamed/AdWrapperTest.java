package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** The game behind the ad wrapper, from the first start on, with the ad stand-in. */
public class AdWrapperTest {
	@ClassRule
	public static final ExternalResource adServer = Phone.adServer();

	/**
	 * Reads one TOC record as a string and always closes the store.
	 */
	static String toc(int record) throws Exception {
		RecordStore store = AdCache.openTocStore(false);
		try {
			return AdCache.getStringRecord(store, record, null);
		} finally {
			store.closeRecordStore();
		}
	}

	/** The MIDlet's own ad form, once it shows. */
	static AdForm form(MIDlet midlet) throws Exception {
		// Only a form whose midlet is this one counts, not a form left by an earlier start.
		Phone.waitFor("the ad form", () -> Phone.current(midlet) instanceof AdForm
				&& ((AdForm) Phone.current(midlet)).midlet == midlet);
		return (AdForm) Phone.current(midlet);
	}

	@org.junit.Before
	public void newPhone() {
		// Stores outlive MIDlet starts; deleting them makes the first start in a test a true first
		// start.
		Phone.stores.deleteStores();
	}

	/** Presses the ads' commands until the game shows; returns how many ads were shown. */
	static int throughAds(MIDlet midlet, AdForm form) throws Exception {
		int ads = 0;
		while (true) {
			// Continue means another ad follows; Goto Game marks the last one.
			Phone.waitFor("an ad or the game", () -> Phone.current(midlet) instanceof Game
					|| Phone.command(form, "Continue") != null || Phone.command(form, "Goto Game") != null);
			if (Phone.current(midlet) instanceof Game) return ads;
			ads++;
			if (Phone.command(form, "Continue") != null) {
				Phone.press(form, "Continue");
			} else {
				Phone.press(form, "Goto Game");
				Phone.waitFor("the game", () -> Phone.current(midlet) instanceof Game);
				return ads;
			}
		}
	}

	/** A first start: sign-in, the first batch, its two start-up ads, the game. */
	static MIDlet signInAndCache() throws Exception {
		MIDlet midlet = Phone.start("unnamed.WRAPPER");
		AdForm form = form(midlet);
		Phone.press(form, "Start Game");
		Phone.waitFor("sign-in", () -> Phone.command(form, "Start Game") != null);
		Phone.press(form, "Start Game");
		// The first batch gives two start-up ads on the first start.
		assertEquals(2, throughAds(midlet, form));
		return midlet;
	}

	@Test
	public void firstStartSignsInCachesAdsShowsThemAndStartsTheGame() throws Exception {
		MIDlet midlet = Phone.start("unnamed.WRAPPER");
		AdForm form = form(midlet);
		assertTrue(Phone.text(form), Phone.text(form).startsWith("Welcome to "));
		Phone.press(form, "Start Game");
		Phone.waitFor("sign-in", () -> "Signed in".equals(form.getTitle()));
		Phone.waitFor("Start Game again", () -> Phone.command(form, "Start Game") != null);
		assertTrue(Phone.text(form).contains("subscriber " + toc(2)));

		Phone.press(form, "Start Game");
		Phone.waitFor("the first cached ad", () -> Phone.command(form, "Continue") != null);
		// Record 4 of the TOC store is five bytes long once the batch is cached.
		assertEquals(5, RecordStore.openRecordStore("AdCacheTOC", false).getRecord(4).length);
		assertNotNull(Phone.command(form, "More games"));
		String first = form.getTitle();
		Phone.press(form, "Continue");
		Phone.waitFor("the second ad", () -> Phone.command(form, "Goto Game") != null);
		assertFalse(first + " then " + form.getTitle() + Phone.text(form), first.equals(form.getTitle()));
		// Each view adds one TransactionID=T<digits>@<digits> entry to log record 5, separated by
		// spaces.
		assertTrue(toc(5), toc(5).matches("TransactionID=T\\d+@\\d+ TransactionID=T\\d+@\\d+"));

		Phone.press(form, "Goto Game");
		Phone.waitFor("the game", () -> Phone.current(midlet) instanceof Game);
	}

	@Test
	public void adsRunOutThenTheGameStartsWithoutOneUntilTheIntervalIsUp() throws Exception {
		signInAndCache();
		String downloaded = toc(6);

		// Three start-up ads of two views each: the four views left go, then starts show none.
		int views = 0;
		int ads;
		do {
			MIDlet next = Phone.start("unnamed.WRAPPER");
			AdForm form = form(next);
			Phone.press(form, "Start Game");
			ads = throughAds(next, form);
			views += ads;
		} while (ads > 0 && views < 10);
		assertEquals(4, views);
		// A start with no ad left logs TransactionID=0.
		assertTrue(toc(5), toc(5).matches(".*TransactionID=0@\\d+"));
		// Record 6 is unchanged, as no start in the loop downloaded a batch.
		assertEquals(downloaded, toc(6));

		// Once the interval is up, the next start downloads a new batch and hands up the log.
		RecordStore store = AdCache.openTocStore(false);
		// Writing 0 to record 6 makes the interval count as up.
		AdCache.writeStringRecord(store, 6, "0");
		store.closeRecordStore();
		MIDlet later = Phone.start("unnamed.WRAPPER");
		AdForm form = form(later);
		Phone.press(form, "Start Game");
		Phone.waitFor("the new batch", () -> Phone.command(form, "Continue") != null);
		assertTrue(Phone.text(form), Phone.text(form).contains("Log received: TransactionID=T"));
		assertTrue(Phone.text(form).contains("TransactionID=0@"));
		// Once the log is handed up, the entries it held are cleared.
		assertFalse(toc(5), toc(5).contains("TransactionID=0@"));
	}

	/** Leaving shows the exit ad, expired ones passed over; with none left, it ends at once. */
	@Test
	public void leavingShowsTheExitAdThenEnds() throws Exception {
		MIDlet midlet = signInAndCache();

		((WRAPPER) midlet).destroyApp(false);
		Phone.waitFor("the exit ad", () -> Phone.current(midlet) instanceof AdForm
				&& "Goodbye ad".equals(Phone.current(midlet).getTitle()));
		Phone.press(form(midlet), "Exit");
		assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));

		MIDlet again = Phone.start("unnamed.WRAPPER");
		((WRAPPER) again).destroyApp(false);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(again));
		assertTrue(toc(5), toc(5).matches(".*TransactionID=-1@\\d+"));
	}
}
