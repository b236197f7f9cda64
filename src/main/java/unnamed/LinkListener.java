/*
 * Handles a link: it logs a call or browse entry under the form's transaction id, then hands the
 * URL to the platform or loads it in the form.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public final class LinkListener implements ItemCommandListener
{
	private final String url;
	private final String label;
	private final AdForm form;

	public LinkListener(AdForm form, String url, String label)
	{
		this.form = form;
		this.url = url;
		this.label = label;
	}

	public void commandAction(Command c, Item i)
	{
		if (url.startsWith("tel:"))
		{
			AdCache.appendLogEntry("CallID", form.transactionId);
		}
		else
		{
			AdCache.appendLogEntry("BrowseID", form.transactionId);
		}

		// Request to call or a tel url
		if ((label != null
			&& label.length() > 0) || url.startsWith("tel:"))
		{
			try
			{
				MIDlet midlet = form.midlet;
				// platformRequest returns true when the MIDlet must exit before the request can go
				// ahead, so it exits.
				if (midlet.platformRequest(url))
				{
					midlet.notifyDestroyed();
				}
			}
			catch (ConnectionNotFoundException e)
			{
				// If the platform cannot handle the URL, the user is asked to open it manually.
				form.showAlert("Warning", "Cannot connect to " + url + ".\n\n"
					+ "Please visit or call the url manually.");
			}
		}
		else
		{
			form.deleteAll();
			form.append("Please wait.");
			form.openUrl(url);
		}
	}
}
