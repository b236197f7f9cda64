package unnamed;

/**
 * A named value that a form on an ad page submits.
 */
public interface PageElement
{
	/**
	 * The key under which getValue's text is submitted.
	 */
	String getName();

	String getValue();
}
