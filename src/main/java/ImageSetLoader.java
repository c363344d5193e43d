import javax.microedition.lcdui.Image;

/**
 * Implementations load the numbered images of a sprite sheet, whole or as one cell, flipped as the
 * sheet asks.
 */
public interface ImageSetLoader {
   Image[] loadImages(String path, int imageIndex, int flips, SpriteLoader spriteLoader);

   Image[] loadImageGrid(String path, int imageIndex, int cellX, int cellY, int cellWidth, int cellHeight, int flips);
}
