/**
 * Tracks play events and turns them into unlock flags, then lets a fighter equip the bonus tied to
 * one unlocked flag. recordEvent either bumps per-instance counters or reads current totals from
 * GameScreen.itemManager, and sets entries in the static achievementFlags array, which all
 * instances share and which nothing here clears. applyEffect reads those same flags and proceeds
 * only for an index already set to 1. It then strips the fighter's current bonuses from its stats
 * and from the shared dodge and freeze values, and writes and applies the chosen entry's bonuses.
 */
public class Achievements {
    public short battlesWon;
    public byte typeZeroCount;
    public byte typeFiveCount;
    public byte typeTenCount;
    public byte typeFourteenCount;
    public byte typeSixteenCount;
    public byte fighterDeaths;
    public byte comboAttacks;
    public byte itemsUsed;
    /**
     * Indexed 0 to 27, with 1 meaning unlocked. Because the array is static, the flags are shared
     * by every Achievements object, while the counters above belong to each instance.
     */
    public static byte[] achievementFlags = new byte[28];

    /**
     * enemy is read only for event types 1 and 5, where it must be non-null; any other type may
     * pass null. An eventType outside 0 to 7 matches no case and only reaches the combined checks
     * at the end.
     */
    public void recordEvent(int eventType, Enemy enemy) {
        switch (eventType) {
            case 0: {
                // battlesWon is a short, so the top threshold of 200 fits; every tier is
                // re-checked on each win, and flags already set simply stay 1.
                battlesWon++;
                if (battlesWon >= 30) {
                    achievementFlags[14] = 1;
                }
                if (battlesWon >= 60) {
                    achievementFlags[15] = 1;
                }
                if (battlesWon >= 110) {
                    achievementFlags[16] = 1;
                }
                if (battlesWon >= 150) {
                    achievementFlags[17] = 1;
                }
                if (battlesWon >= 200) {
                    achievementFlags[18] = 1;
                }
                break;
            }
            case 1: {
                // Only sprite IDs 0, 5, 10, 14 and 16 are counted; any other ID changes no counter
                // but still runs the five checks below.
                if (enemy.getSpriteId() == 0) {
                    typeZeroCount++;
                }
                else if (enemy.getSpriteId() == 5) {
                    typeFiveCount++;
                }
                else if (enemy.getSpriteId() == 10) {
                    typeTenCount++;
                }
                else if (enemy.getSpriteId() == 14) {
                    typeFourteenCount++;
                }
                else if (enemy.getSpriteId() == 16) {
                    typeSixteenCount++;
                }
                // All five tiers are checked on every kill, not just the tier for this enemy's
                // type. The byte counters would only wrap after 127, far past the threshold of 10.
                if (typeZeroCount >= 10) {
                    achievementFlags[9] = 1;
                }
                if (typeFiveCount >= 10) {
                    achievementFlags[10] = 1;
                }
                if (typeTenCount >= 10) {
                    achievementFlags[11] = 1;
                }
                if (typeFourteenCount >= 10) {
                    achievementFlags[12] = 1;
                }
                if (typeSixteenCount >= 10) {
                    achievementFlags[13] = 1;
                }
                break;
            }
            case 2: {
                fighterDeaths++;
                if (fighterDeaths >= 5) {
                    achievementFlags[7] = 1;
                    break;
                }
                break;
            }
            case 3: {
                comboAttacks++;
                if (comboAttacks >= 30) {
                    achievementFlags[22] = 1;
                    break;
                }
                break;
            }
            case 4: {
                itemsUsed++;
                if (itemsUsed >= 30) {
                    achievementFlags[21] = 1;
                    break;
                }
                break;
            }
            case 5: {
                // The first matching sprite ID sets one flag and leaves the switch: IDs 21, 24, 26
                // and 27 map to flags 4, 5, 6 and 7.
                if (enemy.getSpriteId() == 21) {
                    achievementFlags[4] = 1;
                    break;
                }
                if (enemy.getSpriteId() == 24) {
                    achievementFlags[5] = 1;
                    break;
                }
                if (enemy.getSpriteId() == 26) {
                    achievementFlags[6] = 1;
                    break;
                }
                if (enemy.getSpriteId() == 27) {
                    achievementFlags[7] = 1;
                    break;
                }
                break;
            }
            case 6: {
                // Reads the current money total instead of counting, so several tiers can be met
                // in one call; money of 12000 sets flags 25 and 26 but not 27.
                if (GameScreen.itemManager.money >= 5000) {
                    achievementFlags[25] = 1;
                }
                if (GameScreen.itemManager.money >= 10000) {
                    achievementFlags[26] = 1;
                }
                if (GameScreen.itemManager.money >= 100000) {
                    achievementFlags[27] = 1;
                }
                break;
            }
            case 7: {
                // Uses the present number of rarity-1 items; with 7 such items only flag 23 is
                // set.
                if (GameScreen.itemManager.countByRarity(1) >= 5) {
                    achievementFlags[23] = 1;
                }
                if (GameScreen.itemManager.countByRarity(1) >= 15) {
                    achievementFlags[24] = 1;
                }
                break;
            }
        }
        // Checked after every event.
        if (achievementFlags[0] == 1 && achievementFlags[10] == 1 && achievementFlags[15] == 1) {
            achievementFlags[19] = 1;
        }
        if (achievementFlags[6] == 1 && achievementFlags[12] == 1 && achievementFlags[17] == 1) {
            achievementFlags[20] = 1;
        }
    }

    /**
     * effectIndex must be 0 to 27 because the flag lookup runs before the null check. The method
     * returns false and changes nothing if that flag is unset or player is null, and otherwise
     * returns true. Removal reads the old bonus fields, so it must run before they are zeroed.
     * Example: maxHp 200 carrying bonus 40 from entry 4, switching to entry 3, becomes 160 and
     * then 185.
     */
    public boolean applyEffect(int effectIndex, Fighter player) {
        if (achievementFlags[effectIndex] == 0 || player == null) {
            return false;
        }
        // A max HP or max SP bonus is only taken off when that leaves the stat at zero or above;
        // the bonus field is cleared below either way.
        if (player.maxHp - player.maxHpBonus >= 0) {
            player.maxHp -= player.maxHpBonus;
        }
        if (player.maxSp - player.maxSpBonus >= 0) {
            player.maxSp -= player.maxSpBonus;
        }
        // Each field moves a stat named differently from itself: defenseBonus moves attack,
        // speedBonus moves defense, guardPower and dodgeBonus move columns 0 and 2 of this
        // fighterType's dodgeChances row, and critChance moves the battle's freezeChance.
        player.attack -= player.defenseBonus;
        player.defense -= player.speedBonus;
        // dodgeChances is static and indexed by fighterType, so the change reaches every fighter
        // of that type; GameScreen.battle must also be non-null here.
        Fighter.dodgeChances[player.fighterType][0] -= player.guardPower;
        Fighter.dodgeChances[player.fighterType][2] -= player.dodgeBonus;
        GameScreen.battle.freezeChance -= player.critChance;
        player.maxHpBonus = 0;
        player.maxSpBonus = 0;
        player.defenseBonus = 0;
        player.speedBonus = 0;
        player.critChance = 0;
        player.dodgeBonus = 0;
        // counterPercent and extraHit are only reset and set in this method; no stat is adjusted
        // by them here.
        player.counterPercent = 0;
        player.extraHit = 0;
        player.guardPower = 0;
        player.playerIndex = (byte) effectIndex;
        switch (player.playerIndex) {
            case 0: {
                player.defenseBonus = 5;
                break;
            }
            case 1: {
                player.defenseBonus = 3;
                player.speedBonus = 2;
                break;
            }
            case 2: {
                player.maxHpBonus = 15;
                player.maxSpBonus = 15;
                break;
            }
            case 3: {
                player.maxHpBonus = 25;
                break;
            }
            case 4: {
                player.maxHpBonus = 40;
                player.maxSpBonus = 40;
                break;
            }
            case 5: {
                player.maxHpBonus = 60;
                player.maxSpBonus = 60;
                break;
            }
            case 6: {
                player.maxHpBonus = 80;
                player.maxSpBonus = 80;
                break;
            }
            case 7: {
                player.maxHpBonus = 100;
                player.maxSpBonus = 100;
                break;
            }
            case 8: {
                player.maxHpBonus = 100;
                player.speedBonus = 80;
                break;
            }
            case 9: {
                player.defenseBonus = 10;
                break;
            }
            case 10: {
                player.defenseBonus = 15;
                break;
            }
            case 11: {
                player.defenseBonus = 20;
                break;
            }
            case 12: {
                player.defenseBonus = 25;
                break;
            }
            case 13: {
                player.defenseBonus = 30;
                break;
            }
            case 14: {
                player.extraHit = 2;
                player.critChance = 1;
                break;
            }
            case 15: {
                player.extraHit = 1;
                player.dodgeBonus = 8;
                break;
            }
            case 16: {
                player.extraHit = 1;
                player.critChance = 2;
                break;
            }
            case 17: {
                player.counterPercent = 10;
                break;
            }
            case 18: {
                player.critChance = 1;
                player.dodgeBonus = 5;
                break;
            }
            case 19: {
                player.defenseBonus = 50;
                // A negative speedBonus lowers defense when it is added below; under entry 19, a
                // defense of 120 falls to 20.
                player.speedBonus = -100;
                break;
            }
            case 20: {
                player.defenseBonus = 100;
                player.speedBonus = -200;
                player.counterPercent = 30;
                break;
            }
            case 21: {
                player.dodgeBonus = 3;
                break;
            }
            case 22: {
                player.dodgeBonus = 6;
                break;
            }
            case 23: {
                player.guardPower = 3;
                break;
            }
            case 24: {
                player.guardPower = 6;
                break;
            }
            case 25: {
                player.speedBonus = 15;
                player.dodgeBonus = 2;
                player.guardPower = 2;
                break;
            }
            case 26: {
                player.defenseBonus = 15;
                player.dodgeBonus = 4;
                player.guardPower = 4;
                break;
            }
            case 27: {
                player.critChance = 3;
                player.dodgeBonus = 6;
                player.guardPower = 6;
                break;
            }
        }
        // The new bonuses are added through the same pairs used for removal, so the next call
        // subtracts exactly these amounts.
        player.maxHp += player.maxHpBonus;
        player.maxSp += player.maxSpBonus;
        player.attack += player.defenseBonus;
        player.defense += player.speedBonus;
        Fighter.dodgeChances[player.fighterType][2] += player.dodgeBonus;
        Fighter.dodgeChances[player.fighterType][0] += player.guardPower;
        GameScreen.battle.freezeChance += player.critChance;
        return true;
    }
}
