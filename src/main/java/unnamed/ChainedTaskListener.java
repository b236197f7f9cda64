/*
 * Wraps another listener: it hides the form's commands while a task runs and restores them when it
 * ends, then delegates; with no next listener, errors go to form.handleFailure.
 */
package unnamed;

public final class ChainedTaskListener implements TaskListener
{
	private final AdForm form;
	private final TaskListener next;

	public ChainedTaskListener(AdForm form, TaskListener next)
	{
		this.form = form;
		this.next = next;
	}

	public final void onSuccess()
	{
		form.restoreCommands();
		if (next != null) next.onSuccess();
	}

	public final void onStart()
	{
		form.clearCommands();
		if (next != null) next.onStart();
	}

	public final void onError(Exception e)
	{
		form.restoreCommands();
		if (next != null) next.onError(e);
		else form.handleFailure(e);
	}
}
