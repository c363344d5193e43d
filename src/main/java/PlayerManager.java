/*
 * Keeps the roster of five fighters, the three battle slots filled from it and per-fighter
 * unlocked flags, and writes them with shared achievement counters to a save stream in one fixed
 * field order. load reads that same order back into the existing fighter objects, so reset must
 * run first: it creates every fighter and gives units[k] the fighterType k that the slot restore
 * relies on. reset puts the first fighter in slot 0, and equip and unequip only touch slots 1 and
 * 2.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PlayerManager
{
	public Fighter[] units;
	public Fighter[] equipped;
	public boolean[] unlocked;

	private GameScreen gameState;

	public PlayerManager(GameScreen gameState)
	{
		this.gameState = gameState;
		// Fighters are left null here; until reset fills them, save and load skip every unit
		// record.
		unlocked = new boolean[5];

		units = new Fighter[5];
		equipped = new Fighter[3];
	}

	public void reset()
	{
		units = new Fighter[5];
		equipped = new Fighter[3];
		unlocked = new boolean[5];
		units[0] = new Fighter(0, 0, 0, 0, 0, GameScreen.gameMap);
		units[1] = new Fighter(0, 0, 0, 0, 0, GameScreen.gameMap);
		units[2] = new Fighter(0, 0, 0, 0, 0, GameScreen.gameMap);
		units[3] = new Fighter(0, 0, 0, 0, 0, GameScreen.gameMap);
		units[4] = new Fighter(0, 0, 0, 0, 0, GameScreen.gameMap);

		units[0].setFighterType(0);
		units[1].setFighterType(1);
		units[2].setFighterType(2);
		units[3].setFighterType(3);
		units[4].setFighterType(4);

		equipped[0] = units[0];
		// Only the first fighter starts unlocked and equipped; unlocked[0] is never saved, so it
		// keeps this value across load.
		unlocked[0] = true;
	}

	public void save(DataOutputStream dos)
	{
		if (dos != null)
		{
			try
			{
				for (byte i = 0; i < units.length; ++i)
				{
					// Null fighters are skipped without any marker, so a stream only loads
					// correctly into a roster with the same entries present.
					if (units[i] != null)
					{
						dos.writeInt(units[i].getX());
						dos.writeInt(units[i].getY());
						dos.writeByte(units[i].playerIndex);
						dos.writeByte(units[i].level);
						dos.writeShort(units[i].currentHp);
						dos.writeShort(units[i].maxHp);
						dos.writeShort(units[i].currentSp);
						dos.writeShort(units[i].maxSp);
						dos.writeShort(units[i].levelExp);
						dos.writeShort(units[i].nextLevelExp);
						dos.writeShort(units[i].attack);
						dos.writeShort(units[i].defense);
						dos.writeShort(units[i].battleSpeed);
						dos.writeByte(units[i].rageSpeed);
						dos.writeBoolean(units[i].recruited);
						dos.writeByte(units[i].bonusAttack);
						dos.writeByte(units[i].bonusPercent);
						dos.writeByte(units[i].damagePercent);
						dos.writeShort(units[i].maxHpBonus);
						dos.writeShort(units[i].maxSpBonus);
						dos.writeShort(units[i].defenseBonus);
						dos.writeShort(units[i].speedBonus);
						dos.writeByte(units[i].critChance);
						dos.writeByte(units[i].dodgeBonus);
						dos.writeByte(units[i].counterPercent);
						dos.writeByte(units[i].extraHit);
						dos.writeByte(units[i].guardPower);
						dos.writeBoolean(units[i].isFrozen);
						// freezeChance is written once per fighter, and load reads it the same
						// number of times, so the stream stays aligned and the last value read
						// wins.
						dos.writeByte(GameScreen.battle.freezeChance);
					}
				}

				dos.writeShort(GameScreen.achievements.battlesWon);
				dos.writeByte(GameScreen.achievements.typeZeroCount);
				dos.writeByte(GameScreen.achievements.typeFiveCount);
				dos.writeByte(GameScreen.achievements.typeTenCount);
				dos.writeByte(GameScreen.achievements.typeFourteenCount);
				dos.writeByte(GameScreen.achievements.typeSixteenCount);
				dos.writeByte(GameScreen.achievements.fighterDeaths);
				dos.writeByte(GameScreen.achievements.comboAttacks);
				dos.writeByte(GameScreen.achievements.itemsUsed);

				// Neither the flags nor the unlocked entries carry a length prefix; the reader
				// must use arrays of the same sizes.
				for (int i = 0; i < Achievements.achievementFlags.length; ++i)
					dos.writeByte(Achievements.achievementFlags[i]);
				for (byte i = 1; i < unlocked.length; ++i)
					dos.writeBoolean(unlocked[i]);

				for (byte i = 0; i < equipped.length; ++i)
				{
					// Empty slots are saved as -1; filled ones store the fighter's type, which
					// load turns back into an index into units.
					if (equipped[i] == null)
						dos.writeByte(-1);
					else
						dos.writeByte(equipped[i].fighterType);
				}
			}
			catch (Exception e)
			{
				System.out.println("PlayerManager.save() error!");
				e.printStackTrace();
			}
		}
	}

	public void load(DataInputStream in)
	{
		if (in != null)
		{
			try
			{
				for (byte i = 0; i < units.length; ++i)
				{
					if (units[i] != null)
					{
						// Arguments are evaluated left to right, so x is read before y, matching
						// the order save wrote them.
						units[i].setPosition(in.readInt(), in.readInt());
						units[i].playerIndex = in.readByte();
						units[i].level = in.readByte();
						units[i].currentHp = in.readShort();
						units[i].maxHp = in.readShort();
						units[i].currentSp = in.readShort();
						units[i].maxSp = in.readShort();
						units[i].levelExp = in.readShort();
						units[i].nextLevelExp = in.readShort();
						units[i].attack = in.readShort();
						units[i].defense = in.readShort();
						units[i].battleSpeed = in.readShort();
						units[i].rageSpeed = in.readByte();
						units[i].recruited = in.readBoolean();
						units[i].bonusAttack = in.readByte();
						units[i].bonusPercent = in.readByte();
						units[i].damagePercent = in.readByte();
						units[i].maxHpBonus = in.readShort();
						units[i].maxSpBonus = in.readShort();
						units[i].defenseBonus = in.readShort();
						units[i].speedBonus = in.readShort();
						units[i].critChance = in.readByte();
						units[i].dodgeBonus = in.readByte();
						units[i].counterPercent = in.readByte();
						units[i].extraHit = in.readByte();
						units[i].guardPower = in.readByte();
						units[i].isFrozen = in.readBoolean();
						GameScreen.battle.freezeChance = in.readByte();
					}
				}

				GameScreen.achievements.battlesWon = in.readShort();
				GameScreen.achievements.typeZeroCount = in.readByte();
				GameScreen.achievements.typeFiveCount = in.readByte();
				GameScreen.achievements.typeTenCount = in.readByte();
				GameScreen.achievements.typeFourteenCount = in.readByte();
				GameScreen.achievements.typeSixteenCount = in.readByte();
				GameScreen.achievements.fighterDeaths = in.readByte();
				GameScreen.achievements.comboAttacks = in.readByte();
				GameScreen.achievements.itemsUsed = in.readByte();

				for (int i = 0; i < Achievements.achievementFlags.length; ++i)
					Achievements.achievementFlags[i] = in.readByte();
				for (byte i = 1; i < unlocked.length; ++i)
					unlocked[i] = in.readBoolean();

				for (byte i = 0; i < equipped.length; ++i)
				{
					byte fighterType = in.readByte();
					// A negative fighterType is an empty slot.
					if (fighterType >= 0)
					{
						equipped[i] = units[fighterType];
						// battleSlot is not part of the stream, so it is rebuilt from the slot
						// position.
						equipped[i].battleSlot = i;
					}
					else
						equipped[i] = null;
				}
			}
			catch (Exception e)
			{
				System.out.println("PlayerManager.load() error!");
				e.printStackTrace();
			}
		}
	}

	public boolean equip(int fighterType)
	{
		// Fills the first empty slot from 1 upward and marks the fighter unlocked; returns false
		// when a slot was taken and true when slots 1 and 2 are both already full.
		for (byte i = 1; i < equipped.length; ++i) // slot 0 is fixed
		if (equipped[i] == null)
		{
			equipped[i] = units[fighterType];
			unlocked[fighterType] = true;
			equipped[i].battleSlot = i;
			return false;
		}

		return true;
	}

	public void unequip(int fighterType)
	{
		// Clears only the first matching slot and also resets that fighter's unlocked flag; slot 0
		// is never emptied here.
		for (byte i = 1; i < equipped.length; ++i) // slot 0 is fixed
		if (equipped[i] != null && equipped[i].fighterType == fighterType)
		{
			equipped[i] = null;
			unlocked[fighterType] = false;
			break;
		}
	}

	public void clearAttachments()
	{
		// Every units entry must be non-null, so this only works after reset has built the roster.
		for (byte i = 0; i < units.length; ++i)
		{
			units[i].equipment[0] = null;
			units[i].equipment[1] = null;
			units[i].equipment[2] = null;
			units[i].equipment[3] = null;
		}
	}
}
