public class FrameInfo
{
	public short frameWidth;

	public short frameHeight;

	public short frameOffsets[][];

	public String imageName;

	public FrameInfo() {
		// Three offset pairs, each as {x, y}.
		frameOffsets = new short[3][2];
	}
}
