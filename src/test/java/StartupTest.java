import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartupTest extends GameHost {

    @After
    public void tearDown() throws Exception {
        shutdown();
    }

    @Test
    public void loadingWipeThenSplashThenMusicPrompt() throws Exception {
        boot();
        // Modes run 6 (loading wipe), then 1 (splash), then 2 (music prompt).
        waitFor("the loading wipe", () -> mode() == 6, 5000);
        waitFor("the splash", () -> mode() == 1, 10000);
        assertNotNull(get("screen.splashSprite"));
        waitFor("the music prompt", () -> mode() == 2, 10000);
        assertNull("the splash is dropped once it has played", get("screen.splashSprite"));
    }

    @Test
    public void musicPromptChoosesOnOrOffThenOpensTheTitleMenu() throws Exception {
        boot();
        assertNull("still loading", get("GameScreen.animationPlayer"));
        // The tap lands while loading and must not skip the prompt.
        tap(120, 160);
        waitFor("the music prompt", () -> mode() == 2, 20000);
        press(DOWN);
        assertEquals(1, getInt("GameScreen.soundOn"));
        // 50 and 56 are the MIDP codes for keys 2 and 8, which turn sound off and on.
        press(50);
        assertEquals(0, getInt("GameScreen.soundOn"));
        press(56);
        assertEquals(1, getInt("GameScreen.soundOn"));
        press(FIRE);
        assertEquals(5, mode());
        waitFor("the title music", () -> "1.mid".equals(playingTrack()), 5000);
    }

    @Test
    public void musicOffPlaysNothing() throws Exception {
        boot();
        waitFor("the music prompt", () -> mode() == 2, 20000);
        press(SOFT_RIGHT);
        assertEquals(5, mode());
        assertEquals(0, getInt("GameScreen.soundOn"));
        assertNull(playingTrack());
    }

    @Test
    public void titleMenuSkipsFourAndFiveAndWraps() throws Exception {
        bootToTitle();
        // RIGHT skips entries 4 and 5, then wraps from 6 to 0.
        int[] right = {1, 2, 3, 6, 0};
        for (int expected : right) {
            moveMenu(RIGHT);
            assertEquals(expected, getInt("screen.menuSelection"));
            assertEquals("the menu shows the chosen entry", expected, call("screen.menuScreen", "getAnimation"));
        }
        moveMenu(LEFT);
        assertEquals("left from the first entry wraps to the last", 6, getInt("screen.menuSelection"));
        // 52 (key 4) moves left like LEFT: from 6 it skips 5 and 4 and lands on 3.
        moveMenu(52);
        assertEquals(3, getInt("screen.menuSelection"));
    }

    @Test
    public void menuTakesNoKeyWhileItsSpriteIsMoving() throws Exception {
        bootToTitle();
        // The second RIGHT comes before the sprite settles, so it is dropped.
        press(RIGHT);
        assertEquals(1, getInt("screen.menuSelection"));
        press(RIGHT);
        assertEquals("a move in progress ignores the key", 1, getInt("screen.menuSelection"));
        press(FIRE);
        assertEquals("and confirm waits too", 5, mode());
    }

    @Test
    public void helpPagesTurnWithinFourPagesAndCloseToTheTitle() throws Exception {
        bootToTitle();
        chooseTitleEntry(3);
        assertEquals(9, mode());
        assertEquals(10, call("GameScreen.animationPlayer", "getCurrentId"));
        press(LEFT);
        assertEquals(0, getInt("GameScreen.animationPlayer.current.page"));
        // Four RIGHT presses from page 0 stop at the last page, 3.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(3, getInt("GameScreen.animationPlayer.current.page"));
        press(52);
        assertEquals(2, getInt("GameScreen.animationPlayer.current.page"));
        press(SOFT_RIGHT);
        assertEquals(5, mode());
        assertFalse((Boolean) call("GameScreen.animationPlayer", "isActive"));
    }

    @Test
    public void exitEntryDestroysTheMidlet() throws Exception {
        bootToTitle();
        chooseTitleEntry(6);
        // The host replaces the current MIDlet once this one is destroyed.
        waitFor("the host to close the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
    }

    @Test
    public void hideStopsTheMusicAndShowRestoresTheMode() throws Exception {
        boot();
        waitFor("the music prompt", () -> mode() == 2, 20000);
        press(DOWN);
        press(FIRE);
        waitFor("the title music", () -> "1.mid".equals(playingTrack()), 5000);
        // Showing another Displayable makes the game hidden, which sets mode -1 and stops the
        // music.
        showOther(new Form("call"));
        waitFor("hideNotify", () -> mode() == -1, 3000);
        waitFor("the music to stop", () -> playingTrack() == null, 3000);
        showGame();
        waitFor("showNotify", () -> mode() == 5, 3000);
    }

    @Test
    public void touchMovesAndConfirmsOnTheTitleMenu() throws Exception {
        bootToTitle();
        // At y 265, x 175 moves right, x 45 moves left and x 120 confirms. Three right taps from 0
        // reach entry 3.
        tap(175, 265);
        assertEquals(1, getInt("screen.menuSelection"));
        settle();
        tap(45, 265);
        assertEquals(0, getInt("screen.menuSelection"));
        settle();
        for (int i = 0; i < 3; i++) {
            tap(175, 265);
            settle();
        }
        tap(120, 265);
        assertEquals("entry 3 opens help", 9, mode());
    }

    private void moveMenu(int key) throws Exception {
        press(key);
        settle();
    }

    private void settle() throws Exception {
        waitFor("the menu sprite to settle", () -> (Boolean) get("screen.menuScreen.finished"), 5000);
    }
}
