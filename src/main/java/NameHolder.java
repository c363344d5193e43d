/**
 * Wraps a TextItem so a name string is set and read through its text field.
 */
public class NameHolder
{

    public NameHolder()
    {
        text = new TextItem();
    }

    public void setText(String newText)
    {
        text.text = null;
        text.text = newText;
    }

    public String getText()
    {
        return text.text;
    }

    private TextItem text;
}
