/*
 * A minimal MIDlet showing one form with an Exit command; the form is built on the first startApp
 * and reshown on each later call.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class BaseMidlet extends MIDlet implements CommandListener
{
    private Form mainForm;

    private Command exitCommand = new Command("Exit", Command.ITEM, 1);

    public void destroyApp(boolean unconditional)
    {
        // Exits whatever the flag is.
        notifyDestroyed();
    }

    public void pauseApp()
    {
    }

    public void startApp()
    {
        if (mainForm == null)
        {
            mainForm = new Form("Test App");
            mainForm.append("This is a test app.");
            mainForm.addCommand(exitCommand);
            mainForm.setCommandListener(this);
        }

        Display.getDisplay(this).setCurrent(mainForm);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Calls destroyApp(false), so a subclass override such as Test's sees a conditional exit
        // and can show an ad first.
        if (command == exitCommand) destroyApp(false);
    }
}
