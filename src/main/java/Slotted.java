/**
 * Contract for objects that report a level, a maximum level and a type, and can be positioned and
 * reset.
 */
public interface Slotted
{
  public abstract int getLevel();

  public abstract int getMaxLevel();

  public abstract byte getType();

  public abstract void setPosition(int _x, int _y);

  public abstract void reset();
}
