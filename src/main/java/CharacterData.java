/**
 * Holds an enemy id, money and exp values, and three two-value drop entries.
 */
public class CharacterData
{
  public short enemyId;
  public short money;
  public short exp;
  public short[][] drops = new short[3][2];
}
