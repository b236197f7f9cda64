package unnamed;

/**
 * Fixed name and value submitted with a form.
 */
public final class NameValue implements PageElement
{
	/**
	 * A hidden field: the value given at construction is submitted unchanged.
	 */
	private final String name;
	private final String value;

	public NameValue(String name, String defaultValue)
	{
		this.name = name;
		this.value = defaultValue;
	}

	public final String getName()
	{
		return name;
	}

	public final String getValue()
	{
		return value;
	}
}
