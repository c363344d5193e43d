/**
 * Plain data holder; slots is always 3 pairs of shorts.
 */
public class CharacterData
{
  public short type;
  public short level;
  public short count;
  public short[][] slots = new short[3][2];
}
