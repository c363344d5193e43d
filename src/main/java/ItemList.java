public class ItemList {
	/**
	 * A compiled script: its integer registers, its strings and its code; pc is the program counter.
	 */
	public int registers[];

	public String strings[];

	public short code[];

	public int pc = 0;
}
