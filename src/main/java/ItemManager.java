import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ItemManager
{
  public StatBlock[] itemTemplates;      // all item definitions
  public CharacterData[] dropTable;             // enemy drop data
  public FrameInfo[] formulas;          // crafting recipes
  public StatBlock[] inventory;         // player's bag
  public StatBlock[] shopItems;         // shop stock
  public StatBlock[] quickItems;        // equipment candidates for one slot category
  public boolean[] formulaDone;         // which recipes can be crafted right now
  public boolean[] formulaUnlocked;     // which recipes are available
  public int itemCount;
  public int money;
  private GameScreen game;

  private final byte[] commonRewardIds = { 1, 2, 9, 10, 17, 21, 25, 29, 32 };
  private final short[] rareRewardIds = { 134, 135, 137, 138, 139, 140, 145, 146, 147 };
  private final byte[] bonusRewardIds = { 44, 40, 41, 47, 54, 60, 64, 67, 68 };
  private final short[] treasureRewardIds = { 150, 151, 152, 155, 156, 157, 160, 161, 162, 164, 166, 167, 170, 172, 174 };

  public ItemManager(GameScreen game)
  {
    this.game = game;
    inventory = new StatBlock[100];
    quickItems = new StatBlock[4];
    money = 500;
    loadItemTemplates();
    loadFormulas();
    loadDropTable();
  }

  public void load(DataInputStream in)
  {
    if (in != null)
    {
      try
      {
        for (int i = 0; i < inventory.length; i++)
          inventory[i] = null;

        GameScreen.partyTrack.clearAttachments();
        money = in.readInt();
        short count = in.readShort();

        // Slots are filled from 0 in save order; a count above 100 or an id outside itemTemplates
        // throws and the catch leaves the bag partly loaded.
        for (int i = 0; i < count; i++)
        {
          inventory[i] = null;
          inventory[i] = itemTemplates[in.readShort()].copy();
          inventory[i].durability = in.readByte();
          inventory[i].reqLevel = in.readByte();

          // A non-negative owner index means the item was equipped; it is reattached after
          // clearAttachments() above so no stale equipment survives the load.
          if (inventory[i].reqLevel >= 0)
            assignToPlayer(inventory[i]);
        }

        // Must run after loadFormulas() has sized formulaUnlocked, which the constructor
        // guarantees.
        for (int i = 0; i < formulaUnlocked.length; i++)
          formulaUnlocked[i] = in.readBoolean();
      }
      catch (Exception e)
      {
        System.out.println("ItemManager.load() error!");
      }
    }
  }

  public void save(DataOutputStream out)
  {
    // Save layout: money as int, item count as short, then id/durability/owner per item, then one
    // boolean per recipe; load() reads the same order back.
    if (out != null)
    {
      try
      {
        out.writeInt(money);
        int total = countItems(inventory);
        out.writeShort(total);

        // Iterates only the first countItems() slots, so it relies on the bag being compacted; a
        // gap before the last item drops later items while the header count still includes them.
        for (int i = 0; i < total; i++)
        {
          if (inventory[i] != null)
          {
            out.writeShort(inventory[i].typeId);
            out.writeByte(inventory[i].durability);
            out.writeByte(inventory[i].reqLevel);
          }
        }

        for (int i = 0; i < formulaUnlocked.length; i++)
          out.writeBoolean(formulaUnlocked[i]);
      }
      catch (Exception e)
      {
        System.out.println("ItemManager.save() error!");
      }
    }
  }

  /**
   * Field order here is the record layout of a_item.bin; reordering a read shifts every later
   * field of every template.
   */
  private void readItemData2(StatBlock _item, DataInputStream stream)
  {
    if (_item != null && stream != null)
    {
      try
      {
        _item.typeId = stream.readShort();
        _item.label = stream.readUTF();
        _item.rarity = stream.readByte();
        _item.value = stream.readInt();
        _item.quantity = stream.readInt();
        _item.equipped = stream.readBoolean();
        _item.slot = stream.readByte();
        _item.attack = stream.readInt();
        _item.defense = stream.readInt();
        _item.agility = stream.readInt();
        _item.element = stream.readByte();
        _item.hpBonus = stream.readInt();
        _item.mpBonus = stream.readInt();
        _item.grade = stream.readByte();
        _item.tier = stream.readByte();
        _item.wisdom = stream.readInt();
        _item.luck = stream.readInt();
        _item.strength = stream.readInt();
        _item.intellect = stream.readInt();
        _item.reqLevel = stream.readByte();
        _item.reqClass = stream.readByte();
        _item.weight = stream.readByte();
        _item.durability = stream.readByte();
        _item.description = stream.readUTF();
      }
      catch (Exception e)
      {
        System.out.println("readItemData() error!");
      }
    }
  }

  public void loadItemTemplates()
  {
    InputStream is = getClass().getResourceAsStream("/data/a_item.bin");
    DataInputStream in = new DataInputStream(is);

    try
    {
      short count = in.readShort();
      // Template index is expected to equal the item id, since createItem, giveItem and the reward
      // tables index this array by id.
      itemTemplates = new StatBlock[(int)count];

      for (int i = 0; i < (int)count; i++)
      {
        itemTemplates[i] = new StatBlock();
        readItemData2(itemTemplates[i], in);
      }

      in.close();
      is.close();
      in = null;
      is = null;
    }
    catch (Exception e)
    {
      System.out.println("readItemFromFile() error!");
    }
  }

  public StatBlock createItem(int _id)
  {
    return itemTemplates[_id].copy();
  }

  public void loadDropTable()
  {
    InputStream is = getClass().getResourceAsStream("/data/d_item.bin");
    DataInputStream in = new DataInputStream(is);

    try
    {
      short count = in.readShort();
      dropTable = new CharacterData[(int)count];

      for (int i = 0; i < (int)count; i++)
      {
        dropTable[i] = new CharacterData();
        dropTable[i].type = in.readShort();
        dropTable[i].level = in.readShort();
        dropTable[i].count = in.readShort();

        // Each drop row holds exactly three pairs of shorts.
        for (int j = 0; j < 3; j++)
        {
          dropTable[i].slots[j][0] = in.readShort();
          dropTable[i].slots[j][1] = in.readShort();
        }
      }

      in.close();
      is.close();
      in = null;
      is = null;
    }
    catch (IOException e)
    {
      System.out.println("readDropItmeTable() error!");
    }
  }

  /**
   * Linear search; returns null when the enemy has no entry, so callers must check.
   */
  public CharacterData findDropEntry(int enemyId)
  {
    for (int i = 0; i < dropTable.length; i++)
    {
      if (dropTable[i].type == enemyId)
        return dropTable[i];
    }
    return null;
  }

  /**
   * Pages needed to show the list with _offset items per page, never fewer than 1. Example: 23
   * items at 10 per page gives 2 + 1 = 3; 0 items gives 1. _offset of 0 divides by zero.
   */
  public int pageCount(StatBlock[] _list, int _offset)
  {
    int count = countItems(_list);
    int result = count / _offset;

    if (count <= _offset)
      result = 1;
    else if (count % _offset != 0)
      result++;

    return result;
  }

  /**
   * Rarity 1 items never stack and always take their own slot. Other items stack by id using
   * durability as the count, capped at 99 per slot.
   */
  public boolean addItem(StatBlock[] _list, StatBlock _item)
  {
    if (_item != null)
    {
      byte open = findEmptySlot(_list);
      if (_item.rarity == 1)
      {
        if (open >= 0)
        {
          _list[(int)open] = _item;
          return true;
        }
        else
          return false;
      }
      else
      {
        // Only the first slot with a matching id is considered, even when a later one has room.
        for (int i = 0; i < _list.length; i++)
        {
          if (_list[i] != null && _list[i].typeId == _item.typeId)
          {
            // Overflow example: 70 held plus 40 added leaves the old slot at 99 and the new item
            // in the empty slot with 11.
            if (_item.durability + _list[i].durability <= 99)
            {
              _list[i].durability = (byte)(_list[i].durability + _item.durability);
              return true;
            }
            else if (open >= 0)
            {
              _list[(int)open] = _item;
              _list[(int)open].durability = 
                (byte)(_item.durability + _list[i].durability - 99);
              _list[i].durability = (byte)(_list[i].durability + 
                (99 - _list[i].durability));
              return true;
            }
            else
              return false;
          }
        }

        if (open >= 0)
        {
          _list[(int)open] = _item;
          return true;
        }
        else
          return false;
      }
    }
    else
      return false;
  }

  /**
   * _id is a bag slot, not an item id. A _count of 0 removes the slot outright; emptying a slot
   * also decrements itemCount and shifts later items down one.
   */
  public void removeItem(int _id, int _count)
  {
    if (inventory[_id] != null)
    {
      inventory[_id].durability = (byte)(inventory[_id].durability - _count);

      if (inventory[_id].durability < 1 || _count == 0)
      {
        inventory[_id] = null;
        itemCount--;
        compactBag();
      }
    }
  }

  /**
   * _id is a template id; the copy carries _count as its stack size. Items that do not fit are
   * silently dropped.
   */
  public void giveItem(int _id, int _count)
  {
    StatBlock item = (StatBlock)itemTemplates[_id].copy();

    if (item != null)
    {
      item.durability = (byte)_count;
      addItem(inventory, item);
      item = null;
    }
  }

  public void toggleShopItems(boolean _toggle)
  {
    if (_toggle)
    {
      int n = 0;
      // The shop holds at most 73 entries, taken in template order from rarity 2 and 3; entries
      // share the template objects rather than copies.
      shopItems = new StatBlock[73];

      for (int i = 0; i < itemTemplates.length; i++)
      {
        if ((itemTemplates[i].rarity == 2 || itemTemplates[i].rarity == 3) && n < 73)
          shopItems[n++] = itemTemplates[i];
      }
    }
    else
    {
      shopItems = null;
      System.gc();
    }
  }

  /**
   * Pays the item's quantity field per unit sold. Unlike removeItem, itemCount is not changed
   * here.
   */
  public void sellItem(int _id, int _count)
  {
    if (inventory[_id] != null)
    {
      money += inventory[_id].quantity * _count;
      inventory[_id].durability = (byte)(inventory[_id].durability - _count);
      if (inventory[_id].durability < 1)
      {
        inventory[_id] = null;
        compactBag();
      }
    }
  }

  public void useItem(int _id, Fighter[] _list, int _target)
  {
    if (inventory[_id] != null && _list != null)
    {
      // Only rarity 3 items apply effects; any other item reaching here is still consumed by
      // removeItem below.
      if (inventory[_id].rarity == 3)
      {
        int atk = 0, def = 0;
        GameScreen.soundPlayer.recordEvent(4, null);

        // The equipped flag marks a party-wide item: it walks fighters until a null entry or a
        // fighter of type 4.
        if (inventory[_id].equipped)
        {
          for (byte i = 0; i < _list.length && _list[(int)i] != null; i++)
          {
            if (_list[(int)i].fighterType == 4)
              break;

            if (_list[(int)i].currentHp > 0 && inventory[_id].strength > 0)
            {
              // Heal is a percentage of max. Example: maxHp 400 with strength 25 restores 100,
              // clamped at maxHp; dead fighters (hp 0) are skipped.
              _list[(int)i].lastDamage = _list[(int)i].maxHp * inventory[_id].strength / 100;
              _list[(int)i].currentHp += _list[(int)i].lastDamage;

              if (_list[(int)i].currentHp > _list[(int)i].maxHp)
                _list[(int)i].currentHp = _list[(int)i].maxHp;
            }

            if (_list[(int)i].currentSp > 0 && inventory[_id].intellect > 0)
            {
              _list[(int)i].lastDamage = _list[(int)i].maxSp * inventory[_id].intellect / 100;
              _list[(int)i].currentSp += _list[(int)i].lastDamage;

              if (_list[(int)i].currentSp > _list[(int)i].maxSp)
                _list[(int)i].currentSp = _list[(int)i].maxSp;
            }

            if (game.gameMode == 10)
            {
              atk = Math.abs(inventory[_id].attack);
              def = Math.abs(inventory[_id].defense);

              if (atk > 0)
                _list[(int)i].guardBonus = (short)(_list[(int)i].attack + _list[(int)i].attack * atk / 100);

              if (def > 0)
                _list[(int)i].guardCount = (short)(_list[(int)i].defense + _list[(int)i].defense * def / 100);

              _list[(int)i].skipIdle = true;

              // Only the chosen target keeps playing its idle animation; the others skip it.
              if (i == _target)
                _list[(int)i].skipIdle = false;

              _list[(int)i].setTimeout(9);
              _list[(int)i].animation2.setAnimation(5);

              if (_list[(int)i].lastDamage > 0)
                _list[(int)i].showDamage = true;
            }
          }
        }
        else
        {
          if (_list[_target].currentHp > 0 && inventory[_id].strength > 0)
          {
            _list[_target].lastDamage = _list[_target].maxHp * inventory[_id].strength / 100;
            _list[_target].currentHp += _list[_target].lastDamage;

            if (_list[_target].currentHp > _list[_target].maxHp)
              _list[_target].currentHp = _list[_target].maxHp;
          }

          if (_list[_target].currentSp > 0 && inventory[_id].intellect > 0)
          {
            _list[_target].lastDamage = _list[_target].maxSp * inventory[_id].intellect / 100;
            _list[_target].currentSp += _list[_target].lastDamage;

            if (_list[_target].currentSp > _list[_target].maxSp)
              _list[_target].currentSp = _list[_target].maxSp;
          }

          // Single-target items also add flat attack, defense and maxHp permanently to the target.
          _list[_target].attack += inventory[_id].attack;
          _list[_target].defense += inventory[_id].defense;
          _list[_target].maxHp += inventory[_id].wisdom;

          if (game.gameMode == 10)
          {
            atk = Math.abs(inventory[_id].attack);
            def = Math.abs(inventory[_id].defense);

            if (atk > 0)
              _list[_target].comboBonus = (short)(_list[_target].attack + _list[_target].attack * atk / 100);

            if (def > 0)
              _list[_target].comboBonusDamage = (short)(_list[_target].defense + _list[_target].defense * def / 100);

            _list[_target].buffTick = 0;
            _list[_target].buffLimit = inventory[_id].slot;
            _list[_target].setTimeout(9);
            _list[_target].animation2.setAnimation(5);

            if (_list[_target].lastDamage > 0)
              _list[_target].showDamage = true;
          }
        }
      }
      // Always uses up one unit, even if no stat changed.
      removeItem(_id, 1);
    }
  }

  public void loadFormulas()
  {
    InputStream is = getClass().getResourceAsStream("/data/formula.bin");
    DataInputStream in = new DataInputStream(is);

    try
    {
      short count = in.readShort();
      formulas = new FrameInfo[(int)count];
      formulaDone = new boolean[(int)count];
      formulaUnlocked = new boolean[(int)count];

      // frameWidth, minus 80, indexes formulaUnlocked; frameHeight is the result template id; each
      // frameOffsets row is a material id and the quantity it needs.
      for (int i = 0; i < (int)count; i++)
      {
        formulas[i] = new FrameInfo();
        formulas[i].frameWidth = in.readShort();
        formulas[i].frameHeight = in.readShort();

        for (int j = 0; j < 3; j++)
        {
          formulas[i].frameOffsets[j][0] = in.readShort();
          formulas[i].frameOffsets[j][1] = in.readShort();
        }

        formulas[i].imageName = in.readUTF();
      }

      in.close();
      is.close();
      in = null;
      is = null;
    }
    catch (IOException e)
    {
      System.out.println("readFormulaTable() error!");
    }
  }

  public void refreshFormulas()
  {
    boolean[] b = new boolean[3];
    byte sum = 0;
    int n = 0;

    // Recomputes from scratch, so call after any bag change that could affect materials.
    for (int i = 0; i < formulaDone.length; i++)
      formulaDone[i] = false;

    for (int i = 0; i < formulas.length; i++)
    {
      for (int j = 0; j < 3; j++)
      {
        sum = 0;

        for (int k = 0; k < inventory.length; k++)
        {
          // Equipped items (owner index not negative) never count as materials. The sum is kept in
          // a byte, so totals above 127 wrap.
          if (inventory[k] != null && inventory[k].typeId == formulas[i].frameOffsets[j][0] && 
            inventory[k].reqLevel < 0)
          {
            sum = (byte)(sum + inventory[k].durability);

            if (sum >= formulas[i].frameOffsets[j][1])
            {
              b[j] = true;
              break;
            }
          }
        }
      }

      if (b[0] && b[1] && b[2] && formulaUnlocked[formulas[i].frameWidth - 80])
        formulaDone[i] = true;

      // The flags are shared across recipes and must be reset before the next one.
      b[0] = b[1] = b[2] = false;
    }
  }

  public boolean isFormulaDone(int _id) {
    return formulaDone[_id];
  }

  /**
   * Only crafts if refreshFormulas() marked the recipe ready; the result is one unit of the
   * recipe's output template.
   */
  public void craftFormula(int _id)
  {
    if (formulaDone[_id])
    {
      formulaDone[_id] = false;

      for (int i = 0; i < 3; i++)
        consumeMaterials(_id, i, formulas[_id].frameOffsets[i][1]);

      StatBlock _item = (StatBlock)itemTemplates[formulas[_id].frameHeight].copy();

      if (_item != null)
      {
        _item.durability = 1;
        addItem(inventory, _item);
        _item = null;
      }
      refreshFormulas();
    }
  }

  /**
   * Takes _qty of the row's material, draining partial stacks and recursing for the remainder.
   * removeItem compacts the bag, so the loop index can skip the slot that moved into place.
   */
  private void consumeMaterials(int _recipe, int _row, int _qty)
  {
    int count = 0;

    for (int i = 0; i < inventory.length; i++)
    {
      if (inventory[i] != null && inventory[i].typeId == formulas[_recipe].frameOffsets[_row][0] && 
        inventory[i].reqLevel < 0)
      {
        if (inventory[i].durability >= _qty)
        {
          removeItem(i, _qty);
          break;
        }
        else
        {
          count = _qty - inventory[i].durability;
          removeItem(i, inventory[i].durability);
          consumeMaterials(_recipe, _row, count);
          break;
        }
      }
    }
  }

  /**
   * Sort 0 to 3 map to the same id ranges assignToPlayer uses for equipment slots 0 to 3. Returns
   * false when nothing matches, leaving quickItems unchanged.
   */
  public boolean setQuickItems(boolean _toggle, int _sort)
  {
    int min = 0, max = 0, count = 0;

    if (_toggle)
    {
      if (_sort == 0)
      {
        min = 0;
        max = 37;
      }
      else if (_sort == 1)
      {
        min = 38;
        max = 45;
      }
      else if (_sort == 2)
      {
        min = 46;
        max = 61;
      }
      else if (_sort == 3)
      {
        min = 62;
        max = 69;
      }

      for (int i = 0; i < inventory.length; i++)
      {
        if (inventory[i] != null && inventory[i].rarity == 1 && inventory[i].typeId >= min && 
          inventory[i].typeId <= max)
        {
          count++;
        }
      }

      if (count < 1)
        return false;

      quickItems = new StatBlock[count];
      int n = 0;

      // Stores references to bag entries, not copies, so equipping through quickItems changes the
      // bag items.
      for (int i = 0; i < inventory.length; i++)
      {
        if (inventory[i] != null && inventory[i].rarity == 1 && inventory[i].typeId >= min && 
          inventory[i].typeId <= max)
        {
          quickItems[n++] = inventory[i];
        }
      }
    }
    else
    {
      quickItems = null;
      System.gc();
    }
    return true;
  }

  /**
   * The item's id range chooses which of the owner's four slots it fills; ids above 69 are not
   * attached.
   */
  private void assignToPlayer(StatBlock _item)
  {
    if (_item != null)
    {
      if (_item.typeId >= 0 && _item.typeId <= 37)
        GameScreen.partyTrack.units[_item.reqLevel].skills[0] = _item;
      else if (_item.typeId >= 38 && _item.typeId <= 45)
        GameScreen.partyTrack.units[_item.reqLevel].skills[1] = _item;
      else if (_item.typeId >= 46 && _item.typeId <= 61)
        GameScreen.partyTrack.units[_item.reqLevel].skills[2] = _item;
      else if (_item.typeId >= 62 && _item.typeId <= 69)
        GameScreen.partyTrack.units[_item.reqLevel].skills[3] = _item;
    }
  }

  /**
   * Compat 0 to 4 match one type each; 5, 6 and 7 each accept two types; 8 accepts every type.
   */
  public boolean isCompatible(int _type, int _compat)
  {
    if (_compat == 0 && _type == 0)
      return true;

    if (_compat == 1 && _type == 1)
      return true;

    if (_compat == 2 && _type == 2)
      return true;

    if (_compat == 3 && _type == 3)
      return true;

    if (_compat == 4 && _type == 4)
      return true;

    if (_compat == 5)
    {
      if (_type == 0 || _type == 4)
        return true;
    }

    if (_compat == 6)
    {
      if (_type == 0 || _type == 2)
        return true;
    }

    if (_compat == 7)
    {
      if (_type == 1 || _type == 4)
        return true;
    }

    if (_compat == 8)
      return true;

    return false;
  }

  /**
   * Equip and unequip must be called in pairs with the same item, since unequipping subtracts
   * exactly what equipping added.
   */
  public void applyItemStats(StatBlock _eqpt, int _id, boolean _equip)
  {
    if (_eqpt != null)
    {
      if (_equip)
      {
        GameScreen.partyTrack.units[_id].attack += _eqpt.attack;
        GameScreen.partyTrack.units[_id].defense += _eqpt.defense;
        GameScreen.partyTrack.units[_id].maxHp += _eqpt.wisdom;
        GameScreen.partyTrack.units[_id].bonusAttack += _eqpt.agility;
        GameScreen.partyTrack.units[_id].bonusPercent += _eqpt.hpBonus;
        GameScreen.partyTrack.units[_id].damagePercent += _eqpt.mpBonus;
        Fighter.dodgeChances[_id][0] += _eqpt.grade;
        Fighter.dodgeChances[_id][2] += _eqpt.tier;
        GameScreen.battleUi.spareIndex += _eqpt.element;
      }
      else
      {
        GameScreen.partyTrack.units[_id].attack -= _eqpt.attack;
        GameScreen.partyTrack.units[_id].defense -= _eqpt.defense;
        GameScreen.partyTrack.units[_id].maxHp -= _eqpt.wisdom;
        GameScreen.partyTrack.units[_id].bonusAttack -= _eqpt.agility;
        GameScreen.partyTrack.units[_id].bonusPercent -= _eqpt.hpBonus;
        GameScreen.partyTrack.units[_id].damagePercent -= _eqpt.mpBonus;
        Fighter.dodgeChances[_id][0] -= _eqpt.grade;
        Fighter.dodgeChances[_id][2] -= _eqpt.tier;
        GameScreen.battleUi.spareIndex -= _eqpt.element;
      }
    }
  }

  /**
   * Returns true only when an item reward could not be added because the bag was full; experience
   * and money rewards always return false.
   */
  public boolean giveReward(int _type)
  {
    StatBlock _item = null;
    int total, index;
    total = index = 0;

    if (_type == 0)
    {
      total = GeneralUtils.randomInt(100, 600);

      for (byte i = 0; i < GameScreen.partyTrack.units.length; i++)
      {
        // Experience goes only to units with the hasShield flag set.
        if (GameScreen.partyTrack.units[(int)i].hasShield)
        {
          GameScreen.partyTrack.units[(int)i].levelExp += total;
          GameScreen.partyTrack.units[(int)i].advanceLevel(false);
        }
      }
      GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97\u7ECF\u9A8C\u503C").append(
        BitmapFont.toFullWidthNumber(total)).toString();
    }
    else if (_type == 1)
    {
      total = GeneralUtils.randomInt(200, 1600);
      money += total;
      GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97\u91D1\u94b1").append(
        BitmapFont.toFullWidthNumber(total)).toString();
    }
    else if (_type == 2)
    {
      index = GeneralUtils.randomInt(0, commonRewardIds.length - 1);
      _item = (StatBlock)itemTemplates[commonRewardIds[index]].copy();
      if (_item != null)
      {
        _item.durability = 1;

        if (!addItem(inventory, _item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(_item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(_item.durability)).toString();
      }
    }
    else if (_type == 3)
    {
      index = GeneralUtils.randomInt(0, rareRewardIds.length - 1);
      _item = (StatBlock)itemTemplates[rareRewardIds[index]].copy();
      if (_item != null)
      {
        // Rare ids from 145 upward give a single unit; lower ones give 2 to 4.
        if (rareRewardIds[index] >= 145)
          _item.durability = 1;
        else
          _item.durability = (byte)GeneralUtils.randomInt(2, 4);

        if (!addItem(inventory, _item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(_item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(_item.durability)).toString();
      }
    }
    else if (_type == 4)
    {
      index = GeneralUtils.randomInt(0, bonusRewardIds.length - 1);
      _item = (StatBlock)itemTemplates[bonusRewardIds[index]].copy();

      if (_item != null)
      {
        _item.durability = 1;

        if (!addItem(inventory, _item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(_item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(_item.durability)).toString();
      }
    }
    else if (_type == 5)
    {
      index = GeneralUtils.randomInt(0, treasureRewardIds.length - 1);
      _item = (StatBlock)itemTemplates[treasureRewardIds[index]].copy();
      if (_item != null)
      {
        _item.durability = (byte)GeneralUtils.randomInt(3, 5);

        if (!addItem(inventory, _item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(_item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(_item.durability)).toString();
      }
    }

    _item = null;

    return false;
  }

  /**
   * Always scans 100 slots, so the list must have at least 100 entries; returns -1 when full.
   */
  public byte findEmptySlot(StatBlock[] _list)
  {
    int result = -1;

    for (byte i = 0; i < 100; i++)
    {
      if (_list[(int)i] == null)
        return i;
    }
    return (byte)result;
  }

  public int countItems(StatBlock[] _list)
  {
    int count = 0;

    if (_list != null)
    {
      for (int i = 0; i < _list.length; i++)
      {
        if (_list[i] != null)
          count++;
      }
    }
    return count;
  }

  /**
   * When _keyItem is given its id is used and _itemId is ignored; returns the first matching slot
   * or -1.
   */
  public int indexOf(StatBlock _keyItem, int _itemId)
  {
    int _id = -1;

    if (inventory != null)
    {
      if (_keyItem != null)
      {
        for (int i = 0; i < 100; i++)
        {
          if (inventory[i] != null && inventory[i].typeId == _keyItem.typeId)
          {
            _id = i;
            break;
          }
        }
      }
      else
      {
        for (int i = 0; i < 100; i++)
        {
          if (inventory[i] != null && inventory[i].typeId == _itemId)
          {
            _id = i;
            break;
          }
        }
      }
    }

    return _id;
  }

  /**
   * The count is a byte, so it wraps past 127 matching slots.
   */
  public byte countByType(int _rarity)
  {
    byte count = 0;

    for (int i = 0; i < inventory.length; i++)
    {
      if (inventory[i] != null && inventory[i].rarity == _rarity)
        count++;
    }
    return count;
  }

  public byte countById(int _itemId)
  {
    byte count = 0;

    for (int i = 0; i < inventory.length; i++)
    {
      if (inventory[i] != null && inventory[i].typeId == _itemId)
        count++;
    }
    return count;
  }

  /**
   * Closes only the first gap by shifting everything after it down one; called after each single
   * removal, which keeps the bag contiguous.
   */
  public void compactBag()
  {
    if (inventory != null)
    {
      for (int i = 0; i < inventory.length; i++)
      {
        if (inventory[i] == null)
        {
          // nothing follows the first gap, so there is nothing to shift
          if (i == inventory.length - 1 || inventory[i + 1] == null)
            return;
          else
          {
            for (int j = i + 1; j < inventory.length; j++)
              inventory[j - 1] = inventory[j];
            inventory[inventory.length - 1] = null;
            break;
          }
        }
      }
      System.gc();
    }
  }
}
