/*
 * The Vector holds the fields of one form; the submit command builds a query string from the
 * entries and opens the URL.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * An object of this class handles a request from a FORM component.
 */
public final class FormSubmitListener extends Vector implements ItemCommandListener
{
	private final String method;
	private final String url;
	private final AdForm form;

	public FormSubmitListener(AdForm form, String method, String url)
	{
		this.form = form;
		this.method = method;
		this.url = url;
	}

	public final void commandAction(Command paramCommand, Item paramItem)
	{
		// Generate the parameters field
		StringBuffer params = new StringBuffer();
		for (int i = 0 ; i < size(); i++)
		{
			Object obj = elementAt(i);
			// Entries that are not PageElements are skipped.
			if (obj instanceof PageElement)
			{
				PageElement param = (PageElement) obj;
				AdForm.appendQueryParam(
					params, param.getName(), param.getValue());
			}
		}

		// The form is cleared to a wait message before the request is sent.
		form.deleteAll();
		form.append("Please wait.");

		// Method case is ignored. Null or anything other than post means GET, which always appends
		// "?", so no fields turns "x" into "x?".
		if (method != null && method.toLowerCase().equals("post"))
		{
			form.openUrlWith(url, params.toString());
		}
		else
		{
			form.openUrl(url + "?" + params.toString());
		}
	}
}
