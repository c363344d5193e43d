/**
 * Plain record of an item's name, description, image path, kind and flags.
 */
public class ItemData {
   public String name;
   public String description;
   public String imagePath;
   public byte kind;
   public boolean enabled;
   public boolean visible;
   public byte state;
}
