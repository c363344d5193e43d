import javax.microedition.lcdui.Image;

/**
 * Reads sprite data; loadSprite returns null when building the sprite fails.
 */
public abstract class SpriteLoader
{
	public abstract Image loadImage(String resName, int align);
	public abstract Animation createSpriteData(String imagesPath, int width, int height);
	public abstract byte readByte(int offset);
	public abstract short readShort(int offset);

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
