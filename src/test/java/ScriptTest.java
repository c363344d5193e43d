import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The script VM's opcodes, run by the game's own interpreter on test scripts. */
public class ScriptTest extends GameHost {

    @After
    public void tearDown() throws Exception {
        shutdown();
    }

    @Test
    public void ifGotoEndAndAChainedScript() throws Exception {
        bootToTitle();
        run("/test/branch.sd");
        assertEquals("flag 3 clear: the then-branch runs", 1, flag(10));
        assertEquals("and goto skips the else-branch", 0, flag(11));
        assertEquals("2 < 5 holds", 1, flag(13));
        assertEquals("2 > 5 does not", 0, flag(14));
        assertEquals("the chained script ran", 1, flag(12));
        // A null program shows that the interpreter has stopped.
        assertEquals("its end stops the interpreter", null, get("GameScreen.interpreter.program"));

        ((byte[]) get("GameScreen.gameWorld.flags"))[3] = 1;
        run("/test/branch.sd");
        assertEquals("flag 3 set: the else-branch runs", 1, flag(11));
    }

    @Test
    public void mapStepsThatLeaveNothingToWaitForLetTheScriptGoOn() throws Exception {
        newGame(false);
        run("/test/absent.sd");
        assertEquals("walking an NPC that is not on the map does not stop the script", 1, flag(29));
        // Taking the hero off the map and putting him back 40 times must leave the map drawing and
        // moving him.
        for (int i = 0; i < 40; i++) {
            run("/test/readd.sd");
        }
        assertTrue(MapTest.mapHolds(get("GameScreen.party.units[0]")));
        step(RIGHT);
        assertEquals("the map still draws and moves the hero after it is taken off and put back 40 times", 4, heroTile()[0]);
    }

    @Test
    public void aLabelAfterACaptionFadesAndEnds() throws Exception {
        newGame(false);
        call("GameScreen.interpreter", "loadProgram", "/test/label.sd");
        call("GameScreen.interpreter", "setStatus", 3);
        waitFor("the caption and the label to end", () -> status() == 1, 15000);
        assertEquals(1, flag(29));
    }

    private static void run(String path) throws Exception {
        call("GameScreen.interpreter", "loadProgram", path);
        // Status 3 starts the loaded program, and status 1 means it has ended.
        call("GameScreen.interpreter", "setStatus", 3);
        waitFor("the script to end", () -> status() == 1, 5000);
    }

    private static int flag(int i) throws Exception {
        return getInt("GameScreen.gameWorld.flags[" + i + "]");
    }
}
