/*
 * A MIDlet that uses Game both as the screen and as the Runnable of its loop thread.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{	
    public Display display;
    public Game loop;
    private Thread thread;

	public GameMidlet() 
	{
        display = Display.getDisplay(this);
        loop = new Game(this);
	}

	public void destroyApp(boolean unconditional) 
	{
		// Defers to WRAPPER.showExitAd, which exits at once unless this instance is a WRAPPER.
		WRAPPER.showExitAd(this);
	}
	
	public final void forceQuit()
	{
		try
		{
			// Any exception from the exit path is swallowed.
			destroyApp(false);
		}
		catch (Exception e)
		{
		}
	}

	public void pauseApp() 
	{
	}

	public void startApp() 
	{
		thread = new Thread(loop);
		display.setCurrent(loop);
		// Each call starts a new thread on the same Game.
		thread.start();

	}

}
