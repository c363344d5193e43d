/*
 * Carries out script commands on the map screen: dialogue paging, timed notices, captions,
 * pictures, sprite animation, camera pans, waits, scripted walks, grid fades, and changes to the
 * party, items and flags. A command that spans frames raises one of the static flags and sets
 * interpreter status 2. render, run per frame, paints the map with the current camera and shake
 * offset, then calls the draw or poll method for each raised flag. That method clears its flag and
 * sets status 3 once its effect ends. The timing fields durationMs, framesLeft and startTime are
 * shared by several effects, so starting one resets the others' timing. save and load keep 30 flag
 * bytes, a map path, a script path and the camera position in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScriptCommand implements Renderer {
	/**
	 * Owning screen, used only to start transitions, set gameMode and pick a tip.
	 */
	private GameScreen game;

	/**
	 * Text of the one-line notice drawn by drawMessage; set to null again when the notice times
	 * out.
	 */
	public String message;
	/**
	 * Path given to the latest loadMap call; save writes it first among the strings.
	 */
	public String mapPath;
	/**
	 * Shared by showCaption/drawCaption and by showPictureCaption/drawLabel; releasePicture and
	 * endScript also clear it.
	 */
	public String caption;
	/**
	 * save fills this from the current map index only while writing, then sets it back to null;
	 * after load it holds the path that was read.
	 */
	public String filePath;

	/**
	 * Holds either the dialogue portrait or a picture from loadPicture, so showDialogue with a
	 * portrait replaces a loaded picture.
	 */
	private Image image;
	private Sprite animation;
	/**
	 * NPC picked by showDialogue or the walk commands; render follows it with the camera while
	 * npcWalking is set.
	 */
	public Npc actor;
	public Enemy battleEnemy;

	/**
	 * Effect flags are static, so they are shared by every instance; each one render sees set
	 * calls its draw or poll method until that method clears it.
	 */
	public static boolean textVisible;
	public static boolean messageVisible;
	public static boolean waiting;
	public static boolean cameraPanning;
	public static boolean leaderWalking;
	public static boolean npcWalking;
	public static boolean fading;
	public static boolean blackout;
	public static boolean captionVisible;
	public static boolean spriteVisible;
	public static boolean iconVisible;
	public static boolean labelVisible;
	public static boolean shaking;
	public static boolean transitioning;
	public static boolean blinking;

	/**
	 * Camera pan target for panCamera, and also the picture's top-left corner for showPicture and
	 * showPictureCaption.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Camera position stepped by updateMove and copied into TileMap each frame of a pan.
	 */
	public int currentX;
	public int currentY;

	/**
	 * Timeout in milliseconds for captions, pictures and waitSeconds; drawLabel instead uses it as
	 * a step counter 0 to 8 that indexes colors.
	 */
	public int durationMs;
	/**
	 * Frame countdown for waitFrames; drawLabel reuses it to count up to 9 frames per colour step.
	 */
	public int framesLeft;
	public long startTime;
	public long lastCheckTime;

	/**
	 * Added to cameraX in render; setShaking sets 4 or 0 and flipShake negates it, so a shake
	 * swings between +4 and -4 pixels.
	 */
	private int shakeOffset;
	/**
	 * drawText sets this to opaque black at the start of each frame, so this starting value is
	 * never used for text.
	 */
	public int textColor = 0xffffff;
	/**
	 * Pen position for drawText; resetCursor puts it at the start of the bottom panel after every
	 * frame.
	 */
	public int cursorX;
	public int cursorY;

	/**
	 * Whole dialogue text, with pageStart as the index of the first character on the current page.
	 */
	public char[] textChars;
	public int pageStart;

	/**
	 * One past the last character drawn; grows by one each frame and is clamped to the end of the
	 * current page and of the text.
	 */
	public int visibleChars;
	public int charsPerPage;
	public int pageIndex;
	public int pageCount;
	public boolean pageDone;

	/**
	 * gridCells holds x, y, width and height for each cell of a 24-pixel grid, row by row.
	 */
	private int gridCols;
	private int gridRows;
	/**
	 * Frames left in the grid fade; startGridFade sets 12.
	 */
	private int transitionFrames;
	private int transitionMode;
	private short[][] gridCells;

	/**
	 * Script flag bytes read by getFlag and written by setFlag and load.
	 */
	public byte[] flags;
	public byte result;

	private int animX;
	private int animY;
	/**
	 * Set when startBattle runs.
	 */
	public boolean menuOpen;

	/**
	 * Nine text colours for drawLabel, indexed by its step counter durationMs from 0 to 8.
	 */
	private static int[] colors = { 0xffffffff, 0xffffffff, 0xffffffff,
			0xffffffff, 0xcdffffff, 0x9bffffff, 0x69ffffff, 0x37ffffff,
			0xffffff };

	public ScriptCommand(GameScreen game) {
		this.game = game;

		// Thirty flags make the first 30 bytes of each save record.
		flags = new byte[30];
	}

	public void save(DataOutputStream out) {
		// Builds the current map's script path, for example map index 3 gives "/script/map3.sd".
		filePath = new StringBuffer().append("/script/map")
				.append(GameScreen.gameMap.getMapIndex()).append(".sd")
				.toString();

		// With a null stream nothing is written, but filePath is still cleared below.
		if (out != null) {
			try {
				for (int i = 0; i < flags.length; i++) {
					out.writeByte(flags[i]);
				}

				// writeUTF throws on a null mapPath, so saving before any loadMap call ends
				// up in the catch block.
				out.writeUTF(mapPath);
				out.writeUTF(filePath);

				// writeShort keeps only the low 16 bits of each camera coordinate.
				out.writeShort(TileMap.cameraX);
				out.writeShort(TileMap.cameraY);
			} catch (Exception e) {
				// Any write error is printed and swallowed; the caller gets no sign that the
				// record is incomplete.
				System.out
						.println("ScriptCommand.save() error!");

				e.printStackTrace();
			}
		}

		filePath = null;
	}

	/**
	 * Reads fields in exactly the order save wrote them; a read error leaves the fields read so
	 * far updated and the rest unchanged.
	 */
	public void load(DataInputStream in) {
		if (in != null) {
			try {
				for (int i = 0; i < flags.length; i++) {
					flags[i] = in.readByte();
				}

				mapPath = in.readUTF();
				filePath = in.readUTF();

				// readShort sign-extends, so coordinates round-trip only within the short range.
				TileMap.cameraX = in.readShort();
				TileMap.cameraY = in.readShort();
			} catch (Exception e) {
				System.out
						.println("ScriptCommand.load() error!");

				e.printStackTrace();
			}
		}
	}

	/**
	 * Passing 1 for an axis resets it; any other value leaves that axis alone, so resetCursor(1,
	 * 0) returns to the left margin only.
	 */
	public void resetCursor(int resetX, int resetY) {
		if (resetX == 1) {
			cursorX = 10;
		}

		if (resetY == 1) {
			// Top of the two text lines in the bottom panel; for example screen height 208 and
			// line height 12 give 208 - 24 - 12 = 172.
			cursorY = GameScreen.screenHeight
					- GameScreen.font.getLineHeight() * 2 - 12;
		}

		if (resetX == 1 && resetY == 1) {
			cursorX = 10;
			cursorY = GameScreen.screenHeight
					- GameScreen.font.getLineHeight() * 2 - 12;
		}
	}

	/**
	 * Polled each frame while waiting is set; the millisecond timer wins when durationMs is
	 * positive, and waitSeconds and waitFrames each zero the other counter.
	 */
	public void updateTimer() {
		if (durationMs > 0) {
			lastCheckTime = System.currentTimeMillis();

			if (lastCheckTime - startTime >= durationMs) {
				waiting = false;
				// Zeroed so a later waitFrames is not masked by an old millisecond timeout.
				durationMs = 0;

				GameScreen.interpreter.setStatus(3);
			}
		} else if (framesLeft > 0) {
			// A count of 3 reaches 0 on the third call, so the wait lasts exactly that many
			// frames.
			framesLeft--;

			if (framesLeft == 0) {
				waiting = false;

				GameScreen.interpreter.setStatus(3);
			}
		}
	}

	/**
	 * Shows the centred one-line message for just over 2 seconds after showNotice set startTime,
	 * then hands control back.
	 */
	public void drawMessage() {
		// Centres the line; for example width 176, 10 characters of width 8 give x = (176 - 80) /
		// 2 = 48, and a line wider than the screen gives a negative x.
		int textX = (GameScreen.screenWidth - message.length()
				* GameScreen.font.getCharWidth()) / 2;
		int textY = (GameScreen.screenHeight - GameScreen.font
				.getLineHeight()) / 2;

		ImageRenderer.drawBanner(0, textY - 2);

		GameScreen.font.drawStringBuffered(message, textX, textY, 0xffffffff,
				ImageRenderer.graphics);

		lastCheckTime = System.currentTimeMillis();

		// Strictly greater than 2000 ms, unlike the caption and picture timers which end at
		// equality.
		if (lastCheckTime - startTime > 2000) {
			messageVisible = false;
			message = null;

			GameScreen.interpreter.setStatus(3);
		}
	}

	/**
	 * Each call reveals one more character, then redraws the whole current page from pageStart, so
	 * text appears typed out one character per frame.
	 */
	public void drawText() {
		int colorCode = 0;

		if (image != null) {
			ImageRenderer.graphics.drawImage(image, 7, GameScreen.screenHeight
					- 135, Graphics.TOP | Graphics.LEFT);
		}

		ImageRenderer.drawBottomPanel();

		// Typing advances only while the page is unfinished; the clamps below hold it at the page
		// end.
		visibleChars++;

		// Page end is charsPerPage * (pageIndex + 1); with 38 characters per page, page 0 stops at
		// 38 and page 1 at 76.
		if (visibleChars > charsPerPage * (pageIndex + 1)) {
			visibleChars = charsPerPage * (pageIndex + 1);

			pageDone = true;
		}

		// The last page can be shorter than charsPerPage, so the text length is also a cap.
		if (visibleChars > textChars.length) {
			visibleChars = textChars.length;

			pageDone = true;
		}

		// Blinks the wait icon: it shows while the clock modulo 500 is above 100, so 400 ms of
		// every 500.
		if (pageDone && System.currentTimeMillis() % 500 > 100) {
			ImageRenderer.graphics.drawImage(GameResources.waitImage,
					(GameScreen.screenWidth - 9) / 2, GameScreen.screenHeight
							- 8, Graphics.TOP | Graphics.LEFT);
		}

		// A colour code only lasts until the next code on the same page, because each frame starts
		// again in black.
		textColor = 0xff000000;

		for (int i = pageStart; i < visibleChars; i++) {
			// '@', '#', '%' and '&' switch the text colour and are not drawn
			if (textChars[i] == '@') {
				textColor = 0xffff0000;
				colorCode = 1;
			} else if (textChars[i] == '#') {
				textColor = 0xff00b734;
				colorCode = 1;
			} else if (textChars[i] == '%') {
				textColor = 0xff0000ff;
				colorCode = 1;
			} else if (textChars[i] == '&') {
				textColor = 0xff000000;
				colorCode = 1;
			}

			// Code characters take no space, so they neither move the cursor nor count toward
			// wrapping.
			if (colorCode == 0) {
				GameScreen.font.drawCharBuffered(textChars[i], cursorX, cursorY,
						textColor, ImageRenderer.graphics);

				cursorX += GameScreen.font.getCharWidth();

				// Wraps 24 pixels before the right edge, matching the width used for charsPerPage
				// in showDialogue.
				if (cursorX >= GameScreen.screenWidth - 24) {
					resetCursor(1, 0);

					// Line step is the font's line height plus one pixel.
					cursorY += GameScreen.font.getLineHeight() + 1;

					// Past the bottom edge the pen goes back to the first panel line.
					if (cursorY > GameScreen.screenHeight) {
						resetCursor(1, 1);
					}
				}
			}

			colorCode = 0;
		}

		// Without this the next frame would start drawing where this one stopped.
		resetCursor(1, 1);
	}

	/**
	 * First call while typing shows the rest of the page at once; a call on a finished page moves
	 * to the next one, and after the last page the dialogue closes.
	 */
	public void advancePage() {
		if (pageDone) {
			pageDone = false;

			// Next page starts exactly charsPerPage characters later, matching the page ends used
			// in drawText.
			pageStart += charsPerPage;
			visibleChars = pageStart;
			pageIndex++;

			// Closes the dialogue, releases the script with status 3, updates and drops the
			// speaking NPC, and drops the portrait.
			if (pageIndex >= pageCount) {
				textVisible = false;

				textChars = null;

				GameScreen.interpreter.setStatus(3);

				if (actor != null) {
					actor.update();

					actor = null;
				}

				image = null;
			}
		} else {
			pageDone = true;
			visibleChars = charsPerPage * (pageIndex + 1);

			if (visibleChars > textChars.length) {
				visibleChars = textChars.length;
			}
		}
	}

	/**
	 * Mode 0 shows portrait 0; mode 2 looks up the NPC at the tile and may pick a portrait by
	 * spriteId; other modes show no new portrait and leave image as it was.
	 */
	public void showDialogue(int mode, int spriteId, int tileX, int tileY, String text) {
		GameScreen.interpreter.setStatus(2);

		textVisible = true;

		if (mode == 0) {
			image = ResourceLoader.loadImage(GameResources.playerImagePaths[0]);
		} else if (mode == 2) {
			actor = (Npc) GameScreen.gameMap.findObject(2, spriteId, tileX, tileY);
			// The NPC is put in state -3 unless the found NPC's sprite is 114 or the requested
			// spriteId is one of those listed.
			if (actor != null
					&& (actor.getSpriteId() != 114 && spriteId != 115
							&& spriteId != 116 && spriteId != 126 && spriteId != 127 && spriteId != 132)) {
				actor.setState(-3);
			}

			if (spriteId == 139) {
				image = ResourceLoader.loadImage(GameResources.playerImagePaths[0]);
			} else if (spriteId == 115) {
				image = ResourceLoader.loadImage(GameResources.playerImagePaths[1]);
			} else if (spriteId == 116) {
				image = ResourceLoader.loadImage(GameResources.playerImagePaths[2]);
			} else if (spriteId == 132) {
				image = ResourceLoader.loadImage(GameResources.playerImagePaths[3]);
			} else if (spriteId == 126) {
				image = ResourceLoader.loadImage(GameResources.playerImagePaths[4]);
			} else if (spriteId == 127) {
				image = ResourceLoader.loadImage(GameResources.playerImagePaths[5]);
			}
		}

		// Two text lines of (width - 24) pixels; for width 176 and character width 8 this is 152 *
		// 2 / 8 = 38 characters.
		charsPerPage = (GameScreen.screenWidth - 24) * 2
				/ GameScreen.font.getCharWidth();

		textChars = text.toCharArray();
		// Ceiling division: 50 characters at 38 per page give 1 plus 1 for the remainder, so 2
		// pages; an empty text gives 0 pages and closes on the first advancePage.
		pageCount = textChars.length / charsPerPage;

		if (textChars.length % charsPerPage != 0) {
			pageCount++;
		}

		pageStart = 0;
		visibleChars = 0;
		pageIndex = 0;
		pageDone = false;
	}

	public int saveRecord(int slot, String keyData, String valueData,
			String settingsData) {
		return 0;
	}

	/**
	 * The caption stays for 2000 ms, timed by drawCaption.
	 */
	public void showCaption(String label) {
		captionVisible = true;

		caption = label;
		durationMs = 2000;

		startTime = System.currentTimeMillis();

		GameScreen.interpreter.setStatus(2);
	}

	/**
	 * Clears the screen to black, centres the caption when it fits on one row, otherwise starts
	 * each row at x 0.
	 */
	public void drawCaption() {
		ImageRenderer.fillScreen(0);

		int charCount = caption.length();
		int textX = 0;
		int charsPerRow = GameScreen.screenWidth
				/ GameScreen.font.getCharWidth();

		// A caption exactly one row long is not centred and starts at x 0.
		if (charCount < charsPerRow) {
			textX = (GameScreen.screenWidth - charCount
					* GameScreen.font.getCharWidth()) / 2;
		}

		// Vertical centring uses the row count charCount / charsPerRow + 1, so text exactly one
		// row wide is treated as taking two rows.
		int textY = (GameScreen.screenHeight - (charCount / charsPerRow + 1)
				* GameScreen.font.getLineHeight()) / 2;

		GameScreen.font.drawStringInRows(caption, charsPerRow, textX,
				textY, 0xffffffff, ImageRenderer.graphics);

		// Ends at 2000 ms or more after showCaption, releasing the script with status 3.
		if (System.currentTimeMillis() - startTime >= durationMs) {
			captionVisible = false;
			caption = null;

			GameScreen.interpreter.setStatus(3);
		}
	}

	/**
	 * Mode 0 sets every cell to cover its full 24 x 24 square; any other mode sets a 12 x 12
	 * rectangle offset 12 pixels into the cell.
	 */
	public void buildGrid(int mode) {
		short x = 0;
		short y = 0;

		if (gridCells == null) {
			// Whole cells only, so with width 176 there are 7 columns covering 168 pixels and the
			// rest of the screen is left uncovered.
			gridCols = GameScreen.screenWidth / 24;
			gridRows = GameScreen.screenHeight / 24;
			// Allocated on the first call only, so later calls reuse the same grid size.
			gridCells = new short[gridCols * gridRows][4];
		}

		if (mode == 0) {
			for (int row = 0; row < gridRows; row++) {
				for (int col = 0; col < gridCols; col++) {
					gridCells[(row * gridCols + col)][0] = x;
					gridCells[(row * gridCols + col)][1] = y;
					gridCells[(row * gridCols + col)][2] = 24;
					gridCells[(row * gridCols + col)][3] = 24;

					x += 24;
				}

				x = 0;
				y += 24;
			}
		} else {
			for (int row = 0; row < gridRows; row++) {
				for (int col = 0; col < gridCols; col++) {
					gridCells[(row * gridCols + col)][0] = (short) (x + 12);
					gridCells[(row * gridCols + col)][1] = (short) (y + 12);
					gridCells[(row * gridCols + col)][2] = 12;
					gridCells[(row * gridCols + col)][3] = 12;

					x += 24;
				}

				x = 0;
				y += 24;
			}
		}
	}

	/**
	 * Each frame moves every rectangle one pixel and changes its size by 2, so over 12 frames it
	 * goes from 24 to 0 or from 12 to 36. resumeScript decides whether the queue goes on to state 3
	 * or 1.
	 */
	public void animateGrid(boolean resumeScript) {
		// Mode 0 shrinks each rectangle toward the bottom-right, other modes grow it toward the
		// top-left, matching the layouts buildGrid set for the same mode.
		ImageRenderer.graphics.setColor(0);

		if (transitionMode == 0) {
			for (int i = 0; i < gridCols * gridRows; i++) {
				ImageRenderer.graphics.fillRect(gridCells[i][0],
						gridCells[i][1], gridCells[i][2], gridCells[i][3]);

				gridCells[i][0]++;
				gridCells[i][1]++;
				gridCells[i][2] -= 2;
				gridCells[i][3] -= 2;
			}

			transitionFrames--;
		} else {
			for (int i = 0; i < gridCols * gridRows; i++) {
				ImageRenderer.graphics.fillRect(gridCells[i][0],
						gridCells[i][1], gridCells[i][2], gridCells[i][3]);

				gridCells[i][0]--;
				gridCells[i][1]--;
				gridCells[i][2] += 2;
				gridCells[i][3] += 2;
			}

			transitionFrames--;
		}

		// After the 12 frames set by startGridFade the fade ends and fading is cleared.
		if (transitionFrames <= 0) {
			fading = false;

			if (resumeScript) {
				GameScreen.interpreter.setStatus(3);
			} else {
				GameScreen.interpreter.setStatus(1);
			}
		}
	}

	/**
	 * Drops the references the commands held so their memory can be reclaimed, then asks for a
	 * collection.
	 */
	public void endScript() {
		result = 0;
		actor = null;
		message = null;
		textChars = null;
		caption = null;
		image = null;
		animation = null;

		System.gc();
	}

	/**
	 * The mode chooses both the starting layout in buildGrid and the direction in animateGrid.
	 */
	public void startGridFade(int mode) {
		GameScreen.interpreter.setStatus(2);

		transitionFrames = 12;
		transitionMode = mode;

		fading = true;
		blackout = false;

		buildGrid(mode);
	}

	/**
	 * Loads the program, then sets status 3 so the interpreter goes on.
	 */
	public void runScript(String scriptPath) {
		GameScreen.interpreter.loadProgram(scriptPath);
		GameScreen.interpreter.setStatus(3);
	}

	public int getKeyState(int key) {
		return key;
	}

	/**
	 * Starts a transition with the given mode, switches gameMode to 6 and sets interpreter status
	 * 1.
	 */
	public void selectImage(int mode) {
		game.startTransition(mode);

		game.gameMode = 6;

		GameScreen.interpreter.setStatus(1);
	}

	/**
	 * Starts the notice timer read by drawMessage.
	 */
	public void showNotice(String text) {
		messageVisible = true;

		message = text;
		startTime = System.currentTimeMillis();

		GameScreen.interpreter.setStatus(2);
	}

	/**
	 * Mode 0 switches gameMode to 6 and picks a tip; any other mode only sets blackout.
	 */
	public void playSound(int mode) {
		if (mode == 0) {
			game.gameMode = 6;

			game.pickRandomTip();
		} else {
			blackout = true;
		}
	}

	/**
	 * Polled each frame while npcWalking is set; it needs actor to be non-null.
	 */
	public void waitForActor() {
		if (actor.isIdle()) {
			npcWalking = false;

			GameScreen.interpreter.setStatus(3);
		}
	}

	/**
	 * Starts the walk but does not raise npcWalking, so the script keeps running while the NPC
	 * moves.
	 */
	public void walkNpc(int spriteId, int tileX, int tileY, int direction, int steps) {
		actor = (Npc) GameScreen.gameMap.findObject(2, spriteId, tileX, tileY);

		if (actor != null) {
			actor.selectOption(direction);
			actor.setMoveSteps(steps);
		}
	}

	/**
	 * If no NPC is found, nothing is flagged and the status is not changed.
	 */
	public void walkNpcAndWait(int spriteId, int tileX, int tileY, int direction, int steps) {
		actor = (Npc) GameScreen.gameMap.findObject(2, spriteId, tileX, tileY);

		if (actor != null) {
			npcWalking = true;
			actor.selectOption(direction);
			actor.setMoveSteps(steps);
			GameScreen.interpreter.setStatus(2);
		}
	}

	/**
	 * Polled each frame while leaderWalking is set, checking party unit 0.
	 */
	public void waitForFirstActor() {
		if (GameScreen.party.units[0].isIdle()) {
			leaderWalking = false;

			GameScreen.interpreter.setStatus(3);
		}
	}

	/**
	 * Like walkLeaderAndWait but without raising leaderWalking or changing status.
	 */
	public void walkLeader(int direction, int steps) {
		GameScreen.party.units[0].handleCommand(direction);
		GameScreen.party.units[0].setMoveSteps(steps);
	}

	public void walkLeaderAndWait(int direction, int steps) {
		leaderWalking = true;

		GameScreen.party.units[0].handleCommand(direction);
		GameScreen.party.units[0].setMoveSteps(steps);

		GameScreen.interpreter.setStatus(2);
	}

	public void recruitFighter(int unitIndex) {
		GameScreen.party.units[unitIndex].recruited = true;
	}

	/**
	 * Clears both the recruited and unlocked marks, then unequips the unit.
	 */
	public void dismissFighter(int unitIndex) {
		GameScreen.party.units[unitIndex].recruited = false;
		GameScreen.party.unlocked[unitIndex] = false;

		GameScreen.party.unequip(unitIndex);
	}

	public void addToBattleSlots(int unitIndex) {
		GameScreen.party.unequip(unitIndex);
		GameScreen.party.equip(unitIndex);
	}

	public void removeFromBattleSlots(int unitIndex) {
		GameScreen.party.unequip(unitIndex);
	}

	/**
	 * Mode 1 sets stance 2; other modes set stance 3 only when the leader is on the player side.
	 */
	public void setLeaderStance(int mode) {
		if (mode == 1) {
			GameScreen.party.units[0].setStance(2, true);
		} else if (GameScreen.party.units[0].isPlayerSide) {
			GameScreen.party.units[0].setStance(3, false);
		}
	}

	/**
	 * Builds a fresh item from its id, puts it in the slot and applies its stats.
	 */
	public void equipItem(int unitIndex, int itemId, int equipSlot) {
		StatBlock item = GameScreen.itemManager.createItem(itemId);
		
		GameScreen.party.units[unitIndex].equipment[equipSlot] = item;
		GameScreen.itemManager.applyItemStats(item, unitIndex, true);
	}

	public void unequipItem(int unitIndex, int equipSlot) {
		// Removes the item's stats before clearing the slot, since applyItemStats needs the item
		// that is still there.
		GameScreen.itemManager.applyItemStats(
				GameScreen.party.units[unitIndex].equipment[equipSlot], unitIndex,
				false);

		GameScreen.party.units[unitIndex].equipment[equipSlot] = null;
	}

	/**
	 * Stores the index as a byte on the unit, then applies the effect for that stored value.
	 */
	public void applyTitle(int unitIndex, int effectIndex) {
		GameScreen.party.units[unitIndex].playerIndex = (byte) effectIndex;
		GameScreen.achievements.applyEffect(GameScreen.party.units[unitIndex].playerIndex, GameScreen.party.units[unitIndex]);
	}

	/**
	 * Starts from the current camera position and lets updateMove step toward the target each
	 * frame.
	 */
	public void panCamera(int x, int y) {
		cameraPanning = true;

		targetX = x;
		targetY = y;
		currentX = TileMap.cameraX;
		currentY = TileMap.cameraY;

		GameScreen.interpreter.setStatus(2);
	}

	/**
	 * Moves up to 4 pixels per axis per frame and stops once both axes are within 4; for example
	 * from 100 toward 110 it goes to 104 and 108, then stops at 108.
	 */
	public void updateMove() {
		if (targetX > currentX) {
			currentX += 4;
		}

		if (targetX < currentX) {
			currentX -= 4;
		}

		if (targetY > currentY) {
			currentY += 4;
		}

		if (targetY < currentY) {
			currentY -= 4;
		}

		TileMap.cameraX = currentX;
		TileMap.cameraY = currentY;

		if (Math.abs(targetX - currentX) < 4 && Math.abs(targetY - currentY) < 4) {
			cameraPanning = false;

			GameScreen.interpreter.setStatus(3);
		}
	}

	/**
	 * Keeps the path for save and starts transition mode 2.
	 */
	public void loadMap(String path) {
		mapPath = path;

		GameScreen.interpreter.setStatus(2);

		game.startTransition(2);
	}

	public void markTile(int tileX, int tileY) {
		GameScreen.gameMap.markTile(tileX, tileY);
	}

	public void unmarkTile(int tileX, int tileY) {
		GameScreen.gameMap.unmarkTile(tileX, tileY);
	}

	public void addTileScript(String scriptPath, int tileX, int tileY) {
		GameScreen.gameMap.addScript(scriptPath, tileX, tileY);
	}

	public void removeTileScript(int tileX, int tileY) {
		GameScreen.gameMap.removeScript(tileX, tileY);
	}

	/**
	 * Attaches the script to the NPC and marks its tile; nothing happens if no NPC is found there.
	 */
	public void setNpcScript(int spriteId, int tileX, int tileY, String scriptPath) {
		Npc npc = (Npc) GameScreen.gameMap.findObject(2, spriteId, tileX, tileY);

		if (npc != null) {
			npc.setContactScript(scriptPath);

			GameScreen.gameMap.markTile(tileX, tileY);

			npc = null;
		}
	}

	/**
	 * State 0 also resets the NPC to animation 1.
	 */
	public void setNpcState(int spriteId, int tileX, int tileY, int state) {
		Npc npc = (Npc) GameScreen.gameMap.findObject(2, spriteId, tileX, tileY);

		if (npc != null) {
			npc.setTimeout(state);

			if (state == 0) {
				npc.setAnimation(1);

				npc = null;
			}
		}
	}

	public void setNpcSpeed(int spriteId, int tileX, int tileY, int speed) {
		Npc npc = (Npc) GameScreen.gameMap.findObject(2, spriteId, tileX, tileY);

		if (npc != null) {
			npc.setSpeed(speed);

			npc = null;
		}
	}

	/**
	 * Directions 10 to 13 choose animations 0 to 3; other values only set the direction.
	 */
	public void faceLeader(int direction) {
		GameScreen.party.units[0].setDirection(direction);

		if (direction == 10) {
			GameScreen.party.units[0].setAnimation(0);
		} else if (direction == 11) {
			GameScreen.party.units[0].setAnimation(1);
		} else if (direction == 12) {
			GameScreen.party.units[0].setAnimation(2);
		} else if (direction == 13) {
			GameScreen.party.units[0].setAnimation(3);
		}
	}

	public void setLeaderSpeed(int speed) {
		GameScreen.party.units[0].setSpeed(speed);
	}

	public void setLeaderPosition(int x, int y) {
		GameScreen.party.units[0].setPosition(x, y);
	}

	public void addLeaderToMap(int operandIndex) {
		GameScreen.gameMap.addObject(GameScreen.party.units[0]);
	}

	/**
	 * Plays nothing while sound is off.
	 */
	public void playMusicTrack(int track) {
		if (GameScreen.soundOn) {
			GameScreen.audioPlayer.playMidi(GameResources.musicPaths[track]);
		}
	}

	public void stopMusic(int operandIndex) {
		GameScreen.audioPlayer.controlMedia((byte) 1, (byte) 0);
	}

	/**
	 * For example 3 seconds give a 3000 ms timeout checked by updateTimer.
	 */
	public void waitSeconds(int seconds) {
		GameScreen.interpreter.setStatus(2);

		durationMs = seconds * 1000;
		framesLeft = 0;

		startTime = System.currentTimeMillis();
		lastCheckTime = 0;

		waiting = true;
	}

	public void waitFrames(int frames) {
		GameScreen.interpreter.setStatus(2);

		framesLeft = frames;
		durationMs = 0;

		waiting = true;
	}

	/**
	 * Directions 10 to 13 map to animations 0 to 3, except that sprite 101 facing 10 uses 1 and
	 * sprite 115 uses 1 and 0 for 12 and 13.
	 */
	public void faceNpc(int spriteId, int tileX, int tileY, int direction) {
		Npc npc = (Npc) GameScreen.gameMap.findObject(2, spriteId, tileX, tileY);
		if (npc != null) {
			npc.setDirection(direction);

			if (direction == 10) {
				if (npc.getSpriteId() == 101) {
					npc.setAnimation(1);
				} else {
					npc.setAnimation(0);
				}
			} else if (direction == 11) {
				npc.setAnimation(1);
			} else if (direction == 12) {
				if (npc.getSpriteId() == 115) {
					npc.setAnimation(1);
				} else {
					npc.setAnimation(2);
				}
			} else if (direction == 13) {
				if (npc.getSpriteId() == 115) {
					npc.setAnimation(0);
				} else {
					npc.setAnimation(3);
				}
			}

			npc = null;
		}
	}

	/**
	 * Mode 0 moves the leader and the camera to (x, y) and adds the leader to the map; mode 2 adds
	 * a new NPC with animation data from the sprite cache; other modes do nothing.
	 */
	public void addMapObject(int mode, int spriteId, int x, int y) {
		if (mode == 0) {
			GameScreen.party.units[0].setPosition(x, y);

			TileMap.cameraX = x;
			TileMap.cameraY = y;

			GameScreen.party.units[0].update();
			GameScreen.gameMap.addObject(GameScreen.party.units[0]);
		} else if (mode == 2) {
			Actor npc = new Npc(2, spriteId, 0, x, y,
					GameScreen.gameMap);

			if (npc != null) {
				npc.setAnimationData(GameScreen.spriteCache.getSlotAnimation(null, 2,
						spriteId));

				GameScreen.gameMap.addObject(npc);
			}
		}
	}

	/**
	 * Mode 0 removes objects of type 0 with the sprite id; mode 2 removes the NPC at the given
	 * tile.
	 */
	public void removeMapObject(int mode, int spriteId, int tileX, int tileY) {
		if (mode == 0) {
			GameScreen.gameMap.removeObjectsByType(0, spriteId);
		} else if (mode == 2) {
			GameScreen.gameMap.removeObject(2, spriteId, tileX, tileY);
		}
	}

	public void setBlinking(int hide) {
		if (hide == 1) {
			blinking = true;
		} else {
			blinking = false;
		}
	}

	public void blinkScreen() {
		ImageRenderer.blinkScreen();
	}

	/**
	 * A value of 1 starts shaking with a 4-pixel offset; any other value stops it and zeroes the
	 * offset.
	 */
	public void setShaking(int shake) {
		if (shake == 1) {
			shaking = true;
			shakeOffset = 4;
		} else {
			shaking = false;
			shakeOffset = 0;
		}
	}

	public void flipShake() {
		shakeOffset = -shakeOffset;
	}

	public void loadPicture(String path) {
		image = ResourceLoader.loadImage(path);
	}

	public void releasePicture() {
		image = null;
		caption = null;

		System.gc();
	}

	/**
	 * Shows the loaded picture at (x, y) for 3000 ms, timed by drawMiss.
	 */
	public void showPicture(int x, int y) {
		iconVisible = true;

		targetX = x;
		targetY = y;
		durationMs = 3000;

		startTime = System.currentTimeMillis();

		GameScreen.interpreter.setStatus(2);
	}

	/**
	 * Clears the screen to black and draws the picture, skipping it when none is loaded; ends once
	 * 3000 ms have passed.
	 */
	public void drawMiss() {
		ImageRenderer.fillScreen(0);

		if (image != null) {
			ImageRenderer.graphics.drawImage(image, targetX, targetY, Graphics.TOP | Graphics.LEFT);
		}

		if (System.currentTimeMillis() - startTime >= durationMs) {
			iconVisible = false;

			GameScreen.interpreter.setStatus(3);
		}
	}

	/**
	 * durationMs starts at 0 because drawLabel uses it as the colour step.
	 */
	public void showPictureCaption(int x, int y, String text) {
		labelVisible = true;
		durationMs = 0;

		caption = text;
		targetX = x;
		targetY = y;

		GameScreen.interpreter.setStatus(2);
	}

	/**
	 * Every 9 frames the colour step goes up by one; when it passes 8 the label closes, so
	 * starting from zero counters it lasts 81 frames.
	 */
	public void drawLabel() {
		ImageRenderer.fillScreen(0);

		// Needs image to be set by loadPicture first.
		ImageRenderer.graphics.drawImage(image, targetX, targetY, Graphics.TOP | Graphics.LEFT);

		if (caption != null) {
			// Wraps the caption at 15 characters per row, 8 pixels below the picture.
			GameScreen.font.drawStringInRows(caption, 15, targetX, targetY
					+ image.getHeight() + 8, colors[durationMs],
					ImageRenderer.graphics);
		}

		framesLeft++;

		if (framesLeft > 8) {
			framesLeft = 0;
			durationMs++;

			if (durationMs > 8) {
				durationMs = 0;
				labelVisible = false;

				GameScreen.interpreter.setStatus(3);
			}
		}
	}

	/**
	 * Wraps the loaded sprite data in a new sprite placed at 0, 0.
	 */
	public void loadAnimation(String name) {
		animation = new Sprite(GameScreen.spriteCache.loadSprite(name), 0, 0);
	}

	public void releaseAnimation() {
		animation.release();
		animation = null;

		System.gc();
	}

	/**
	 * A negative animIndex only turns the sprite on and keeps its old position and animation; a
	 * negative frameIndex keeps the loop start.
	 */
	public void showAnimation(int x, int y, int animIndex, int frameIndex) {
		spriteVisible = true;

		if (animIndex >= 0) {
			animX = x;
			animY = y;

			animation.setAnimation(animIndex);

			if (frameIndex >= 0) {
				animation.setLoopStart(frameIndex);
			}
		}
	}

	/**
	 * Shifts the stored position by the map offsets before drawing.
	 */
	public void drawAnimation() {
		if (animation != null) {
			animation.setPosition(animX + TileMap.offsetX, animY
					+ TileMap.offsetY);

			animation.draw(ImageRenderer.graphics);
		}
	}

	/**
	 * Index must be 0 to 29.
	 */
	public int getFlag(int flagIndex) {
		return flags[flagIndex];
	}

	/**
	 * Flags can only be set to 1 here; load is the only other writer.
	 */
	public void setFlag(int flagIndex) {
		flags[flagIndex] = 1;
	}

	public void setLogText(String logEntry) {
		GameScreen.eventLog.setText(logEntry);
	}

	public void setBlendMode(int blendMode) {
	}

	public int getCharWidth(int itemId) {
		return 0;
	}

	/**
	 * Ids 80..142 unlock a slot, negative ids add gold, and other ids set the count of the
	 * item in that slot. Returns 0 only when that item cannot be added.
	 */
	public int giveItem(int itemId, int amount) {
		if (itemId >= 80 && itemId <= 142) {
			// Ids 80 to 142 map to unlock slots 0 to 62.
			GameScreen.itemManager.formulaUnlocked[itemId - 80] = true;
		} else if (itemId < 0) {
			GameScreen.itemManager.money += amount;

			GameScreen.achievements.recordEvent(6, null);
		} else {
			// Copies the item's template; the byte cast wraps counts above 127, so 200 becomes
			// -56.
			StatBlock item = GameScreen.itemManager.itemTemplates[itemId].copy();

			if (item != null) {
				item.count = (byte) amount;

				if (GameScreen.itemManager.addItem(
						GameScreen.itemManager.inventory, item)) {
					item = null;
				} else {
					return 0;
				}
			}
		}

		return 1;
	}

	/**
	 * Finds the inventory slot for the item id, then removes the count from it.
	 */
	public void takeItem(int itemId, int count) {
		GameScreen.itemManager.removeItem(GameScreen.itemManager.indexOf(null, itemId), count);
	}

	/**
	 * Starts transition mode 1 and builds the enemy; level and spawn slot are cut to bytes.
	 */
	public void startBattle(int level, int spawnSlot) {
		GameScreen.interpreter.setStatus(2);

		game.startTransition(1);

		menuOpen = true;
		battleEnemy = new Enemy(1, 1, 0, 0, 0, GameScreen.gameMap);
		battleEnemy.level = (byte) level;
		battleEnemy.spawnSlot = (byte) spawnSlot;
	}

	public int countItem(int itemId) {
		return GameScreen.itemManager.countById(itemId);
	}

	public void setAntialias(int index) {
		transitioning = true;

		// Locked entries open a menu first and leave the result unset
		if (!GameScreen.scripts[index].visible
				&& !GameScreen.scriptRunner.isFinished()) {
			GameScreen.menuController.selectedRow = index;
			GameScreen.animationPlayer.enqueue(GameScreen.animationPlayer.selectAt(0,
					67, 9));

			GameScreen.interpreter.setStatus(2);

			return;
		}

		// Reached only when the entry is visible or the script runner has finished.
		result = 1;
		transitioning = false;
	}

	/**
	 * Returns the result set by setAntialias, reset to 0 by endScript.
	 */
	public int getWidth() {
		return result;
	}

	public void markBoxOpened(int boxNumber) {
		// Box numbers start at 1.
		GameScreen.gameMap.boxOpened[boxNumber - 1] = true;
	}

	public void startMapBattle() {
		GameScreen.interpreter.setStatus(2);

		game.startTransition(1);
	}

	/**
	 * Resumes the stored program only when script data exists; otherwise the status is left
	 * unchanged.
	 */
	public void setBattleEnemy(Enemy enemy) {
		this.battleEnemy = enemy;

		if (GameScreen.scriptData != null) {
			GameScreen.interpreter.setProgram(GameScreen.scriptData);
			GameScreen.interpreter.setStatus(3);
		}
	}

	public void suspendScript() {
		GameScreen.interpreter.setStatus(2);
	}

	public void render() {
		// Camera source by priority: a pan, then the walking NPC, then the leader when its timeout
		// is -2; otherwise the camera keeps its value.
		if (cameraPanning) {
			updateMove();
		} else if (npcWalking) {
			// Needs actor to be set whenever npcWalking is true, as walkNpcAndWait does.
			TileMap.cameraX = actor.getX();
			TileMap.cameraY = actor.getY();
		} else if (GameScreen.party.units[0].getTimeout() == -2) {
			TileMap.cameraX = GameScreen.party.units[0].getX();
			TileMap.cameraY = GameScreen.party.units[0].getY();
		}

		// The shake offset moves the map only horizontally.
		GameScreen.gameMap.paint(
				TileMap.cameraX + shakeOffset,
				TileMap.cameraY, ImageRenderer.graphics);

		// Soft key images are hidden during a grid fade.
		if (GameResources.leftSoftKeyImage != null && !fading) {
			ImageRenderer.graphics.drawImage(GameResources.leftSoftKeyImage,
					0, GameScreen.screenHeight - 18, Graphics.TOP | Graphics.LEFT);
		}

		if (GameResources.rightSoftKeyImage != null && !fading) {
			ImageRenderer.graphics.drawImage(GameResources.rightSoftKeyImage,
					GameScreen.screenWidth - 41, GameScreen.screenHeight - 18,
					Graphics.TOP | Graphics.LEFT);
		}

		if (GameResources.zeroImage != null) {
			ImageRenderer.graphics.drawImage(GameResources.zeroImage, 95,
					GameScreen.screenHeight - 19, Graphics.TOP | Graphics.LEFT);
		}

		// Overlays are drawn in this order, so later ones cover earlier ones and the dialogue
		// comes last on top.
		if (messageVisible) {
			drawMessage();
		}

		if (labelVisible) {
			drawLabel();
		}

		if (iconVisible) {
			drawMiss();
		}

		if (spriteVisible) {
			drawAnimation();
		}

		if (captionVisible) {
			drawCaption();
		}

		// Timers and walk polls run after drawing, so an ending effect is still drawn in its final
		// frame.
		if (waiting) {
			updateTimer();
		}

		if (leaderWalking) {
			waitForFirstActor();
		}

		if (npcWalking) {
			waitForActor();
		}

		if (textVisible) {
			drawText();
		}
	}
}
