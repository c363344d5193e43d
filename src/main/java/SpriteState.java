/**
 * Holds a sprite's placement and display flags. The constructor truncates kind, state, animation and
 * phase to bytes, so values must fit from -128 to 127.
 */
public class SpriteState {
	public int startX;

	public int startY;

	public byte kind;

	public byte state;

	public byte animation;

	public boolean shown;

	public boolean visible;

	public byte phase;

	public int page;

	public Sprite sprite;

	public int selection;

	/**
	 * shown, sprite, page and selection keep their defaults until they are set.
	 */
	public SpriteState(int x, int y, int kindValue, int stateValue,
					   int animationValue, int phase, boolean visible) {
		startX = x;
		startY = y;
		kind = (byte) kindValue;
		state = (byte) stateValue;
		animation = (byte) animationValue;
		this.phase = (byte) phase;
		this.visible = visible;
	}
}
