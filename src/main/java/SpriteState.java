/**
 * Holds a sprite's placement and display flags. The constructor truncates kind, state, layer and
 * alpha to bytes, so values must fit from -128 to 127.
 */
public class SpriteState {
	public int startX;

	public int startY;

	public byte kind;

	public byte state;

	public byte layer;

	public boolean flipped;

	public boolean visible;

	public byte alpha;

	public int frameCount;

	public Sprite sprite;

	public int frameIndex;

	/**
	 * flipped, sprite, frameCount and frameIndex keep their defaults until they are set.
	 */
	public SpriteState(int x, int y, int kindValue, int stateValue,
					   int layerValue, int alpha, boolean visible) {
		startX = x;
		startY = y;
		kind = (byte) kindValue;
		state = (byte) stateValue;
		layer = (byte) layerValue;
		this.alpha = (byte) alpha;
		this.visible = visible;
	}
}
