/**
 * An item's stat record; copy allocates a new instance and copyFrom assigns every field from the
 * source. The String fields hold references, which is enough because Strings cannot change, so the
 * copy can be edited without affecting the original.
 */
public class StatBlock {
	public boolean equipped;

	// 当前的物品类型
	public short typeId;
	public String label;
	public byte rarity;
	public int value;

	// 物品的数量
	public int price;
	public byte slot;
	public int attack;
	public int defense;
	public int agility;
	public byte element;
	public int hpBonus;
	public int mpBonus;
	public byte tier;
	public byte grade;
	public int strength;
	public int intellect;
	public int wisdom;
	public int luck;
	public byte ownerType;
	public byte reqClass;
	public byte weight;
	public byte count;
	public String description;

	private void copyFrom(StatBlock source) {
		// A null source leaves the fields at their defaults.
		if (source != null) {
			this.typeId = source.typeId;
			this.label = source.label;
			this.rarity = source.rarity;
			this.value = source.value;
			this.price = source.price;
			this.equipped = source.equipped;
			this.slot = source.slot;
			this.attack = source.attack;
			this.defense = source.defense;
			this.agility = source.agility;
			this.element = source.element;
			this.hpBonus = source.hpBonus;
			this.mpBonus = source.mpBonus;
			this.tier = source.tier;
			this.grade = source.grade;
			this.strength = source.strength;
			this.intellect = source.intellect;
			this.wisdom = source.wisdom;
			this.luck = source.luck;
			this.ownerType = source.ownerType;
			this.reqClass = source.reqClass;
			this.weight = source.weight;
			this.count = source.count;
			this.description = source.description;
		}
	}

	public StatBlock copy() {
		StatBlock duplicate = new StatBlock();
		duplicate.copyFrom(this);
		return duplicate;
	}
}
