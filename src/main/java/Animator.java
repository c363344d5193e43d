import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Steps through the frames of an Animation, moving and painting the owner through the abstract
 * hooks.
 */
public abstract class Animator
{
	/**animation's data*/
	private Animation data;
	/**current index of the frame*/
	private int frameIndex;
	/**current index of the step*/
	private int stepIndex;
	/**the count of all steps*/
	private int stepCount;
	/**step to jump back to after the last step*/
	private int loopStart;
	/**ticks spent on the current step, reset on every step change*/
	private int elapsed;

	/**current visible parts*/
	private int frameBase;
	/**result array*/
	private int[] partBuffer = new int[4];

	/**
	 * Parts whose type equals this value are clip parts, looked up by getPartBounds.
	 */
	private final byte flipMask = 0x0f;
	/**
	 * Set when the last step ends; the next update re-enters the step at loopStart and applies its
	 * movement before counting time.
	 */
	private boolean needsRestart;

	public Animator()
	{
		needsRestart = false;
	}

	public Animator(Animation data)
	{
		needsRestart = false;
		this.data = data;
	}

	public void setData(Animation data)
	{
		this.data = data;
	}

	public void clearData()
	{
		data = null;
	}

	/**
	 * data must be set and index below getFrameCount(), or the array reads throw.
	 */
	public void setFrame(int index)
	{
		frameIndex = index;
		// Doubled because animationSteps holds two entries per frame.
		index <<= 1;
		// animationSteps holds an inclusive first/last step pair per frame, so a range of 3 to 5
		// gives 3 steps.
		stepCount = data.animationSteps[index + 1] - data.animationSteps[index];
		++stepCount;

		// reset other time-dependent variables
		setStep(0);
		// setStep must run before onStart so the hook sees step 0 with elapsed reset.
		onStart();
	}

	public int getFrame()
	{
		return frameIndex;
	}

	public int getStepCount()
	{
		return stepCount;
	}

	public int getStepIndex()
	{
		return stepIndex;
	}

	public void setStep(int index)
	{
		stepIndex = index;
		elapsed = 0;
		// steps has four entries per step; the first gives the index into frameParts used for
		// painting.
		frameBase = (data.animationSteps[frameIndex << 1] + stepIndex) << 2;
		// frameBase first holds the offset of the step's four entries, then the frameParts index
		// read from the first of them.
		frameBase = data.steps[frameBase];
	}

	public void setLoopStart(int loopStartIndex)
	{
		loopStart = loopStartIndex;
	}

	public int getFrameCount()
	{
		// Two entries per frame, so a table of 10 entries gives 5 frames.
		return data.animationSteps.length >>> 1;
	}

	/**
	 * Returns x, y, width, height of the clip part with the given ordinal, or null; the returned
	 * array is reused by every call.
	 */
	public int[] getPartBounds(int number)
	{
		// Starts at -1 so the first clip part found counts as 0.
		int clipIndex = -1;

		// frameParts holds a start and end pair into parts. Each part takes four ints: cell index,
		// x, y and type.
		int ptr = data.frameParts[frameBase << 1];
		int end = data.frameParts[(frameBase << 1) + 1];
		while (ptr < end)
		{
			int part = data.parts[ptr++];
			int x = data.parts[ptr++];
			int y = data.parts[ptr++];
			byte type = (byte) data.parts[ptr++];

			// check for clip part
			if (type == flipMask)
			{
				// Only clip parts are counted, so number 0 is the first clip part, not the first
				// part.
				if (++clipIndex == number)
				{
					// found clip part
					int indexBase = part << 1;
					partBuffer[2] = data.boxSizes[indexBase + 0];
					partBuffer[3] = data.boxSizes[indexBase + 1];

					byte flipMode = getFlipMode();
					if (flipMode == 1)
					{
						// Mirroring horizontally flips the rectangle around x = 0, so a part at 4
						// with width 10 lands at -14.
						x = -x - partBuffer[2];
					}
					else if (flipMode == 2)
					{
						y = -y - partBuffer[3];
					}
					partBuffer[0] = x;
					partBuffer[1] = y;

					return partBuffer;
				}
			}
		}

		// could not find the requested clip part
		return null;
	}

	/**
	 * Called once per tick. The end of the last step takes one tick, and the restart with its
	 * movement happens on the next.
	 */
	public void update()
	{
		int stepOffset = 0, x, y;

		// Set at the end of the last step; on the next tick playback resumes at loopStart and the
		// owner is moved again.
		if (needsRestart)
		{
			needsRestart = false;

			// restart last step
			setStep(stepIndex);
			stepOffset = (data.animationSteps[frameIndex << 1] + stepIndex) << 2; // * 4
			x = data.steps[stepOffset + 2];
			y = data.steps[stepOffset + 3];

			// Flip mode 1 negates only x and mode 2 only y. Any other mode moves unchanged.
			moveTo((getFlipMode() == 1 ? -x : x), (getFlipMode() == 2 ? -y : y));
		}

		stepOffset = (data.animationSteps[frameIndex << 1] + stepIndex) << 2; // * 4
		// The second entry of a step is its hold time; the step lasts that many plus one ticks.
		if (elapsed < data.steps[stepOffset + 1])
		{
			++elapsed;
			return;
		}

		// Go to next frame
		if (stepIndex >= stepCount - 1)
		{
			// end of the animation
			onFinish();

			// restart from the loop start on the next update
			needsRestart = true;
			// Only the index changes here; frameBase is refreshed by setStep on the next update.
			stepIndex = loopStart;
			return;
		}

		// go to next step
		setStep(stepIndex + 1);
		stepOffset = (data.animationSteps[frameIndex << 1] + stepIndex) << 2; // * 4
		// The third and fourth entries are the per-step movement, negated on the mirrored axis.
		x = data.steps[stepOffset + 2];
		y = data.steps[stepOffset + 3];
		moveTo((getFlipMode() == 1 ? -x : x), (getFlipMode() == 2 ? -y : y));
		// The tick that enters a step already counts toward its hold time.
		++elapsed;
	}

	/**
	 * paint current step of animation
	 * 
	 * @param g
	 *            Graphics instance to use
	 */
	public void paint(Graphics g)
	{
		// The clip is read once, before any part narrows it.
		int ptr = data.frameParts[frameBase << 1];
		int end = data.frameParts[(frameBase << 1) + 1];

		// paint parts
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		while (ptr < end)
		{
			int part = data.parts[ptr++];
			paintPart(g, data.parts[ptr++], data.parts[ptr++], part, (byte) data.parts[ptr++]);
			// The clip is restored after each part because paintPartFlipped narrows it.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	protected void paintPart(Graphics g, int x, int y, int index, byte attributes)
	{
		int flip;

		// if paint flag is set stay invisible
		if ((attributes & 1) != 0)
		{
			// Bit 0 hides the part, bits 1 and 2 hold its flip, the upper five bits its bank.
			return;
		}

		// extract bank from entry
		byte bank = (byte) ((attributes & 0xf8) >> 3);

		// get transformation to be applied to imageBank elements
		flip = attributes & 0x07;
		// Dropping bit 0 leaves the flip. For example, attributes 0x0C give bank 1 and flip 2.
		flip >>= 1;

		paintPartFlipped(g, x, y, bank, index, (byte) flip);
	}

	protected void paintPartFlipped(Graphics g, int x, int y, byte bank, int index, byte flip)
	{
		// get offset, width and height
		int offset = (index << 2);
		// cells holds four shorts per cell: source x, source y, width, height.
		int sx = data.cells[offset++];
		int sy = data.cells[offset++];
		final short w = data.cells[offset++];
		final short h = data.cells[offset++];

		// Compute final flip to apply. This is done by adding the modifiers
		// from the actual animation (depending on mirroring orientation) to the
		// base flip passed by the step.
		byte flipMode = getFlipMode();
		// Equal flips cancel out; one flip on top of none adds up; H plus V is not supported and
		// the part is skipped.
		if (flip == flipMode)
		{
			flip = 0;
		}
		else if (flip == 0 || flipMode == 0)
		{
			flip += flipMode;
		}
		else
		{
			System.out
					.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
			return;
		}

		// mirror drawing if needed
		if (flipMode == 1)
		{
			// Mirrors the destination the same way getPartBounds mirrors clip parts, so both stay
			// aligned.
			x = -x - w;
		}
		else if (flipMode == 2)
		{
			y = -y - h;
		}

		// draw part from correct image bank
		if (data.splitCells)
			g.drawImage(((Image[]) ((Image[][]) data.images.elementAt(bank))[index - data.firstCellOfImage[bank]])[flip], x + getOffsetX(), y + getOffsetY(), Graphics.TOP | Graphics.LEFT);
		else
		{
			// retrieve the flipped variants of the source image
			Image[] images = (Image[]) data.images.elementAt(bank);

			// adjust sx, sy according to flip modes
			if (flip == 1)
			{
				// The flipped image variant is mirrored, so the source rectangle is measured from
				// the other edge.
				sx = images[0].getWidth() - w - sx;
			}
			else if (flip == 2)
			{
				sy = images[0].getHeight() - h - sy;
			}

			// define clip region
			x += getOffsetX();
			y += getOffsetY();
			// clipRect intersects with the current clip, which paint restores after every part.
			g.clipRect(x, y, w, h);

			// draw source image offset so that requested
			// part is at destination point
			g.drawImage(images[flip], x - sx, y - sy, Graphics.TOP | Graphics.LEFT);

		}
	}

	protected abstract int getOffsetX();

	protected abstract void moveTo(int x, int y);

	protected abstract void onStart();

	protected abstract void onFinish();

	protected abstract byte getFlipMode();

	protected abstract int getOffsetY();
}
