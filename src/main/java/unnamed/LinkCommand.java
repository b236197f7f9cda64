package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Represents a command that is attached to a specific URL.
 */
public final class LinkCommand extends Command
{
	/**
	 * The label is shown to the user; url and target are used when the command fires.
	 */
	public final String id;
	public final String url;
	public final String target;

	public LinkCommand(String id, int type, int priority, String url,
			String target, String label)
	{
		super(label, type, priority);
		this.id = id;
		this.url = url;
		this.target = target;
	}
}
