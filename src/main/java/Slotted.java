/**
 * Contract for what an ActorAnimator plays on: it reports where to draw and how to flip, can be
 * moved, and is marked finished when the animation ends.
 */
public interface Slotted
{
  public abstract int getDrawX();

  public abstract int getDrawY();

  public abstract byte getFlipMode();

  public abstract void moveBy(int dx, int dy);

  public abstract void markFinished();
}
