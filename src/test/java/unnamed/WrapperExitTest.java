package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Exit from the game's menu ends the game behind the wrapper through the exit ad. */
public class WrapperExitTest {
	@BeforeClass
	public static void startAdServer() throws Exception {
		Phone.startAdServer();
	}

	@AfterClass
	public static void stopAdServer() {
		Phone.stopAdServer();
	}

	@Test
	public void exitFromTheTitleShowsTheExitAdThenEnds() throws Exception {
		MIDlet midlet = AdWrapperTest.signInAndCache();
		Keys keys = new Keys((Game) Phone.current(midlet));
		keys.waitState(46);
		keys.select(5);
		keys.press(Keys.SELECT);
		AdForm form = AdWrapperTest.form(midlet);
		assertEquals("Goodbye ad", form.getTitle());
		Phone.press(form, "Exit");
		assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
	}
}
