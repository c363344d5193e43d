public class ItemList {
	/**
	 * These are parallel arrays; size counts the filled entries.
	 */
	public int ids[];

	public String names[];

	public short values[];

	public int size = 0;
}
