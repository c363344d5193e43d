/**
 * This is the drawing, input, audio and storage interface the game calls. Parameter meanings
 * depend on the implementation.
 */
public interface Renderer {

	public void showMessage(String paramString);

	public void playSound(int paramInt);

	public void setFontSize(int paramInt);

	public void setColor(int paramInt);

	public void setAlpha(int paramInt);

	public void setLineWidth(int paramInt);

	public void setTextAlign(int paramInt);

	/**
	 * Returns an integer state for the given key code.
	 */
	public int getKeyState(int paramInt);

	public void flush();

	public void selectImage(int paramInt);

	/**
	 * Four integers and then the text to show in the box.
	 */
	public void drawTextBox(int paramInt1, int paramInt2, int paramInt3,
							int paramInt4, String paramString);

	public void loadImage(String paramString);

	/**
	 * Takes a record number and three strings, and returns an integer result.
	 */
	public int saveRecord(int paramInt, String paramString1,
						  String paramString2, String paramString3);

	public void loadScript(String paramString);

	public void playMusic(String paramString);

	public void drawLine(int paramInt1, int paramInt2);

	public void drawRect(int paramInt1, int paramInt2);

	public void fillRect(int paramInt1, int paramInt2);

	public void drawString(String paramString, int paramInt1, int paramInt2);

	public void drawPoint(int paramInt1, int paramInt2);

	public void drawEllipse(int paramInt1, int paramInt2, int paramInt3,
							int paramInt4);

	public void fillEllipse(int paramInt1, int paramInt2, int paramInt3,
							int paramInt4);

	public void translate(int paramInt1, int paramInt2);

	public void setTextSize(int paramInt);

	public void setStrokeStyle(int paramInt);

	public void drawSprite(int paramInt1, int paramInt2);

	public void setBackgroundColor(int paramInt);

	public void drawImageAt(int paramInt1, int paramInt2);

	public void stopSound(int paramInt);

	public void setOpacity(int paramInt);

	public void setRotation(int paramInt);

	public void setScale(int paramInt);

	public void setLayer(int paramInt);

	public void drawTile(int paramInt1, int paramInt2, int paramInt3);

	public void scrollTo(int paramInt1, int paramInt2);

	public void moveTo(int paramInt1, int paramInt2);

	/**
	 * Takes five integer arguments whose meaning depends on the implementation.
	 */
	public void drawRegion(int paramInt1, int paramInt2, int paramInt3,
						   int paramInt4, int paramInt5);

	public void drawGrid(int paramInt1, int paramInt2, int paramInt3,
						 int paramInt4);

	public void drawBitmap(int paramInt1, int paramInt2, int paramInt3,
						   int paramInt4);

	public void drawScaled(int paramInt1, int paramInt2, int paramInt3,
						   int paramInt4, int paramInt5);

	public void drawArc(int paramInt1, int paramInt2, int paramInt3,
						int paramInt4);

	public void vibrate(int paramInt);

	public void drawLabel(int paramInt1, int paramInt2, int paramInt3,
						  String paramString);

	public void beginFrame();

	public void setCursor(int paramInt1, int paramInt2);

	public void endFrame();

	public void playEffect(String paramString);

	public void clearScreen();

	public void setViewport(int paramInt1, int paramInt2);

	public void setTitle(String paramString);

	public void pause();

	public void fillPolygon(int paramInt1, int paramInt2, int paramInt3,
							int paramInt4);

	public void drawCaption(int paramInt1, int paramInt2, String paramString);

	public int getTextWidth(int paramInt);

	public void selectFont(int paramInt);

	public void setFontName(String paramString);

	public void setBlendMode(int paramInt);

	public int getCharWidth(int paramInt);

	public int getPixel(int paramInt1, int paramInt2);

	public void setPixel(int paramInt1, int paramInt2);

	public int getImageWidth(int paramInt);

	public void setFilter(int paramInt);

	public void setDithering(int paramInt);

	public void setAntialias(int paramInt);

	public int getWidth();

}
