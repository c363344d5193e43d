/**
 * Record of an index, a tile position and an attached ItemList script.
 */
public class SlotData {
   public int index;
   public int tileX;
   public int tileY;
   public ItemList script;
}
