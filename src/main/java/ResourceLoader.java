/*
 * Static helpers that read images, script programs and item records from application resources.
 * Each failure is printed, and the method returns whatever was built so far instead of throwing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{
	/**
	 * Exists so the static methods can reach getResourceAsStream through its class.
	 */
	public static final char[] anchor = new char[1];

	public static Image loadImage(String resPath)
	{
		Image img = null; 

		try
		{
			img = Image.createImage(resPath);
		}
		catch (IOException e)
		{
			System.out.println("load image(" + resPath + ") error.");
			e.printStackTrace();
		}
		// Null when the image could not be created.
		return img;
	}

	public static ItemList loadScript(String resPath)
	{
		ItemList script = new ItemList();
		try
		{
			// The header is a short register count, a short string count and an int code length;
			// the three arrays are then read in that order as ints, UTF strings and shorts.
			InputStream scriptStream = anchor.getClass().getResourceAsStream(resPath);
			DataInputStream scriptDataInputStream = new DataInputStream(scriptStream);

			//先预置空间
			script.registers = new int[scriptDataInputStream.readShort()];
			script.strings = new String[scriptDataInputStream.readShort()];
			script.code = new short[scriptDataInputStream.readInt()];

			//再作读取
			for (int i = 0; i < script.registers.length; i++)
				script.registers[i] = scriptDataInputStream.readInt();
			for (int i = 0; i < script.strings.length; i++)
				script.strings[i] = scriptDataInputStream.readUTF();
			for (int i = 0; i < script.code.length; i++)
				script.code[i] = scriptDataInputStream.readShort();

			scriptDataInputStream.close();
			scriptDataInputStream = null;
			scriptStream.close();
			scriptStream = null;
		}
		catch (Exception e)
		{
			System.out.println("read script file error!");
			e.printStackTrace();
		}

		// On error the returned script may hold unallocated or partly filled arrays.
		return script;
	}

	public static ItemData[] loadSmsInfos(String resPath)
	{
		ItemData[] sis = null;
		try
		{
			InputStream scriptStream = anchor.getClass().getResourceAsStream(resPath);
			DataInputStream scriptDataInputStream = new DataInputStream(scriptStream);

			//先预置空间
			short n = scriptDataInputStream.readShort();
			sis = new ItemData[n];
			for (int i = 0; i < n; i++)
			{
				// Each record is three UTF strings followed by a kind byte and an enabled flag.
				sis[i] = new ItemData();
				sis[i].name = scriptDataInputStream.readUTF();
				sis[i].description = scriptDataInputStream.readUTF();
				sis[i].imagePath = scriptDataInputStream.readUTF();
				sis[i].kind = scriptDataInputStream.readByte();
				sis[i].enabled = scriptDataInputStream.readBoolean();
			}

			scriptDataInputStream.close();
			scriptDataInputStream = null;
			scriptStream.close();
			scriptStream = null;
		}
		catch (Exception e)
		{
			System.out.println("read read SMSInfo error!");
			e.printStackTrace();
		}

		// Null if the count could not be read; an error inside the loop leaves the remaining
		// entries null.
		return sis;
	}
}
