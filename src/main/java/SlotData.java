/**
 * One slot record: its position, level and count, plus the associated npc list.
 */
public class SlotData {
   public int index;
   public int level;
   public int count;
   public ItemList npcInfo;
}
