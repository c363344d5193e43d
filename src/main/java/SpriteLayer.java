import javax.microedition.lcdui.Graphics;

/**
 * Creates and draws the sprites that sit on a card layer; the overlay is drawn per sprite.
 */
public interface SpriteLayer {
	public abstract SpriteState createSprite(int resourceId, int positionHint,
			int cardPos);

	public abstract void addSprite(SpriteState sprite);

	public abstract void paintSprite(SpriteState sprite, Graphics g);

	public abstract void drawOverlay(SpriteState sprite, Graphics g);
}
