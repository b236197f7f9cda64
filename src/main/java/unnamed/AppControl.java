package unnamed;

/**
 * Implemented by MIDlets so that the ad form can hand control back to them.
 */
public interface AppControl
{
	/**
	 * Exits this MIDlet.
	 */
	void exitGame();

	/**
	 * Starts or resumes this MIDlet.
	 */
	void restartGame();
}
