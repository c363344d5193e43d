import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Game state is reached through string paths such as "GameScreen.battle.gauge". A renamed field
 * fails only when the test runs.
 */
public class BattleTest extends GameHost {
    static final String ENEMY = "GameScreen.battle.battleEnemy";

    @After
    public void tearDown() throws Exception {
        // Every test starts its own game, so the host is shut down after each one.
        shutdown();
    }

    /** Starts a new game, lets the elder send two heroes into the party if asked, and walks to map 21. */
    static void toTheWilds(boolean music, boolean party) throws Exception {
        newGame(music);
        if (party) {
            talkToTheElder();
        }
        // This route leads from the start position to the exit of map 21. Moving that exit breaks
        // every test that uses it.
        walk(DOWN, 2);
        walk(RIGHT, 14);
        step(RIGHT);
        waitForMap();
        assertEquals(21, mapId());
    }

    static Object fighter(int slot) throws Exception {
        return get("GameScreen.party.equipped[" + slot + "]");
    }

    static String message() throws Exception {
        String[] messages = (String[]) get("GameScreen.battle.messages");
        // Null when no message array is set.
        return messages == null ? null : messages[0];
    }

    @Test
    public void meetingTheMapEnemyStartsABattleThatTheComboWinsWithRewards() throws Exception {
        toTheWilds(true, true);
        meetMapEnemy();
        waitFor("the battle music", () -> "4.mid".equals(playingTrack()), 5000);
        // The enemy's full HP. Later waits treat any lower value as a hit.
        assertEquals(2100, getInt(ENEMY + ".hp"));
        waitForPartyTurn();
        // MIDP key code 53 is KEY_NUM5. Here it orders all three fighters to attack together.
        press(53);
        for (int slot = 0; slot < 3; slot++) {
            assertTrue("fighter " + slot + " attacks", getIntOf(fighter(slot), "timeout") != 0);
        }
        assertEquals("each fighter's combo attack counts for its achievement", 3, getInt("GameScreen.achievements.comboAttacks"));
        fightUntilDecided();
        assertEquals("战斗胜利!", message());
        waitForMap();
        assertEquals(21, mapId());
        assertNull("the beaten enemy is gone", MapTest.mapObject(1));
        assertTrue(MapTest.mapHolds(get("GameScreen.party.units[0]")));
        assertEquals("the wins count", 1, getInt("GameScreen.achievements.battlesWon"));
        assertEquals(500 + 30, getInt("GameScreen.itemManager.money"));
        assertEquals("170 EXP passes the first threshold", 2, getInt("GameScreen.party.units[0].level"));
        waitFor("the map music", () -> "3.mid".equals(playingTrack()), 5000);
    }

    @Test
    public void aSlotKeyAttacksWithThatFighterAloneAndItsHitsFillTheGauge() throws Exception {
        toTheWilds(false, true);
        meetMapEnemy();
        waitForPartyTurn();
        // KEY_NUM4 attacks with the fighter in slot 0 alone.
        press(52);
        assertTrue(getIntOf(fighter(0), "timeout") != 0);
        assertEquals(0, getIntOf(fighter(1), "timeout"));
        assertEquals(0, getIntOf(fighter(2), "timeout"));
        waitFor("a hit", () -> getInt(ENEMY + ".hp") < 2100, 10000);
        waitFor("the gauge to fill", () -> getInt("GameScreen.battle.gauge") > 0, 5000);
    }

    @Test
    public void aFullGaugeChargesTheFightersAndEachUltimateCostsMoreOfIt() throws Exception {
        toTheWilds(false, true);
        meetMapEnemy();
        // Extra attack makes the gauge fill within the 20-second waits.
        for (int slot = 0; slot < 3; slot++) {
            set("GameScreen.party.equipped[" + slot + "].bonusAttack", 40);
        }
        waitForPartyTurn();
        press(53);
        // The key is pressed only on the party's turn, or it would be ignored.
        waitFor("a full gauge", () -> (Boolean) get("GameScreen.battle.gaugeFull") && partyMayAct(), 20000);
        assertEquals(100, getInt("GameScreen.battle.gauge"));
        int slot = chargedSlot();
        press(SLOT_KEYS[slot]);
        assertTrue("its key fires the ultimate", (Boolean) getOf(fighter(slot), "isSkilling"));
        assertEquals(1, getInt("GameScreen.battle.chargeCount"));
        waitFor("the gauge to fill again", () -> (Boolean) get("GameScreen.battle.gaugeFull") && partyMayAct(), 20000);
        int next = chargedSlot();
        // Read just before the second ultimate, so the difference shows only its cost.
        int target = getInt("GameScreen.battle.gaugeTarget");
        call("GameScreen.battle", "useSkill", next);
        assertEquals("the second ultimate in a round costs 80", target - 80, getInt("GameScreen.battle.gaugeTarget"));
    }

    @Test
    public void aSkillAboveTheFightersLevelOrMpIsRefusedAndAnAllowedOneIsCast() throws Exception {
        toTheWilds(false, false);
        meetMapEnemy();
        waitForPartyTurn();
        press(54);
        assertEquals(66, call("GameScreen.animationPlayer", "getCurrentId"));
        press(DOWN);
        press(FIRE);
        assertEquals("skill 2 needs level 9", 46, call("GameScreen.animationPlayer", "getCurrentId"));
        press(FIRE);
        assertEquals(66, call("GameScreen.animationPlayer", "getCurrentId"));
        press(UP);
        set("GameScreen.party.equipped[0].currentSp", 29);
        press(FIRE);
        assertEquals("skill 1 costs 30 MP", 47, call("GameScreen.animationPlayer", "getCurrentId"));
        press(FIRE);
        set("GameScreen.party.equipped[0].currentSp", 30);
        press(FIRE);
        assertFalse("the list closes", (Boolean) call("GameScreen.animationPlayer", "isActive"));
        assertEquals(0, getInt("GameScreen.party.equipped[0].currentSp"));
        waitFor("the skill to hit", () -> getInt(ENEMY + ".hp") < 2100, 10000);
    }

    @Test
    public void aPotionFromTheBagHealsTheChosenFighterInBattle() throws Exception {
        newGame(false);
        MapTest.walkToBox();
        step(RIGHT);
        waitForText();
        closeAllText();
        step(RIGHT);
        walk(DOWN, 2);
        walk(RIGHT, 3);
        step(RIGHT);
        waitForMap();
        meetMapEnemy();
        waitForPartyTurn();
        set("GameScreen.party.equipped[0].currentHp", 10);
        press(SOFT_LEFT);
        assertEquals(4, call("GameScreen.animationPlayer", "getCurrentId"));
        press(FIRE);
        assertEquals("a consumable goes straight to the fighter picker", 25, call("GameScreen.animationPlayer", "getCurrentId"));
        press(FIRE);
        assertTrue("the potion heals", getInt("GameScreen.party.equipped[0].currentHp") > 10);
        assertEquals(1, getInt("GameScreen.itemManager.inventory[0].count"));
    }

    @Test
    public void givingUpHandsTheTurnToTheEnemyAndFleeingLeavesOrFails() throws Exception {
        toTheWilds(false, true);
        meetMapEnemy();
        waitForPartyTurn();
        press(49);
        assertEquals("放弃攻击!", message());
        assertEquals("the enemy's turn", 1, getInt("GameScreen.battle.phase"));
        // Fleeing is not certain. Up to 20 tries are made, and every failure must show the failure
        // text.
        for (int i = 0; i < 20 && mode() == 10; i++) {
            waitForPartyTurn();
            press(55);
            waitFor("flee to be tried", () -> mode() != 10 || message() != null, 3000);
            if (mode() == 10) {
                assertEquals("逃跑失败，继续打吧!", message());
            }
        }
        waitForMap();
        assertEquals(21, mapId());
    }

    @Test
    public void aScriptedBattleRefusesGiveUpAndFleeAndItsScriptGoesOnAfterTheWin() throws Exception {
        toTheWilds(false, true);
        walk(DOWN, 4);
        step(LEFT);
        assertEquals("一个鬼魂扑了过来！", waitForText());
        closeText();
        waitForBattle();
        waitForPartyTurn();
        press(49);
        press(55);
        assertEquals(10, mode());
        assertNull(message());
        assertEquals(0, getInt("GameScreen.battle.phase"));
        fightUntilDecided();
        assertEquals("鬼魂被打散了。", waitForText());
        closeAllText();
        assertEquals(21, mapId());
        assertEquals(1, getInt("GameScreen.gameWorld.flags[20]"));

        walk(UP, 7);
        step(UP);
        assertEquals("鬼王挡住了去路！", waitForText());
        closeText();
        waitForBattle();
        waitForPartyTurn();
        call("GameScreen.battle", "flee", false);
        assertEquals("a boss cannot be fled from", 10, mode());
        assertNull(message());
        assertEquals(0, getInt("GameScreen.battle.phase"));
    }

    @Test
    public void enemyDodgeGoesByTheTargetsTypeAndAStunSkipsTheEnemysTurn() throws Exception {
        toTheWilds(false, true);
        meetMapEnemy();
        Object enemy = get(ENEMY);
        // dodgeChances is indexed by fighter type. Type 2 always dodges while rows 0 and 1 never
        // do, so the -1 for slot 1 comes from its type.
        assertEquals("荆轲 stands in slot B", 2, getIntOf(fighter(1), "fighterType"));
        byte[][] dodge = (byte[][]) get("Fighter.dodgeChances");
        dodge[1][0] = 0;
        dodge[2][0] = 100;
        dodge[0][0] = 0;
        // -1 is the value calcDamage gives when the target dodges.
        assertEquals(-1, callOn(enemy, "calcDamage", 1, 0));
        assertTrue((Integer) callOn(enemy, "calcDamage", 0, 0) >= 0);

        set("GameScreen.battle.freezeChance", 101);
        waitForPartyTurn();
        press(52);
        waitFor("the enemy stunned", () -> (Integer) callOn(enemy, "getTimeout") == 6, 10000);
    }

    @Test
    public void levelUpNeedsTheThresholdAndStopsAtFortyAndDropsFollowTheirBands() throws Exception {
        toTheWilds(false, false);
        Object hero = get("GameScreen.party.units[0]");
        set("GameScreen.party.units[0].levelExp", 119);
        assertEquals(0, callOn(hero, "advanceLevel", false));
        set("GameScreen.party.units[0].levelExp", 120);
        assertEquals(2, callOn(hero, "advanceLevel", false));
        set("GameScreen.party.units[0].level", 40);
        set("GameScreen.party.units[0].levelExp", 30000);
        // At level 40 no amount of EXP raises the level.
        assertEquals(0, callOn(hero, "advanceLevel", false));
        assertEquals(40, getInt("GameScreen.party.units[0].level"));

        meetMapEnemy();
        int[] drops = new int[3];
        Object[] bag = (Object[]) get("GameScreen.itemManager.inventory");
        // If rolls span 0 to 99, the expected counts are about 90, 90 and 120. The bounds leave
        // room for chance.
        for (int i = 0; i < 300; i++) {
            // The bag and messages are reset each round, so bag[0] holds only this round's drop.
            java.util.Arrays.fill(bag, null);
            set("GameScreen.battle.messages", new String[10]);
            call("GameScreen.battle", "grantRewards");
            // Item 70 counts in drops[0], item 71 in drops[1], no drop in drops[2].
            drops[bag[0] == null ? 2 : getIntOf(bag[0], "typeId") - 70]++;
        }
        assertTrue("item 70 under roll 30, item 71 from 30 to 59, nothing above: " + java.util.Arrays.toString(drops),
                drops[0] > 50 && drops[0] < 130 && drops[1] > 50 && drops[1] < 130 && drops[2] > 80);
    }

    @Test
    public void defeatAsksToReviveWhichNeedsAPurchaseOrGoesBackToTheTitle() throws Exception {
        toTheWilds(false, false);
        meetMapEnemy();
        set("GameScreen.party.equipped[0].currentHp", 1);
        ((byte[][]) get("Fighter.dodgeChances"))[0][0] = 0;
        waitForPartyTurn();
        press(49);
        waitFor("the defeat", () -> getInt("GameScreen.battle.state") == 2 && !(Boolean) get("GameScreen.battle.messageShowing"), 20000);
        press(SOFT_LEFT);
        assertEquals("revive is offered as purchase 9", 67, call("GameScreen.animationPlayer", "getCurrentId"));
        assertEquals(9, getInt("GameScreen.menuController.selectedRow"));
        press(SOFT_RIGHT);
        assertEquals(2, getInt("GameScreen.battle.state"));
        press(SOFT_RIGHT);
        waitFor("the title menu", () -> mode() == 5, 20000);
    }

    @Test
    public void theTrainingGroundOpensAfterTheOldMansTalkAndFightsInThePickedRegion() throws Exception {
        newGame(false);
        talkToTheOldMan();
        press(SOFT_LEFT);
        // Nine presses down reach the training ground entry in the menu.
        for (int i = 0; i < 9; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the region picker", () -> mode() == 11 && status() == 1, 20000);
        // UP at the first region stays at 0.
        press(UP);
        assertEquals(0, getInt("GameScreen.gameMap.region"));
        press(DOWN);
        press(DOWN);
        assertEquals(2, getInt("GameScreen.gameMap.region"));
        press(FIRE);
        waitForBattle();
        set("GameScreen.party.equipped[0].currentHp", 30000);
        int enemy = ((Number) call(ENEMY, "getSpriteId")).intValue();
        assertTrue("region 3 fields enemies 8 to 11: " + enemy, enemy >= 8 && enemy <= 11);
        for (int i = 0; i < 20 && mode() == 10; i++) {
            waitForPartyTurn();
            press(55);
        }
        waitFor("the picker again", () -> mode() == 11 && status() == 1, 20000);
        assertTrue((Boolean) get("GameScreen.gameMap.active"));
        press(SOFT_RIGHT);
        waitForMap();
        assertEquals(3, mapId());
    }
}
