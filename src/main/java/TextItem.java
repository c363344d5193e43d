/**
 * Mutable holder for one string, exposed as a public field.
 */
public class TextItem
{
	public String text;
}
