/*
 * Loads a monospaced bitmap font from a resource into a table of glyphs keyed by character code,
 * then draws characters, strings and numbers with it. Each glyph holds two bytes per pixel row, 16
 * pixels wide, with the most significant bit leftmost. drawChar paints set pixels one at a time
 * through Graphics. The buffered variants expand a glyph into a shared ARGB buffer and blit it
 * with drawRGB, so they need the buffer requested at construction and draw nothing without it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class BitmapFont
{
	private Hashtable glyphs;
	private int[] rowBuffer;
	private int glyphSize;
	private int charWidth, lineHeight;
	/**
	 * When false, rowBuffer is never allocated and every buffered draw call returns at once.
	 */
	private boolean cached;

	// startup font loading
	public BitmapFont(String path, boolean useRowBuffer)
	{
		cached = useRowBuffer;
		glyphs = new Hashtable();
		loadFont(path);
	}

	private void loadFont(String path)
	{
		InputStream is = getClass().getResourceAsStream(path);
		DataInputStream dis = new DataInputStream(is);

		try
		{
			short glyphCount = dis.readShort();
			byte[] data;

			glyphSize = dis.readByte();
			// Both sizes come from the byte count per glyph: with glyphSize 32 there are 16 rows
			// of two bytes, so lineHeight and charWidth are both 16.
			charWidth = glyphSize / 2;
			lineHeight = glyphSize / 2;

			// One int per pixel of a single 16-pixel-wide glyph, reused for every buffered
			// character.
			if (cached)
				rowBuffer = new int[16 * lineHeight];

			for (int i = 0; i < glyphCount; i++)
			{
				// Each record is a short character code followed by glyphSize bitmap bytes; a
				// later duplicate code replaces the earlier glyph.
				Short key = new Short(dis.readShort());
				data = new byte[glyphSize];
				dis.readFully(data);
				glyphs.put(key, data);
			}

			data = null;
			dis.close();
			dis = null;
			is.close();
			is = null;
		}
		catch (IOException e)
		{
			System.out.println("FontLib.loadFont() error!");
			e.printStackTrace();
		}
	}

	public void drawChar(char c, int x, int y, int color, Graphics g)
	{
		// Characters without a glyph draw nothing, but the string methods still advance the pen
		// past them.
		byte[] glyph = (byte[]) glyphs.get(new Short((short) c));

		if (glyph != null)
		{
			g.setColor(color);

			for (int row = 0; row < lineHeight; row++)
			{
				for (int col = 0; col < 8; col++)
				{
					// The first byte of a row covers columns 0 to 7, and the second byte, tested
					// below, covers columns 8 to 15.
					if ((glyph[row << 1] & (128 >> col)) != 0)
					{
						g.drawLine(x + (0 << 3) + col, y + row, x + (0 << 3) + col, y + row);
					}
				}
				for (int col = 0; col < 8; col++)
				{
					if ((glyph[(row << 1) + 1] & (128 >> col)) != 0)
					{
						g.drawLine(x + (1 << 3) + col, y + row, x + (1 << 3) + col, y + row);
					}
				}
			}

			glyph = null;
		}
	}

	public void drawCharBuffered(char c, int x, int y, int color, Graphics g)
	{
		if (!cached)
			return;

		int pixel = 0;
		byte[] data = (byte[]) glyphs.get(new Short((short) c));

		if (data != null)
		{
			for (int row = 0; row < lineHeight; row++)
			{
				for (int col = 0; col < 2; col++)
				{
					for (int bit = 0; bit < 8; bit++)
					{
						// Unset pixels are written as 0, which drawRGB with alpha processing
						// treats as fully transparent, so the background shows through.
						rowBuffer[pixel] = 0;
						if ((data[(row << 1) + col] & (128 >> bit)) != 0)
							rowBuffer[pixel] = color;
						pixel++;
					}
				}
			}

			g.drawRGB(rowBuffer, 0, 16, x, y, 16, lineHeight, true);
			data = null;
		}
	}

	public void drawString(String str, int x, int y, int color, Graphics g)
	{
		if(str != null)
		{
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				drawChar(chars[i], x, y, color, g);
				x += getCharWidth();
			}

			chars = null;
		}
	}

	public void drawStringBuffered(String str, int x, int y, int color, Graphics g)
	{
		if(str != null)
		{
			// we operate on known charWidth and lineHeight.
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				drawCharBuffered(chars[i], x, y, color, g);
				x += getCharWidth();
			}

			chars = null;
		}
	}

	public void drawStringLines(String str, char lineBreak, int x, int y, int color, Graphics g)
	{
		if(str != null)
		{
			int startX = x;
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				if (chars[i] == lineBreak)
				{
					// The extra pixel leaves one blank row between lines of text.
					y += getLineHeight() + 1;
					x = startX;
					continue;
				}

				drawCharBuffered(chars[i], x, y, color, g);
				x += getCharWidth();
			}

			chars = null;
		}
	}

	public void drawStringInRows(String str, int lineChars, int x, int y, int color, Graphics g)
	{
		if(str != null)
		{
			int rowChars = 0;
			int startX = x;
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				drawCharBuffered(chars[i], x, y, color, g);
				x += getCharWidth();

				// Wraps after every lineChars characters; a lineChars of zero or less never
				// matches, so all text stays on one row.
				if (++rowChars == lineChars)
				{
					y += getLineHeight() + 1;
					x = startX;
					rowChars = 0;
				}
			}

			chars = null;
		}
	}

	public int getCharWidth()
	{
		return charWidth;
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	public static final String[] fullWidthDigits =
	{
		"\uff10", "\uff11", "\uff12", "\uff13", "\uff14", "\uff15", "\uff16", "\uff17", "\uff18", "\uff19"
	};

	public static String toFullWidthNumber(int number)
	{
		StringBuffer strBuf = null;
		String str = Integer.toString(number);
		char[] digitChars = str.toCharArray();

		strBuf = new StringBuffer();
		for (int i = 0; i < digitChars.length; i++)
			strBuf.append(fullWidthDigits[digitChars[i] - '0']);

		str = strBuf.toString();
		digitChars = null;
		strBuf = null;

		return str;
	}

	public void drawNumber(int x, int y, int value, int color, Graphics g)
	{
		int[] digits = new int[2];
		// Only the last two decimal digits are drawn, with a leading zero: 7 gives 0 and 7, 123
		// gives 2 and 3; the digits sit 12 pixels apart whatever charWidth is.
		digits[0] = (value % 100) / 10;
		digits[1] = (value % 10);

		for (int i = 0; i < 2; i++)
		{
			drawStringBuffered(fullWidthDigits[digits[i]], x, y, color, g);
			x += 12;
		}
	}
}
