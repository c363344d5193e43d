/**
 * Represents a party member that walks the field map as an Actor and fights through a separate
 * battleSprite. In both modes the Actor timeout holds its current state. setFighterType seeds
 * stats for types 0 to 4, and advanceLevel and recalcStats grow them along the baseStats and
 * growthStats curves while keeping any amount above the curve. In battle, enterBattle must run
 * first. Action methods such as tryDefend, useSkill, useTechnique and tryCharge then set a state
 * and an animation, and updateAttackState and updateHurt move between states as animations finish,
 * calling calcDamage to hit battleEnemy. exitBattle releases the sprite, and the static tables,
 * indexed by fighterType, hold hit counts, multipliers and hit frames.
 */
public class Fighter extends Actor {
    /**
     * Rows are fighterType and columns are combo stages 0 to 2, giving how many hits each stage's
     * animation lands. calcRageSpeed sums the first stage entries, so type 0 at level 10 (stage 2)
     * gets 3 + 4 = 7, and updateAttackState stops counting hits at the entry for the current
     * comboIndex.
     */
    private static final byte[][] comboCounts = new byte[][] {
        {3, 4, 5}, {1, 1, 2}, {1, 1, 8}, {2, 4, 2}, {3, 2, 4}
    };
    /**
     * Base pendingDamage recorded by updateAttackState for each landed combo hit, per fighterType
     * and comboIndex, before extraHit and bonusAttack are added.
     */
    private static final byte[][] comboDamage = new byte[][] {
        {6, 2, 1}, {10, 10, 2}, {15, 8, 2}, {10, 5, 8}, {3, 4, 2}
    };
    /**
     * Multiplier for normal attacks in calcDamage, read at column comboStage, so a fighter's whole
     * combo uses one multiplier for its level band rather than one per hit stage.
     */
    private static final byte[][] damageMultipliers = new byte[][] {
        {4, 3, 2}, {12, 11, 6}, {9, 9, 1}, {4, 2, 4}, {4, 5, 3}
    };
    /**
     * Column 0 is the multiplier for kind 2 damage. Column 1 is the hit count at which
     * tryCounterAttack wraps hitIndex, and it matches the length of that type's counterFrames row,
     * so the index never runs past it. Column 2 is the pendingDamage recorded on counters and
     * charges.
     */
    public static final byte[][] counterParams = new byte[][] {
        {5, 6, 6}, {5, 6, 3}, {7, 4, 18}, {13, 2, 10}, {6, 5, 6}
    };
    /**
     * Each row holds three skill slots of seven entries, read as slot * 7 + k. k = 1 is buff
     * duration, k = 2 the kind 1 damage multiplier, k = 3 the percent of attack added to
     * bonusDamage, k = 5 the heal percent of maxHp, and k = 6 the SP cost. For example, type 1
     * slot 1 reads index 13 and costs 40 SP.
     */
    public static final byte[][] skillData = new byte[][] {
        /* 钟馗 */ {1, 0, 4, 0, 0, 0, 30, 9, 0, 0, 0, 0, 70, 80, 18, 0, 17, 0, 0, 0, 70},
        /* 关羽 */ {1, 0, 6, 0, 0, 0, 25, 9, 0, 15, 0, 0, 0, 40, 18, 0, 17, 0, 0, 0, 65},
        /* 荆轲 */ {1, 0, 0, 0, 0, 55, 30, 9, 0, 4, 0, 0, 0, 50, 18, 0, 0, 0, 0, 90, 65},
        /* 秦琼 */ {1, 0, 0, 0, 0, 50, 30, 5, 0, 0, 0, 0, 70, 80, 8, 0, 0, 0, 0, 90, 65},
        /* 项羽 */ {1, 3, 0, 30, 0, 0, 25, 9, 0, 8, 0, 0, 0, 45, 18, 3, 0, 50, 0, 0, 65}
    };
    /**
     * Maps comboSlot = fighterType * 3 + skillSlot (0 to 14) to a row of hitFrameTable, for
     * example slot 7 to row 6. Entries of -1 have no row, so isHitFrame must only be called for
     * slots with a non-negative entry.
     */
    public static final byte[] skillIndex = new byte[] {0, -1, 1, 2, 3, 4, -1, 6, -1, -1, -1, -1, -1, 5, -1};
    /**
     * Read by calcDamage with a 1 to 100 roll. A roll at or above column 1 misses, so type 0
     * misses on 98 to 100, which is 3 percent. A second roll below column 2 is critical, so type 0
     * crits on 1 to 4. Column 0 is not read in this class.
     */
    public static byte[][] dodgeChances = new byte[][] {
        {5, 98, 5}, {5, 96, 5}, {15, 99, 15}, {15, 96, 15}, {5, 98, 5}
    };
    /**
     * Column 1 is the fighter's height, used so that rushY puts the fighter's bottom edge level
     * with the enemy's bottom edge.
     */
    public static final short[][] hitBoxSizes = new short[][] {
        {51, 56}, {55, 65}, {44, 57}, {51, 70}, {50, 53}
    };
    public byte playerIndex;
    public byte fighterType;
    public byte level;
    public short currentHp;
    public short maxHp;
    public short currentSp;
    public short maxSp;
    /**
     * Experience gained toward the next level. advanceLevel compares it with 120 + (level - 1) *
     * 160, and nextLevelExp caches that same value.
     */
    public short levelExp;
    public short nextLevelExp;
    public short attack;
    public short defense;
    public short battleSpeed;
    public byte rageSpeed;
    /**
     * Number shown by drawDamage. It holds the HP lost in takeDamage, the HP restored by a heal,
     * or the bonus granted by a buff, and drawDamage clears it after the display period.
     */
    public int lastDamage;
    /**
     * Damage value recorded on combo, counter and charge hits and paired with hasHit. It is
     * cleared by enterBattle and resetAction.
     */
    public int pendingDamage;
    public int rushX;
    public int rushY;
    /**
     * Position within the current hit sequence. Combo, skill and counter hits all share it, so
     * each action must start from 0, which updateAttackState, tryAttack's wrap, tryCounterAttack's
     * wrap and resetAction provide.
     */
    public byte hitIndex;
    public byte displayTimer;
    public byte attackCount;
    private byte hitboxType;
    public byte battleSlot;
    private short spriteX;
    private short spriteY;
    public short bonusDamage;
    public short buffValue;
    /**
     * Starts at -1 so that, before the first buff, the expiry check in calcDamage (-1 >= 0 is
     * false) does not fire.
     */
    private byte buffTimer = -1;
    private byte buffDuration;
    public short comboBonus;
    public short guardBonus;
    public short comboBonusDamage;
    public short guardCount;
    public byte bonusAttack;
    public byte bonusPercent;
    public byte damagePercent;
    public byte buffTick;
    public byte buffLimit;
    public short maxHpBonus;
    public short maxSpBonus;
    public short defenseBonus;
    public short speedBonus;
    public byte critChance;
    public byte dodgeBonus;
    public byte counterPercent;
    public byte extraHit;
    public byte guardPower;
    public byte skillSlot;
    public byte lastType;
    /**
     * Four equipment slots, not read inside this class.
     */
    public StatBlock[] equipment = new StatBlock[4];
    /**
     * Highest combo stage (0 to 2) the fighter reaches this battle, fixed by enterBattle from the
     * level band.
     */
    private byte comboStage;
    /**
     * Combo stage currently playing. It runs from 0 up to comboStage and selects both the
     * animation (10 + comboIndex) and the slice of hitFrames in use.
     */
    private byte comboIndex;
    public boolean isIdle;
    public boolean showDamage;
    public boolean isDefending;
    public boolean isSkilling;
    public boolean isCounter;
    public boolean hasHit;
    public boolean isSpecialHit;
    public boolean isCharged;
    public boolean firstHit;
    public boolean skipIdle;
    public boolean recruited;
    public boolean isFrozen;
    public boolean isPlayerSide;
    private boolean skillLocked;
    /**
     * Enemy set by enterBattle that every damage call targets and whose defense calcDamage
     * subtracts.
     */
    private Enemy battleEnemy;
    public Sprite battleSprite;
    /**
     * Columns are maxHp, maxSp, attack, defense and battleSpeed at level 1, one row per
     * fighterType.
     */
    private byte[][] baseStats = new byte[][] {
        {80, 100, 20, 5, 30},
        {90, 50, 22, 3, 30},
        {70, 100, 18, 3, 40},
        {100, 100, 30, 7, 30},
        {80, 100, 22, 3, 30}
    };
    /**
     * Per-level growth for the same columns as baseStats. For types 1 and 2 the defense growth is
     * in tenths, so type 1 gains 15 * (level - 1) / 10 defense.
     */
    private byte[][] growthStats = new byte[][] {
        {10, 10, 2, 2, 2},
        {12, 7, 3, 15, 1},
        {8, 15, 2, 15, 3},
        {15, 15, 2, 3, 2},
        {10, 10, 3, 1, 1}
    };
    /**
     * Home screen position of the battle sprite, one row per battleSlot 0 to 2.
     */
    public static short[][] spriteOffsets = new short[][] {
        {140, 110}, {190, 80}, {180, 150}
    };
    /**
     * Combo hit frames per fighterType, with all stages packed in one row. hitFrameIndex gives
     * where each stage starts.
     */
    private static byte[][] hitFrames = new byte[][] {
        {2, 7, 9, 11, 13, 15, 17, 3, 4, 9, 10, 11},
        {3, 5, 3, 8},
        {5, 8, 11, 12, 13, 14, 15, 22, 23, 27},
        {5, 14, 6, 11, 15, 19, 3, 4},
        {3, 5, 10, 4, 9, 5, 12, 17, 21}
    };
    /**
     * Start offset of each combo stage in the hitFrames row. For type 0, stage 1 starts at 3, so
     * its four hits (comboCounts 4) fall on frames 11, 13, 15 and 17.
     */
    private static byte[][] hitFrameIndex = new byte[][] {
        {0, 3, 7}, {0, 1, 2}, {0, 1, 2}, {0, 2, 6}, {0, 3, 5}
    };
    /**
     * Per comboSlot, the number of skill hits after which tryAttack wraps hitIndex to 0. It equals
     * the length of the hitFrameTable row chosen by skillIndex, for example 5 for slot 0.
     */
    private static byte[] hitCountLimits = new byte[] {
        5, -1, 3, 3, 1, 3, -1, 8, -1, -1, -1, -1, -1, 4, -1
    };
    /**
     * Skill hit frames, one row per value in skillIndex rather than per fighter.
     */
    private static byte[][] hitFrameTable = new byte[][] {
        {3, 4, 5, 6, 7}, {8, 12, 16}, {1, 5, 9}, {2}, {5, 7, 9}, {3, 4, 5, 6}, {4, 6, 8, 10, 12, 14, 16, 18}
    };
    /**
     * Counter hit frames per fighterType. Each row's length equals counterParams column 1.
     */
    private byte[][] counterFrames = new byte[][] {
        {6, 7, 8, 13, 15, 17}, {13, 14, 17, 20, 26, 28}, {6, 7, 11, 14}, {3, 14}, {4, 5, 6, 7, 10}
    };

    /**
     * Field actors start facing direction 13 at speed 4, and the position is set again after the
     * superclass constructor.
     */
    public Fighter(int typeId, int spriteId, int timeout, int posX, int posY, TileMap map) {
        super(typeId, spriteId, timeout, posX, posY, map);
        setDirection(13);
        setPosition(posX, posY);
        setSpeed(4);
    }

    /**
     * Sets the type's starting level, experience threshold and stats, marks an achievement flag
     * and passes the fighter to applyEffect. HP and SP are refilled afterwards so they match
     * whatever maxHp and maxSp hold once the effect is applied. Types 0 and 3 keep level 1 and
     * threshold 120. A type outside 0 to 4 only resets level and experience.
     */
    public void setFighterType(int type) {
        this.fighterType = (byte) type;
        this.level = 1;
        this.levelExp = 0;
        this.nextLevelExp = 120;
        if (this.fighterType == 0) {
            this.maxHp = 80;
            this.currentHp = 80;
            this.maxSp = 100;
            this.currentSp = 100;
            this.attack = 20;
            this.defense = 5;
            this.battleSpeed = 30;
            this.rageSpeed = 3;
            this.recruited = true;
            Achievements.achievementFlags[2] = 1;
            this.playerIndex = 2;
            GameScreen.achievements.applyEffect(this.playerIndex, this);
            this.currentHp = this.maxHp;
            this.currentSp = this.maxSp;
        } else if (this.fighterType == 1) {
            this.level = 5;
            this.nextLevelExp = 760;
            this.maxHp = 138;
            this.currentHp = 138;
            this.maxSp = 78;
            this.currentSp = 78;
            this.attack = 36;
            this.defense = 9;
            this.battleSpeed = 34;
            this.rageSpeed = 1;
            this.recruited = false;
            Achievements.achievementFlags[0] = 1;
            this.playerIndex = 0;
            GameScreen.achievements.applyEffect(this.playerIndex, this);
            this.currentHp = this.maxHp;
            this.currentSp = this.maxSp;
        } else if (this.fighterType == 2) {
            this.level = 16;
            this.nextLevelExp = 2520;
            this.maxHp = 190;
            this.currentHp = 190;
            this.maxSp = 325;
            this.currentSp = 325;
            this.attack = 48;
            this.defense = 25;
            this.battleSpeed = 85;
            this.rageSpeed = 10;
            this.recruited = false;
            Achievements.achievementFlags[1] = 1;
            this.playerIndex = 1;
            GameScreen.achievements.applyEffect(this.playerIndex, this);
            this.currentHp = this.maxHp;
            this.currentSp = this.maxSp;
        } else if (this.fighterType == 3) {
            this.maxHp = 100;
            this.currentHp = 100;
            this.maxSp = 200;
            this.currentSp = 200;
            this.attack = 39;
            this.defense = 3;
            this.battleSpeed = 40;
            this.rageSpeed = 2;
            this.recruited = false;
            Achievements.achievementFlags[3] = 1;
            this.playerIndex = 3;
            GameScreen.achievements.applyEffect(this.playerIndex, this);
            this.currentHp = this.maxHp;
            this.currentSp = this.maxSp;
        } else if (this.fighterType == 4) {
            this.level = 9;
            this.nextLevelExp = 1400;
            this.maxHp = 160;
            this.currentHp = 160;
            this.maxSp = 180;
            this.currentSp = 180;
            this.attack = 46;
            this.defense = 11;
            this.battleSpeed = 38;
            this.rageSpeed = 3;
            this.recruited = false;
            Achievements.achievementFlags[3] = 1;
            this.playerIndex = 3;
            GameScreen.achievements.applyEffect(this.playerIndex, this);
            this.currentHp = this.maxHp;
            this.currentSp = this.maxSp;
        }
    }

    /**
     * Drops the two shared HUD images by clearing the static fields.
     */
    public void clearHud() {
        GameResources.scoreImage = null;
        GameResources.comboImage = null;
    }

    /**
     * Each field step switches to animation 3.
     */
    @Override
    public void onStep() {
        setAnimation(3);
    }

    /**
     * Field-map tick driven by the timeout. -1 does nothing, -2 and 1 step every tick, 2 returns
     * to stance 0 once the animation finishes, and 3 calls update once it finishes. Separately,
     * when the Actor reports a completed move, the target's program is handed to the interpreter
     * with status 3 and the actor returns to its standing pose.
     */
    @Override
    public void updateAnimation() {
        if (getTimeout() != -1) {
            if (getTimeout() == -2 || getTimeout() == 1) {
                step();
            } else if (getTimeout() != 0) {
                if (getTimeout() == 2) {
                    if (isFinished()) {
                        setStance(0, true);
                    }
                } else if (getTimeout() == 3 && isFinished()) {
                    update();
                }
            }
        }
        if (consumeMoved()) {
            GameScreen.interpreter.setProgram(getTarget());
            GameScreen.interpreter.setStatus(3);
            update();
        }
    }

    /**
     * Commands 10 to 13 are directions. The timeout becomes -2 only when tryMove succeeds, so
     * updateAnimation keeps stepping only while a move is under way. The two sides use different
     * animation sets: 4 to 7 for the non-player side and 15, 14, 12, 13 for the player side.
     */
    public void handleCommand(int command) {
        setDirection(command);
        if (!isPlayerSide) {
            if (tryMove(true)) {
                setTimeout(-2);
                if (command == 10) {
                    setAnimation(4);
                } else if (command == 11) {
                    setAnimation(5);
                } else if (command == 12) {
                    setAnimation(6);
                } else if (command == 13) {
                    setAnimation(7);
                }
            }
        } else if (tryMove(false)) {
            setTimeout(-2);
            if (command == 10) {
                setAnimation(15);
            } else if (command == 11) {
                setAnimation(14);
            } else if (command == 12) {
                setAnimation(12);
            } else if (command == 13) {
                setAnimation(13);
            }
        }
    }

    /**
     * Stance 2 runs animation 16 at speed 8, stance 3 runs animation 17 at speed 4, and stance 0
     * picks the idle pose from the direction. Any other stance only sets the timeout.
     */
    public void setStance(int stance, boolean playerSide) {
        isPlayerSide = playerSide;
        setTimeout(stance);
        if (stance == 2) {
            setAnimation(16);
            setSpeed(8);
        } else if (stance == 3) {
            setAnimation(17);
            setSpeed(4);
        } else if (stance == 0) {
            if (getDirection() == 10) {
                setAnimation(11);
            } else if (getDirection() == 11) {
                setAnimation(10);
            } else if (getDirection() == 12) {
                setAnimation(9);
            } else if (getDirection() == 13) {
                setAnimation(8);
            }
        }
    }

    /**
     * Returns to a standing pose. The non-player side gets timeout -1, which freezes
     * updateAnimation, and animation 0 to 2, with any direction except 10 and 12 using 1. The
     * player side gets timeout 0 and animations 11 to 8 for directions 10 to 13.
     */
    @Override
    public void update() {
        if (!isPlayerSide) {
            setTimeout(-1);
            if (getDirection() == 10) {
                setAnimation(0);
            } else if (getDirection() == 11) {
                setAnimation(1);
            } else if (getDirection() == 12) {
                setAnimation(2);
            } else {
                setAnimation(1);
            }
        } else {
            setTimeout(0);
            if (getDirection() == 10) {
                setAnimation(11);
            } else if (getDirection() == 11) {
                setAnimation(10);
            } else if (getDirection() == 12) {
                setAnimation(9);
            } else {
                setAnimation(8);
            }
        }
    }

    /**
     * The player side may enter any tile except the outer border, so on a map 20 wide x must be
     * from 1 to 18. Other actors need a tile value of at least 0 at the target.
     */
    @Override
    public boolean canEnter(int x, int y) {
        if (isPlayerSide) {
            if (x <= 0 || x >= GameScreen.gameMap.getMapWidth() - 1 || y <= 0 || y >= GameScreen.gameMap.getMapHeight() - 1) {
                return false;
            }
            return true;
        }
        if (GameScreen.gameMap.getTile(x, y) > -1) {
            return true;
        }
        return false;
    }

    /**
     * Raises at most one level per call and returns the new level, or 0 when nothing was gained.
     * For example, level 3 needs 120 + 2 * 160 = 440 experience. Past level 40 the level is held
     * at 40 without recalculating. Without a level-up, HP is raised to at least 1 and stats are
     * optionally rebuilt for the same level.
     */
    public int advanceLevel(boolean recalc) {
        if (levelExp >= 120 + (level - 1) * 160) {
            level++;
            levelExp = 0;
            if (level > 40) {
                level = 40;
                return 0;
            }
            recalcStats(true);
            return level;
        }
        if (currentHp < 1) {
            currentHp = 1;
        }
        if (recalc) {
            recalcStats(false);
        }
        return 0;
    }

    /**
     * New stat = curve value at the current level + excess, where excess is the old stat minus the
     * curve value at the old level, floored at 0. On a level-up the level has already been
     * incremented, so prevBase 2 reads the previous level. For example, type 0 going from level 4
     * to 5 with maxHp 120 has excess 120 - 110 = 10 and gets 80 + 40 + 10 = 130. HP and SP are
     * refilled. battleSpeed keeps no excess.
     */
    public void recalcStats(boolean levelUp) {
        int prevBase = 1;
        int levelBase = 1;
        if (levelUp) {
            prevBase = 2;
            levelBase = 1;
            levelExp = 0;
        }
        nextLevelExp = (short) (120 + (level - 1) * 160);
        int hpExcess = maxHp - (baseStats[fighterType][0] + growthStats[fighterType][0] * (level - prevBase));
        currentHp = maxHp = (short) (baseStats[fighterType][0] + growthStats[fighterType][0] * (level - levelBase) + (hpExcess < 0 ? 0 : hpExcess));
        int spExcess = maxSp - (baseStats[fighterType][1] + growthStats[fighterType][1] * (level - prevBase));
        currentSp = maxSp = (short) (baseStats[fighterType][1] + growthStats[fighterType][1] * (level - levelBase) + (spExcess < 0 ? 0 : spExcess));
        int attackExcess = attack - (baseStats[fighterType][2] + growthStats[fighterType][2] * (level - prevBase));
        attack = (short) (baseStats[fighterType][2] + growthStats[fighterType][2] * (level - levelBase) + (attackExcess < 0 ? 0 : attackExcess));
        int defenseExcess;
        if (fighterType == 1 || fighterType == 2) {
            defenseExcess = defense - (baseStats[fighterType][3] + growthStats[fighterType][3] * (level - prevBase) / 10);
            defense = (short) (baseStats[fighterType][3] + growthStats[fighterType][3] * (level - levelBase) / 10);
        } else {
            defenseExcess = defense - (baseStats[fighterType][3] + growthStats[fighterType][3] * (level - prevBase));
            defense = (short) (baseStats[fighterType][3] + growthStats[fighterType][3] * (level - levelBase));
        }
        defense += defenseExcess < 0 ? 0 : defenseExcess;
        battleSpeed = (short) (baseStats[fighterType][4] + growthStats[fighterType][4] * (level - levelBase));
        rageSpeed = calcRageSpeed();
    }

    /**
     * Rebuilds stats from the growth curves at the current level and drops every excess. It does
     * not touch rageSpeed.
     */
    public void resetStats() {
        currentHp = maxHp = (short) (baseStats[fighterType][0] + growthStats[fighterType][0] * (level - 1));
        currentSp = maxSp = (short) (baseStats[fighterType][1] + growthStats[fighterType][1] * (level - 1));
        attack = (short) (baseStats[fighterType][2] + growthStats[fighterType][2] * (level - 1));
        battleSpeed = (short) (baseStats[fighterType][4] + growthStats[fighterType][4] * (level - 1));
        if (fighterType == 1 || fighterType == 2) {
            defense = (short) (baseStats[fighterType][3] + growthStats[fighterType][3] * (level - 1) / 10);
        } else {
            defense = (short) (baseStats[fighterType][3] + growthStats[fighterType][3] * (level - 1));
        }
    }

    /**
     * Sums comboCounts over the stages unlocked by the level. Type 3 reaches stages 2 and 3 at
     * levels 3 and 8, and the other types at levels 8 and 16.
     */
    private byte calcRageSpeed() {
        int stage = 0;
        byte total = 0;
        if (fighterType != 3) {
            if (level < 8) {
                stage = 1;
            } else if (level >= 8 && level < 16) {
                stage = 2;
            } else if (level >= 16) {
                stage = 3;
            }
        } else if (level < 3) {
            stage = 1;
        } else if (level >= 3 && level < 8) {
            stage = 2;
        } else if (level >= 8) {
            stage = 3;
        }
        for (byte i = 0; i < stage; i++) {
            total = (byte) (total + comboCounts[fighterType][i]);
        }
        return total;
    }

    /**
     * Prepares the fighter for a battle against enemy: clears the action flags, picks comboStage,
     * loads this type's battle sprite and places it at its slot. Every other battle method depends
     * on battleSprite and battleEnemy set here.
     */
    public void enterBattle(Enemy enemy) {
        this.battleEnemy = enemy;
        isIdle = false;
        showDamage = false;
        isDefending = false;
        isSkilling = false;
        hasHit = false;
        // This uses the same level bands as calcRageSpeed, so comboStage always equals the rage stage
        // minus 1. It indexes comboCounts, comboDamage, damageMultipliers and hitFrameIndex, and
        // must stay within 0 to 2.
        if (fighterType != 3) {
            if (level < 8) {
                comboStage = 0;
            } else if (level >= 8 && level < 16) {
                comboStage = 1;
            } else if (level >= 16) {
                comboStage = 2;
            }
        } else if (level < 3) {
            comboStage = 0;
        } else if (level >= 3 && level < 8) {
            comboStage = 1;
        } else if (level >= 8) {
            comboStage = 2;
        }
        comboIndex = 0;
        hitIndex = 0;
        pendingDamage = 0;
        // Any type outside 0 to 4 leaves battleSprite null, and the calls further down in this
        // method would then fail.
        if (fighterType == 0) {
            battleSprite = new Sprite(GameScreen.spriteCache.loadSprite("/player/zhongkui_fight.anu"), 0, 0);
        } else if (fighterType == 1) {
            battleSprite = new Sprite(GameScreen.spriteCache.loadSprite("/player/guanyu_fight.anu"), 0, 0);
        } else if (fighterType == 2) {
            battleSprite = new Sprite(GameScreen.spriteCache.loadSprite("/player/jingke_fight.anu"), 0, 0);
        } else if (fighterType == 3) {
            battleSprite = new Sprite(GameScreen.spriteCache.loadSprite("/player/qinqiong_fight.anu"), 0, 0);
        } else if (fighterType == 4) {
            battleSprite = new Sprite(GameScreen.spriteCache.loadSprite("/player/xiangyu_fight.anu"), 0, 0);
        }
        // battleSlot picks both the hitbox style and the spriteOffsets row. spriteOffsets only has rows
        // 0 to 2, so battleSlot must stay in that range.
        if (battleSlot == 0) {
            hitboxType = 4;
        } else if (battleSlot == 1) {
            hitboxType = 2;
        } else {
            hitboxType = 8;
        }
        // Rush target: 16 pixels to the right of the enemy's right edge, with the fighter's bottom
        // aligned to the enemy's bottom using hitBoxSizes.
        rushX = enemy.sprite.getX() + enemy.width + 16;
        rushY = enemy.sprite.getY() + enemy.height - hitBoxSizes[fighterType][1];
        spriteX = spriteOffsets[battleSlot][0];
        spriteY = spriteOffsets[battleSlot][1];
        battleSprite.setPosition(spriteX, spriteY);
        // The battle starts in state 0, the idle state that most actions require.
        setTimeout(0);
        battleSprite.setAnimation(0);
        // guardBonus is part of the damage total in calcDamage, so clearing it here keeps it from
        // carrying over from a previous battle.
        guardBonus = 0;
        guardCount = 0;
        // A fighter that ended the last battle at 0 HP enters with 1, so it is not treated as
        // already down.
        if (currentHp < 1) {
            currentHp = 1;
        }
    }

    /**
     * After this call battleSprite is null, so drawing and battle methods must not run until
     * enterBattle is called again.
     */
    public void exitBattle() {
        battleSprite.release();
        battleSprite = null;
    }

    /**
     * Begins the attack sequence from state 0, only when not idle, charged or defending. State 5
     * plays animation 3, after which updateAttackState moves the sprite to the rush position and
     * runs the combo in state 2. notify records event 3 against the enemy.
     */
    public void tryDefend(boolean notify) {
        if (getTimeout() == 0 && !isIdle && !isCharged && !isDefending) {
            setTimeout(5);
            battleSprite.setAnimation(3);
            if (notify) {
                GameScreen.achievements.recordEvent(3, battleEnemy);
            }
        }
    }

    /**
     * Queues a selection at fixed coordinates with the same guard as tryDefend, except that a
     * charged fighter may still open it.
     */
    public void openCommandMenu() {
        if (getTimeout() == 0 && !isIdle && !isDefending) {
            GameScreen.animationPlayer.enqueue(GameScreen.animationPlayer.selectAt(0, 66, 16));
        }
    }

    /**
     * Stores the slot first, so skillSlot changes even when the skill does not fire. SP cost is
     * read at slot * 7 + 6, so type 0 slot 1 costs skillData[0][13] = 80. State 3 then plays
     * animation 6, and updateAttackState sets isDefending when it ends. The listed type and slot
     * pairs set isSpecialHit, which state 8 clears.
     */
    public void useSkill(int slot) {
        skillSlot = (byte) slot;
        int count = 0;
        for (byte index = 0; index < GameScreen.party.equipped.length; index++) {
            if (GameScreen.party.equipped[index] != null && GameScreen.party.equipped[index].getTimeout() == 0) {
                count++;
            }
        }
        // The skill only fires if enough party slots are in state 0 to meet battle.count.
        // Otherwise nothing changes, including SP.
        if (count >= GameScreen.battle.unitCount) {
            currentSp -= skillData[fighterType][skillSlot * 7 + 6];
            setTimeout(3);
            battleSprite.setAnimation(6);
            if ((fighterType == 0 && skillSlot == 1)
                || (fighterType == 2 && skillSlot == 0)
                || (fighterType == 2 && skillSlot == 2)
                || (fighterType == 3 && skillSlot == 0)
                || (fighterType == 3 && skillSlot == 1)
                || (fighterType == 3 && skillSlot == 2)
                || (fighterType == 4 && skillSlot == 0)
                || (fighterType == 4 && skillSlot == 2)) {
                isSpecialHit = true;
            }
        }
    }

    /**
     * Heals by a percentage of maxHp, or buffs damage for casterType 4. skillLocked stops a second use
     * until state 8 ends, and state 4 blocks use entirely.
     */
    public void useTechnique(int casterType, int casterSlot) {
        if (!skillLocked && getTimeout() != 4) {
            skillLocked = true;
            setTimeout(8);
            if (casterType != 4) {
                // Heal percent at slot * 7 + 5. Type 0 slot 1 reads 70, so a fighter with maxHp
                // 100 regains 70, capped at maxHp.
                lastDamage = maxHp * skillData[casterType][casterSlot * 7 + 5] / 100;
                currentHp += lastDamage;
                if (currentHp > maxHp) {
                    currentHp = maxHp;
                }
                battleSprite.setAnimation(9);
            } else {
                buffTimer = 0;
                // For type 4 slot 0, duration is 3 and the bonus is 30 percent, so attack 50 adds
                // 15. The addition stacks on any existing bonusDamage, and tickBuffs plus
                // calcDamage end it.
                buffDuration = skillData[casterType][casterSlot * 7 + 1];
                bonusDamage += attack * skillData[casterType][casterSlot * 7 + 3] / 100;
                lastDamage = bonusDamage;
                battleSprite.setAnimation(8);
            }
        }
    }

    /**
     * Always notifies, whatever is passed.
     */
    public void defend(boolean unused) {
        tryDefend(true);
    }

    /**
     * Succeeds only in state 0 after a completed combo set isCharged, and only once per charge
     * because isSkilling stays set until resetAction. It plays state 7, which records
     * pendingDamage when it ends. drawSelectionMark uses the same condition.
     */
    public boolean tryCharge() {
        if (!isSkilling && isCharged && getTimeout() == 0) {
            isSkilling = true;
            isCounter = true;
            isIdle = false;
            setTimeout(7);
            battleSprite.setAnimation(7);
            return true;
        }
        return false;
    }

    /**
     * Drives a skill animation played on sprite. On each skill hit frame it advances hitIndex,
     * wrapping at hitCountLimits, and deals kind 1 damage. For type 0 slot 0 the hits land on
     * frames 3 to 7. When the animation ends, finishAction adds one kind 2 hit and true is
     * returned. A null sprite returns false.
     */
    public boolean tryAttack(Sprite sprite) {
        if (sprite != null) {
            int comboSlot = fighterType * 3 + skillSlot;
            if (isHitFrame(comboSlot, sprite)) {
                hitIndex++;
                if (hitIndex >= hitCountLimits[comboSlot]) {
                    hitIndex = 0;
                }
                battleEnemy.takeDamage(calcDamage(1, false));
            }
            if (sprite.consumeFinished()) {
                finishAction(true);
                return true;
            }
        }
        return false;
    }

    public boolean tryCounterAttack(Sprite sprite) {
        // isCounterFrame reads sprite before any null check, so sprite must not be null here.
        if (isCounterFrame(sprite)) {
            hitIndex++;
            pendingDamage = counterParams[fighterType][2];
            hasHit = true;
            // When the hit count reaches counterParams column 1 it wraps to 0, so for type 0 the
            // sixth counter frame restarts the sequence.
            if (hitIndex >= counterParams[fighterType][1]) {
                hitIndex = 0;
                battleEnemy.takeDamage(calcDamage(2, true));
            } else {
                battleEnemy.takeDamage(calcDamage(2, false));
            }
        }
        if (sprite != null && sprite.consumeFinished()) {
            finishAction(true);
            return true;
        }
        return false;
    }

    /**
     * Ends an action by clearing defend and counter flags and marking idle. When notify is true it
     * also deals one extra kind 2 hit.
     */
    public void finishAction(boolean notify) {
        isDefending = false;
        isIdle = true;
        isCounter = false;
        if (notify) {
            battleEnemy.takeDamage(calcDamage(2, false));
        }
    }

    /**
     * Draws the sprite every call. In state 1 the end of the hurt animation shows the damage
     * number and either returns to idle or starts death in state 4. State 10 just returns to idle
     * when its animation ends.
     */
    public void updateHurt() {
        battleSprite.draw(ImageRenderer.graphics);
        if (getTimeout() == 1) {
            if (battleSprite.consumeFinished()) {
                showDamage = true;
                // HP is clamped at 0 on death and the live count in battle drops by one. The
                // death animation starts two frames back from the current frame index.
                if (currentHp < 1) {
                    currentHp = 0;
                    GameScreen.battle.unitCount--;
                    setTimeout(4);
                    battleSprite.setAnimation(2);
                    battleSprite.setLoopStart(battleSprite.getStepCount() - 2);
                    GameScreen.achievements.recordEvent(2, battleEnemy);
                } else {
                    setTimeout(0);
                    battleSprite.setAnimation(0);
                }
            }
        } else if (getTimeout() == 10 && battleSprite.consumeFinished()) {
            setTimeout(0);
            battleSprite.setAnimation(0);
        }
    }

    /**
     * Compares the current frame with hitFrames[type][stageStart + hitIndex]. It relies on
     * updateAttackState keeping hitIndex below comboCounts for the stage.
     */
    public boolean isAtHitFrame() {
        byte stageStart = hitFrameIndex[fighterType][comboIndex];
        if (battleSprite.getStepIndex() == hitFrames[fighterType][stageStart + hitIndex]) {
            return true;
        }
        return false;
    }

    /**
     * slot must map to a non-negative skillIndex, and hitIndex must stay below that row's length,
     * which tryAttack ensures through hitCountLimits.
     */
    public boolean isHitFrame(int slot, Sprite sprite) {
        if (sprite.getStepIndex() == hitFrameTable[skillIndex[slot]][hitIndex]) {
            return true;
        }
        return false;
    }

    /**
     * hitIndex stays within the row because tryCounterAttack wraps it at counterParams column 1,
     * which equals each row's length.
     */
    public boolean isCounterFrame(Sprite sprite) {
        if (sprite.getStepIndex() == counterFrames[fighterType][hitIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Battle state machine, advanced once per tick. Windup 5 leads to combo 2, which leads to
     * return 6 and then idle with isCharged set. States 3, 7, 8 and 9 end their animations back in
     * state 0 with their own flag changes.
     */
    public void updateAttackState() {
        if (getTimeout() == 5) {
            if (battleSprite.consumeFinished()) {
                battleSprite.setPosition(rushX, rushY);
                setTimeout(2);
                battleSprite.setAnimation(10);
            }
        } else if (getTimeout() == 6) {
            if (battleSprite.consumeFinished()) {
                setTimeout(0);
                battleSprite.setAnimation(0);
                battleSprite.setPosition(spriteX, spriteY);
                isIdle = true;
                isCharged = true;
            }
        } else if (getTimeout() == 2) {
            // Hits are counted only while the stage animation is still playing. The frame on which
            // it finishes instead moves to the next stage.
            if (!battleSprite.consumeFinished()) {
                if (hitIndex < comboCounts[fighterType][comboIndex] && isAtHitFrame()) {
                    hitIndex++;
                    battleEnemy.takeDamage(calcDamage(0, false));
                    // calcDamage sets firstHit on every kind 0 call that does not miss, so each
                    // landing hit refreshes pendingDamage and a miss leaves it as it was.
                    if (firstHit) {
                        firstHit = false;
                        pendingDamage = comboDamage[fighterType][comboIndex] + extraHit + bonusAttack;
                        hasHit = true;
                    }
                }
            } else {
                hitIndex = 0;
                // Chains stages up to comboStage. Type 0 at comboStage 2 plays animations 10, 11
                // and 12 with 3, 4 and 5 hits, then returns through state 6 with animation 4.
                if (comboIndex < comboStage) {
                    comboIndex++;
                    battleSprite.setAnimation(10 + comboIndex);
                } else {
                    comboIndex = 0;
                    setTimeout(6);
                    battleSprite.setAnimation(4);
                }
            }
        } else if (getTimeout() == 3) {
            if (battleSprite.consumeFinished()) {
                setTimeout(0);
                battleSprite.setAnimation(0);
                isDefending = true;
            }
        } else if (getTimeout() == 7) {
            if (battleSprite.consumeFinished()) {
                isDefending = true;
                pendingDamage = counterParams[fighterType][2] + extraHit + bonusAttack;
                hasHit = true;
                setTimeout(0);
                battleSprite.setAnimation(0);
                // lastType records which fighter type completed the charge.
                lastType = fighterType;
            }
        } else if (getTimeout() == 8) {
            if (battleSprite.consumeFinished()) {
                setTimeout(0);
                battleSprite.setAnimation(0);
                skillLocked = false;
                // State 8 leaves isDefending set only when an earlier cast in state 3 or a charge
                // in state 7 set it. In that case the special flag is cleared and the action
                // finished without an extra hit.
                if (isDefending) {
                    isSpecialHit = false;
                    finishAction(false);
                }
                showDamage = true;
            }
        } else if (getTimeout() == 9 && battleSprite.consumeFinished()) {
            setTimeout(0);
            battleSprite.setAnimation(0);
            // skipIdle suppresses idle once and is then cleared.
            if (!skipIdle) {
                isIdle = true;
            }
            skipIdle = false;
        }
    }

    /**
     * Only hurts in state 0. Damage is clamped to currentHp, so 45 against 30 HP takes 30 and
     * leaves 0. A value of 0 or below leaves HP alone, but the hurt animation still plays and
     * updateHurt resolves death or recovery.
     */
    public void takeDamage(int damage) {
        if (getTimeout() == 0) {
            GameFlags.shakeActive = true;
            lastDamage = damage;
            if (lastDamage > currentHp) {
                lastDamage = currentHp;
            }
            if (lastDamage > 0) {
                currentHp -= lastDamage;
            }
            setTimeout(1);
            battleSprite.setAnimation(1);
        }
    }

    /**
     * Returns -1 for a miss, positive for a normal hit and negative for a critical. The caller
     * must read the sign. Attack power is reduced by the enemy's defense before scaling.
     */
    private int calcDamage(int kind, boolean unused) {
        int result = 0;
        // All damage kinds start from attack plus the temporary bonuses, minus the enemy's
        // defense.
        int total = attack + bonusDamage + comboBonus + guardBonus;
        if (kind == 0) {
            if (GeneralUtils.randomInt(1, 100) >= dodgeChances[fighterType][1]) {
                result = -1;
            } else {
                int roll = GeneralUtils.randomInt(1, 100);
                firstHit = true;
                attackCount = (byte) (attackCount + 1);
                if (roll >= dodgeChances[fighterType][2]) {
                    int varPercent = GeneralUtils.randomInt(1, 5);
                    int sign = GeneralUtils.randomInt(1, 10) >= 5 ? 1 : -1;
                    int base = (total - battleEnemy.defense) * damageMultipliers[fighterType][comboStage];
                    // The variance is up to 5 percent either way with integer division. With total
                    // 30, enemy defense 10 and type 0 at stage 0, base is 20 * 4 = 80, and
                    // variance 3 with sign -1 gives 80 - 2 = 78.
                    result = base + base * varPercent / 100 * sign;
                } else {
                    int varPercent = GeneralUtils.randomInt(1, 5);
                    int sign = GeneralUtils.randomInt(1, 10) >= 5 ? 1 : -1;
                    // Critical hits double the base. With the same numbers, base 160 and variance
                    // +3 give 164, and damagePercent 50 raises that to 246 before it is negated.
                    int base = (total - battleEnemy.defense) * damageMultipliers[fighterType][comboStage] * 2;
                    int damage = base + base * varPercent / 100 * sign;
                    if (damagePercent > 0 && damage > 0) {
                        damage += damage * damagePercent / 100;
                    }
                    result = -damage;
                }
            }
        } else if (kind == 1) {
            int varPercent = GeneralUtils.randomInt(1, 5);
            int sign = GeneralUtils.randomInt(1, 10) >= 5 ? 1 : -1;
            // Skill damage uses the multiplier at slot * 7 + 2, which is 4 for type 0 slot 0.
            // Skills never miss and are never critical.
            int base = (total - battleEnemy.defense) * skillData[fighterType][skillSlot * 7 + 2];
            result = base + base * varPercent / 100 * sign;
        } else if (kind == 2) {
            attackCount = (byte) (attackCount + 1);
            int varPercent = GeneralUtils.randomInt(1, 5);
            int sign = GeneralUtils.randomInt(1, 10) >= 5 ? 1 : -1;
            // Counter damage never misses. counterPercent and then bonusPercent are each applied
            // to the running result, so the two compound.
            int base = (total - battleEnemy.defense) * counterParams[fighterType][0];
            result = base + base * varPercent / 100 * sign;
            if (counterPercent > 0 && result > 0) {
                result += result * counterPercent / 100;
            }
            if (bonusPercent > 0 && result > 0) {
                result += result * bonusPercent / 100;
            }
        }
        // Expiry is checked after the result is computed, so the hit that reaches the limit still
        // uses the bonus. With buffLimit at 0 the second check holds on every call, so comboBonus
        // only lasts while buffLimit stays above buffTick.
        if (buffTimer >= buffDuration) {
            bonusDamage = 0;
            buffValue = 0;
            buffTimer = 0;
            buffDuration = 0;
        }
        if (buffTick >= buffLimit) {
            comboBonus = 0;
            comboBonusDamage = 0;
            buffTick = 0;
            buffLimit = 0;
        }
        return result;
    }

    /**
     * Advances a timer only while its buff has a limit set. calcDamage performs the expiry.
     */
    public void tickBuffs() {
        if (buffDuration > 0) {
            buffTimer = (byte) (buffTimer + 1);
        }
        if (buffLimit > 0) {
            buffTick = (byte) (buffTick + 1);
        }
    }

    /**
     * A dead fighter in state 4 is left alone unless force is true. Otherwise the fighter returns
     * home to idle with every per-action counter and flag cleared, including isCharged.
     */
    public void resetAction(boolean force) {
        if (getTimeout() != 4 || force) {
            setTimeout(0);
            battleSprite.setAnimation(0);
            battleSprite.setPosition(spriteX, spriteY);
            isIdle = false;
            isSkilling = false;
            hasHit = false;
            isCharged = false;
            pendingDamage = 0;
            attackCount = 0;
            hitIndex = 0;
        }
    }

    /**
     * Rebuilds stats for the current level through advanceLevel, which also lifts HP to at least
     * 1, then forces the fighter back to idle.
     */
    public void restart() {
        advanceLevel(true);
        resetAction(true);
    }

    /**
     * Draws the face, name, HP and SP for the fighter's HUD column. The columns are about 80
     * pixels apart by battleSlot, and any slot other than 0 or 1 uses the third. Each row draws
     * current, separator and max, all as three digits.
     */
    public void drawStats() {
        if (battleSlot == 0) {
            ImageRenderer.drawFace(2, 258, fighterType);
            ImageRenderer.drawName(34, 262, fighterType);
            ImageRenderer.drawNumberDigits(27, 296, 7, 8, 3, currentHp, GameResources.numberImage);
            ImageRenderer.drawImageOffset(48, 296, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(54, 296, 7, 8, 3, maxHp, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(27, 308, 7, 8, 3, currentSp, GameResources.numberImage);
            ImageRenderer.drawImageOffset(48, 308, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(54, 308, 7, 8, 3, maxSp, GameResources.numberImage);
        } else if (battleSlot == 1) {
            ImageRenderer.drawFace(82, 258, fighterType);
            ImageRenderer.drawName(114, 262, fighterType);
            ImageRenderer.drawNumberDigits(108, 296, 7, 8, 3, currentHp, GameResources.numberImage);
            ImageRenderer.drawImageOffset(129, 296, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(135, 296, 7, 8, 3, maxHp, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(108, 308, 7, 8, 3, currentSp, GameResources.numberImage);
            ImageRenderer.drawImageOffset(129, 308, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(135, 308, 7, 8, 3, maxSp, GameResources.numberImage);
        } else {
            ImageRenderer.drawFace(162, 258, fighterType);
            ImageRenderer.drawName(194, 262, fighterType);
            ImageRenderer.drawNumberDigits(188, 296, 7, 8, 3, currentHp, GameResources.numberImage);
            ImageRenderer.drawImageOffset(209, 296, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(215, 296, 7, 8, 3, maxHp, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(188, 308, 7, 8, 3, currentSp, GameResources.numberImage);
            ImageRenderer.drawImageOffset(209, 308, 7, 8, GameResources.numberImage);
            ImageRenderer.drawNumberDigits(215, 308, 7, 8, 3, maxSp, GameResources.numberImage);
        }
    }

    /**
     * Digits are 10 pixels wide, so 123 in a 55-pixel area is offset (55 - 30) / 2 = 12.
     */
    private int centerOffset(int width, int number) {
        return (width - GeneralUtils.digitCount(number) * 10) / 2;
    }

    /**
     * A lastDamage of 0 or below draws the miss image. The number stays for 16 calls, after which
     * lastDamage and showDamage are cleared.
     */
    public void drawDamage() {
        if (showDamage) {
            if (lastDamage > 0) {
                ImageRenderer.drawNumber(lastDamage, battleSprite.getX() + centerOffset(55, lastDamage), battleSprite.getY() - 12, GameResources.number2Image);
            } else {
                ImageRenderer.drawMiss(battleSprite.getX() + 5, battleSprite.getY() - 12);
            }
            displayTimer++;
            if (displayTimer > 15) {
                displayTimer = 0;
                lastDamage = 0;
                showDamage = false;
            }
        }
    }

    /**
     * Shows the button chosen by hitboxType above the sprite exactly when tryCharge would succeed.
     */
    public void drawSelectionMark() {
        if (!isSkilling && isCharged && getTimeout() == 0) {
            ImageRenderer.drawButton(hitboxType, battleSprite.getX(), battleSprite.getY() - 26, fighterType);
        }
    }
}
