package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Exit from the game's menu ends the game behind the wrapper through the exit ad. */
public class WrapperExitTest {
	@ClassRule
	public static final ExternalResource adServer = Phone.adServer();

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
