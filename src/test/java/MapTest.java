import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MapTest extends GameHost {
    /**
     * Compared exactly with the first text box the elder shows.
     */
    static final String ELDER = "村长：欢迎来到阴阳村。";

    @After
    public void tearDown() throws Exception {
        shutdown();
    }

    @Test
    public void newGamePlacesTheHeroOnTheFirstMapWithItsTierMusic() throws Exception {
        newGame(true);
        assertEquals(3, mapId());
        assertArrayEquals(new int[] {3, 3}, heroTile());
        assertTrue("the hero is on the map", mapHolds(get("GameScreen.party.units[0]")));
        assertEquals(500, getInt("GameScreen.itemManager.money"));
        waitFor("the map music", () -> "2.mid".equals(playingTrack()), 5000); // map 3 is a tier-1 map
    }

    @Test
    public void walkingStopsAtTheEdgeAndAtWalls() throws Exception {
        newGame(false);
        step(LEFT);
        assertArrayEquals(new int[] {2, 3}, heroTile());
        assertEquals("the camera follows", getInt("GameScreen.party.units[0].posX"), getInt("TileMap.cameraX"));
        // The 4 key walks left like LEFT, reaching column 1. The next LEFT then bumps the edge.
        step(52);
        step(LEFT);
        assertArrayEquals("the map's edge stops the hero", new int[] {1, 3}, heroTile());
        // The 8 key walks down, six steps from row 3 to row 9.
        walk(56, 6);
        assertArrayEquals(new int[] {1, 9}, heroTile());
        step(DOWN);
        assertArrayEquals("the wall below stops the hero", new int[] {1, 9}, heroTile());
        // The 2 key walks up.
        step(50);
        assertArrayEquals(new int[] {1, 8}, heroTile());
    }

    @Test
    public void walkingNextToAnNpcRunsItsTalkScriptOnce() throws Exception {
        newGame(false);
        walk(RIGHT, 2);
        assertEquals(ELDER, waitForText());
        closeText();
        assertEquals("荆轲和关羽加入了队伍！", waitForText());
        closeAllText();
        assertEquals("the elder's script sends two heroes into the battle slots", 2, getInt("GameScreen.party.equipped[1].fighterType"));
        assertEquals(1, getInt("GameScreen.party.equipped[2].fighterType"));
        step(RIGHT);
        assertEquals("the hero never enters the NPC's tile", 5, heroTile()[0]);
        // Leaves the elder's side and steps back next to the elder.
        step(LEFT);
        step(LEFT);
        walk(RIGHT, 1);
        assertNull("an NPC talks once per visit", shownText());
    }

    @Test
    public void aSecondNpcHasItsOwnTextOverTwoPages() throws Exception {
        newGame(false);
        walk(DOWN, 2);
        walk(RIGHT, 7);
        walk(DOWN, 2);
        assertTrue(waitForText().startsWith("老人："));
        assertEquals(2, getInt("GameScreen.gameWorld.pageCount"));
        // FIRE is held until the first page has finished showing. The press after it turns the
        // page, and pages count from 0.
        display().keyPressed(FIRE);
        waitFor("the first page", () -> (Boolean) get("GameScreen.gameWorld.pageDone"), 3000);
        display().keyReleased(FIRE);
        press(FIRE);
        assertEquals("a key turns the page", 1, getInt("GameScreen.gameWorld.pageIndex"));
        closeText();
        assertEquals(1, status());
    }

    @Test
    public void theTreasureBoxGivesItsItemOnceAndStaysOpen() throws Exception {
        newGame(false);
        walkToBox();
        step(RIGHT);
        assertEquals("得到药水２个。", waitForText());
        closeText();
        assertEquals(70, getInt("GameScreen.itemManager.inventory[0].typeId"));
        assertEquals(2, getInt("GameScreen.itemManager.inventory[0].count"));
        assertTrue((Boolean) get("GameScreen.gameMap.boxOpened[0]"));
        assertFalse("the box is gone", boxOnMap());
        step(RIGHT);
        assertArrayEquals("its tile is free", new int[] {14, 3}, heroTile());
        assertNull(get("GameScreen.itemManager.inventory[1]"));
        assertEquals(2, getInt("GameScreen.itemManager.inventory[0].count"));

        // Saves, restarts with the record stores kept, and loads the save from the title.
        saveToSlot1();
        restart();
        waitFor("the music prompt", () -> mode() == 2, 20000);
        press(FIRE);
        // Before loading, the fresh game's box flag is still false.
        assertFalse((Boolean) get("GameScreen.gameMap.boxOpened[0]"));
        chooseTitleEntry(2);
        press(FIRE);
        press(FIRE);
        waitForMap();
        assertEquals(3, mapId());
        assertTrue("the opened box is saved", (Boolean) get("GameScreen.gameMap.boxOpened[0]"));
        assertFalse("and not on the loaded map", boxOnMap());
    }

    @Test
    public void doorTilesChangeTheMapAndLeadBack() throws Exception {
        newGame(true);
        walk(DOWN, 2);
        // From {3, 3}, this route ends at {17, 5}, next to the door tile.
        walk(RIGHT, 14);
        assertArrayEquals(new int[] {17, 5}, heroTile());
        // Kept so the test can check that leaving the map closes this player.
        Player villageMusic = (Player) get("GameScreen.audioPlayer.midiPlayer");
        step(RIGHT);
        waitForMap();
        assertEquals(21, mapId());
        assertArrayEquals(new int[] {2, 5}, heroTile());
        waitFor("the map music", () -> "3.mid".equals(playingTrack()), 5000); // map 21 is a tier-2 map
        assertEquals("the village's player is let go", Player.CLOSED, villageMusic.getState());
        step(LEFT);
        waitForMap();
        assertEquals(3, mapId());
        assertArrayEquals(new int[] {17, 5}, heroTile());
        assertTrue("the village NPCs talk again", npcTalks(100));
    }

    @Test
    public void theMapEnemyWandersOnceInSight() throws Exception {
        newGame(false);
        walk(DOWN, 2);
        walk(RIGHT, 14);
        step(RIGHT);
        waitForMap();
        Object enemy = mapObject(1);
        int x = getIntOf(enemy, "posX");
        int y = getIntOf(enemy, "posY");
        // Nine more steps right bring the hero within the enemy's sight.
        walk(RIGHT, 9);
        waitFor("the enemy to move", () -> getIntOf(enemy, "posX") != x || getIntOf(enemy, "posY") != y, 5000);
    }

    @Test
    public void demoRunsItsScriptWithDemoRules() throws Exception {
        boot();
        waitFor("the music prompt", () -> mode() == 2, 20000);
        press(FIRE);
        waitFor("the menu sprite to settle", () -> (Boolean) get("screen.menuScreen.finished"), 5000);
        press(FIRE);
        // equals(true) compares against the Boolean flag.
        waitFor("the demo's map", () -> mode() == 4 && get("ScriptCommand.textVisible").equals(true), 20000);
        assertEquals(3, mapId());
        assertTrue(waitForText().startsWith("试玩模式"));
        closeText();
        assertEquals(1, getInt("GameScreen.itemManager.money"));
        assertTrue((Boolean) get("GameScreen.demoMode"));
        // The same menu path as saveToSlot1. Id 0 in place of 13 shows that the save screen never
        // opened.
        press(SOFT_LEFT);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("save is refused in the demo", 0, call("GameScreen.animationPlayer", "getCurrentId"));
    }

    @Test
    public void hideDuringTalkHoldsTheScriptAndShowRestoresItWithTheMapMusic() throws Exception {
        newGame(true);
        walk(RIGHT, 2);
        waitForText();
        assertEquals(2, status());
        showOther(new Form("call"));
        // Mode -1 is what the game shows while hidden.
        waitFor("hideNotify", () -> mode() == -1, 3000);
        assertEquals("the script is held", 1, status());
        waitFor("the music to stop", () -> playingTrack() == null, 3000);
        showGame();
        waitFor("showNotify", () -> mode() == 4, 3000);
        assertEquals("the script goes on waiting for the text", 2, status());
        waitFor("the map music", () -> "2.mid".equals(playingTrack()), 5000);
        closeAllText();
    }

    static void walkToBox() throws Exception {
        walk(DOWN, 2);
        walk(RIGHT, 10);
        walk(UP, 2);
        assertArrayEquals(new int[] {13, 3}, heroTile());
    }

    static void saveToSlot1() throws Exception {
        // Six DOWN presses from the top of the menu reach the save entry.
        press(SOFT_LEFT);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(13, call("GameScreen.animationPlayer", "getCurrentId"));
        press(FIRE);
        press(FIRE);
        assertEquals("saved", 49, call("GameScreen.animationPlayer", "getCurrentId"));
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
    }

    static boolean boxOnMap() throws Exception {
        return mapObjectWithSprite(114) != null;
    }

    static boolean npcTalks(int sprite) throws Exception {
        return getOf(mapObjectWithSprite(sprite), "contactScript") != null;
    }

    static Object mapObjectWithSprite(int sprite) throws Exception {
        Object[] objects = (Object[]) get("GameScreen.gameMap.objects");
        for (Object o : objects) {
            // Only kind-2 objects match, and the first match wins.
            if (o != null && ((Number) callOn(o, "getSpriteId")).intValue() == sprite && getIntOf(o, "kind") == 2) {
                return o;
            }
        }
        return null;
    }

    static Object mapObject(int type) throws Exception {
        for (Object o : (Object[]) get("GameScreen.gameMap.objects")) {
            if (o != null && getIntOf(o, "kind") == type) {
                return o;
            }
        }
        return null;
    }

    static boolean mapHolds(Object actor) throws Exception {
        for (Object o : (Object[]) get("GameScreen.gameMap.objects")) {
            // Compared by identity, so the exact party unit must be in the map's list.
            if (o == actor) {
                return true;
            }
        }
        return false;
    }
}
