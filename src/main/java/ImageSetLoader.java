import javax.microedition.lcdui.Image;

/**
 * Implementations cut a single image into frames of the given frame size.
 */
public interface ImageSetLoader {
   Image[] loadImages(String path, int frameWidth, int frameHeight, SpriteLoader spriteLoader);

   Image[] loadImageGrid(String path, int frameWidth, int frameHeight, int columns, int rows, int offsetX, int offsetY);
}
