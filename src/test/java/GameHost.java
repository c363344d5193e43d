import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMIDlet in MicroEmulator without a window, presses keys as the player does and reads
 * the game's state. The game's classes live in the host's MIDlet class loader, so they are only
 * reached by reflection: a path such as "GameScreen.gameWorld.mapPath" starts at a static
 * field, "screen.gameMode" at the game canvas, and "[i]" indexes an array.
 */
public class GameHost {
    /**
     * Key codes sent to the display as the device sends them. Digit keys use their character codes
     * instead, such as 53 for the 5 key.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * One game runs at a time; these hold the current boot, and shutdown clears them.
     */
    public static MIDlet midlet;
    public static Object screen;
    private static DisplayAccess display;

    /**
     * Lets waitFor poll reflective reads, which throw checked exceptions.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts a fresh game (new class loader, empty record stores) and waits for the title menu. */
    public static void bootToTitle() throws Exception {
        boot();
        // Mode 2 is the music prompt. The 20 seconds cover emulator startup and class loading.
        waitFor("the music prompt", () -> mode() == 2, 20000);
        press(FIRE);
        waitFor("the title menu", () -> mode() == 5, 5000);
        waitFor("the menu sprite to settle", () -> (Boolean) call("screen.menuScreen", "consumeFinished") , 5000);
        // consumeFinished cleared the flag; the menu reports it again on its next loop.
        waitFor("the menu sprite to loop", () -> (Boolean) get("screen.menuScreen.finished"), 5000);
    }

    /** Boots with empty record stores. */
    public static void boot() throws Exception {
        // The record stores kept by "--rms file" live under this folder, so removing it gives the
        // boot empty stores.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    /** Boots again keeping the record stores (saves, purchases), as a phone does after a restart. */
    public static void restart() throws Exception {
        shutdown();
        // Without this reset, the wait below would see the previous MIDlet and return at once.
        MIDletBridge.setCurrentMIDlet(null);
        // The test classes folder also goes on the MIDlet's class path, for the tests' own scripts.
        String tests = new File(GameHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // A fixed 240 by 320 screen keeps positions and camera values the same on every run. File
        // record stores survive a restart.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", tests, "--resizableDevice", "240", "320", "GameMIDlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // This canvas is the root of every "screen." path.
        screen = field(midlet, "gameCanvas");
        // Keys and pointer events go through this display access, so they pass the host's event
        // queue as real input does.
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Destroys the MIDlet as the host does and stops its frame loop. */
    public static void shutdown() throws Exception {
        // Exits only the MIDlet that is still current, so an instance already replaced is left
        // alone.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.getClass().getMethod("exit").invoke(midlet);
        }
        // Clearing the canvas's thread field stops its frame loop, so no old loop keeps running
        // beside the next boot.
        if (screen != null) {
            set("screen.thread", null);
        }
        // Cleared so a second shutdown, such as tearDown after a test that already shut down, does
        // nothing.
        midlet = null;
        screen = null;
    }

    private static void deleteTree(File f) {
        // Children go first because a directory must be empty to delete. listFiles is null for a
        // plain file or a missing path, and failed deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /** From the title menu, moves to an entry and confirms it. */
    public static void chooseTitleEntry(int entry) throws Exception {
        // Only RIGHT is pressed, so the target is reached by cycling. Each press waits for the
        // menu sprite to settle before the selection is read again.
        while (getInt("screen.menuSelection") != entry) {
            press(RIGHT);
            waitFor("the menu sprite to settle", () -> (Boolean) get("screen.menuScreen.finished"), 5000);
        }
        press(FIRE);
    }

    /** Boots, starts a new game (title entry 1) and waits until start.sd has placed the hero. */
    public static void newGame(boolean music) throws Exception {
        boot();
        waitFor("the music prompt", () -> mode() == 2, 20000);
        // At the prompt, DOWN turns music on and UP turns it off, before FIRE confirms.
        press(music ? DOWN : UP);
        press(FIRE);
        waitFor("the menu sprite to settle", () -> (Boolean) get("screen.menuScreen.finished"), 5000);
        chooseTitleEntry(1);
        waitForMap();
    }

    /** On the new game's map, walks next to the elder, whose talk sends two heroes into the party. */
    public static void talkToTheElder() throws Exception {
        // From the start tile {3, 3}, two steps right reach {5, 3} beside the elder, and arriving
        // there runs the talk.
        walk(RIGHT, 2);
        waitForText();
        closeAllText();
    }

    /** On the new game's map, walks to the old man, who gives the quest and opens the training ground. */
    public static void talkToTheOldMan() throws Exception {
        // From {3, 3}, the route goes to {3, 5}, then {10, 5}, and ends at {10, 7}.
        walk(DOWN, 2);
        walk(RIGHT, 7);
        walk(DOWN, 2);
        waitForText();
        closeAllText();
    }

    /** Waits until the map is shown and no script runs. */
    public static void waitForMap() throws Exception {
        // Mode 4 is the map. Status below 2 means no script runs; a script that ended leaves 1, as
        // closeAllText asserts.
        waitFor("the map with no script running", () -> mode() == 4 && status() < 2, 20000);
    }

    public static int status() throws Exception {
        return (Integer) call("GameScreen.interpreter", "getStatus");
    }

    public static int mapId() throws Exception {
        return (Integer) call("GameScreen.gameMap", "getMapIndex");
    }

    /** The lead hero's tile as {column, row}. */
    public static int[] heroTile() throws Exception {
        // Positions are in pixels with 16-pixel tiles. For example, posX 48 is column 3.
        return new int[] {getInt("GameScreen.party.units[0].posX") / 16, getInt("GameScreen.party.units[0].posY") / 16};
    }

    /** Presses a direction on the map for one move: the hero walks one tile, or bumps. */
    public static void step(int key) throws Exception {
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 300;
        // The key stays down until the walk starts (timeout becomes -2), a script takes over, or
        // 300 ms pass, which is how a bump into a wall ends.
        while (getInt("GameScreen.party.units[0].timeout") != -2 && status() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        display().keyReleased(key);
        // Waits for the walk to finish, so the next step starts from a whole tile.
        waitFor("the hero to stop", () -> getInt("GameScreen.party.units[0].timeout") != -2, 3000);
        frames(2);
    }

    /** Steps the given number of times in one direction. */
    public static void walk(int key, int tiles) throws Exception {
        for (int i = 0; i < tiles; i++) {
            step(key);
        }
    }

    /** Walks toward the wandering map enemy until the battle starts. */
    public static void meetMapEnemy() throws Exception {
        // A 60-second cap makes a hero stuck behind a wall fail the test instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (mode() == 4 && status() < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("never met the map enemy");
            }
            Object enemy = null;
            // Keeps the last kind-1 object in the list. With none on the map, enemy stays null and
            // reading its position throws.
            for (Object o : (Object[]) get("GameScreen.gameMap.objects")) {
                if (o != null && getIntOf(o, "kind") == 1) {
                    enemy = o;
                }
            }
            int dx = getIntOf(enemy, "posX") / 16 - heroTile()[0];
            int dy = getIntOf(enemy, "posY") / 16 - heroTile()[1];
            // Steps along the longer axis, and ties go sideways. For example, dx 3 and dy -3 steps
            // RIGHT.
            step(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
        }
        waitForBattle();
    }

    public static void waitForBattle() throws Exception {
        // Mode 10 is battle. Waiting out the transition keeps keys from arriving while the screen
        // changes.
        waitFor("the battle", () -> mode() == 10 && !(Boolean) get("screen.transitioning"), 20000);
    }

    /** The party's turn with nothing moving: keys act now (with a full gauge, the ultimates). */
    public static boolean partyMayAct() throws Exception {
        // && binds tighter than ||, so a running script blocks the turn only while the world menu
        // is closed. Battle state and phase must both be 0.
        if (mode() != 10 || status() > 1 && !(Boolean) get("GameScreen.gameWorld.menuOpen") || getInt("GameScreen.battle.state") != 0 || getInt("GameScreen.battle.phase") != 0
                || (Boolean) get("GameScreen.battle.messageShowing") || (Boolean) get("GameScreen.battle.attacking") || (Boolean) get("GameScreen.battle.skillPending")
                || (Boolean) call("GameScreen.battle", "hasActiveUnit")) {
            return false;
        }
        boolean charged = (Boolean) get("GameScreen.battle.gaugeFull");
        for (Object f : (Object[]) get("GameScreen.party.equipped")) {
            // Empty slots and fighters with timeout 4 are skipped. With a full gauge, every other
            // fighter must have timeout 0; otherwise each must be idle.
            if (f != null && getIntOf(f, "timeout") != 4 && (charged ? getIntOf(f, "timeout") != 0 : (Boolean) getOf(f, "isIdle"))) {
                return false;
            }
        }
        return true;
    }

    public static void waitForPartyTurn() throws Exception {
        // Also returns once the state is not a multiple of 3 (1 or 2 ends the battle) or the mode
        // leaves battle, so callers see the outcome instead of timing out.
        waitFor("the party's turn", () -> partyMayAct() || getInt("GameScreen.battle.state") % 3 != 0 || mode() != 10, 30000);
    }

    /** The keys that act with battle slots A, B and C. */
    public static final int[] SLOT_KEYS = {52, 50, 56};

    /** The first living fighter that a full gauge charged. */
    public static int chargedSlot() throws Exception {
        Object[] party = (Object[]) get("GameScreen.party.equipped");
        for (int i = 0; i < party.length; i++) {
            // A charged fighter still counts only when it is not already using a skill and its
            // timeout is not 4.
            if (party[i] != null && (Boolean) getOf(party[i], "isCharged") && !(Boolean) getOf(party[i], "isSkilling") && getIntOf(party[i], "timeout") != 4) {
                return i;
            }
        }
        throw new AssertionError("no fighter is charged");
    }

    /** Presses 5 (every fighter attacks) each round until the battle is decided. */
    public static void fightUntilDecided() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (mode() == 10 && getInt("GameScreen.battle.state") != 1 && getInt("GameScreen.battle.state") != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the battle never ended");
            }
            waitForPartyTurn();
            if (partyMayAct()) {
                // 53 is the 5 key. With a full gauge, the first charged fighter's slot key is
                // pressed instead.
                press((Boolean) get("GameScreen.battle.gaugeFull") ? SLOT_KEYS[chargedSlot()] : 53);
            }
        }
    }

    /** Presses fire until the text box closes. */
    public static void closeText() throws Exception {
        // Up to 20 presses, each held two frames and released for one. The wait below gives three
        // more seconds.
        for (int i = 0; i < 20 && (Boolean) get("ScriptCommand.textVisible"); i++) {
            display().keyPressed(FIRE);
            frames(2);
            display().keyReleased(FIRE);
            frames(1);
        }
        waitFor("the text box to close", () -> !(Boolean) get("ScriptCommand.textVisible"), 3000);
    }

    /** Closes each text box the script shows until the script ends. */
    public static void closeAllText() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Stops when status drops below 2 or after 20 seconds. The assertion then requires exactly
        // 1.
        while (status() >= 2 && System.currentTimeMillis() < end) {
            if ((Boolean) get("ScriptCommand.textVisible")) {
                closeText();
            }
            Thread.sleep(20);
        }
        assertEquals("the script ended", 1, status());
    }

    /** Waits for a script's text box and returns its text. */
    public static String waitForText() throws Exception {
        // Requires the text as well as the flag, so the returned string is never null.
        waitFor("a text box", () -> (Boolean) get("ScriptCommand.textVisible") && shownText() != null, 5000);
        return shownText();
    }

    public static String shownText() throws Exception {
        char[] text = (char[]) get("GameScreen.gameWorld.textChars");
        return text == null ? null : new String(text);
    }

    public static int mode() throws Exception {
        // The mode field is read through Number, whatever its width. While the game is hidden it
        // reads -1.
        return ((Number) get("screen.gameMode")).intValue();
    }

    /** The name of the MIDI file the game's player is playing, or null when none plays. */
    public static String playingTrack() throws Exception {
        Object player = get("GameScreen.audioPlayer.midiPlayer");
        // Only a STARTED player counts; a paused or closed one gives null.
        if (player == null || ((javax.microedition.media.Player) player).getState() != javax.microedition.media.Player.STARTED) {
            return null;
        }
        // The name is the data of the first event on the first track, read as US-ASCII. That event
        // must be a meta message, or the cast throws.
        javax.sound.midi.Track track = ((javax.sound.midi.Sequence) field(player, "sequence")).getTracks()[0];
        return new String(((javax.sound.midi.MetaMessage) track.get(0).getMessage()).getData(), "US-ASCII");
    }

    public static DisplayAccess display() {
        return display;
    }

    /** Presses and releases a key, waiting for the frame loop to take it. */
    public static void press(int key) throws Exception {
        display().keyPressed(key);
        taken();
        display().keyReleased(key);
        frames(2);
    }

    /** Input reaches the canvas through the host's event queue, then waits for the frame loop. */
    private static void taken() throws Exception {
        // Waits up to 500 ms for the event queue to raise keyPending, then up to 3 seconds for the
        // frame loop to clear it. If the key was taken before the first check, both waits pass at
        // once.
        long end = System.currentTimeMillis() + 500;
        while (!(Boolean) get("screen.keyPending") && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        waitFor("the input to be taken", () -> !(Boolean) get("screen.keyPending"), 3000);
    }

    /** Holds a key down for the given number of frames. */
    public static void hold(int key, int count) throws Exception {
        display().keyPressed(key);
        // Frames are timed, not counted; each is taken as 60 ms.
        frames(count);
        display().keyReleased(key);
        frames(2);
    }

    public static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        taken();
        display().pointerReleased(x, y);
        frames(2);
    }

    public static void showOther(Displayable other) {
        display().setCurrent(other);
    }

    public static void showGame() {
        display().setCurrent((Displayable) screen);
    }

    public static void frames(int count) throws InterruptedException {
        Thread.sleep(60L * count);
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one already true returns even with 0
        // ms. Exceptions from the condition pass straight through.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static Class<?> gameClass(String name) throws ClassNotFoundException {
        // Must use the MIDlet's loader. The same name from the test loader would be a separate
        // class with separate statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    public static Object get(String path) throws Exception {
        String[] parts = path.split("\\.");
        // Only "screen" starts at an object. Any other first part names a class, and the next part
        // is one of its static fields.
        Object value = parts[0].equals("screen") ? screen : null;
        Class<?> type = value == null ? gameClass(parts[0]) : null;
        for (int i = 1; i < parts.length; i++) {
            value = step(value, type, parts[i]);
            // From here on, each step uses the runtime class of the value reached.
            type = null;
        }
        return value;
    }

    /** Follows a path of fields from an object. */
    public static Object getOf(Object owner, String path) throws Exception {
        for (String part : path.split("\\.")) {
            owner = step(owner, null, part);
        }
        return owner;
    }

    public static int getIntOf(Object owner, String path) throws Exception {
        return toInt(getOf(owner, path));
    }

    public static int getInt(String path) throws Exception {
        return toInt(get(path));
    }

    private static int toInt(Object value) {
        // Booleans read as 1 or 0, so flags compare as ints. A null value throws.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    public static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String ownerPath = path.substring(0, dot);
        // A one-part owner other than "screen" is a class, so the field is static and owner stays
        // null, as in "ScriptCommand.textVisible".
        Object owner = ownerPath.indexOf('.') < 0 && !ownerPath.equals("screen") ? null : get(ownerPath);
        Class<?> type = owner == null ? gameClass(ownerPath) : owner.getClass();
        Field f = find(type, path.substring(dot + 1));
        Class<?> t = f.getType();
        // Field.set widens but never narrows an Integer, so byte and short fields get a narrowed
        // value. For example, 300 becomes the byte 44.
        if (value instanceof Number && t == byte.class) {
            value = ((Number) value).byteValue();
        } else if (value instanceof Number && t == short.class) {
            value = ((Number) value).shortValue();
        }
        f.set(owner, value);
    }

    /** Calls a method, found by name and argument count, on the object (or class) at path. */
    public static Object call(String path, String name, Object... args) throws Exception {
        // The same owner rule as in set: one part other than "screen" names a class.
        Object owner = path.indexOf('.') < 0 && !path.equals("screen") ? null : get(path);
        return invoke(owner, owner == null ? gameClass(path) : owner.getClass(), name, args);
    }

    public static Object callOn(Object owner, String name, Object... args) throws Exception {
        return invoke(owner, owner.getClass(), name, args);
    }

    private static Object invoke(Object owner, Class<?> type, String name, Object[] args) throws Exception {
        // The first method with a matching name and argument count wins, looking in the subclass
        // before its superclasses. Overloads with equal counts are not told apart.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    Class<?>[] p = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        // Narrowed in place, so the caller's argument array ends up holding the
                        // byte or short values.
                        if (args[i] instanceof Number && p[i] == byte.class) {
                            args[i] = ((Number) args[i]).byteValue();
                        } else if (args[i] instanceof Number && p[i] == short.class) {
                            args[i] = ((Number) args[i]).shortValue();
                        }
                    }
                    return m.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Object step(Object owner, Class<?> type, String part) throws Exception {
        // "units[0]" reads the field units, then index 0. "a[1][2]" indexes twice.
        int bracket = part.indexOf('[');
        String name = bracket < 0 ? part : part.substring(0, bracket);
        Object value = field(owner, type, name);
        while (bracket >= 0) {
            int close = part.indexOf(']', bracket);
            value = Array.get(value, Integer.parseInt(part.substring(bracket + 1, close)));
            bracket = part.indexOf('[', close);
        }
        return value;
    }

    private static Object field(Object owner, String name) throws Exception {
        return field(owner, owner.getClass(), name);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        return find(type == null ? owner.getClass() : type, name).get(owner);
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        // Superclasses are searched so inherited private fields are found; the nearest declaration
        // wins when names repeat.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
