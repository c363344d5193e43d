/*
 * Interface for creating sprite states, adding them, and painting each sprite and its overlay.
 */
import javax.microedition.lcdui.Graphics;

public interface SpriteLayer {
	public abstract SpriteState createSprite(int kind, int state,
			int animation);

	public abstract void addSprite(SpriteState state);

	public abstract void paintSprite(SpriteState state, Graphics g);

	public abstract void drawOverlay(SpriteState state, Graphics g);
}
