package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game behind the ad wrapper, from the first start on, with the ad stand-in. */
public class AdWrapperTest {
	@BeforeClass
	public static void startAdServer() throws Exception {
		Phone.startAdServer();
	}

	@AfterClass
	public static void stopAdServer() {
		Phone.stopAdServer();
	}

	static String toc(int record) throws Exception {
		RecordStore store = AdCache.openTocStore(false);
		try {
			return AdCache.getStringRecord(store, record, null);
		} finally {
			store.closeRecordStore();
		}
	}

	static AdForm form(MIDlet midlet) {
		return (AdForm) Phone.current(midlet);
	}

	@Test
	public void firstStartSignsInCachesAdsShowsThemAndStartsTheGame() throws Exception {
		MIDlet midlet = Phone.start("unnamed.WRAPPER");
		AdForm form = form(midlet);
		assertEquals("Freeplay", form.getTitle());
		Phone.press(form, "Start Game");
		Phone.waitFor("sign-in", () -> "Signed in".equals(form.getTitle()));
		Phone.waitFor("Start Game again", () -> Phone.command(form, "Start Game") != null);
		assertTrue(Phone.text(form).contains("subscriber " + toc(2)));

		Phone.press(form, "Start Game");
		Phone.waitFor("the first cached ad", () -> Phone.command(form, "Continue") != null);
		assertEquals(5, RecordStore.openRecordStore("AdCacheTOC", false).getRecord(4).length);
		assertNotNull(Phone.command(form, "More games"));
		String first = form.getTitle();
		Phone.press(form, "Continue");
		Phone.waitFor("the second ad", () -> Phone.command(form, "Goto Game") != null);
		assertFalse(first + " then " + form.getTitle() + Phone.text(form), first.equals(form.getTitle()));
		assertTrue(toc(5), toc(5).matches("TransactionID=T\\d@\\d+ TransactionID=T\\d@\\d+"));

		Phone.press(form, "Goto Game");
		Phone.waitFor("the game", () -> Phone.current(midlet) instanceof Game);
	}
}
