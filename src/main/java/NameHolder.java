public class NameHolder
{

    public NameHolder()
    {
        text = new TextItem();
    }

    public void setText(String s)
    {
        // The old text is cleared before storing the new string.
        text.text = null;
        text.text = s;
    }

    public String getText()
    {
        return text.text;
    }

    private TextItem text;
}
