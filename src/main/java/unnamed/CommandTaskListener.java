/*
 * Adds the given command to the form when the task succeeds, shows the exception on failure, and
 * does nothing on start.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class CommandTaskListener implements TaskListener
{
	private final AdForm form;
	private final Command command;

	public CommandTaskListener(AdForm form, Command command)
	{
		this.form = form;
		this.command = command;
	}

	public final void onSuccess()
	{
		form.addCommand(command);
	}

	public final void onStart()
	{
	}

	public final void onError(Exception e)
	{
		form.showException(e);
	}
}
