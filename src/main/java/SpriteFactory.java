import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteFactory {
   /**
    * Reads the sheet in strict order: a short and a UTF header (both skipped), then sections that
    * each start with a count.
    */
   public static Animation loadSpriteSheet(String fileName, boolean splitCells,
           ImageSetLoader imageLoader, SpriteLoader spriteLoader) throws IOException {
      if (imageLoader != null) {
         Animation anim;
         DataInputStream dis;
         anim = new Animation(splitCells);
         dis = new DataInputStream(new String().getClass().getResourceAsStream(fileName));
         short[] animationSteps, steps, parts, frameParts, cells, firstCellOfImage;
         int[] skeletonData, animationData, faceStarts, faceCounts;
         short[] boxSizes;
         try {
            dis.readShort();
            dis.readUTF();

            // The animation count is a signed byte, so at most 127.
            short animationCount = dis.readByte();
            animationSteps = new short[animationCount * 2];
            for (int i = 0; i < animationCount; i++) {
               animationSteps[i * 2] = dis.readShort();
               animationSteps[i * 2 + 1] = dis.readShort();
            }

            short stepCount = dis.readShort();
            steps = new short[stepCount * 4];
            for (int i = 0; i < stepCount; i++) {
               steps[i * 4] = dis.readShort();
               steps[i * 4 + 1] = dis.readByte();
               steps[i * 4 + 2] = dis.readShort();
               steps[i * 4 + 3] = dis.readShort();
            }

            // Sized by a stored total. Records are 4 shorts, so partCount = length / 4. The total
            // must equal 4 × all parts read below, or the writes overflow the array.
            parts = new short[dis.readShort()];
            int partCount = parts.length / 4;

            short frameCount = dis.readShort();
            short partOffset = 0;
            frameParts = new short[frameCount * 2];
            for (int i = 0; i < frameCount; i++) {
               // Each pair holds a frame's first and last index into parts. For example, a first
               // frame with 2 parts gives (0, 7).
               frameParts[i * 2] = partOffset;

               short framePartCount = dis.readShort();
               for (int j = 0; j < framePartCount; j++) {
                  parts[partOffset++] = dis.readShort();
                  parts[partOffset++] = dis.readShort();
                  parts[partOffset++] = dis.readShort();
                  parts[partOffset++] = dis.readByte();
               }

               frameParts[i * 2 + 1] = (short) (partOffset - 1);
            }

            // cells holds 4 shorts per cell, so the stored cell count is multiplied by 4.
            cells = new short[dis.readShort() << 2];
            firstCellOfImage = new short[dis.readByte()];
            short cellOffset = 0;
            short cellCount = 0;
            for (int i = 0; i < firstCellOfImage.length; i++) {
               // Cells are numbered consecutively across images. firstCellOfImage[i] is the number
               // of image i's first cell; images of 3 and 5 cells give 0 and 3.
               firstCellOfImage[i] = cellCount;
               short imageCellCount = dis.readShort();
               Image[][] cellImages = new Image[imageCellCount][];

               for (int j = 0; j < imageCellCount; j++) {

                  cells[cellOffset++] = dis.readShort();
                  cells[cellOffset++] = dis.readShort();
                  cells[cellOffset++] = dis.readShort();
                  cells[cellOffset++] = dis.readShort();

                  if (splitCells) {
                     byte flipBits = 0;
                     for (int k = 0; k < partCount; k++) {
                        int idx = k * 4;
                        short cellId = parts[idx];
                        short partFlags = parts[idx + 3];
                        // In partFlags, bits 3–7 select the image and bit 0 set skips the entry.
                        // Bits 1–2 are ORed together and passed shifted down by one. For example,
                        // flags 22 give image 2, bits 6, and pass 3. The image number indexes
                        // firstCellOfImage, so it must be below its length.
                        byte imageId = (byte) ((partFlags & 0xF8) >> 3);

                        // cellId is a global cell number. Subtracting the image's first cell
                        // matches it to cell j.
                        if (cellId - firstCellOfImage[imageId] == j
                                && (partFlags & 0x01) == 0
                                && imageId == i) {
                           flipBits |= partFlags & 0x07;
                        }
                     }

                     cellImages[j] = imageLoader.loadImageGrid(
                             fileName, i,
                             cells[cellOffset - 4],
                             cells[cellOffset - 3],
                             cells[cellOffset - 2],
                             cells[cellOffset - 1],
                             (byte) (flipBits >> 1));
                  }

               }
               cellCount += imageCellCount;

               // With splitCells, each image adds its per-cell image array. Otherwise each image
               // gets one loadImages call with the flags ORed over all of its parts.
               if (splitCells) {
                  anim.images.addElement(cellImages);
               } else {
                  byte flipBits = 0;

                  for (int k = 0; k < partCount; k++) {
                     short partFlags = parts[k * 4 + 3];
                     byte imageId = (byte) ((partFlags & 0xF8) >> 3);

                     if ((partFlags & 0x01) == 0
                             && imageId == i) {
                        flipBits |= partFlags & 0x07;
                     }
                  }

                  anim.images.addElement(
                          imageLoader.loadImages(
                          fileName, i,
                          flipBits >> 1, spriteLoader));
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

            boxSizes = new short[dis.readShort() * 2];
            for (int i = 0; i < boxSizes.length / 2; i++) {
               boxSizes[i * 2] = dis.readShort();
               boxSizes[i * 2 + 1] = dis.readShort();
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

         anim.animationSteps = animationSteps;
         anim.steps = steps;
         anim.parts = parts;
         anim.frameParts = frameParts;
         anim.cells = cells;
         anim.firstCellOfImage = firstCellOfImage;
         anim.faceStarts = faceStarts;
         // faceCounts is stored as groupOffsets and animationData as groupSizes.
         anim.groupOffsets = faceCounts;
         anim.groupSizes = animationData;
         anim.faceCounts = skeletonData;
         anim.boxSizes = boxSizes;

         return anim;
      } else {
         // A null imageLoader is rejected before the file is opened.
         throw new IllegalArgumentException("Image Loader cannot be null");
      }
   }

}
