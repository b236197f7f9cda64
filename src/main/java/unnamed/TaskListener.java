package unnamed;

/**
 * Useful for executing code on completion of a background task.
 */
public interface TaskListener
{
    /**
     * Called on the task's thread: onStart first, then exactly one of onSuccess or onError.
     */
    public void onStart();
    public void onSuccess();
    public void onError(Exception e);
}
