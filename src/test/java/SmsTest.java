import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SmsTest extends GameHost {

    @After
    public void tearDown() throws Exception {
        shutdown();
    }

    static int shown() throws Exception {
        return MenuTest.shown();
    }

    static boolean bought(int item) throws Exception {
        // An item counts as bought while its script entry is visible.
        return (Boolean) get("GameScreen.scripts[" + item + "].visible");
    }

    /** Opens the SMS shop (-7 on the map) and confirms the row that sells an item (rows 0-5 sell items 2-7). */
    static void shopRow(int item) throws Exception {
        press(SOFT_RIGHT);
        assertEquals(16, shown());
        // Row 0 sells item 2, so item N needs N - 2 DOWN presses.
        for (int i = 2; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * The paid answer: no message can be sent here, so the test itself hands the runner the code a
     * sent message gives, for the item the confirm box stands for, and shows the sending box that
     * reads it.
     */
    static void paidAnswer(int item) throws Exception {
        assertEquals(67, shown());
        set("GameScreen.scriptRunner.selectedIndex", item);
        // Puts the runner into state 1 for the chosen item and shows box 54, the same as a sent
        // message would. The sent box (52) then confirms it.
        call("ScriptRunner", "setState", get("GameScreen.scriptRunner"), 1);
        call("GameScreen.animationPlayer", "enqueue", call("GameScreen.animationPlayer", "selectAt", 1, 54, 14));
        waitFor("the sent box", () -> shown() == 52, 5000);
        press(FIRE);
    }

    @Test
    public void theShopOffersAnItemAndOnThisPhoneTheSendFailsAndGrantsNothing() throws Exception {
        newGame(false);
        shopRow(5);
        assertEquals("the confirm box", 67, shown());
        assertEquals(5, getInt("GameScreen.menuController.selectedRow"));
        press(SOFT_RIGHT);
        assertEquals("cancel goes back to the shop", 16, shown());
        press(FIRE);
        press(FIRE);
        // 54 is the sending box; the test waits for it to give way to the result.
        waitFor("the result of the send", () -> shown() != 54, 10000);
        assertEquals("send failed", 53, shown());
        press(FIRE);
        assertFalse("the box closes onto the map", (Boolean) call("GameScreen.animationPlayer", "isActive"));
        assertEquals(500, getInt("GameScreen.itemManager.money"));
        assertFalse(bought(5));
        // A failed send leaves the item's message count at 0.
        assertEquals(0, getInt("GameScreen.scripts[5].state"));
    }

    @Test
    public void eachGateOffersItsPurchase() throws Exception {
        newGame(false);
        // 48 is the MIDP key code for the 0 key, which opens the mount's purchase box from the
        // map.
        press(48);
        assertEquals("the mount", 67, shown());
        assertEquals(6, getInt("GameScreen.menuController.selectedRow"));
        press(SOFT_RIGHT);
        shopRow(7);
        assertEquals("party +2 levels", 67, shown());
        assertEquals(7, getInt("GameScreen.menuController.selectedRow"));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertFalse((Boolean) get("GameScreen.party.units[0].isFrozen"));
        assertEquals(1, getInt("GameScreen.party.units[0].level"));
    }

    @Test
    public void aScriptWaitsAtAPurchaseGateAndGoesOnWithTheAnswer() throws Exception {
        newGame(false);
        call("GameScreen.interpreter", "loadProgram", "/test/gate.sd");
        call("GameScreen.interpreter", "setStatus", 3);
        waitFor("the gate's confirm box", () -> shown() == 67, 5000);
        assertEquals(9, getInt("GameScreen.menuController.selectedRow"));
        // Five frames pass with status still 2, showing the script is held at the gate and has not
        // just been slow.
        frames(5);
        assertEquals("the script waits", 2, status());
        press(SOFT_RIGHT);
        waitFor("the script to end", () -> status() == 1, 5000);
        assertEquals("it went on", 1, getInt("GameScreen.gameWorld.flags[16]"));
        assertEquals("with the unpaid answer", 0, getInt("GameScreen.gameWorld.flags[15]"));

        set("GameScreen.scripts[9].visible", true);
        call("GameScreen.interpreter", "loadProgram", "/test/gate.sd");
        call("GameScreen.interpreter", "setStatus", 3);
        waitFor("the script to end", () -> status() == 1, 5000);
        assertEquals("a bought item passes the gate", 1, getInt("GameScreen.gameWorld.flags[15]"));
    }

    @Test
    public void aPaidAnswerGrantsTheRewardAndABoughtItemOutlastsARestart() throws Exception {
        newGame(false);
        shopRow(5);
        paidAnswer(5);
        // 500 + 20,000.
        assertEquals("20,000 gold", 20500, getInt("GameScreen.itemManager.money"));
        assertFalse("gold is used up at once", bought(5));
        assertEquals("its count starts again", 0, getInt("GameScreen.scripts[5].state"));

        shopRow(7);
        paidAnswer(7);
        assertEquals("+2 levels", 3, getInt("GameScreen.party.units[0].level"));

        press(48);
        paidAnswer(6);
        assertTrue("the mount stays bought", bought(6));
        assertTrue("and the hero mounts", (Boolean) get("GameScreen.party.units[0].isFrozen"));

        // Only the mount (item 6) keeps its purchase across a restart; the gold and the levels
        // were granted once.
        restart();
        waitFor("the music prompt", () -> mode() == 2, 20000);
        assertTrue("still bought after a restart", bought(6));
        assertFalse(bought(5));
        assertFalse(bought(7));
    }

    @Test
    public void anItemOfTwoMessagesIsBoughtAtTheSecondAndThenOpensEveryGate() throws Exception {
        newGame(false);
        shopRow(2);
        paidAnswer(2);
        assertFalse("one of two messages", bought(2));
        // State 1 records the first of the item's two messages.
        assertEquals(1, getInt("GameScreen.scripts[2].state"));
        shopRow(2);
        paidAnswer(2);
        assertTrue(bought(2));
        assertTrue((Boolean) call("GameScreen.scriptRunner", "isFinished"));
        // The key is held for several frames instead of pressed and released at once.
        display().keyPressed(48);
        frames(3);
        display().keyReleased(48);
        frames(2);
        assertFalse("the mount needs no purchase now", (Boolean) call("GameScreen.animationPlayer", "isActive"));
    }
}
