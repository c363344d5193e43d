import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the in-game menu with key presses and checks each screen by the animation id that shown()
 * returns.
 */
public class MenuTest extends GameHost {
    static final String HERO = "GameScreen.party.units[0]";

    @After
    public void tearDown() throws Exception {
        shutdown();
    }

    /** Opens the in-game menu and confirms one of its entries 0-10. */
    static void menu(int entry) throws Exception {
        // SOFT_LEFT opens the menu on its first entry, so entry N takes N DOWN presses before FIRE
        // confirms it.
        press(SOFT_LEFT);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static int shown() throws Exception {
        // Each number asserted in these tests is the id of the animation now on screen.
        return (Integer) call("GameScreen.animationPlayer", "getCurrentId");
    }

    static void give(int item, int count) throws Exception {
        call("GameScreen.itemManager", "giveItem", item, count);
    }

    static Object bag(int cell) throws Exception {
        return get("GameScreen.itemManager.inventory[" + cell + "]");
    }

    static int fighters() throws Exception {
        int count = 0;
        // A battle slot counts as filled only when its entry is non-null.
        for (Object f : (Object[]) get("GameScreen.party.equipped")) {
            count += f == null ? 0 : 1;
        }
        return count;
    }

    static int count(int item) throws Exception {
        return ((Number) call("GameScreen.itemManager", "countById", item)).intValue();
    }

    static int money() throws Exception {
        return getInt("GameScreen.itemManager.money");
    }

    /** Sets the two-digit quantity picker (state 23) to a number below 10 and confirms it. */
    static void pickQuantity(int count) throws Exception {
        // RIGHT moves to the ones digit, then UP steps it until it equals count. A count the ones
        // digit never reaches keeps the loop going for ever, so count must be 0-9.
        assertEquals(23, shown());
        press(RIGHT);
        while (getInt("GameScreen.menuController.quantityOnes") != count) {
            press(UP);
        }
        press(FIRE);
    }

    @Test
    public void theBagUsesAPotionOnAHeroAndSellsTheLastOne() throws Exception {
        newGame(false);
        MapTest.walkToBox();
        step(RIGHT);
        waitForText();
        closeAllText();
        set(HERO + ".currentHp", 10);
        menu(0);
        assertEquals(4, shown());
        press(FIRE);
        assertEquals("use or sell", 24, shown());
        press(FIRE);
        assertEquals(25, shown());
        press(FIRE);
        assertTrue("the potion heals", getInt(HERO + ".currentHp") > 10);
        // One use leaves one potion in the stack, which is why the later sale has no quantity
        // picker.
        assertEquals(1, getIntOf(bag(0), "count"));
        assertEquals("the use counts", 1, getInt("GameScreen.achievements.itemsUsed"));
        assertEquals(4, shown());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("one left: no quantity to pick", 22, shown());
        press(FIRE);
        assertEquals(37, shown());
        // The starting 500 gold plus 10 for the single potion.
        assertEquals(500 + 10, money());
        assertNull(bag(0));
    }

    @Test
    public void equipmentGoesOnAHeroOfItsClassIntoAnEmptySlotAndComesOff() throws Exception {
        newGame(false);
        // Items 0 and 1 are weapons for different classes and 35 is a second piece of gear, so the
        // test can reach the wrong-class and slot-in-use boxes.
        give(0, 1);
        give(1, 1);
        give(35, 1);
        menu(1);
        assertEquals(2, shown());
        press(FIRE);
        assertEquals("the hero's weapons", 3, shown());
        press(FIRE);
        // 20 base attack plus 5; unequipping below returns it to 20.
        assertEquals("weapon 0 adds 5 attack", 25, getInt(HERO + ".attack"));
        assertNotNull(get(HERO + ".equipment[0]"));
        press(DOWN);
        press(FIRE);
        assertEquals("weapon 1 is for another class", 56, shown());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("the slot is in use", 42, shown());
        press(FIRE);
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(41, shown());
        assertEquals(20, getInt(HERO + ".attack"));
        assertNull(get(HERO + ".equipment[0]"));
        press(FIRE);
        press(FIRE);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals("no armour in the bag", 39, shown());
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        menu(0);
        press(FIRE);
        assertEquals("equipped gear cannot be sold", 40, shown());
    }

    @Test
    public void anAchievedTitleSwapsItsBonusesForThePreviousOnesAndALockedOneDoesNothing() throws Exception {
        newGame(false);
        // 95 = 80 base HP + 15 from title 2.
        assertEquals("the hero starts with title 2: +15 HP", 95, getInt(HERO + ".maxHp"));
        menu(1);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("the title grid", 7, shown());
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(44, shown());
        // 80 + 25 = 105; the bonuses are swapped, not stacked.
        assertEquals("title 3 gives +25 HP instead", 105, getInt(HERO + ".maxHp"));
        assertEquals("and takes title 2's +15 MP away", 100, getInt(HERO + ".maxSp"));
        press(FIRE);
        press(LEFT);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("title 27 is not achieved", 7, shown());
        assertEquals(105, getInt(HERO + ".maxHp"));

        // The flags are set directly. recordEvent then makes the game check the combined titles
        // that depend on them.
        byte[] titles = (byte[]) get("Achievements.achievementFlags");
        for (int i : new int[] {0, 10, 15, 6, 12, 17}) {
            titles[i] = 1;
        }
        call("GameScreen.achievements", "recordEvent", 6, null);
        assertEquals("titles 0, 10 and 15 give title 19", 1, titles[19]);
        assertEquals("and titles 6, 12 and 17 give title 20 as well", 1, titles[20]);
    }

    @Test
    public void theQuestLogShowsTheOldMansQuest() throws Exception {
        newGame(false);
        talkToTheOldMan();
        menu(2);
        assertEquals(5, shown());
        assertTrue(((String) call("GameScreen.eventLog", "getText")).startsWith("任务：去东边的荒野"));
    }

    @Test
    public void theShopSellsPotionsByQuantityWithinGoldAndBagSpaceAndARecipeOnce() throws Exception {
        newGame(false);
        menu(3);
        assertEquals(9, shown());
        press(FIRE);
        pickQuantity(3);
        assertEquals(21, shown());
        press(FIRE);
        assertEquals("bought", 36, shown());
        // 500 - 3 x 20 = 440.
        assertEquals(500 - 3 * 20, money());
        assertEquals(70, getIntOf(bag(0), "typeId"));
        assertEquals(3, getIntOf(bag(0), "count"));
        press(FIRE);

        set("GameScreen.itemManager.money", 50);
        press(FIRE);
        pickQuantity(3);
        press(FIRE);
        assertEquals("3 x 20 is more than 50 gold", 34, shown());
        press(FIRE);

        // Filling every cell with item 0 leaves no free cell for the bought potion.
        Object[] bag = (Object[]) get("GameScreen.itemManager.inventory");
        for (int i = 0; i < bag.length; i++) {
            bag[i] = call("GameScreen.itemManager", "createItem", 0);
        }
        press(DOWN);
        press(FIRE);
        pickQuantity(1);
        press(FIRE);
        assertEquals("the bag is full", 35, shown());
        // A refused purchase takes no gold.
        assertEquals(50, money());
        press(FIRE);

        set("GameScreen.itemManager.money", 1200);
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(21, shown());
        press(FIRE);
        assertTrue("the recipe is learnt", (Boolean) get("GameScreen.itemManager.formulaUnlocked[0]"));
        // 1200 - 700 shows that the recipe costs 500.
        assertEquals(700, money());
        press(FIRE);
        press(FIRE);
        assertEquals("it is sold once", 43, shown());
    }

    @Test
    public void aCancelledRecipePurchaseLeavesThePotionPurchaseAlone() throws Exception {
        newGame(false);
        set("GameScreen.itemManager.money", 1500);
        menu(3);
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(21, shown());
        press(SOFT_RIGHT);
        assertEquals(9, shown());
        assertEquals(1500, money());
        press(LEFT);
        press(LEFT);
        press(FIRE);
        pickQuantity(1);
        press(FIRE);
        assertEquals("bought", 36, shown());
        assertEquals(1, count(70));
        // Only the one potion at 20 is charged.
        assertEquals(1500 - 20, money());
        assertFalse("the recipe is not learnt", (Boolean) get("GameScreen.itemManager.formulaUnlocked[0]"));
        press(FIRE);
        assertEquals("the game still takes keys", 9, shown());
    }

    @Test
    public void forgingUsesUpTheRecipesMaterialsOrOffersThePaidRoute() throws Exception {
        newGame(false);
        ((boolean[]) get("GameScreen.itemManager.formulaUnlocked"))[0] = true;
        give(150, 3);
        give(151, 2);
        give(152, 1);
        menu(4);
        assertEquals("the hint over the recipes", 58, shown());
        press(FIRE);
        assertEquals(8, shown());
        press(FIRE);
        assertEquals(20, shown());
        press(FIRE);
        assertEquals("forged", 32, shown());
        // 3 - 2 = 1; the 151 and 152 materials are used up entirely.
        assertEquals("two of material 150 are used", 1, count(150));
        assertEquals(0, count(151));
        assertEquals(0, count(152));
        assertEquals("weapon 37 is forged", 1, count(37));
        press(FIRE);
        press(FIRE);
        assertEquals("without materials forging is a purchase", 67, shown());
        // Row 8 is the paid route for forging.
        assertEquals(8, getInt("GameScreen.menuController.selectedRow"));
    }

    @Test
    public void forgingTakesWhatTheFirstStackLacksFromTheNextOneOnly() throws Exception {
        newGame(false);
        ((boolean[]) get("GameScreen.itemManager.formulaUnlocked"))[0] = true;
        // The two 99s fill two stacks and the 3 starts a third. The first stack is then cut to 1,
        // so it alone cannot cover the 2 the recipe needs.
        give(150, 99);
        give(150, 99);
        give(150, 3);
        set("GameScreen.itemManager.inventory[0].count", (byte) 1);
        give(151, 2);
        give(152, 1);
        menu(4);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals("forged", 32, shown());
        // The emptied first stack leaves its cell and the second moves into cell 0: 99 - 1 = 98.
        assertEquals("the first stack's one is used up and one more from the next", 98, getInt("GameScreen.itemManager.inventory[0].count"));
        assertEquals("the third stack is left whole", 3, getInt("GameScreen.itemManager.inventory[1].count"));
    }

    @Test
    public void thePartyTogglesJoinedHeroesInAndOutOfTheBattleSlots() throws Exception {
        newGame(false);
        talkToTheElder();
        set("GameScreen.party.units[3].recruited", true);
        menu(5);
        assertEquals(6, shown());
        press(FIRE);
        assertFalse("hero 1 rests", (Boolean) get("GameScreen.party.unlocked[1]"));
        assertEquals(2, fighters());
        press(FIRE);
        assertTrue("and fights again", (Boolean) get("GameScreen.party.unlocked[1]"));
        assertEquals(3, fighters());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("the party is full", 33, shown());
        press(FIRE);
        press(UP);
        press(UP);
        press(UP);
        // Three UP presses from the third row stop on row 1, because hero 0's row is never
        // selectable.
        assertEquals("hero 0 cannot be picked", 1, getIntOf(call("GameScreen.animationPlayer", "getCurrent"), "selection"));
    }

    @Test
    public void saveThenLoadBringsTheGameBackAndPaidSlotsAndEmptySlotsSaySo() throws Exception {
        newGame(false);
        talkToTheElder();
        walk(DOWN, 1);
        int[] tile = heroTile();
        // Flag 9 is set before saving, so the load must bring it back.
        call("GameScreen.gameWorld", "setFlag", 9);
        assertEquals(1, getInt("GameScreen.gameWorld.flags[9]"));
        MapTest.saveToSlot1();
        String label = ((String[]) get("screen.saveSlotNames"))[0];
        assertTrue(label, label.startsWith("阴阳村,等级１,"));

        // Every change below comes after the save, and the load must undo each of them.
        walk(DOWN, 2);
        set("GameScreen.itemManager.money", 7);
        ((byte[]) get("GameScreen.gameWorld.flags"))[9] = 0;
        call("GameScreen.party", "unequip", 1);
        menu(7);
        assertEquals(14, shown());
        press(FIRE);
        press(FIRE);
        waitForMap();
        assertArrayEquals("the hero stands where he was saved", tile, heroTile());
        // The saved game held the starting 500 gold.
        assertEquals(500, money());
        assertEquals(1, getInt("GameScreen.gameWorld.flags[9]"));
        assertEquals(2, getInt("GameScreen.party.equipped[1].fighterType"));
        assertEquals(3, mapId());

        menu(6);
        press(DOWN);
        press(FIRE);
        assertEquals("slots 2 and 3 are a purchase", 67, shown());
        // Row 10 is the purchase for the extra save slots.
        assertEquals(10, getInt("GameScreen.menuController.selectedRow"));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        menu(7);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals("slot 3 is empty", 50, shown());
    }

    @Test
    public void loadingASaveMadeWithoutHeroesEmptiesTheirBattleSlots() throws Exception {
        newGame(false);
        MapTest.saveToSlot1();
        talkToTheElder();
        assertEquals(3, fighters());
        menu(7);
        press(FIRE);
        press(FIRE);
        waitForMap();
        // The save was made before the elder, when the party held only hero 0.
        assertEquals(1, fighters());
    }

    @Test
    public void musicGoesOffAndOnFromTheMenuAndTheLastEntryReturnsToTheTitle() throws Exception {
        newGame(true);
        // 2.mid is the map music.
        waitFor("the map music", () -> "2.mid".equals(playingTrack()), 5000);
        menu(8);
        assertEquals(26, shown());
        press(FIRE);
        waitFor("the music to stop", () -> playingTrack() == null, 3000);
        press(SOFT_RIGHT);
        menu(8);
        press(DOWN);
        press(FIRE);
        waitFor("the map music again", () -> "2.mid".equals(playingTrack()), 5000);
        press(SOFT_RIGHT);
        menu(10);
        assertEquals(19, shown());
        press(FIRE);
        // Mode 5 is the title menu.
        waitFor("the title menu", () -> mode() == 5, 20000);
    }

    @Test
    public void theLotteryTakes1000GoldAndGivesAPrizeOrRefundsWhenTheBagIsFull() throws Exception {
        newGame(false);
        set("GameScreen.itemManager.money", 2500);
        // SOFT_RIGHT on the map opens the shop (16); the lottery sits six rows down.
        press(SOFT_RIGHT);
        assertEquals(16, shown());
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(68, shown());
        press(FIRE);
        // 2500 - 1000 for one spin.
        assertEquals(1500, money());
        press(FIRE);
        waitFor("the wheel to stop", () -> shown() == 55 || shown() == 35, 20000);
        assertEquals(55, shown());
        assertTrue("a prize: EXP, gold or an item", ((String) get("GameScreen.menuController.message")).startsWith("获得"));
        press(FIRE);

        Object[] bag = (Object[]) get("GameScreen.itemManager.inventory");
        for (int i = 0; i < bag.length; i++) {
            bag[i] = call("GameScreen.itemManager", "createItem", 0);
        }
        set("GameScreen.itemManager.money", 50000);
        // Stops at the first item prize (35). A gold or EXP prize keeps the loop spinning, and if
        // 20 spins bring no item prize the last assertion fails.
        for (int spin = 0; spin < 20 && shown() != 35; spin++) {
            int before = money();
            press(FIRE);
            press(FIRE);
            waitFor("the wheel to stop", () -> shown() == 55 || shown() == 35, 20000);
            if (shown() == 35) {
                assertEquals("an item prize with a full bag gives the gold back", before, money());
            } else {
                // A gold prize may return part of the 1000, so the balance only has a floor.
                assertTrue(money() >= before - 1000);
                press(FIRE);
            }
        }
        assertEquals(35, shown());
    }
}
