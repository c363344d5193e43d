import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteFactory {
   /**
    * Reads the sheet in strict order: a short and a UTF header (both skipped), then sections that
    * each start with a count.
    */
   public static Animation loadSpriteSheet(String fileName, boolean splitFrames,
           ImageSetLoader imageLoader, SpriteLoader spriteLoader) throws IOException {
      if (imageLoader != null) {
         Animation anim;
         DataInputStream dis;
         anim = new Animation(splitFrames);
         dis = new DataInputStream(new String().getClass().getResourceAsStream(fileName));
         short[] indexData, uvData, normalData, tangentData, colorData, boneWeightData;
         int[] skeletonData, animationData, faceStarts, faceCounts;
         short[] boneIndices;
         try {
            dis.readShort();
            dis.readUTF();

            // The face count is a signed byte, so at most 127.
            short numFaces = (short) dis.readByte();
            indexData = new short[numFaces * 2];
            for (int i = 0; i < numFaces; i++) {
               indexData[i * 2] = dis.readShort();
               indexData[i * 2 + 1] = dis.readShort();
            }

            short numEntries = dis.readShort();
            uvData = new short[numEntries * 4];
            for (int i = 0; i < numEntries; i++) {
               uvData[i * 4] = dis.readShort();
               uvData[i * 4 + 1] = (short) dis.readByte();
               uvData[i * 4 + 2] = dis.readShort();
               uvData[i * 4 + 3] = dis.readShort();
            }

            // Sized by a stored total. Records are 4 shorts, so count = length / 4. The total must
            // equal 4 × all vectors read below, or the writes overflow the array.
            normalData = new short[dis.readShort()];
            int count = normalData.length / 4;

            short numBoneVertexEntries = dis.readShort();
            short normalCount = 0;
            tangentData = new short[numBoneVertexEntries * 2];
            for (int i = 0; i < numBoneVertexEntries; i++) {
               // Each pair holds the first and last normalData index of a group. For example, a
               // first group with 2 vectors gives (0, 7).
               tangentData[i * 2] = normalCount;

               short vecCount = dis.readShort();
               for (int j = 0; j < vecCount; j++) {
                  normalData[normalCount++] = dis.readShort();
                  normalData[normalCount++] = dis.readShort();
                  normalData[normalCount++] = dis.readShort();
                  normalData[normalCount++] = (short) dis.readByte();
               }

               tangentData[i * 2 + 1] = (short) (normalCount - 1);
            }

            // colorData holds 4 shorts per frame, so the stored frame count is multiplied by 4.
            colorData = new short[dis.readShort() << 2];
            boneWeightData = new short[dis.readByte()];
            short colorCount = 0;
            short vertexCount = 0;
            for (int i = 0; i < boneWeightData.length; i++) {
               // Frames are numbered consecutively across groups. boneWeightData[i] is the number
               // of group i's first frame; groups of 3 and 5 frames give 0 and 3.
               boneWeightData[i] = vertexCount;
               short frameCount = dis.readShort();
               Image[][] frames = new Image[frameCount][];

               for (int j = 0; j < frameCount; j++) {

                  colorData[colorCount++] = dis.readShort();
                  colorData[colorCount++] = dis.readShort();
                  colorData[colorCount++] = dis.readShort();
                  colorData[colorCount++] = dis.readShort();

                  if (splitFrames) {
                     byte bit = 0;
                     for (int k = 0; k < count; k++) {
                        int idx = k * 4;
                        short v_id = normalData[idx];
                        short weight = normalData[idx + 3];
                        // In weight, bits 3–7 select the group and bit 0 set skips the entry. Bits
                        // 1–2 are ORed together and passed shifted down by one. For example,
                        // weight 22 gives group 2, bits 6, and passes 3. The group number indexes
                        // boneWeightData, so it must be below its length.
                        byte boneId = (byte) ((weight & 0xF8) >> 3);

                        // v_id is a global frame number. Subtracting the group's first frame
                        // matches it to frame j.
                        if (v_id - boneWeightData[boneId] == j
                                && (weight & 0x01) == 0
                                && boneId == i) {
                           bit |= weight & 0x07;
                        }
                     }

                     frames[j] = imageLoader.loadImageGrid(
                             fileName, i,
                             colorData[colorCount - 4],
                             colorData[colorCount - 3],
                             colorData[colorCount - 2],
                             colorData[colorCount - 1],
                             (byte) (bit >> 1));
                  }

               }
               vertexCount += frameCount;

               // With splitFrames, each group adds its per-frame image array. Otherwise each group
               // gets one loadImages call with the flags ORed over all of its entries.
               if (splitFrames) {
                  anim.children.addElement(frames);
               } else {
                  byte bit = 0;

                  for (int k = 0; k < count; k++) {
                     int idx = k * 4;
                     short weight = normalData[idx + 3];
                     byte boneId = (byte) ((weight & 0xF8) >> 3);

                     if ((weight & 0x01) == 0
                             && boneId == i) {
                        bit |= weight & 0x07;
                     }
                  }

                  anim.children.addElement(
                          imageLoader.loadImages(
                          fileName, i,
                          bit >> 1, spriteLoader));
               }
            }

            // Fixed-width records follow: 5, 3, 3 and 5 ints, then 2 shorts.
            short numCollisionBoxes = dis.readShort();
            faceStarts = new int[numCollisionBoxes * 5];
            for (int i = 0; i < numCollisionBoxes; i++) {
               faceStarts[i * 5] = dis.readShort();
               faceStarts[i * 5 + 1] = dis.readShort();
               faceStarts[i * 5 + 2] = dis.readShort();
               faceStarts[i * 5 + 3] = dis.readShort();
               faceStarts[i * 5 + 4] = dis.readInt();
            }

            short numBoneBoxes = dis.readShort();
            faceCounts = new int[numBoneBoxes * 3];
            for (int i = 0; i < numBoneBoxes; i++) {
               faceCounts[i * 3] = dis.readShort();
               faceCounts[i * 3 + 1] = dis.readShort();
               faceCounts[i * 3 + 2] = dis.readInt();
            }

            short animCount = dis.readShort();
            animationData = new int[animCount * 3];
            for (int i = 0; i < animCount; i++) {
               animationData[i * 3] = dis.readShort();
               animationData[i * 3 + 1] = dis.readShort();
               animationData[i * 3 + 2] = dis.readInt();
            }

            short animaLen = dis.readShort();
            skeletonData = new int[animaLen * 5];
            for (int i = 0; i < animaLen; i++) {
               skeletonData[i * 5] = dis.readShort();
               skeletonData[i * 5 + 1] = dis.readShort();
               skeletonData[i * 5 + 2] = dis.readShort();
               skeletonData[i * 5 + 3] = dis.readShort();
               skeletonData[i * 5 + 4] = dis.readInt();
            }

            boneIndices = new short[dis.readShort() * 2];
            for (int i = 0; i < boneIndices.length / 2; i++) {
               boneIndices[i * 2] = dis.readShort();
               boneIndices[i * 2 + 1] = dis.readShort();
            }

         } catch (Exception e) {
            // The stream is closed in finally and the exception is rethrown, so the caller never
            // receives a partly filled Animation.
            throw e;
         } finally {
            if (dis != null) {
               dis.close();
            }
         }

         anim.indices = indexData;
         anim.uvs = uvData;
         anim.normals = normalData;
         anim.tangents = tangentData;
         anim.colors = colorData;
         anim.boneWeights = boneWeightData;
         anim.faceStarts = faceStarts;
         // faceCounts is stored as groupOffsets and animationData as groupSizes.
         anim.groupOffsets = faceCounts;
         anim.groupSizes = animationData;
         anim.faceCounts = skeletonData;
         anim.boneIndices = boneIndices;

         return anim;
      } else {
         // A null imageLoader is rejected before the file is opened.
         throw new IllegalArgumentException("Image Loader cannot be null");
      }
   }

}
