import java.util.Vector;

/**
 * Plain data holder. The constructor sets only hasBones, so every array starts null.
 */
public class Animation {

    public short[] indices;
    public short[] uvs;
    public short[] normals;
    public short[] colors;
    public int[] faceStarts;
    public int[] faceCounts;
    public int[] groupOffsets;
    public int[] groupSizes;
    public short[] boneIndices;
    public short[] boneWeights;
    short[] tangents;
    boolean hasBones;
    Vector children = new Vector();

    protected Animation(boolean hasBones) {
        this.hasBones = hasBones;
    }
}
