/*
 * Holds the item catalogue and the player's bag, and runs stacking, selling, using, crafting,
 * rewards and saving over them. The constructor loads three binary resource tables: item
 * templates, crafting recipes and enemy drops. Bag entries are template copies placed in the
 * 100-slot inventory array, and compactBag runs after a removal empties a slot so that items stay
 * at the front. Crafting is two steps: refreshFormulas works out which recipes the unequipped
 * stock can pay for, then craftFormula spends the materials. Each item's ownerType holds the index
 * of the party unit that has it equipped, and a negative value means nobody does; load reattaches
 * equipped items to their units, and applyItemStats adds an item's stats to a unit or takes them
 * away.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ItemManager
{
  /**
   * Indexed by position; save writes an item's typeId and load uses that value as an index here,
   * so each template's position must equal its typeId.
   */
  public StatBlock[] itemTemplates;      // all item definitions
  /**
   * One entry per enemy: money, exp and three pairs of short values, searched linearly by
   * findDropEntry.
   */
  public CharacterData[] dropTable;             // enemy drop data
  /**
   * Parallel to formulaDone by index; formulaUnlocked is indexed by recipeId - 80 instead.
   */
  public FrameInfo[] formulas;          // crafting recipes
  /**
   * Fixed at 100 slots; findEmptySlot and indexOf also hard-code 100, so the size must stay in
   * step with them.
   */
  public StatBlock[] inventory;         // player's bag
  public StatBlock[] shopItems;         // shop stock
  /**
   * After setQuickItems(true, ...) it holds references into inventory, not copies; closing sets it
   * to null.
   */
  public StatBlock[] equipCandidates;        // equipment candidates for one slot category
  /**
   * Rebuilt from scratch by each refreshFormulas call, so it goes stale after any bag change until
   * the next refresh.
   */
  public boolean[] formulaDone;         // which recipes can be crafted right now
  /**
   * The only recipe state that save and load persist.
   */
  public boolean[] formulaUnlocked;     // which recipes are available
  /**
   * Within this class only removeItem changes it (a decrement); sellItem leaves it alone.
   */
  public int itemCount;
  public int money;
  private GameScreen game;

  /**
   * giveReward picks one entry from each pool by drawing an index from 0 to length - 1; in the
   * rare pool, ids 145 and above come as a single unit.
   */
  private final byte[] commonRewardIds = { 1, 2, 9, 10, 17, 21, 25, 29, 32 };
  private final short[] rareRewardIds = { 134, 135, 137, 138, 139, 140, 145, 146, 147 };
  private final byte[] bonusRewardIds = { 44, 40, 41, 47, 54, 60, 64, 67, 68 };
  private final short[] treasureRewardIds = { 150, 151, 152, 155, 156, 157, 160, 161, 162, 164, 166, 167, 170, 172, 174 };

  /**
   * Templates must load first, because every later copy reads them; loadFormulas allocates
   * formulaUnlocked, whose length decides how many booleans load reads back.
   */
  public ItemManager(GameScreen game)
  {
    this.game = game;
    inventory = new StatBlock[100];
    equipCandidates = new StatBlock[4];
    money = 500;
    loadItemTemplates();
    loadFormulas();
    loadDropTable();
  }

  /**
   * Rebuilds the bag in the order save writes it. Stats come from current template copies; the
   * stream supplies only id, count and owner. Any exception is printed and swallowed, so a bad
   * stream can leave the bag partly filled.
   */
  public void load(DataInputStream in)
  {
    if (in != null)
    {
      try
      {
        for (int i = 0; i < inventory.length; i++)
          inventory[i] = null;

        // Runs before any item is reattached through assignToPlayer in the loop below.
        GameScreen.party.clearAttachments();
        money = in.readInt();
        short count = in.readShort();

        for (int i = 0; i < count; i++)
        {
          inventory[i] = null;
          // The saved value is a typeId and is used directly as a template index.
          inventory[i] = itemTemplates[in.readShort()].copy();
          inventory[i].count = in.readByte();
          inventory[i].ownerType = in.readByte();

          // A non-negative ownerType is a party unit index, so the item is put back into that
          // unit's equipment slot.
          if (inventory[i].ownerType >= 0)
            assignToPlayer(inventory[i]);
        }

        // Reads exactly formulaUnlocked.length booleans, so the recipe count must match the one in
        // force when the data was saved.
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
    // Save layout: money as int, item count as short, then id/count/owner per item, then one
    // boolean per recipe; load() reads the same order back.
    if (out != null)
    {
      try
      {
        out.writeInt(money);
        // total counts non-null slots anywhere, but the loop writes only the first total slots;
        // the two agree because the bag is packed from index 0.
        int total = countItems(inventory);
        out.writeShort(total);

        for (int i = 0; i < total; i++)
        {
          if (inventory[i] != null)
          {
            out.writeShort(inventory[i].typeId);
            out.writeByte(inventory[i].count);
            out.writeByte(inventory[i].ownerType);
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
   * Field order must match one record of the item resource exactly. On a read error the item keeps
   * whatever fields were already filled.
   */
  private void readItemTemplate(StatBlock item, DataInputStream stream)
  {
    if (item != null && stream != null)
    {
      try
      {
        item.typeId = stream.readShort();
        item.label = stream.readUTF();
        item.rarity = stream.readByte();
        item.value = stream.readInt();
        item.price = stream.readInt();
        item.equipped = stream.readBoolean();
        item.slot = stream.readByte();
        item.attack = stream.readInt();
        item.defense = stream.readInt();
        item.agility = stream.readInt();
        item.element = stream.readByte();
        item.hpBonus = stream.readInt();
        item.mpBonus = stream.readInt();
        item.grade = stream.readByte();
        item.tier = stream.readByte();
        item.wisdom = stream.readInt();
        item.luck = stream.readInt();
        item.strength = stream.readInt();
        item.intellect = stream.readInt();
        item.ownerType = stream.readByte();
        item.reqClass = stream.readByte();
        item.weight = stream.readByte();
        item.count = stream.readByte();
        item.description = stream.readUTF();
      }
      catch (Exception e)
      {
        System.out.println("readItemData() error!");
      }
    }
  }

  /**
   * The resource holds a short record count followed by that many records in readItemTemplate's
   * layout. Any exception, including a missing resource, is printed and itemTemplates is left as
   * it was.
   */
  public void loadItemTemplates()
  {
    InputStream is = getClass().getResourceAsStream("/data/a_item.bin");
    DataInputStream in = new DataInputStream(is);

    try
    {
      short count = in.readShort();
      itemTemplates = new StatBlock[count];

      for (int i = 0; i < count; i++)
      {
        itemTemplates[i] = new StatBlock();
        readItemTemplate(itemTemplates[i], in);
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

  /**
   * Hands back template itemId's copy() rather than the template, so the caller can set count on
   * the result.
   */
  public StatBlock createItem(int itemId)
  {
    return itemTemplates[itemId].copy();
  }

  /**
   * The resource holds a short count, then per enemy: id, money, exp and three pairs of shorts.
   */
  public void loadDropTable()
  {
    InputStream is = getClass().getResourceAsStream("/data/d_item.bin");
    DataInputStream in = new DataInputStream(is);

    try
    {
      short count = in.readShort();
      dropTable = new CharacterData[count];

      for (int i = 0; i < count; i++)
      {
        dropTable[i] = new CharacterData();
        dropTable[i].enemyId = in.readShort();
        dropTable[i].money = in.readShort();
        dropTable[i].exp = in.readShort();

        for (int j = 0; j < 3; j++)
        {
          dropTable[i].drops[j][0] = in.readShort();
          dropTable[i].drops[j][1] = in.readShort();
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
   * Returns the first entry with that enemyId, or null if none matches.
   */
  public CharacterData findDropEntry(int enemyId)
  {
    for (int i = 0; i < dropTable.length; i++)
    {
      if (dropTable[i].enemyId == enemyId)
        return dropTable[i];
    }
    return null;
  }

  /**
   * Pages needed to show the list with perPage items per page, never fewer than 1. Example: 23
   * items at 10 per page gives 2 + 1 = 3; 0 items gives 1. perPage of 0 divides by zero.
   */
  public int pageCount(StatBlock[] list, int perPage)
  {
    int count = countItems(list);
    int result = count / perPage;

    if (count <= perPage)
      result = 1;
    else if (count % perPage != 0)
      result++;

    return result;
  }

  /**
   * Rarity 1 items never stack and always take their own slot. Other items stack by id using
   * count, capped at 99 per slot.
   */
  public boolean addItem(StatBlock[] list, StatBlock item)
  {
    // Only the first slot with the same typeId is tried for stacking. When that slot would pass
    // 99, the overflow moves into a new slot. Example: stack 95 plus 10 gives 105, so the new slot
    // gets 6 and the old slot is topped up to 99.
    if (item != null)
    {
      // Found before the stacking search, so both the overflow branch and the new-stack branch use
      // the same free slot.
      byte open = findEmptySlot(list);
      if (item.rarity == 1)
      {
        if (open >= 0)
        {
          list[open] = item;
          return true;
        }
        else
          return false;
      }
      else
      {
        for (int i = 0; i < list.length; i++)
        {
          if (list[i] != null && list[i].typeId == item.typeId)
          {
            if (item.count + list[i].count <= 99)
            {
              list[i].count = (byte)(list[i].count + item.count);
              return true;
            }
            else if (open >= 0)
            {
              // The caller's object goes into the bag as is, so it must not be reused after a
              // successful add.
              list[open] = item;
              list[open].count = 
                (byte)(item.count + list[i].count - 99);
              list[i].count = (byte)(list[i].count + 
                (99 - list[i].count));
              return true;
            }
            else
              return false;
          }
        }

        if (open >= 0)
        {
          list[open] = item;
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
   * slot is a bag index, not an item id. A count of 0 removes the slot outright; emptying a slot
   * also decrements itemCount and shifts later items down one.
   */
  public void removeItem(int slot, int count)
  {
    if (inventory[slot] != null)
    {
      // count is a byte, so the subtraction is narrowed back to byte range.
      inventory[slot].count = (byte)(inventory[slot].count - count);

      if (inventory[slot].count < 1 || count == 0)
      {
        inventory[slot] = null;
        itemCount--;
        compactBag();
      }
    }
  }

  /**
   * itemId is a template id; the copy carries count as its stack size. Items that do not fit are
   * silently dropped.
   */
  public void giveItem(int itemId, int count)
  {
    // count is narrowed to byte, so values above 127 wrap; for example 200 becomes -56.
    StatBlock item = itemTemplates[itemId].copy();

    if (item != null)
    {
      item.count = (byte)count;
      addItem(inventory, item);
      item = null;
    }
  }

  /**
   * Opening lists the rarity 2 and 3 templates in template order, up to 73 of them. The shop holds
   * the templates themselves, not copies.
   */
  public void setShopOpen(boolean open)
  {
    if (open)
    {
      int n = 0;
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
   * Pays the item's price field per unit sold. Unlike removeItem, itemCount is not changed
   * here.
   */
  public void sellItem(int slot, int count)
  {
    if (inventory[slot] != null)
    {
      // Example: price 30 with 3 units sold adds 90 to money.
      money += inventory[slot].price * count;
      inventory[slot].count = (byte)(inventory[slot].count - count);
      if (inventory[slot].count < 1)
      {
        inventory[slot] = null;
        compactBag();
      }
    }
  }

  /**
   * Only rarity 3 items take effect, but every use ends by taking one unit from the slot, whatever
   * the rarity. An equipped rarity 3 item affects the party; otherwise it affects only
   * fighters[target].
   */
  public void useItem(int slot, Fighter[] fighters, int target)
  {
    if (inventory[slot] != null && fighters != null)
    {
      if (inventory[slot].rarity == 3)
      {
        int attackPercent = 0, defensePercent = 0;
        GameScreen.achievements.recordEvent(4, null);

        if (inventory[slot].equipped)
        {
          // Stops at the first null fighter or at the first one with fighterType 4, so fighters
          // after either are not affected.
          for (byte i = 0; i < fighters.length && fighters[i] != null; i++)
          {
            if (fighters[i].fighterType == 4)
              break;

            // strength acts as a percent of maxHp, for example maxHp 400 with strength 25 heals
            // 100, capped at maxHp. Only fighters with currentHp above 0 are healed.
            if (fighters[i].currentHp > 0 && inventory[slot].strength > 0)
            {
              fighters[i].lastDamage = fighters[i].maxHp * inventory[slot].strength / 100;
              fighters[i].currentHp += fighters[i].lastDamage;

              if (fighters[i].currentHp > fighters[i].maxHp)
                fighters[i].currentHp = fighters[i].maxHp;
            }

            // intellect acts as a percent of maxSp, restored only when currentSp is already above
            // 0. lastDamage ends up holding the SP amount if both branches run.
            if (fighters[i].currentSp > 0 && inventory[slot].intellect > 0)
            {
              fighters[i].lastDamage = fighters[i].maxSp * inventory[slot].intellect / 100;
              fighters[i].currentSp += fighters[i].lastDamage;

              if (fighters[i].currentSp > fighters[i].maxSp)
                fighters[i].currentSp = fighters[i].maxSp;
            }

            // In game mode 10 the attack and defense fields act as percent boosts, sign ignored.
            // For example attack 80 with item attack -20 gives guardBonus 80 + 16 = 96.
            if (game.gameMode == 10)
            {
              attackPercent = Math.abs(inventory[slot].attack);
              defensePercent = Math.abs(inventory[slot].defense);

              if (attackPercent > 0)
                fighters[i].guardBonus = (short)(fighters[i].attack + fighters[i].attack * attackPercent / 100);

              if (defensePercent > 0)
                fighters[i].guardCount = (short)(fighters[i].defense + fighters[i].defense * defensePercent / 100);

              // Every affected fighter skips idle except the one at index target.
              fighters[i].skipIdle = true;

              if (i == target)
                fighters[i].skipIdle = false;

              fighters[i].setTimeout(9);
              fighters[i].battleSprite.setAnimation(5);

              if (fighters[i].lastDamage > 0)
                fighters[i].showDamage = true;
            }
          }
        }
        else
        {
          if (fighters[target].currentHp > 0 && inventory[slot].strength > 0)
          {
            fighters[target].lastDamage = fighters[target].maxHp * inventory[slot].strength / 100;
            fighters[target].currentHp += fighters[target].lastDamage;

            if (fighters[target].currentHp > fighters[target].maxHp)
              fighters[target].currentHp = fighters[target].maxHp;
          }

          if (fighters[target].currentSp > 0 && inventory[slot].intellect > 0)
          {
            fighters[target].lastDamage = fighters[target].maxSp * inventory[slot].intellect / 100;
            fighters[target].currentSp += fighters[target].lastDamage;

            if (fighters[target].currentSp > fighters[target].maxSp)
              fighters[target].currentSp = fighters[target].maxSp;
          }

          // These stat changes are applied in any game mode, unlike the percent boosts inside the
          // mode 10 branch; wisdom raises maxHp.
          fighters[target].attack += inventory[slot].attack;
          fighters[target].defense += inventory[slot].defense;
          fighters[target].maxHp += inventory[slot].wisdom;

          if (game.gameMode == 10)
          {
            attackPercent = Math.abs(inventory[slot].attack);
            defensePercent = Math.abs(inventory[slot].defense);

            if (attackPercent > 0)
              fighters[target].comboBonus = (short)(fighters[target].attack + fighters[target].attack * attackPercent / 100);

            if (defensePercent > 0)
              fighters[target].comboBonusDamage = (short)(fighters[target].defense + fighters[target].defense * defensePercent / 100);

            fighters[target].buffTick = 0;
            // The item's slot field serves as the buff's duration limit, counted from buffTick 0.
            fighters[target].buffLimit = inventory[slot].slot;
            fighters[target].setTimeout(9);
            fighters[target].battleSprite.setAnimation(5);

            if (fighters[target].lastDamage > 0)
              fighters[target].showDamage = true;
          }
        }
      }
      // If the slot empties, removeItem compacts the bag, so every later item's slot index drops
      // by one.
      removeItem(slot, 1);
    }
  }

  /**
   * The resource holds a short count, then per recipe: recipeId, result template id, three
   * material rows of two shorts each, and a UTF description. The three parallel arrays share that
   * count.
   */
  public void loadFormulas()
  {
    InputStream is = getClass().getResourceAsStream("/data/formula.bin");
    DataInputStream in = new DataInputStream(is);

    try
    {
      short count = in.readShort();
      formulas = new FrameInfo[count];
      formulaDone = new boolean[count];
      formulaUnlocked = new boolean[count];

      // recipeId, minus 80, indexes formulaUnlocked; resultItemId is the result template id; each
      // materials row is a material id and the quantity it needs.
      for (int i = 0; i < count; i++)
      {
        formulas[i] = new FrameInfo();
        formulas[i].recipeId = in.readShort();
        formulas[i].resultItemId = in.readShort();

        for (int j = 0; j < 3; j++)
        {
          formulas[i].materials[j][0] = in.readShort();
          formulas[i].materials[j][1] = in.readShort();
        }

        formulas[i].description = in.readUTF();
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

  /**
   * A row is met when the combined count of unequipped stacks with that material id reaches the
   * needed quantity. Example: need 5 with stacks of 3 and 4 gives sum 3, then 7, so the row is
   * met. A recipe is craftable only when all three rows are met and it is unlocked.
   */
  public void refreshFormulas()
  {
    boolean[] hasMaterial = new boolean[3];
    byte sum = 0;

    for (int i = 0; i < formulaDone.length; i++)
      formulaDone[i] = false;

    for (int i = 0; i < formulas.length; i++)
    {
      for (int j = 0; j < 3; j++)
      {
        sum = 0;

        for (int k = 0; k < inventory.length; k++)
        {
          if (inventory[k] != null && inventory[k].typeId == formulas[i].materials[j][0] && 
            inventory[k].ownerType < 0)
          {
            // sum is a byte, so it is narrowed on each addition.
            sum = (byte)(sum + inventory[k].count);

            if (sum >= formulas[i].materials[j][1])
            {
              hasMaterial[j] = true;
              break;
            }
          }
        }
      }

      if (hasMaterial[0] && hasMaterial[1] && hasMaterial[2] && formulaUnlocked[formulas[i].recipeId - 80])
        formulaDone[i] = true;

      // Reset so one recipe's results do not carry over to the next.
      hasMaterial[0] = hasMaterial[1] = hasMaterial[2] = false;
    }
  }

  /**
   * recipe is a position in formulas, not a recipeId.
   */
  public boolean isFormulaDone(int recipe) {
    return formulaDone[recipe];
  }

  /**
   * Runs only if the last refresh marked the recipe craftable. It spends each row's quantity, adds
   * one result item, then recomputes every recipe against the smaller bag.
   */
  public void craftFormula(int recipe)
  {
    if (formulaDone[recipe])
    {
      // Cleared first, so a repeat call before the refresh below cannot craft twice.
      formulaDone[recipe] = false;

      for (int i = 0; i < 3; i++)
        consumeMaterials(recipe, i, formulas[recipe].materials[i][1]);

      StatBlock item = itemTemplates[formulas[recipe].resultItemId].copy();

      if (item != null)
      {
        item.count = 1;
        addItem(inventory, item);
        item = null;
      }
      refreshFormulas();
    }
  }

  /**
   * Takes quantity units of the row's material, draining partial stacks and recursing for the remainder.
   * removeItem compacts the bag, so the loop index can skip the slot that moved into place.
   */
  private void consumeMaterials(int recipe, int row, int quantity)
  {
    int remaining = 0;

    for (int i = 0; i < inventory.length; i++)
    {
      if (inventory[i] != null && inventory[i].typeId == formulas[recipe].materials[row][0] && 
        inventory[i].ownerType < 0)
      {
        if (inventory[i].count >= quantity)
        {
          removeItem(i, quantity);
          break;
        }
        else
        {
          // Example: need 5 with a first matching stack of 3 gives remaining 2; that slot empties
          // and is compacted away, and the recursion scans again from slot 0 for the other 2.
          remaining = quantity - inventory[i].count;
          removeItem(i, inventory[i].count);
          consumeMaterials(recipe, row, remaining);
          break;
        }
      }
    }
  }

  /**
   * equipSlot 0 to 3 map to the same id ranges assignToPlayer uses for equipment slots 0 to 3. Returns
   * false when nothing matches, leaving equipCandidates unchanged.
   */
  public boolean setQuickItems(boolean open, int equipSlot)
  {
    // Only rarity 1 items in the slot's id range count. An equipSlot outside 0 to 3 leaves min and
    // max at 0, so only typeId 0 matches. Closing always returns true.
    int min = 0, max = 0, count = 0;

    if (open)
    {
      if (equipSlot == 0)
      {
        min = 0;
        max = 37;
      }
      else if (equipSlot == 1)
      {
        min = 38;
        max = 45;
      }
      else if (equipSlot == 2)
      {
        min = 46;
        max = 61;
      }
      else if (equipSlot == 3)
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

      // Sized to the exact number of matches counted in the first pass, so both passes must use
      // the same test.
      equipCandidates = new StatBlock[count];
      int n = 0;

      // Stores references to bag entries, not copies, so equipping through equipCandidates changes the
      // bag items.
      for (int i = 0; i < inventory.length; i++)
      {
        if (inventory[i] != null && inventory[i].rarity == 1 && inventory[i].typeId >= min && 
          inventory[i].typeId <= max)
        {
          equipCandidates[n++] = inventory[i];
        }
      }
    }
    else
    {
      equipCandidates = null;
      System.gc();
    }
    return true;
  }

  /**
   * Writes into the equipment array of the unit at index ownerType, choosing the slot by typeId
   * range; ids above 69 are attached nowhere.
   */
  private void assignToPlayer(StatBlock item)
  {
    if (item != null)
    {
      if (item.typeId >= 0 && item.typeId <= 37)
        GameScreen.party.units[item.ownerType].equipment[0] = item;
      else if (item.typeId >= 38 && item.typeId <= 45)
        GameScreen.party.units[item.ownerType].equipment[1] = item;
      else if (item.typeId >= 46 && item.typeId <= 61)
        GameScreen.party.units[item.ownerType].equipment[2] = item;
      else if (item.typeId >= 62 && item.typeId <= 69)
        GameScreen.party.units[item.ownerType].equipment[3] = item;
    }
  }

  /**
   * compat 0 to 4 match one fighter type each; 5, 6 and 7 each accept two types; 8 accepts every type.
   */
  public boolean isCompatible(int fighterType, int compat)
  {
    if (compat == 0 && fighterType == 0)
      return true;

    if (compat == 1 && fighterType == 1)
      return true;

    if (compat == 2 && fighterType == 2)
      return true;

    if (compat == 3 && fighterType == 3)
      return true;

    if (compat == 4 && fighterType == 4)
      return true;

    if (compat == 5)
    {
      if (fighterType == 0 || fighterType == 4)
        return true;
    }

    if (compat == 6)
    {
      if (fighterType == 0 || fighterType == 2)
        return true;
    }

    if (compat == 7)
    {
      if (fighterType == 1 || fighterType == 4)
        return true;
    }

    if (compat == 8)
      return true;

    return false;
  }

  /**
   * Adds the item's stats when equip is true and subtracts the same amounts when it is false, so
   * unequipping must pass the same item to undo it exactly. wisdom goes to maxHp, agility to
   * bonusAttack, hpBonus to bonusPercent, mpBonus to damagePercent, and grade and tier to
   * dodgeChances columns 0 and 2.
   */
  public void applyItemStats(StatBlock equipment, int unitIndex, boolean equip)
  {
    if (equipment != null)
    {
      if (equip)
      {
        GameScreen.party.units[unitIndex].attack += equipment.attack;
        GameScreen.party.units[unitIndex].defense += equipment.defense;
        GameScreen.party.units[unitIndex].maxHp += equipment.wisdom;
        GameScreen.party.units[unitIndex].bonusAttack += equipment.agility;
        GameScreen.party.units[unitIndex].bonusPercent += equipment.hpBonus;
        GameScreen.party.units[unitIndex].damagePercent += equipment.mpBonus;
        Fighter.dodgeChances[unitIndex][0] += equipment.grade;
        Fighter.dodgeChances[unitIndex][2] += equipment.tier;
        // freezeChance is one field on GameScreen.battle rather than a per-unit value, so every
        // equipped item's element adds to the same total.
        GameScreen.battle.freezeChance += equipment.element;
      }
      else
      {
        GameScreen.party.units[unitIndex].attack -= equipment.attack;
        GameScreen.party.units[unitIndex].defense -= equipment.defense;
        GameScreen.party.units[unitIndex].maxHp -= equipment.wisdom;
        GameScreen.party.units[unitIndex].bonusAttack -= equipment.agility;
        GameScreen.party.units[unitIndex].bonusPercent -= equipment.hpBonus;
        GameScreen.party.units[unitIndex].damagePercent -= equipment.mpBonus;
        Fighter.dodgeChances[unitIndex][0] -= equipment.grade;
        Fighter.dodgeChances[unitIndex][2] -= equipment.tier;
        GameScreen.battle.freezeChance -= equipment.element;
      }
    }
  }

  /**
   * Types 0 and 1 grant experience or money; types 2 to 5 draw an item from a pool. Returns true
   * only when a drawn item did not fit in the bag, and in that case no message is set. Otherwise,
   * including for unknown types, it returns false.
   */
  public boolean giveReward(int rewardType)
  {
    StatBlock item = null;
    int total, index;
    total = index = 0;

    if (rewardType == 0)
    {
      // The amount is drawn once and every recruited unit gets the same value.
      total = GeneralUtils.randomInt(100, 600);

      for (byte i = 0; i < GameScreen.party.units.length; i++)
      {
        // Experience goes only to units with the recruited flag set.
        if (GameScreen.party.units[i].recruited)
        {
          GameScreen.party.units[i].levelExp += total;
          GameScreen.party.units[i].advanceLevel(false);
        }
      }
      // The message is a fixed prefix followed by the amount in full-width digits.
      GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97\u7ECF\u9A8C\u503C").append(
        BitmapFont.toFullWidthNumber(total)).toString();
    }
    else if (rewardType == 1)
    {
      total = GeneralUtils.randomInt(200, 1600);
      money += total;
      GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97\u91D1\u94b1").append(
        BitmapFont.toFullWidthNumber(total)).toString();
    }
    else if (rewardType == 2)
    {
      index = GeneralUtils.randomInt(0, commonRewardIds.length - 1);
      item = itemTemplates[commonRewardIds[index]].copy();
      if (item != null)
      {
        item.count = 1;

        if (!addItem(inventory, item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(item.count)).toString();
      }
    }
    else if (rewardType == 3)
    {
      index = GeneralUtils.randomInt(0, rareRewardIds.length - 1);
      item = itemTemplates[rareRewardIds[index]].copy();
      if (item != null)
      {
        // Ids 145, 146 and 147 give one unit; the other rare ids give a count drawn from 2 to 4.
        if (rareRewardIds[index] >= 145)
          item.count = 1;
        else
          item.count = (byte)GeneralUtils.randomInt(2, 4);

        if (!addItem(inventory, item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(item.count)).toString();
      }
    }
    else if (rewardType == 4)
    {
      index = GeneralUtils.randomInt(0, bonusRewardIds.length - 1);
      item = itemTemplates[bonusRewardIds[index]].copy();

      if (item != null)
      {
        item.count = 1;

        if (!addItem(inventory, item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(item.count)).toString();
      }
    }
    else if (rewardType == 5)
    {
      index = GeneralUtils.randomInt(0, treasureRewardIds.length - 1);
      item = itemTemplates[treasureRewardIds[index]].copy();
      if (item != null)
      {
        // Treasure rewards come as a stack with a count drawn from 3 to 5.
        item.count = (byte)GeneralUtils.randomInt(3, 5);

        if (!addItem(inventory, item))
          return true;

        GameScreen.menuController.message = (new StringBuffer()).append("\u83B7\u5F97").append(item.label).append(
          "\uFF58").append(BitmapFont.toFullWidthNumber(item.count)).toString();
      }
    }

    item = null;

    return false;
  }

  /**
   * Scans indexes 0 to 99 whatever the list's length and returns the first null index as a byte,
   * or -1 if all 100 are filled.
   */
  public byte findEmptySlot(StatBlock[] list)
  {
    int result = -1;

    for (byte i = 0; i < 100; i++)
    {
      if (list[i] == null)
        return i;
    }
    return (byte)result;
  }

  /**
   * A null list gives 0; null entries are skipped wherever they sit.
   */
  public int countItems(StatBlock[] list)
  {
    int count = 0;

    if (list != null)
    {
      for (int i = 0; i < list.length; i++)
      {
        if (list[i] != null)
          count++;
      }
    }
    return count;
  }

  /**
   * When keyItem is given its id is used and itemId is ignored; returns the first matching slot
   * or -1.
   */
  public int indexOf(StatBlock keyItem, int itemId)
  {
    int slot = -1;

    if (inventory != null)
    {
      if (keyItem != null)
      {
        for (int i = 0; i < 100; i++)
        {
          if (inventory[i] != null && inventory[i].typeId == keyItem.typeId)
          {
            slot = i;
            break;
          }
        }
      }
      else
      {
        for (int i = 0; i < 100; i++)
        {
          if (inventory[i] != null && inventory[i].typeId == itemId)
          {
            slot = i;
            break;
          }
        }
      }
    }

    return slot;
  }

  /**
   * Counts slots, not units, so one stack of 40 counts as 1.
   */
  public byte countByRarity(int rarity)
  {
    byte count = 0;

    for (int i = 0; i < inventory.length; i++)
    {
      if (inventory[i] != null && inventory[i].rarity == rarity)
        count++;
    }
    return count;
  }

  /**
   * Counts matching slots, not units; two stacks of 50 give 2.
   */
  public byte countById(int itemId)
  {
    byte count = 0;

    for (int i = 0; i < inventory.length; i++)
    {
      if (inventory[i] != null && inventory[i].typeId == itemId)
        count++;
    }
    return count;
  }

  /**
   * Shifts everything after the first gap down by one and clears the last slot, so each call
   * closes exactly one gap. Example: A, null, B, C becomes A, B, C, null.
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
