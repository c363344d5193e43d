/**
 * Recipe record; the constructor allocates three two-value material pairs.
 */
public class FrameInfo
{
	public short recipeId;

	public short resultItemId;

	public short materials[][];

	public String description;

	public FrameInfo() {
		materials = new short[3][2];
	}
}
