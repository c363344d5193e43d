/*
 * Runs one turn-based battle between the equipped party and a single Enemy. startBattle loads
 * images and animations and enters each fighter, and update is called once per frame to draw the
 * scene and advance the state machine. Input methods such as useSkill, chooseUnit, giveUp and flee
 * change the same fields between frames, and endBattle releases everything when flee leaves the
 * battle. state picks the screen (0 fighting, 2 revival prompt, 3 and 4 short pauses, 1 leaving),
 * and phase says whose turn it is: 0 for the party, 1 for the enemy. A shared gauge filled by hits
 * pays for skill charges, and outcomes are reported through a message queue that update shows one
 * entry at a time.
 */
import javax.microedition.lcdui.Graphics;

public class GameFlags {

    // battle flow
    public byte state;
    /**
     * 0 while the party acts and 1 while the enemy acts. update also swaps the order of checkEnd
     * and updateUnits by this value.
     */
    public byte phase;
    /**
     * Number of fighters entered by startBattle. The defeat count and updateUnitsState's idle test
     * compare against it.
     */
    private byte loadedUnits;
    /**
     * Copy of loadedUnits, compared against by the round-end test in update and by allUnitsReady.
     */
    public byte unitCount;
    /**
     * Index into party.equipped of the fighter whose attack animation is playing. It is set only
     * when attacking turns true.
     */
    private byte attackerIndex;
    public byte lastSelected;
    public byte freezeChance;
    /**
     * Set by addGauge when the gauge passes 99. While it is true, useSkill charges skills instead
     * of defending, and chooseUnit and giveUp refuse to act.
     */
    public boolean gaugeFull;
    public boolean attacking;
    /**
     * True while the enemy's skill animation plays. update calls finishAttack on the enemy once
     * that animation finishes.
     */
    public boolean pendingHeal;
    public boolean messageShowing;
    public boolean messageSkip;
    private boolean skillPending;
    public boolean retryAfterLoss;
    public boolean noDrag;
    public boolean warned;
    public boolean skillUsed;
    // screen shake
    public static boolean shakeActive;
    public int shakeOffset;
    /**
     * update flips the sign before adding, so the offset runs -4, 0, -4 and then resets to 0 on
     * the fourth frame, which leaves shakeStep at 4 again.
     */
    public int shakeStep = 4;
    public int shakeFrame;
    // battle gauge
    private int gauge;
    private int gaugeTarget;
    private byte gaugeDir;
    // gauge cost per successive skill charge
    private int chargeCount;
    /**
     * Indexed by chargeCount, which is reset at battle start and at each new round. The first,
     * second and third charges in a round cost 40, 80 and 100.
     */
    private static final byte[] skillCosts = {40, 80, 100};
    // messages
    public String[] messages;
    /**
     * Index of the entry drawMessage is showing and the frames that entry has been on screen.
     */
    private byte messageIndex;
    private byte messageTimer;
    // hint text scroll
    private int scrollX = GameScreen.screenWidth;
    // enemy
    private Enemy battleEnemy;
    // skill animations
    private Sprite playerSkillAnim;
    private Sprite enemySkillAnim;
    private Sprite powerSkillAnim;
    private Sprite fireAnim;
    private GameScreen game;
    // turn order
    private byte[] turnOrder = {1, 0, 2};

    public GameFlags(GameScreen screen) {
        this.game = screen;
    }

    public void startBattle(Actor enemy) {
        battleEnemy = (Enemy) enemy;
        // Ten message slots. addMessage drops text once all of them are taken.
        messages = new String[10];
        state = 0;
        phase = 0;
        loadedUnits = 0;
        GameResources.loadFightImages(true);
        if (battleEnemy != null) {
            battleEnemy.setTargets(GameScreen.party.equipped);
        }
        // Each non-null fighter enters the battle and is counted, so loadedUnits is the number of
        // occupied slots.
        for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
            if (GameScreen.party.equipped[i] != null) {
                GameScreen.party.equipped[i].enterBattle(battleEnemy);
                loadedUnits += 1;
            }
        }
        unitCount = loadedUnits;
        playerSkillAnim = new Sprite(GameScreen.spriteCache.loadSprite("/fight/player_skill.anu"), 0, 0);
        enemySkillAnim = new Sprite(GameScreen.spriteCache.loadSprite("/fight/enemy_skill.anu"), 0, 0);
        powerSkillAnim = new Sprite(GameScreen.spriteCache.loadSprite("/fight/power_skill.anu"), 0, 0);
        // Fixed at 119, 245, over the gauge bar drawn at 20, 247. It is drawn only while the gauge
        // is full.
        fireAnim = new Sprite(GameScreen.spriteCache.loadSprite("/fight/fire.anu"), 119, 245);
        resetGauge();
        chargeCount = 0;
    }

    private void endBattle() {
        // Fighters leave the battle before the enemy is released. All four animations are then
        // released and nulled, so the next battle must go through startBattle again.
        for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
            if (GameScreen.party.equipped[i] != null) {
                GameScreen.party.equipped[i].exitBattle();
            }
        }
        if (battleEnemy != null) {
            battleEnemy.releaseResources();
            battleEnemy = null;
        }
        playerSkillAnim.release();
        enemySkillAnim.release();
        powerSkillAnim.release();
        fireAnim.release();
        playerSkillAnim = null;
        enemySkillAnim = null;
        powerSkillAnim = null;
        fireAnim = null;
        messages = null;
        GameResources.loadFightImages(false);
        System.gc();
    }

    private boolean allUnitsReady() {
        byte readyCount = 0;
        for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
            // A timeout of 0 counts as ready.
            if (GameScreen.party.equipped[i] != null && GameScreen.party.equipped[i].getTimeout() == 0) {
                readyCount += 1;
            }
        }
        return readyCount >= unitCount;
    }

    /**
     * Acts only on the party's turn. With a full gauge (gaugeFull), every unit ready and no drag
     * running, a successful charge lowers gaugeTarget by the cost. gaugeDir -2 then makes
     * drawGauge drain the gauge 2 per frame down to that target, e.g. from 100 to 60 on the first
     * charge.
     */
    public void useSkill(int index) {
        if (GameScreen.party.equipped[index] == null || phase != 0) {
            return;
        }
        if (gaugeFull && allUnitsReady() && !attacking) {
            if (GameScreen.party.equipped[index].tryCharge()) {
                gaugeFull = false;
                skillPending = true;
                gaugeDir = -2;
                gaugeTarget -= skillCosts[chargeCount];
                chargeCount += 1;
            }
        } else if (!noDrag) {
            // When the charge conditions fail, a tap makes the fighter defend, unless a drag
            // attack is still running.
            GameScreen.party.equipped[index].tryDefend(false);
        }
    }

    public void chooseUnit(int index) {
        // The menu opens only on the party's turn, with the gauge not full and no fighter in a
        // timed action other than timeout 4.
        if (GameScreen.party.equipped[index] != null && !gaugeFull && phase == 0 && !hasActiveUnit()) {
            GameScreen.party.equipped[index].openCommandMenu();
            lastSelected = (byte) index;
        }
    }

    public void updateUnitsState() {
        // Does nothing while the enemy acts, the gauge is full, a drag or skill charge is running,
        // or any fighter is in a timed action.
        if (phase != 0 || gaugeFull || noDrag || hasActiveUnit() || skillPending) {
            return;
        }
        // Counts fighters whose isIdle is false. noneIdle is set once that count reaches
        // loadedUnits.
        int notIdleCount = 0;
        boolean noneIdle = false;
        for (int i = 0; i < GameScreen.party.equipped.length; i++) {
            if (GameScreen.party.equipped[i] != null && !GameScreen.party.equipped[i].isIdle) {
                notIdleCount += 1;
            }
        }
        if (notIdleCount >= loadedUnits) {
            noneIdle = true;
        }
        for (int i = 0; i < GameScreen.party.equipped.length; i++) {
            if (GameScreen.party.equipped[i] != null) {
                // Every fighter gets the same flag, true only when none of them is idle.
                GameScreen.party.equipped[i].defend(noneIdle);
            }
        }
    }

    public void giveUp() {
        if (attacking || skillPending || gaugeFull) {
            return;
        }
        // Works only on the fighting screen during the party's turn. Every action is reset with
        // false, a message is queued and the enemy gets the turn.
        if (state == 0 && phase == 0) {
            for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                if (GameScreen.party.equipped[i] != null) {
                    GameScreen.party.equipped[i].resetAction(false);
                }
            }
            addMessage(messages, "放弃攻击!");
            phase = 1;
        }
    }

    public void flee(boolean forced) {
        // Because || binds looser than the && chain, forced skips every other check. Unforced
        // flight needs the party's turn, no drag, charge, full gauge or message, an enemy sprite
        // id below 20, and state 0.
        if (!attacking && !skillPending && !gaugeFull && !messageShowing && phase == 0 && battleEnemy.getSpriteId() < 20 && state == 0 || forced) {
            gaugeFull = false;
            // Rolls below 30 fail and hand the turn to the enemy. Forced calls always get through.
            if (GeneralUtils.randomInt(1, 100) < 30 && !forced) {
                addMessage(messages, "逃跑失败，继续打吧!");
                phase = 1;
            } else {
                for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                    if (GameScreen.party.equipped[i] != null) {
                        GameScreen.party.equipped[i].resetAction(true);
                    }
                }
                // endBattle runs before the screen change, so messages and animations are already
                // released when gameMode becomes 6.
                endBattle();
                game.gameMode = 6;
                // The return target is chosen in order: a pending return to the card view first,
                // then menuOpen, then retryAfterLoss.
                if (GameScreen.gameMap.active) {
                    GameScreen.gameMap.active = false;
                    game.startTransition(3);
                    game.pickRandomTip();
                } else if (GameScreen.gameWorld.menuOpen) {
                    GameScreen.gameWorld.menuOpen = false;
                    if (retryAfterLoss) {
                        retryAfterLoss = false;
                        game.startTransition(5);
                        GameScreen.interpreter.setStatus(1);
                    } else {
                        GameScreen.interpreter.setStatus(3);
                    }
                } else if (!retryAfterLoss) {
                    game.startTransition(2);
                    game.pickRandomTip();
                } else {
                    retryAfterLoss = false;
                    game.startTransition(5);
                }
            }
        }
    }

    /**
     * Result 0 is a loss and shows the revival prompt. A win records achievement events and
     * grants rewards unless menuOpen is set. A level-up sends the state to 4 for an extra pause
     * before 1.
     */
    private void finishBattle(int result) {
        boolean leveledUp = false;
        if (result == 0) {
            addMessage(messages, "战斗失败!");
            state = 2;
        } else {
            addMessage(messages, "战斗胜利!");
            GameScreen.achievements.recordEvent(0, null);
            GameScreen.achievements.recordEvent(1, battleEnemy);
            GameScreen.achievements.recordEvent(5, battleEnemy);
            if (!GameScreen.gameWorld.menuOpen) {
                leveledUp = grantRewards();
            }
            if (leveledUp) {
                state = 4;
            } else {
                state = 1;
            }
        }
        // The gauge is zeroed on both outcomes, so the full-gauge bar is not drawn behind the
        // result messages.
        gauge = 0;
    }

    private boolean grantRewards() {
        boolean leveledUp = false;
        boolean moneyGained = false;
        int doubled = 0;
        CharacterData lootData = GameScreen.itemManager.findDropEntry(battleEnemy.getSpriteId());
        if (lootData != null) {
            // Rewards double when script 3 is visible or the script runner has finished. For
            // example, exp 15 gives each fighter 30.
            if (GameScreen.scripts[3].visible || GameScreen.scriptRunner.isFinished()) {
                doubled = 1;
            }
            for (int i = 0; i < GameScreen.party.equipped.length; i++) {
                if (GameScreen.party.equipped[i] != null) {
                    GameScreen.party.equipped[i].levelExp += doubled != 0 ? lootData.exp * 2 : lootData.exp;
                    addMessage(messages, new StringBuffer().append(GameResources.characterNames[GameScreen.party.equipped[i].fighterType]).append("\u83b7\u5f97").append("\u7ecf\u9a8c\u503c").append(BitmapFont.toFullWidthNumber(doubled != 0 ? lootData.exp * 2 : lootData.exp)).toString());
                    // A fighter whose advanceLevel reports a gain gets timeout 10 and battle
                    // animation 13, and leveledUp sends finishBattle to state 4.
                    if (GameScreen.party.equipped[i].advanceLevel(false) > 0) {
                        GameScreen.party.equipped[i].setTimeout(10);
                        GameScreen.party.equipped[i].battleSprite.setAnimation(13);
                        addMessage(messages, new StringBuffer().append(GameResources.characterNames[GameScreen.party.equipped[i].fighterType]).append("\u5347\u7ea7\u4e86").toString());
                        leveledUp = true;
                    }
                }
            }
            GameScreen.itemManager.money += doubled != 0 ? lootData.money * 2 : lootData.money;
            // Achievement event 6 is recorded whenever the money reward is positive, whether or
            // not an item drops.
            if (lootData.money > 0) {
                moneyGained = true;
            }
            addMessage(messages, new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(BitmapFont.toFullWidthNumber(doubled != 0 ? lootData.money * 2 : lootData.money)).toString());
            // Picks a drop slot from thresholds in drops[n][1]. With thresholds 10, 10, 30: roll 5
            // gives slot 0, 20 gives slot 1, 50 gives slot 2. Rolls of exactly 10 or 30 give
            // nothing.
            int roll = GeneralUtils.randomInt(1, 100);
            int slot = -1;
            if (roll < lootData.drops[0][1]) {
                slot = 0;
            } else if (roll > lootData.drops[1][1] && roll < lootData.drops[2][1]) {
                slot = 1;
            } else if (roll > lootData.drops[2][1]) {
                slot = 2;
            }
            // A negative item id in drops[slot][0] means that slot drops nothing. Otherwise the
            // template is copied and given count 1 before it goes to the inventory.
            if (slot >= 0 && lootData.drops[slot][0] >= 0) {
                StatBlock item = GameScreen.itemManager.itemTemplates[lootData.drops[slot][0]].copy();
                if (item != null) {
                    item.count = 1;
                    // addItem returning false shows the full-bag message, and the item is not
                    // kept.
                    if (!GameScreen.itemManager.addItem(GameScreen.itemManager.inventory, item)) {
                        addMessage(messages, "\u80cc\u5305\u6ca1\u6709\u7a7a\u95f4\u4e86\uff01");
                    } else {
                        addMessage(messages, new StringBuffer().append("\u83b7\u5f97").append(item.label).toString());
                    }
                    item = null;
                }
            }
            lootData = null;
        }
        if (moneyGained) {
            GameScreen.achievements.recordEvent(6, null);
        }
        return leveledUp;
    }

    private boolean noUnitActing() {
        for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
            // Any fighter with isCounter set makes this false, and checkEnd then keeps
            // skillPending set.
            if (GameScreen.party.equipped[i] != null && GameScreen.party.equipped[i].isCounter) {
                return false;
            }
        }
        return true;
    }

    public boolean hasActiveUnit() {
        for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
            // Timeout 4 is left out because update counts it as a defeated fighter.
            if (GameScreen.party.equipped[i] != null && GameScreen.party.equipped[i].getTimeout() > 0 && GameScreen.party.equipped[i].getTimeout() != 4) {
                return true;
            }
        }
        return false;
    }

    public boolean hasIdleUnit() {
        for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
            if (GameScreen.party.equipped[i] != null && GameScreen.party.equipped[i].getTimeout() == 0) {
                return true;
            }
        }
        return false;
    }

    private void checkEnd() {
        if (battleEnemy != null) {
            // A true tryAttack ends the party's turn: every fighter's action is reset with true
            // and phase becomes 1.
            if (battleEnemy.tryAttack()) {
                for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                    if (GameScreen.party.equipped[i] != null) {
                        GameScreen.party.equipped[i].resetAction(true);
                    }
                }
                phase = 1;
            }
            // skillPending clears only once no fighter is countering, which lets updateUnitsState
            // and flee run again.
            if (noUnitActing()) {
                skillPending = false;
            }
        }
    }

    private void updateUnits() {
        for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
            if (GameScreen.party.equipped[turnOrder[i]] != null) {
                GameScreen.party.equipped[turnOrder[i]].updateHurt();
                GameScreen.party.equipped[turnOrder[i]].drawStats();
                GameScreen.party.equipped[turnOrder[i]].drawDamage();
            }
        }
    }

    public void update() {
        if (shakeActive) {
            shakeStep = -shakeStep;
            shakeOffset += shakeStep;
            shakeFrame += 1;
            if (shakeFrame > 3) {
                shakeFrame = 0;
                shakeOffset = 0;
                shakeActive = false;
            }
        }
        // While a skill charge is pending, a cleared screen replaces the background and the
        // scrolling hint.
        if (skillPending) {
            ImageRenderer.fillScreen(0);
        } else {
            if (GameResources.fightScene != null) {
                ImageRenderer.graphics.drawImage(GameResources.fightScene, shakeOffset, 0, Graphics.TOP | Graphics.LEFT);
            }
            scrollX -= 2;
            GameScreen.font.drawStringBuffered("点击角色使用普通攻击，点击角色的头像使用角色技能", scrollX, 0, -1, ImageRenderer.graphics);
            if (scrollX < -("点击角色使用普通攻击，点击角色的头像使用角色技能".length() * 12)) {
                scrollX = GameScreen.screenWidth;
            }
        }
        // Three copies of the frame image sit side by side, 80 pixels apart, at y 255.
        ImageRenderer.graphics.drawImage(GameResources.fightFrameImage, 0, 255, Graphics.TOP | Graphics.LEFT);
        ImageRenderer.graphics.drawImage(GameResources.fightFrameImage, 80, 255, Graphics.TOP | Graphics.LEFT);
        ImageRenderer.graphics.drawImage(GameResources.fightFrameImage, 160, 255, Graphics.TOP | Graphics.LEFT);
        // On the party's turn the end check runs before the units update; on the enemy's turn it
        // runs after.
        if (phase == 0) {
            checkEnd();
            updateUnits();
        } else {
            updateUnits();
            checkEnd();
        }
        if (state == 0) {
            byte idleCount = 0;
            byte defeatedCount = 0;
            if (phase == 0) {
                for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                    // While a message shows, no fighter is updated or counted, so the round cannot
                    // end mid-message.
                    if (GameScreen.party.equipped[i] != null && !messageShowing) {
                        GameScreen.party.equipped[i].updateAttackState();
                        if (GameScreen.party.equipped[i].isIdle) {
                            idleCount += 1;
                            // Ends the round once idle fighters reach unitCount and the gauge is
                            // not full. The enemy always gets the turn unless its timeout is 6, in
                            // which case advanceTurn decides.
                            if (idleCount >= unitCount && !gaugeFull) {
                                if (battleEnemy.getTimeout() != 6) {
                                    phase = 1;
                                } else {
                                    if (battleEnemy.advanceTurn()) {
                                        phase = 1;
                                    }
                                }
                                for (byte k = 0; k < GameScreen.party.equipped.length; k++) {
                                    if (GameScreen.party.equipped[k] != null) {
                                        GameScreen.party.equipped[k].resetAction(false);
                                        GameScreen.party.equipped[k].tickBuffs();
                                    }
                                }
                                // Every fighter is reset and its buffs ticked before the pause in
                                // state 3 starts the next round.
                                state = 3;
                            }
                        }
                        if (GameScreen.party.equipped[i].getTimeout() == 4) {
                            defeatedCount += 1;
                            // When as many fighters as were loaded have timeout 4, the battle is
                            // lost and the revival prompt follows.
                            if (defeatedCount >= loadedUnits) {
                                unitCount = loadedUnits;
                                finishBattle(0);
                            }
                        }
                        // Only the first defending fighter starts an attack; the others wait until
                        // attacking clears.
                        if (GameScreen.party.equipped[i].isDefending && !attacking) {
                            attacking = true;
                            attackerIndex = i;
                            if (GameScreen.party.equipped[i].isSkilling) {
                                powerSkillAnim.setAnimation(GameScreen.party.equipped[i].lastType);
                                powerSkillAnim.setPosition(battleEnemy.sprite.getX() + (battleEnemy.width / 2), battleEnemy.sprite.getY() + (battleEnemy.height / 2));
                            } else if (GameScreen.party.equipped[i].isSpecialHit) {
                                attacking = false;
                                noDrag = false;
                                for (byte k = 0; k < GameScreen.party.equipped.length; k++) {
                                    if (GameScreen.party.equipped[k] != null) {
                                        GameScreen.party.equipped[k].useTechnique(GameScreen.party.equipped[i].fighterType, GameScreen.party.equipped[i].skillSlot);
                                    }
                                }
                            } else {
                                // skillIndex holds three entries per fighter type, so type 2 in
                                // slot 1 reads index 7.
                                playerSkillAnim.setAnimation(Fighter.skillIndex[(GameScreen.party.equipped[i].fighterType * 3) + GameScreen.party.equipped[i].skillSlot]);
                                playerSkillAnim.setPosition(battleEnemy.sprite.getX() + (battleEnemy.width / 2), battleEnemy.sprite.getY() + (battleEnemy.height / 2));
                            }
                        }
                        // hasHit is cleared once addGauge has counted the damage, so the same hit
                        // is not added on later frames.
                        if (addGauge(GameScreen.party.equipped[i].pendingDamage, GameScreen.party.equipped[i].hasHit)) {
                            GameScreen.party.equipped[i].hasHit = false;
                        }
                    }
                }
            } else if (battleEnemy != null) {
                if (!messageShowing) {
                    // Each frame without a message sets aiPending and lets the enemy advance its
                    // action.
                    battleEnemy.aiPending = true;
                    battleEnemy.updateAction();
                }
                // A finished enemy action gives the turn back to the party after the state 3
                // pause.
                if (battleEnemy.actionDone) {
                    battleEnemy.actionDone = false;
                    phase = 0;
                    state = 3;
                }
                // Enemy timeout 4 ends the battle as a win, and any running drag or charge is
                // dropped first.
                if (battleEnemy.getTimeout() == 4) {
                    skillPending = false;
                    attacking = false;
                    finishBattle(1);
                }
                // pendingHeal stops the enemy's skill animation from restarting while it is still
                // playing.
                if (battleEnemy.attackStarted && !pendingHeal) {
                    enemySkillAnim.setAnimation(battleEnemy.skillIndex);
                    enemySkillAnim.setPosition(battleEnemy.targetX, battleEnemy.targetY);
                    pendingHeal = true;
                }
            }
        } else if (state == 2) {
            // Centres the prompt by character count times character width. The yes and no labels
            // sit at the bottom-left and bottom-right.
            int textX = (GameScreen.screenWidth - ("是否复活？".length() * GameScreen.font.getCharWidth())) / 2;
            int textY = (GameScreen.screenHeight - GameScreen.font.getLineHeight()) / 2;
            ImageRenderer.drawBanner(0, textY - 2);
            GameScreen.font.drawStringBuffered("是否复活？", textX, textY, -1, ImageRenderer.graphics);
            ImageRenderer.drawBanner(0, GameScreen.screenHeight - 16);
            GameScreen.font.drawString(GameResources.yesNoNames[0], 0, GameScreen.screenHeight - 14, -1, ImageRenderer.graphics);
            GameScreen.font.drawString(GameResources.yesNoNames[1], GameScreen.screenWidth - 14, GameScreen.screenHeight - 14, -1, ImageRenderer.graphics);
        } else if (state == 3) {
            // Counts frames in gameWorld.framesLeft. After it passes 20, a new round starts with
            // the charge costs and the gauge reset.
            GameScreen.gameWorld.framesLeft += 1;
            if (GameScreen.gameWorld.framesLeft > 20) {
                GameScreen.gameWorld.framesLeft = 0;
                state = 0;
                chargeCount = 0;
                resetGauge();
            }
        } else if (state == 4) {
            // Same pause as state 3, but it leads to state 1 without resetting the gauge.
            GameScreen.gameWorld.framesLeft += 1;
            if (GameScreen.gameWorld.framesLeft > 20) {
                GameScreen.gameWorld.framesLeft = 0;
                state = 1;
            }
        }
        // attackerIndex is valid only while attacking. The drag ends when the fighter's attack or
        // counter reports done.
        if (attacking) {
            // A skilling attacker finishes through tryCounterAttack on the power animation; any
            // other attacker finishes through tryAttack, which also clears noDrag.
            if (GameScreen.party.equipped[attackerIndex].isSkilling) {
                powerSkillAnim.draw(ImageRenderer.graphics);
                if (GameScreen.party.equipped[attackerIndex].tryCounterAttack(powerSkillAnim)) {
                    attacking = false;
                }
            } else {
                playerSkillAnim.draw(ImageRenderer.graphics);
                if (GameScreen.party.equipped[attackerIndex].tryAttack(playerSkillAnim)) {
                    attacking = false;
                    noDrag = false;
                }
            }
        }
        if (pendingHeal) {
            enemySkillAnim.draw(ImageRenderer.graphics);
            if (enemySkillAnim.consumeFinished()) {
                battleEnemy.finishAttack();
                pendingHeal = false;
            }
        }
        // While the gauge is full and no charge is pending, each fighter draws a mark to show it
        // can be charged.
        if (gaugeFull && !skillPending) {
            for (int i = 0; i < GameScreen.party.equipped.length; i++) {
                if (GameScreen.party.equipped[i] != null) {
                    GameScreen.party.equipped[i].drawSelectionMark();
                }
            }
        }
        if (battleEnemy != null) {
            battleEnemy.drawEffects();
        }
        ImageRenderer.graphics.drawImage(GameResources.touchMenuImage, 27, 210, Graphics.TOP | Graphics.LEFT);
        drawGauge(gaugeFull);
        if (messageShowing) {
            drawMessage();
        }
        // State 1 waits until the result messages are cleared, then forces flight to leave the
        // battle.
        if (state == 1 && !messageShowing) {
            flee(true);
        }
    }

    private boolean addGauge(int amount, boolean active) {
        if (active) {
            byte chargedCount = 0;
            byte skillingCount = 0;
            // The second bar starts at the old value and climbs 2 per frame in drawGauge. For
            // gauge 30 plus 25, it goes 32, 34 and so on, then snaps to 55.
            gaugeTarget = gauge;
            gaugeDir = 2;
            gauge += amount;
            if (gauge > 99) {
                for (byte i = 0; i < GameScreen.party.equipped.length; i++) {
                    if (GameScreen.party.equipped[i] != null) {
                        if (GameScreen.party.equipped[i].isCharged) {
                            chargedCount += 1;
                        }
                        if (GameScreen.party.equipped[i].isSkilling) {
                            skillingCount += 1;
                        }
                    }
                }
                // When the counts of charged and skilling fighters are equal and nonzero, an
                // overflowing gauge resets to 0 instead of becoming full.
                if (chargedCount == skillingCount && chargedCount != 0 && skillingCount != 0) {
                    gauge = 0;
                    return true;
                }
                // Otherwise the gauge is capped at 100 and becomes full.
                gauge = 100;
                gaugeFull = true;
                // warned keeps the event from being pushed again until handleMainMenuKey clears
                // it.
                if (GameScreen.demoMode && !ScriptCommand.textVisible && !warned) {
                    warned = true;
                    GameScreen.interpreter.setStatus(3);
                }
            }
            // Returns true for every active hit, full or not, so update always clears hasHit after
            // one call.
            return true;
        }
        return false;
    }

    private void resetGauge() {
        gauge = 0;
        gaugeTarget = 0;
        gaugeDir = 0;
    }

    private void drawGauge(boolean fire) {
        ImageRenderer.graphics.drawImage(GameResources.powerFrameImage, 0, 229, Graphics.TOP | Graphics.LEFT);
        if (!fire) {
            ImageRenderer.graphics.setColor(65280);
            // Bar width is twice the value, so 100 fills 200 pixels. The gaugeTarget bar is drawn
            // second, over the gauge bar.
            ImageRenderer.graphics.fillRect(20, 247, gauge * 2, 4);
            ImageRenderer.graphics.setColor(16711680);
            ImageRenderer.graphics.fillRect(20, 247, gaugeTarget * 2, 4);
            if (gaugeDir > 0) {
                if (gaugeTarget < gauge) {
                    gaugeTarget += 2;
                } else {
                    gaugeTarget = gauge;
                    gaugeDir = 0;
                }
            } else if (gaugeDir < 0) {
                // Drains 2 per frame after a charge and snaps to gaugeTarget once it reaches or
                // passes it.
                if (gauge > gaugeTarget) {
                    gauge -= 2;
                } else {
                    gauge = gaugeTarget;
                    gaugeDir = 0;
                }
            }
        } else {
            // While the gauge is full, the whole bar gets a random colour each frame and the fire
            // animation plays over it.
            ImageRenderer.graphics.setColor(GeneralUtils.randomInt(0, 255), GeneralUtils.randomInt(0, 255), GeneralUtils.randomInt(0, 255));
            ImageRenderer.graphics.fillRect(20, 247, 200, 4);
            if (fire) {
                fireAnim.draw(ImageRenderer.graphics);
            }
        }
        ImageRenderer.graphics.drawImage(GameResources.nuImage, 103, 232, Graphics.TOP | Graphics.LEFT);
    }

    public void addMessage(String[] target, String text) {
        messageShowing = true;
        // Fills the first empty slot. messageShowing is set even when every slot is taken and the
        // text is dropped.
        for (int i = 0; i < target.length; i++) {
            if (target[i] == null) {
                target[i] = text;
                break;
            }
        }
    }

    private void drawMessage() {
        int textX = (GameScreen.screenWidth - (messages[messageIndex].length() * GameScreen.font.getCharWidth())) / 2;
        int textY = (GameScreen.screenHeight - GameScreen.font.getLineHeight()) / 2;
        ImageRenderer.drawBanner(0, textY - 2);
        GameScreen.font.drawStringBuffered(messages[messageIndex], textX, textY, -1, ImageRenderer.graphics);
        messageTimer += 1;
        // Each entry stays for 21 frames, or until messageSkip moves on early.
        if (messageTimer > 20 || messageSkip) {
            messageTimer = 0;
            messageIndex += 1;
            messageSkip = false;
        }
        // When the next entry is empty, the whole queue is cleared and the index reset, which ends
        // the message display.
        if (messages[messageIndex] == null || messageIndex >= messages.length - 1) {
            for (int i = 0; i < messages.length; i++) {
                messages[i] = null;
            }
            messageIndex = 0;
            messageShowing = false;
        }
    }
}
