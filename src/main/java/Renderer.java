/**
 * The commands a compiled script gives, one method an opcode; the Interpreter calls them and
 * ScriptCommand carries them out.
 */
public interface Renderer {

	public void runScript(String scriptPath);

	public void playSound(int mode);

	public void playMusicTrack(int track);

	public void stopMusic(int operandIndex);

	public void startGridFade(int mode);

	public void waitSeconds(int seconds);

	public void waitFrames(int frames);

	/**
	 * Like saveRecord, getFlag, getCharWidth, giveItem, countItem and getWidth, this returns an
	 * int to the calling interpreter.
	 */
	public int getKeyState(int key);

	public void endScript();

	public void selectImage(int mode);

	public void showDialogue(int mode, int spriteId, int tileX,
							int tileY, String text);

	public void showNotice(String text);

	public int saveRecord(int slot, String keyData,
						  String valueData, String settingsData);

	public void showCaption(String label);

	public void loadMap(String path);

	public void panCamera(int x, int y);

	public void markTile(int tileX, int tileY);

	public void unmarkTile(int tileX, int tileY);

	public void addTileScript(String scriptPath, int tileX, int tileY);

	public void removeTileScript(int tileX, int tileY);

	/**
	 * addMapObject takes x and y, while removeMapObject takes tile coordinates, the form Npc uses
	 * with removeObject.
	 */
	public void addMapObject(int mode, int spriteId, int x,
							int y);

	public void removeMapObject(int mode, int spriteId, int tileX,
							int tileY);

	public void walkLeaderAndWait(int direction, int steps);

	public void setLeaderSpeed(int speed);

	public void faceLeader(int direction);

	public void setLeaderPosition(int x, int y);

	public void addLeaderToMap(int operandIndex);

	public void walkLeader(int direction, int steps);

	/**
	 * The commands from recruitFighter to applyTitle name the party member by unitIndex.
	 */
	public void recruitFighter(int unitIndex);

	public void addToBattleSlots(int unitIndex);

	public void removeFromBattleSlots(int unitIndex);

	public void dismissFighter(int unitIndex);

	public void setLeaderStance(int mode);

	public void equipItem(int unitIndex, int itemId, int equipSlot);

	public void unequipItem(int unitIndex, int equipSlot);

	public void applyTitle(int unitIndex, int effectIndex);

	/**
	 * The NPC commands from here to setNpcScript name their NPC by sprite id plus tile position
	 * rather than by an object.
	 */
	public void walkNpcAndWait(int spriteId, int tileX, int tileY,
						   int direction, int steps);

	public void faceNpc(int spriteId, int tileX, int tileY,
						 int direction);

	public void setNpcState(int spriteId, int tileX, int tileY,
						   int state);

	public void walkNpc(int spriteId, int tileX, int tileY,
						   int direction, int steps);

	public void setNpcSpeed(int spriteId, int tileX, int tileY,
						int speed);

	public void markBoxOpened(int boxNumber);

	public void setNpcScript(int spriteId, int tileX, int tileY,
						  String scriptPath);

	public void startMapBattle();

	/**
	 * The arguments correspond to Enemy.level and Enemy.spawnSlot, which setTargets uses to index
	 * spawnGroups.
	 */
	public void startBattle(int level, int spawnSlot);

	public void suspendScript();

	public void loadPicture(String path);

	public void releasePicture();

	public void showPicture(int x, int y);

	public void loadAnimation(String name);

	public void releaseAnimation();

	public void showAnimation(int x, int y, int animIndex,
							int frameIndex);

	public void showPictureCaption(int x, int y, String text);

	public int getFlag(int flagIndex);

	public void setFlag(int flagIndex);

	public void setLogText(String logEntry);

	public void setBlendMode(int blendMode);

	public int getCharWidth(int itemId);

	public int giveItem(int itemId, int amount);

	public void takeItem(int itemId, int count);

	public int countItem(int itemId);

	public void setBlinking(int hide);

	public void setShaking(int shake);

	public void setAntialias(int index);

	public int getWidth();

}
