import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The script VM's flow opcodes, run by the game's own interpreter on a test script. */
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
        assertEquals("its end stops the interpreter", null, get("GameScreen.eventQueue.program"));

        ((byte[]) get("GameScreen.gameWorld.flags"))[3] = 1;
        run("/test/branch.sd");
        assertEquals("flag 3 set: the else-branch runs", 1, flag(11));
    }

    private static void run(String path) throws Exception {
        call("GameScreen.eventQueue", "loadProgram", path);
        call("GameScreen.eventQueue", "setStatus", 3);
        waitFor("the script to end", () -> status() == 1, 5000);
    }

    private static int flag(int i) throws Exception {
        return getInt("GameScreen.gameWorld.flags[" + i + "]");
    }
}
