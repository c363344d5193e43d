/*
 * Abstract source of images and per-slot animations for sprite loading; loadSprite passes this
 * loader and the shared single-image loader to SpriteFactory and returns null on any exception.
 */
import javax.microedition.lcdui.Image;

public abstract class SpriteLoader
{
	public abstract Image loadImage(String path, int index);
	public abstract Animation getSlotAnimation(String path, int kind, int id);
	public abstract byte getSlotKind(int slot);
	public abstract short getSlotId(int slot);

	public abstract void release();

	// default
	public Animation loadSprite(String filename)
	{
		Animation aniData = null;
		try
		{
			aniData = SpriteFactory.loadSpriteSheet(filename, false, SingleImageLoader.getInstance(), this);
		}
		catch (Exception e)
		{
			System.out.println("load sprite(" + filename + ") data error.");
			e.printStackTrace();
		}

		return aniData;
	}
}
