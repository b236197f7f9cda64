/*
 * A Runnable base that calls doWork between the listener's onStart and onSuccess. The listener is
 * optional, and an exception from any of these three calls, including onSuccess, goes to onError.
 */
package unnamed;

public class BackgroundTask implements Runnable
{
    public final AdForm form;
    public TaskListener listener;

    public BackgroundTask(AdForm form)
    {
        this.form = form;
    }

    public void doWork() throws Exception
    {
    }

    public final void run()
    {
        try
        {
            if (listener != null) listener.onStart();
            doWork();
            if (listener != null) listener.onSuccess();
        }
        catch (Exception e)
        {
            if (listener != null) listener.onError(e);
        }
    }
}
