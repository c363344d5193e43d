/**
 * This is the drawing, input, audio and storage interface the game calls. Parameter meanings
 * depend on the implementation.
 */
public interface Renderer {

	public void showMessage(String scriptPath);

	public void playSound(int mode);

	public void setFontSize(int track);

	public void setColor(int operandIndex);

	public void setAlpha(int mode);

	public void setLineWidth(int seconds);

	public void setTextAlign(int frames);

	/**
	 * Returns an integer state for the given key code.
	 */
	public int getKeyState(int key);

	public void flush();

	public void selectImage(int mode);

	/**
	 * Four integers and then the text to show in the box.
	 */
	public void drawTextBox(int mode, int spriteId, int tileX,
							int tileY, String text);

	public void loadImage(String text);

	/**
	 * Takes a record number and three strings, and returns an integer result.
	 */
	public int saveRecord(int slot, String keyData,
						  String valueData, String settingsData);

	public void loadScript(String label);

	public void playMusic(String path);

	public void drawLine(int x, int y);

	public void drawRect(int tileX, int tileY);

	public void fillRect(int tileX, int tileY);

	public void drawString(String scriptPath, int tileX, int tileY);

	public void drawPoint(int tileX, int tileY);

	public void drawEllipse(int mode, int spriteId, int x,
							int y);

	public void fillEllipse(int mode, int spriteId, int tileX,
							int tileY);

	public void translate(int direction, int steps);

	public void setTextSize(int speed);

	public void setStrokeStyle(int direction);

	public void drawSprite(int x, int y);

	public void setBackgroundColor(int operandIndex);

	public void drawImageAt(int direction, int steps);

	public void stopSound(int unitIndex);

	public void setOpacity(int unitIndex);

	public void setRotation(int unitIndex);

	public void setScale(int unitIndex);

	public void setLayer(int mode);

	public void drawTile(int unitIndex, int itemId, int equipSlot);

	public void scrollTo(int unitIndex, int equipSlot);

	public void moveTo(int unitIndex, int effectIndex);

	/**
	 * Takes five integer arguments whose meaning depends on the implementation.
	 */
	public void drawRegion(int spriteId, int tileX, int tileY,
						   int direction, int steps);

	public void drawGrid(int spriteId, int tileX, int tileY,
						 int direction);

	public void drawBitmap(int spriteId, int tileX, int tileY,
						   int state);

	public void drawScaled(int spriteId, int tileX, int tileY,
						   int direction, int steps);

	public void drawArc(int spriteId, int tileX, int tileY,
						int speed);

	public void vibrate(int boxNumber);

	public void drawLabel(int spriteId, int tileX, int tileY,
						  String scriptPath);

	public void beginFrame();

	public void setCursor(int level, int spawnSlot);

	public void endFrame();

	public void playEffect(String path);

	public void clearScreen();

	public void setViewport(int x, int y);

	public void setTitle(String name);

	public void pause();

	public void fillPolygon(int x, int y, int animIndex,
							int frameIndex);

	public void drawCaption(int x, int y, String text);

	public int getTextWidth(int flagIndex);

	public void selectFont(int flagIndex);

	public void setFontName(String logEntry);

	public void setBlendMode(int blendMode);

	public int getCharWidth(int itemId);

	public int getPixel(int itemId, int amount);

	public void setPixel(int itemId, int count);

	public int getImageWidth(int itemId);

	public void setFilter(int hide);

	public void setDithering(int shake);

	public void setAntialias(int index);

	public int getWidth();

}
