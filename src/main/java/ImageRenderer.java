/*
 * Draws numbers, faces, buttons, banners and panels through one static Graphics stored by the
 * constructor, so an instance must be built before any static method is called. Most methods pick
 * one cell from a horizontal image strip: they clip to the cell's rectangle, draw the whole strip
 * shifted left by cell index times cell width, and then restore the full-screen clip. The two
 * animation methods keep frame state in static five-slot arrays, so each call advances an
 * animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageRenderer  {

    public static Graphics graphics;
    /**
     * Per slot, frameIndex holds the current cell and frameTick counts the calls since the last
     * frame change.
     */
    private static byte[] frameIndex = new byte[5];
    private static byte[] frameTick = new byte[5];

    public ImageRenderer(Graphics g) {
        graphics = g;
    }

    public static void drawImageOffset(int x, int y, int width, int height, Image image) {
        graphics.setClip(x, y, width, height);
        // Always shows the cell at index 10 of a strip whose cells are width pixels wide.
        graphics.drawImage(image, x - (10 * width), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws exactly count digits, padding with leading zeros and dropping higher digits: 42 with
     * count 4 shows 0042, and 12345 with count 3 shows 345. Only counts 1, 2, 3, 4 and 6 fill the
     * array; any other count leaves every entry 0, so zeros are drawn.
     */
    public static void drawNumberDigits(int x, int y, int width, int height, int count, int value, Image image) {
        int dx = x;
        int[] digits = new int[count];
        if (count == 1) {
            digits[0] = value % 10;
        }
        else { if (count == 2) {
            digits[0] = value % 100 / 10;
            digits[1] = value % 10;
        }
        else { if (count == 3) {
            digits[0] = value % 1000 / 100;
            digits[1] = value % 100 / 10;
            digits[2] = value % 10;
        }
        else { if (count == 4) {
            digits[0] = value % 10000 / 1000;
            digits[1] = value % 1000 / 100;
            digits[2] = value % 100 / 10;
            digits[3] = value % 10;
        }
        else { if (count == 6) {
            digits[0] = value % 1000000 / 100000;
            digits[1] = value % 100000 / 10000;
            digits[2] = value % 10000 / 1000;
            digits[3] = value % 1000 / 100;
            digits[4] = value % 100 / 10;
            digits[5] = value % 10;
        }}}}}

        for (int i = 0; i < count; i++) {
            graphics.setClip(dx, y, width, height);
            graphics.drawImage(image, dx - (width * digits[i]), y, Graphics.TOP | Graphics.LEFT);
            dx += width;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Returns 10 to the power n for n of 1 or more, but returns 10 for n of 0.
     */
    private static int pow10(int n) {
        int result = 10;
        for (int i = 0; i < n - 1; i++) {
            result *= 10;
        }
        return result;
    }

    /**
     * Draws value unpadded in 10-by-12 cells. For 305, digitCount is 3, and the loop gives 305 %
     * 1000 / 100 = 3, then 305 % 100 / 10 = 0, then 5.
     */
    public static void drawNumber(int value, int x, int y, Image image) {
        int dx = x;
        int digitCount = GeneralUtils.digitCount(value);
        int digit = 0;

        for (int i = digitCount; i >= 1; i--) {
            digit = (value % pow10(i)) / pow10(i - 1);
            // At i of 1 the formula would divide by pow10(0), which returns 10 rather than 1, so
            // the last digit is taken directly.
            if (i == 1) {
                digit = value % 10;
            }
            graphics.setClip(dx, y, 10, 12);
            graphics.drawImage(image, dx - (10 * digit), y, Graphics.TOP | Graphics.LEFT);
            dx += 10;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawMiss(int x, int y) {
        // No clip is set, so the whole missImage is drawn.
        graphics.drawImage(GameResources.missImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawBanner(int x, int y) {
        graphics.setColor(0x790000);
        graphics.fillRect(x, y, GameScreen.screenWidth, 16);
        graphics.setColor(0xf1b922);
        graphics.drawRect(x, y, GameScreen.screenWidth - 1, 16);
    }

    public static void drawFace(int x, int y, int cell) {
        graphics.setClip(x, y, 32, 32);
        graphics.drawImage(GameResources.faceImage, x - (32 * cell), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Plays a two-frame animation from buttonImage, holding each frame for two calls. The id
     * argument is not used. slot must be between 0 and 4 because the state arrays hold five slots.
     */
    public static void drawButton(int id, int x, int y, int slot) {
        graphics.setClip(x, y, 55, 26);
        graphics.drawImage(GameResources.buttonImage, x - (55 * frameIndex[slot]), y, Graphics.TOP | Graphics.LEFT);
        frameTick[slot]++;
        if (frameTick[slot] > 1) {
            frameTick[slot] = 0;
            frameIndex[slot]++;
        }
        if (frameIndex[slot] > 1) {
            frameIndex[slot] = 0;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Uses slot 3 with three frames, so it shares its state with drawButton whenever that
     * is called with slot 3.
     */
    public static void drawAnimatedImage(int x, int y, int width, int height, Image image) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - (width * frameIndex[3]), y, Graphics.TOP | Graphics.LEFT);
        frameTick[3]++;
        if (frameTick[3] > 1) {
            frameTick[3] = 0;
            frameIndex[3]++;
        }
        // Three frames here, against two in drawButton; the strip must contain all three
        // cells.
        if (frameIndex[3] > 2) {
            frameIndex[3] = 0;
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void blinkScreen() {
        // Fills white during the later half of each 200 ms of the system clock; when called every
        // frame, this flashes about five times a second.
        if (System.currentTimeMillis() % 200L > 100L) {
            fillScreen(0xffffff);
        }
    }

    public static void drawPageArrow(int x, int y, int cell) {
        graphics.setClip(x, y, 12, 12);
        graphics.drawImage(GameResources.flipPageImage, x - (12 * cell), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void drawName(int x, int y, int cell) {
        graphics.setClip(x, y, 43, 23);
        graphics.drawImage(GameResources.nameImage, x - (43 * cell), y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Fills a 48-pixel strip along the bottom edge and places talkImage 54 pixels from the right.
     * It then draws a black outline, with one colored line along the top inside it and others
     * along the bottom and both sides.
     */
    public static void drawBottomPanel() {
        graphics.setColor(0xffd497);
        graphics.fillRect(0, GameScreen.screenHeight - 48, GameScreen.screenWidth, 48);
        graphics.drawImage(GameResources.talkImage, GameScreen.screenWidth - 54, GameScreen.screenHeight - 48, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawRect(0, GameScreen.screenHeight - 48, GameScreen.screenWidth - 1, 47);
        graphics.setColor(0xffffff);
        graphics.drawLine(1, GameScreen.screenHeight - 47, GameScreen.screenWidth - 2, GameScreen.screenHeight - 47);
        graphics.setColor(0x808040);
        graphics.drawLine(1, GameScreen.screenHeight - 2, GameScreen.screenWidth - 2, GameScreen.screenHeight - 2);
        graphics.setColor(0xb6b66d);
        graphics.drawLine(1, GameScreen.screenHeight - 47, 1, GameScreen.screenHeight - 2);
        graphics.drawLine(GameScreen.screenWidth - 2, GameScreen.screenHeight - 47, GameScreen.screenWidth - 2, GameScreen.screenHeight - 2);
    }

    public static void drawMenuPanel() {
        ImageRenderer.fillScreen(0);
        // The 4 is added after the subtraction and the whole expression is halved: width 176 and
        // character width 12 give (176 - 36 + 4) / 2 = 72.
        int x = (GameScreen.screenWidth - GameScreen.font.getCharWidth() * 3 + 4) / 2;
        int y = (GameScreen.screenHeight - GameScreen.font.getLineHeight() * 2 + 4) / 2;
        graphics.setColor(0x790000);
        graphics.fillRect(0, y, GameScreen.screenWidth, 28);
        graphics.setColor(0xf1b922);
        graphics.drawRect(0, y, GameScreen.screenWidth - 1, 28);
        GameScreen.font.drawStringBuffered(GameResources.musicToggleNames[0], x + 2, y + 2, 0xffffffff, graphics);
        GameScreen.font.drawStringBuffered(GameResources.musicToggleNames[1], x + 2, y + GameScreen.font.getLineHeight() + 2, 0xffffffff, graphics);
        // The marker goes 10 pixels left of the text, at y + 12 when soundOn is true and at y - 4
        // otherwise; these offsets are fixed rather than taken from the line height.
        drawAnimatedImage(x - 10, y + (GameScreen.soundOn ? 12 : -4), 9, 16, GameResources.selectImage);
    }
}
