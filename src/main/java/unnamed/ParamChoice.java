/*
 * A popup choice whose visible strings map to separate submitted values, kept in a parallel vector
 * by index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

/**
 * Drop down form field.
 */
public final class ParamChoice extends ChoiceGroup implements PageElement
{
	/**
	 * One value per appended element, in the same order as the choice elements.
	 */
	private final Vector values = new Vector();
	private final String name;

	public ParamChoice(String name)
	{
		super(null, Choice.POPUP);
		this.name = name;
	}

	public final int append(String stringPart, Image imagePart)
	{
		// A plain append submits its own label as the value, keeping both lists in step.
		return appendWithValue(stringPart, imagePart, stringPart);
	}

	public final int appendWithValue(String stringPart, Image imagePart,
			String value)
	{
		values.addElement(value);
		return super.append(stringPart, imagePart);
	}

	public final String getValue()
	{
		int index = getSelectedIndex();
		// With nothing selected, the submitted value is "".
		if (index == -1) return "";
		else return values.elementAt(index).toString();
	}

	public final String getName()
	{
		return name;
	}
}
