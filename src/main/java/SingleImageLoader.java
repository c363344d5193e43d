/*
 * Shared, lazily created loader that wraps one image from the SpriteLoader in a one-element array,
 * ignoring the flip argument.
 */
import javax.microedition.lcdui.Image;

public class SingleImageLoader
  implements ImageSetLoader
{
  private static SingleImageLoader instance = null;
  
  public static SingleImageLoader getInstance()
  {
    if (instance == null) {
      instance = new SingleImageLoader();
    }
    return instance;
  }
  
  public Image[] loadImages(String path, int imageIndex, int flips, SpriteLoader spriteLoader)
  {
    Image[] imgs = new Image[1];
    imgs[0] = spriteLoader.loadImage(path, imageIndex);
    
    return imgs;
  }
  
  public Image[] loadImageGrid(String path, int imageIndex, int cellX, int cellY, int cellWidth, int cellHeight, int flips)
  {
    // Grid loading always returns null here.
    return null;
  }
}
