/*
 * A form text field that reports its given name and its current text as a PageElement; its label
 * is null.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * Text or password form field.
 */
public final class InputField extends TextField implements PageElement
{
	private final String name;

	public InputField(String name, String value, int maxChars, int constraints)
	{
		super(null, value, maxChars, constraints);
		this.name = name;
	}

	public final String getName()
	{
		return name;
	}

	public final String getValue()
	{
		return getString();
	}
}
