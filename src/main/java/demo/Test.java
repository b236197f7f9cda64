/*
 * A MIDlet that puts an ad form in front of the base test screen on first start and again on a
 * conditional exit; the form hands control back through exitGame and restartGame.
 */
package demo;

import javax.microedition.lcdui.Display;

import unnamed.AdForm;
import unnamed.AppControl;
import unnamed.BaseMidlet;

public class Test extends BaseMidlet implements AppControl {
    /**
     * Cleared after the first start, so later startApp calls, including those from restartGame,
     * show the base screen directly.
     */
    private boolean firstRun = true;

    public final void exitGame() {
        // Calls the base version directly, skipping the ad shown by the override below.
        super.destroyApp(true);
    }

    public final void restartGame() {
        super.startApp();
    }

    public void startApp() {
        if (firstRun) {
            AdForm ad = new AdForm(this);
            ad.callback = this;
            ad.showWelcome();
            Display.getDisplay(this).setCurrent(ad);

            firstRun = false;
        } else {
            super.startApp();
        }
    }

    public void destroyApp(boolean unconditional) {
        // The base Exit command calls destroyApp(false), which lands here and shows the ad form's
        // startup flow instead of exiting.
        if (!unconditional) {
            AdForm ad;
            ad = new AdForm(this);
            ad.callback = this;
            ad.startup();
            Display.getDisplay(this).setCurrent(ad);
        } else {
            // Handle normal destroy
            notifyDestroyed();
        }
    }
}
