import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Owns the five fighters, the three equipped slots and which fighters are unlocked.
 */
public class PlayerManager
{
	public Fighter[] units;
	public Fighter[] equipped;
	public boolean[] unlocked;

	private GameScreen gameState;

	public PlayerManager(GameScreen gameState)
	{
		this.gameState = gameState;
		unlocked = new boolean[5];

		units = new Fighter[5];
		equipped = new Fighter[3];
	}

	public void reset()
	{
		units = new Fighter[5];
		equipped = new Fighter[3];
		unlocked = new boolean[5];
		units[0] = new Fighter(0, 0, 0, 0, 0, GameScreen.cardView);
		units[1] = new Fighter(0, 0, 0, 0, 0, GameScreen.cardView);
		units[2] = new Fighter(0, 0, 0, 0, 0, GameScreen.cardView);
		units[3] = new Fighter(0, 0, 0, 0, 0, GameScreen.cardView);
		units[4] = new Fighter(0, 0, 0, 0, 0, GameScreen.cardView);

		units[0].setFighterType(0);
		units[1].setFighterType(1);
		units[2].setFighterType(2);
		units[3].setFighterType(3);
		units[4].setFighterType(4);

		// Slot 0 always holds fighter 0, which starts unlocked; equip and unequip never touch slot
		// 0.
		equipped[0] = units[0];
		unlocked[0] = true;
	}

	/**
	 * The write order must match load exactly; there is no version or length marker.
	 */
	public void save(DataOutputStream dos)
	{
		if (dos != null)
		{
			try
			{
				for (byte i = 0; i < units.length; ++i)
				{
					// Null units are skipped on both sides, so save and load need the same units
					// present.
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
						dos.writeShort(units[i].speed2);
						dos.writeByte(units[i].rage);
						dos.writeBoolean(units[i].hasShield);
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
						// The battle state is written once per unit, and load keeps the last value
						// read.
						dos.writeByte(GameScreen.battleUi.spareIndex);
					}
				}

				dos.writeShort(GameScreen.soundPlayer.stepCount);
				dos.writeByte(GameScreen.soundPlayer.typeZeroCount);
				dos.writeByte(GameScreen.soundPlayer.typeFiveCount);
				dos.writeByte(GameScreen.soundPlayer.typeTenCount);
				dos.writeByte(GameScreen.soundPlayer.typeFourteenCount);
				dos.writeByte(GameScreen.soundPlayer.typeSixteenCount);
				dos.writeByte(GameScreen.soundPlayer.typeTwoCount);
				dos.writeByte(GameScreen.soundPlayer.typeThreeCount);
				dos.writeByte(GameScreen.soundPlayer.typeFourCount);

				for (int i = 0; i < Achievements.achievementFlags.length; ++i)
					dos.writeByte(Achievements.achievementFlags[i]);
				// unlocked[0] is not stored; reset sets it.
				for (byte i = 1; i < unlocked.length; ++i)
					dos.writeBoolean(unlocked[i]);

				for (byte i = 0; i < equipped.length; ++i)
				{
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

	public void load(DataInputStream dos)
	{
		if (dos != null)
		{
			try
			{
				for (byte i = 0; i < units.length; ++i)
				{
					if (units[i] != null)
					{
						units[i].setPosition2(dos.readInt(), dos.readInt());
						units[i].playerIndex = dos.readByte();
						units[i].level = dos.readByte();
						units[i].currentHp = dos.readShort();
						units[i].maxHp = dos.readShort();
						units[i].currentSp = dos.readShort();
						units[i].maxSp = dos.readShort();
						units[i].levelExp = dos.readShort();
						units[i].nextLevelExp = dos.readShort();
						units[i].attack = dos.readShort();
						units[i].defense = dos.readShort();
						units[i].speed2 = dos.readShort();
						units[i].rage = dos.readByte();
						units[i].hasShield = dos.readBoolean();
						units[i].bonusAttack = dos.readByte();
						units[i].bonusPercent = dos.readByte();
						units[i].damagePercent = dos.readByte();
						units[i].maxHpBonus = dos.readShort();
						units[i].maxSpBonus = dos.readShort();
						units[i].defenseBonus = dos.readShort();
						units[i].speedBonus = dos.readShort();
						units[i].critChance = dos.readByte();
						units[i].dodgeBonus = dos.readByte();
						units[i].counterPercent = dos.readByte();
						units[i].extraHit = dos.readByte();
						units[i].guardPower = dos.readByte();
						units[i].isFrozen = dos.readBoolean();
						GameScreen.battleUi.spareIndex = dos.readByte();
					}
				}

				GameScreen.soundPlayer.stepCount = dos.readShort();
				GameScreen.soundPlayer.typeZeroCount = dos.readByte();
				GameScreen.soundPlayer.typeFiveCount = dos.readByte();
				GameScreen.soundPlayer.typeTenCount = dos.readByte();
				GameScreen.soundPlayer.typeFourteenCount = dos.readByte();
				GameScreen.soundPlayer.typeSixteenCount = dos.readByte();
				GameScreen.soundPlayer.typeTwoCount = dos.readByte();
				GameScreen.soundPlayer.typeThreeCount = dos.readByte();
				GameScreen.soundPlayer.typeFourCount = dos.readByte();

				for (int i = 0; i < Achievements.achievementFlags.length; ++i)
					Achievements.achievementFlags[i] = dos.readByte();
				for (byte i = 1; i < unlocked.length; ++i)
					unlocked[i] = dos.readBoolean();

				for (byte i = 0; i < equipped.length; ++i)
				{
					byte id = dos.readByte();
					// A negative id is an empty slot.
					if (id >= 0)
					{
						equipped[i] = units[id];
						// tier records the slot index the fighter occupies.
						equipped[i].tier = i;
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

	/**
	 * Returns false when a free slot was filled and true when all slots are taken.
	 */
	public boolean equip(int id)
	{
		for (byte i = 1; i < equipped.length; ++i) // slot 0 is fixed
		if (equipped[i] == null)
		{
			equipped[i] = units[id];
			unlocked[id] = true;
			equipped[i].tier = i;
			return false;
		}

		return true;
	}

	public void unequip(int id)
	{
		for (byte i = 1; i < equipped.length; ++i) // slot 0 is fixed
		if (equipped[i] != null && equipped[i].fighterType == id)
		{
			equipped[i] = null;
			// Unequipping also relocks the fighter.
			unlocked[id] = false;
			break;
		}
	}

	public void clearAttachments()
	{
		for (byte i = 0; i < units.length; ++i)
		{
			// Every unit must be non-null here, so call this only after reset.
			units[i].skills[0] = null;
			units[i].skills[1] = null;
			units[i].skills[2] = null;
			units[i].skills[3] = null;
		}
	}
}
