/*
 * A game MIDlet that shows an ad form on first start and on exit. The static quitting flag is true
 * while an ad form is up, and during that time startApp will not resume the game. exitGame and
 * restartGame, called back by the form, clear the flag before exiting or resuming.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends GameMidlet implements AppControl
{
	private boolean started;
	private static boolean quitting;
	private Displayable previousScreen;
	
	public WRAPPER() throws Exception
	{
	}

	public static void showExitAd(MIDlet application) 
	{
		// Any other MIDlet exits at once without an ad.
		if (application instanceof WRAPPER)
		{
			quitting = true;
			AdForm ad = new AdForm(application);
			Display.getDisplay(application).setCurrent(ad);
			ad.gameId = "YOUR_GAME_ID";
			ad.callback = (WRAPPER) application;
			ad.startup();
		}
		else
		{
			application.notifyDestroyed();
		}
	}	
	
	public final void exitGame() 
	{
		quitting=false;
		notifyDestroyed();
	}

	public void startApp() 
	{
		if (!started)
		{
			quitting = true;
			started = true;
	
			// The screen shown before the ad is kept so a resume can restore it.
			previousScreen = Display.getDisplay(this).getCurrent();
			AdForm ad = new AdForm(this);
			Display.getDisplay(this).setCurrent(ad);
	
			ad.gameId = "YOUR_GAME_ID";
			ad.callback = this;
			ad.showWelcome();
		}
		else if (!quitting)
		{
			
			// Reached only after restartGame or exitGame has cleared quitting.
			if (previousScreen != null) 
			{
				Display.getDisplay(this).setCurrent(previousScreen);
			}
			try
			{
				// Starts a new game loop thread on each resume; its exceptions are ignored.
				super.startApp();
			}
			catch (Exception e)
			{
				// ignore
			}
		}
	}
	
	public final void restartGame()
	{
		quitting = false;
		try
		{
			startApp();
		}
		catch (Exception e)
		{
			// Rethrown as an Error carrying only the message.
			throw new Error(e.getMessage());
		}
	}
}
