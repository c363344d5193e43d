/**
 * Plays an animation on a Slotted target, which supplies flip, offsets and position.
 */
public class ActorAnimator extends AnimationPlayer2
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
		// The target is reset each time the animation reaches its last step.
		target.reset();
	}

	public byte getFlipMode()
	{
		return target.getType();
	}

	public int getOffsetX()
	{
		return target.getLevel();
	}

	public int getOffsetY()
	{
		return target.getMaxLevel();
	}

	public void moveTo(int x, int y)
	{
		target.setPosition(x, y);
	}
}
