/*
 * Main canvas and game loop: the constructor fixes the screen size, builds the script interpreter
 * and load task, and starts a thread whose run loop calls updateFrame and flushGraphics about
 * every 50 ms. updateFrame replays the pending key, runs the interpreter, then draws according to
 * the gameMode byte and adds screen-wide overlays. Key and pointer callbacks only queue a key code
 * in pendingKey and keyPending, which the render thread consumes. startTransition launches a load
 * thread, and drawTransition animates a wipe until transitioning is cleared, then picks the next
 * mode and music from transitionKind. Game systems sit in static fields shared with other classes;
 * saveGame and loadGame stream four of them through the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable
{
  /**
   * The render loop runs only while this field refers to the running thread, so replacing or
   * nulling it stops the loop.
   */
  public Thread thread = null;
  public Thread renderThread = null;
  public Thread transitionThread = null;
  public Sprite splashSprite;
  public Sprite menuScreen;
  public Sprite cloudScreen;
  public Sprite selectScreen;
  public static BitmapFont font;
  public static RmsRecordStore saveStore;
  public static ScriptCommand gameWorld;
  public static Interpreter interpreter;
  public static SpriteCache spriteCache;
  public static GameMap gameMap;
  public static ImageRenderer renderer;
  public static KeyHandler keyHandler;
  public static GameFlags battle;
  public static ItemManager itemManager;
  public static Achievements achievements;
  public static AnimationPlayer animationPlayer;
  public static ScreenRenderer menuController;
  public static NameHolder eventLog;
  public static PlayerManager party;
  public static ScriptRunner scriptRunner;
  public static ItemData[] scripts;
  public static MidiPlayer audioPlayer;
  public static ItemList scriptData;
  private LoadTask loadTask;
  public static int screenWidth;
  public static int screenHeight;
  public static boolean soundOn;
  /**
   * Remembered so showNotify can restart the music that the last finished transition chose.
   */
  private byte lastTransitionKind;
  public byte gameMode;
  public byte savedMode;
  public byte savedStatus;
  private boolean transitioning;
  /**
   * Width in pixels of loadImage2 revealed so far; grows by 2 on each drawTransition call.
   */
  private int wipeX;
  private byte transitionKind;
  public byte tipIndex;
  public byte menuSelection;
  /**
   * Set by key or pointer callbacks and consumed on the render thread in updateFrame.
   */
  private int pendingKey;
  public boolean keyPending;
  public static boolean demoMode;
  public String[] saveSlotNames;
  private GameMIDlet midlet;
  
  public GameScreen(GameMIDlet midlet)
  {
    super(false);
    this.midlet = midlet;
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // Reported heights of 141 or 144 are replaced with 208 before anything else reads
    // screenHeight.
    if ((screenHeight == 141) || (screenHeight == 144)) {
      screenHeight = 208;
    }
    this.loadTask = new LoadTask(this);
    gameWorld = new ScriptCommand(this);
    interpreter = new Interpreter(gameWorld);
    GameResources.loadLoadingImages();
    // Mode 0 makes the first updateFrame build the renderer and start transition kind 0.
    this.gameMode = 0;
    initThread();
  }
  
  /**
   * Order matters here: spriteCache must exist before the sprites, animationPlayer and gameMap
   * that use it, and menuController before animationPlayer.
   */
  public void loadAssets()
  {
    font = new BitmapFont("/data/font.dat", true);
    // Three save slots, which loadSaveSlotNames and the save and load methods address as 1 to 3.
    saveStore = new RmsRecordStore("zk128", 3, 540);
    audioPlayer = new MidiPlayer();
    battle = new GameFlags(this);
    itemManager = new ItemManager(this);
    keyHandler = new KeyHandler(this);
    eventLog = new NameHolder();
    achievements = new Achievements();
    spriteCache = new SpriteCache();
    menuController = new ScreenRenderer(this);
    animationPlayer = new AnimationPlayer("/ui/ui.anu", spriteCache, 5, menuController);
    gameMap = new GameMap(screenWidth, screenHeight, false, 16, spriteCache);
    gameMap.loadBoxInfo("/data/box.bin");
    party = new PlayerManager(this);
    party.reset();
    this.splashSprite = new Sprite(spriteCache.loadSprite("/colourful.anu"), 0, 0);
    this.splashSprite.setLoopStart(this.splashSprite.getStepCount() - 1);
    initMenus();
    GameResources.loadLogo(true);
    GameResources.loadUiImages();
    scriptData = interpreter.compile("/script/sf.sd");
    scripts = ResourceLoader.loadSmsInfos("/s.bin");
    scriptRunner = new ScriptRunner(scripts, (byte)2);
  }
  
  private void initMenus()
  {
    this.menuScreen = new Sprite(spriteCache.loadSprite("/menu/menu.anu"), 120, 157);
    this.menuScreen.setAnimation(0);
    this.menuScreen.setLoopStart(this.menuScreen.getStepCount() - 1);
    this.cloudScreen = new Sprite(spriteCache.loadSprite("/menu/cloud.anu"), 120, 157);
    this.cloudScreen.setLoopStart(this.cloudScreen.getStepCount() - 3);
    this.selectScreen = new Sprite(spriteCache.loadSprite("/menu/select.anu"), 120, 157);
    
    this.menuSelection = 0;
  }
  
  public void releaseMenus()
  {
    if (this.menuScreen != null) {
      this.menuScreen.release();
    }
    if (this.cloudScreen != null) {
      this.cloudScreen.release();
    }
    if (this.selectScreen != null) {
      this.selectScreen.release();
    }
    this.menuScreen = (this.cloudScreen = (this.selectScreen = null));
  }
  
  public void updateFrame()
  {
    // handleKey clears keyPending only when the interpreter is busy or fading, so otherwise a held
    // key is replayed every frame until a release clears it.
    if (this.keyPending) {
      handleKey(this.pendingKey);
    }
    // The interpreter runs every frame before any drawing, in every mode including splash and
    // transition.
    interpreter.run(interpreter.program);
    if (this.gameMode == 0)
    {
      // The renderer needs this canvas's Graphics, so it is built on the first frame; mode 6 then
      // draws the transition, whose kind 0 ends in mode 1.
      renderer = new ImageRenderer(getGraphics());
      this.gameMode = 6;
      startTransition(0);
    }
    else if (this.gameMode == 1)
    {
      ImageRenderer.fillScreen(16777215);
      this.splashSprite.draw(ImageRenderer.graphics);
      // When the title sprite reports a change it is released and dropped, and the game moves to
      // mode 2; splashSprite is null from then on.
      if (this.splashSprite.consumeFinished())
      {
        this.splashSprite.release();
        this.splashSprite = null;
        this.gameMode = 2;
      }
    }
    else if (this.gameMode == 2)
    {
      ImageRenderer.drawMenuPanel();
    }
    else if (this.gameMode == 6)
    {
      drawTransition();
    }
    else if ((this.gameMode != 8) && (this.gameMode != 9))
    {
      if (this.gameMode == 5)
      {
        if (GameResources.logoImage != null) {
          ImageRenderer.graphics.drawImage(GameResources.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.menuScreen.draw(ImageRenderer.graphics);
        this.cloudScreen.draw(ImageRenderer.graphics);
        this.selectScreen.draw(ImageRenderer.graphics);
      }
      else if (this.gameMode == 4)
      {
        // The map scene is skipped while the UI animation player is active; the player paints over
        // the frame at the end.
        if (!animationPlayer.isActive()) {
          gameWorld.render();
        }
        if (ScriptCommand.fading) {
          gameWorld.animateGrid(true);
        }
      }
      else if (this.gameMode == 10)
      {
        battle.update();
        if (ScriptCommand.textVisible) {
          gameWorld.drawText();
        }
        if (ScriptCommand.fading) {
          gameWorld.animateGrid(true);
        }
      }
      else if (this.gameMode == 11)
      {
        gameMap.paint(ImageRenderer.graphics);
        if (ScriptCommand.fading) {
          gameWorld.animateGrid(false);
        }
      }
    }
    else
    {
      ImageRenderer.graphics.drawImage(GameResources.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // Overlays follow the mode's drawing in a fixed order: blackout, shake, blink, then the
    // animation player on top of all.
    if (ScriptCommand.blackout) {
      ImageRenderer.fillScreen(0);
    }
    if (ScriptCommand.shaking) {
      gameWorld.flipShake();
    }
    if (ScriptCommand.blinking) {
      gameWorld.blinkScreen();
    }
    if (animationPlayer != null) {
      animationPlayer.paint(ImageRenderer.graphics);
    }
  }
  
  public void exitApp()
  {
    this.midlet.exit();
  }
  
  private String buildSaveInfo()
  {
    // Builds the slot label from the map name, a level label with the lead party unit's level in
    // full-width digits, and a timestamp, comma separated.
    StringBuffer buffer = new StringBuffer();
    buffer.append(gameMap.getName()).append(",");
    buffer.append("等级").append(BitmapFont.toFullWidthNumber(party.units[0].level)).append(",");
    buffer.append(GeneralUtils.getTimestamp());
    return buffer.toString();
  }
  
  public void loadSaveSlotNames()
  {
    this.saveSlotNames = null;
    this.saveSlotNames = new String[3];
    // Slots are 1-based in the store, so array entry i reads slot i + 1; an empty slot gets
    // placeholder text.
    for (byte i = 0; i < 3; i = (byte)(i + 1))
    {
      this.saveSlotNames[i] = saveStore.readName(i + 1);
      if (this.saveSlotNames[i] == null) {
        this.saveSlotNames[i] = "没有记录";
      }
    }
  }
  
  /**
   * Write order must match the read order in loadGame. An exception is only printed and the
   * method still returns true.
   */
  public boolean saveGame(int slot)
  {
    boolean success = true;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    if (stream != null) {
      try
      {
        DataOutputStream out = new DataOutputStream(stream);
        if (out != null)
        {
          gameMap.save(out);
          gameWorld.save(out);
          party.save(out);
          itemManager.save(out);
        }
        // A false result from the store is the only path that makes this method return false.
        if (!saveStore.saveRecord(stream.toByteArray(), buildSaveInfo(), slot)) {
          success = false;
        }
        out.close();
        out = null;
        
        stream.close();
        stream = null;
      }
      catch (Exception e)
      {
        System.out.println("saveStoryData() error!");
      }
    }
    return success;
  }
  
  public boolean loadGame(int slot)
  {
    // Only a null record, e.g. for a slot whose flag is unset, returns false; once data exists the
    // method answers true.
    byte[] data = saveStore.readRecord(slot);
    if (data != null) {
      try
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        if (stream != null)
        {
          DataInputStream in = new DataInputStream(stream);
          if (in != null)
          {
            gameMap.load(in);
            gameWorld.load(in);
            party.load(in);
            itemManager.load(in);
          }
          in.close();
          in = null;
        }
        stream.close();
        stream = null;
      }
      catch (Exception e)
      {
        System.out.println("loadGame() error!");
      }
      return true;
    }
    return false;
  }
  
  protected void keyPressed(int key)
  {
    // Only records the key; the work happens on the render thread at the next frame.
    this.pendingKey = key;
    this.keyPending = true;
  }
  
  protected void keyReleased(int key)
  {
    // While the interpreter status is above 1 a release is ignored, so keyPending stays set for
    // handleKey to clear.
    if (interpreter.getStatus() > 1) {
      return;
    }
    this.keyPending = false;
    keyHandler.onKeyReleased(key);
  }
  
  protected void pointerPressed(int x, int y)
  {
    handlePointer(x, y);
  }
  
  protected void pointerReleased(int x, int y)
  {
    if (interpreter.getStatus() > 1) {
      return;
    }
    this.keyPending = false;
  }
  
  private void handlePointer(int x, int y)
  {
    // Each touch region is turned into a key code and queued like a key press; in mode 2 any touch
    // sends -5.
    if (this.gameMode == 2)
    {
      this.pendingKey = -5;
      this.keyPending = true;
    }
    else if (this.gameMode == 5)
    {
      if (hitTest(x, y, 37, 258, 20, 20))
      {
        this.pendingKey = -3;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 168, 258, 20, 20))
      {
        this.pendingKey = -4;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 70, 255, 98, 24))
      {
        this.pendingKey = -5;
        this.keyPending = true;
      }
    }
    else if ((this.gameMode == 4) && (!animationPlayer.isActive()))
    {
      // Map mode takes these touches only when the animation player is idle; otherwise the
      // player's own buttons below apply.
      if (hitTest(x, y, 0, screenHeight - 20, 40, 20))
      {
        this.pendingKey = -6;
        this.keyPending = true;
      }
      else if (hitTest(x, y, screenWidth - 40, screenHeight - 20, 40, 20))
      {
        this.pendingKey = -7;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 92, 300, 50, 20))
      {
        this.pendingKey = 48;
        this.keyPending = true;
      }
    }
    else if (this.gameMode == 10)
    {
      // Regions are tested in this order and the first hit wins, so overlapping boxes resolve by
      // their position in the chain.
      if (hitTest(x, y, 188, 88, 52, 58))
      {
        this.pendingKey = 50;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 138, 112, 55, 55))
      {
        this.pendingKey = 52;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 182, 166, 58, 58))
      {
        this.pendingKey = 56;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 80, 258, 32, 32))
      {
        this.pendingKey = 51;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 0, 258, 32, 32))
      {
        this.pendingKey = 54;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 162, 258, 32, 32))
      {
        this.pendingKey = 57;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 27, 210, 38, 23))
      {
        this.pendingKey = 53;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 65, 210, 38, 23))
      {
        this.pendingKey = -6;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 102, 210, 38, 23))
      {
        this.pendingKey = 55;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 141, 210, 38, 23))
      {
        this.pendingKey = -7;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 178, 210, 38, 23))
      {
        this.pendingKey = 49;
        this.keyPending = true;
      }
    }
    else if (this.gameMode == 11)
    {
      if (hitTest(x, y, 0, 0, 110, 80))
      {
        // Choosing a map region sets the region directly, then sends -5 to confirm it.
        gameMap.region = 0;
        this.pendingKey = -5;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 120, 36, 120, 86))
      {
        gameMap.region = 1;
        this.pendingKey = -5;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 150, 130, 96, 55))
      {
        gameMap.region = 2;
        this.pendingKey = -5;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 106, 200, 110, 110))
      {
        gameMap.region = 3;
        this.pendingKey = -5;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 0, 86, 100, 120))
      {
        gameMap.region = 4;
        this.pendingKey = -5;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 220, 300, 20, 20))
      {
        this.pendingKey = -7;
        this.keyPending = true;
      }
    }
    // These checks run after the mode checks and overwrite any key chosen above.
    if (animationPlayer != null && animationPlayer.isActive()) {
      if (hitTest(x, y, 32, 242, 20, 20))
      {
        this.pendingKey = -6;
        this.keyPending = true;
      }
      else if (hitTest(x, y, 190, 242, 20, 20))
      {
        this.pendingKey = -7;
        this.keyPending = true;
      }
    }
    // With the interpreter busy and text shown, any touch becomes -5, overriding every earlier
    // choice.
    if ((interpreter.getStatus() > 1) && (ScriptCommand.textVisible))
    {
      this.pendingKey = -5;
      this.keyPending = true;
    }
  }
  
  private boolean hitTest(int x, int y, int left, int top, int w, int h)
  {
    // Edges are excluded: for left 37 and width 20 only x from 38 to 56 counts.
    if ((x > left) && (x < left + w) && (y > top) && (y < top + h)) {
      return true;
    }
    return false;
  }
  
  protected void showNotify()
  {
    // Restores only a screen that hideNotify parked; the saved interpreter status comes back only
    // if it was above 1.
    if (this.gameMode == -1)
    {
      this.gameMode = this.savedMode;
      if (this.savedStatus > 1)
      {
        interpreter.setStatus(this.savedStatus);
        this.savedStatus = 0;
      }
      if (soundOn) {
        // Music is chosen from the last finished transition kind, matching the choices
        // drawTransition makes.
        if ((this.lastTransitionKind == 2) || (this.lastTransitionKind == 4))
        {
          audioPlayer.playMidi(GameResources.musicPaths[GameResources.getLevelTier(gameMap.getMapIndex())]);
        }
        else if (this.lastTransitionKind == 1)
        {
          audioPlayer.playMidi(GameResources.musicPaths[3]);
        }
        else if (this.lastTransitionKind == 3)
        {
          audioPlayer.playMidi(GameResources.musicPaths[3]);
        }
        else if (this.lastTransitionKind == 5)
        {
          audioPlayer.playMidi(GameResources.musicPaths[0]);
        }
      }
    }
  }
  
  protected void hideNotify()
  {
    // A busy interpreter status is saved and forced to 1 while the screen is hidden.
    if (interpreter.getStatus() > 1)
    {
      this.savedStatus = ((byte)interpreter.getStatus());
      interpreter.setStatus(1);
    }
    this.savedMode = this.gameMode;
    this.gameMode = -1;
    if (soundOn) {
      audioPlayer.controlMedia((byte)1, (byte)0);
    }
  }
  
  private void handleKey(int keyCode)
  {
    // During a transition, or with a menu open and no text shown, keyHandler sees the key before
    // the busy check below.
    if ((ScriptCommand.transitioning) || 
      ((gameWorld.menuOpen) && (!ScriptCommand.textVisible))) {
      keyHandler.handleKey(keyCode);
    }
    // While the interpreter is busy or fading, a key only turns the text page and clears
    // keyPending.
    if ((interpreter.getStatus() > 1) || (ScriptCommand.fading))
    {
      if (ScriptCommand.textVisible) {
        gameWorld.advancePage();
      }
      this.keyPending = false;
    }
    else
    {
      keyHandler.handleKey(keyCode);
    }
  }
  
  public void initThread()
  {
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  public void run()
  {
    this.renderThread = Thread.currentThread();
    try
    {
      while (this.renderThread == this.thread)
      {
        // Paces frames to about 50 ms: a frame that took 30 ms waits 20 ms, one that took 50 ms or
        // more only yields.
        long start = System.currentTimeMillis();
        updateFrame();
        flushGraphics();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < 50L) {
          // wait needs this object's monitor, hence the synchronized block.
          synchronized (this)
          {
            wait(50L - elapsed);
          }
        } else {
          Thread.yield();
        }
      }
    }
    catch (InterruptedException e) {}
  }
  
  public void startTransition(int kind)
  {
    this.transitioning = true;
    this.transitionKind = ((byte)kind);
    // Only one load thread runs at a time; drawTransition clears this field when the transition
    // ends, so a call meanwhile just updates the kind and flag.
    if (this.transitionThread == null)
    {
      this.transitionThread = new Thread(this.loadTask);
      this.transitionThread.start();
    }
  }
  
  public void pickRandomTip()
  {
    this.tipIndex = ((byte)GeneralUtils.randomInt(0, GameResources.tipTexts.length - 1));
  }
  
  public void drawTransition()
  {
    // Centres loadImage1 on the screen; the tip text is placed 5 pixels below it.
    int x = GeneralUtils.centerOffset(screenWidth, GameResources.loadImage1.getWidth());
    int y = GeneralUtils.centerOffset(screenHeight, GameResources.loadImage1.getHeight());
    ImageRenderer.fillScreen(0);
    ImageRenderer.graphics.drawImage(GameResources.loadImage1, x, y, Graphics.TOP | Graphics.LEFT);
    // Clipping to wipeX reveals loadImage2 over loadImage1 from the left, 70 pixels tall; the
    // full-screen clip is restored right after.
    ImageRenderer.graphics.setClip(x, y, this.wipeX, 70);
    ImageRenderer.graphics.drawImage(GameResources.loadImage2, x, y, Graphics.TOP | Graphics.LEFT);
    ImageRenderer.graphics.setClip(0, 0, screenWidth, screenHeight);
    if (this.transitionKind != 0) {
      font.drawStringInRows(GameResources.tipTexts[this.tipIndex], 12, screenWidth - 144 >> 1, y + GameResources.loadImage1.getHeight() + 5, -1, ImageRenderer.graphics);
    }
    this.wipeX += 2;
    // Both conditions must hold: transitioning set false, e.g. through setTransitioning, and the
    // wipe fully shown; a 100-pixel-wide image needs at least 50 calls.
    if ((!this.transitioning) && (this.wipeX >= GameResources.loadImage2.getWidth()))
    {
      this.wipeX = 0;
      if (this.transitionKind == 0)
      {
        this.gameMode = 1;
      }
      else if ((this.transitionKind == 2) || (this.transitionKind == 4))
      {
        this.gameMode = 4;
        // Status 2 is advanced to 3; otherwise the lead party unit is updated and added to the
        // map.
        if (interpreter.getStatus() == 2)
        {
          interpreter.setStatus(3);
        }
        else
        {
          party.units[0].update();
          gameMap.addObject(party.units[0]);
        }
        if (soundOn) {
          audioPlayer.playMidi(GameResources.musicPaths[GameResources.getLevelTier(gameMap.getMapIndex())]);
        }
      }
      else if (this.transitionKind == 1)
      {
        this.gameMode = 10;
        if (interpreter.getStatus() == 2) {
          interpreter.setStatus(3);
        }
        if (soundOn) {
          audioPlayer.playMidi(GameResources.musicPaths[3]);
        }
      }
      else if (this.transitionKind == 3)
      {
        this.gameMode = 11;
        gameWorld.startGridFade(0);
        if (soundOn) {
          audioPlayer.playMidi(GameResources.musicPaths[3]);
        }
      }
      else if (this.transitionKind == 5)
      {
        this.gameMode = 5;
        if (soundOn) {
          audioPlayer.playMidi(GameResources.musicPaths[0]);
        }
      }
      else
      {
        this.gameMode = 4;
      }
      // Clearing the thread lets the next startTransition start a new load thread.
      this.transitionThread = null;
      this.lastTransitionKind = this.transitionKind;
    }
  }
  
  /**
   * Static accessors give other classes access to private state; setTransitioning returns the
   * value it assigned.
   */
  static byte getTransitionKind(GameScreen screen)
  {
    return screen.transitionKind;
  }
  
  static void callInitMenus(GameScreen screen)
  {
    screen.initMenus();
  }
  
  static boolean setTransitioning(GameScreen screen, boolean value)
  {
    return screen.transitioning = value;
  }
}
