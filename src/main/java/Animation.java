import java.util.Vector;

/**
 * Plain data holder. The constructor sets only splitCells, so every array starts null.
 */
public class Animation {

    public short[] animationSteps;
    public short[] steps;
    public short[] parts;
    public short[] cells;
    public int[] faceStarts;
    public int[] faceCounts;
    public int[] groupOffsets;
    public int[] groupSizes;
    public short[] boxSizes;
    public short[] firstCellOfImage;
    short[] frameParts;
    boolean splitCells;
    Vector images = new Vector();

    protected Animation(boolean splitCells) {
        this.splitCells = splitCells;
    }
}
