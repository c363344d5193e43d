/**
 * Plays an animation on a Slotted target, which supplies flip, offsets and position.
 */
public class ActorAnimator extends Animator
{
	private Slotted target;

	public ActorAnimator(Animation data, Slotted target)
	{
		super(data);
		this.target = target;
	}

	public ActorAnimator(Slotted target)
	{
		super();
		this.target = target;
	}

	public void onStart()
	{
	}

	public void onFinish()
	{
		// The target is marked finished each time the animation reaches its last step.
		target.markFinished();
	}

	public byte getFlipMode()
	{
		return target.getFlipMode();
	}

	public int getOffsetX()
	{
		return target.getDrawX();
	}

	public int getOffsetY()
	{
		return target.getDrawY();
	}

	public void moveTo(int x, int y)
	{
		target.moveBy(x, y);
	}
}
