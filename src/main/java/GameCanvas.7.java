import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {

   public Player player;
   public int[] bounds = {0, 0, 208, 208};
   public byte stateFlag;
   public boolean paused;
   public boolean needsImageLoad;
   /**
    * Divides sprite depth before the depth-buffer comparison, so it must not be 0.
    */
   public byte baseSpeedD = 32;
   public byte borderWidth = 2;
   public byte clipLeft = 24;
   public byte clipTop = 60;
   public short clipRight = 152;
   public short clipBottom = 140;
   public boolean firing;
   public boolean greenTint;
   public int angleIndex;
   public int screenX;
   public int screenTop;
   public int screenHeight;
   public int screenBottom;
   public int screenDepth;
   public int projOffset;
   public int projDistance;
   public byte animState;
   public byte animFrame;
   public byte curveIndex;
   public byte curveStep;
   public byte curveEffect;
   public byte spriteCount;
   public byte blockState;
   public byte loadedImageIndex;
   public short[] maskNeg;
   /**
    * Holds one depth per two screen columns and is indexed by x >> 1.
    */
   public int[] depthBuffer;
   /**
    * Rows are 176 pixels wide, and row 0 corresponds to screen row 45.
    */
   public short[] frameBuffer;
   public short[][] partImages;
   public short[][] glowPartImages;
   public short[][] keyedImages;
   public short[] loadedImage;
   public short[][] sidePartImages;
   public int[][] cellGrid;
   public int[][] enemyData;

   /**
    * Projects every active sprite and orders them far to near, then advances the animation
    * counters. It picks facing frames and draws each sprite into frameBuffer with depth and clip
    * tests. Finally it resolves at most one shot hit and applies its damage.
    */
   public void updateSprites() {
       boolean[] seen = new boolean[spriteCount];
       int[] distances = new int[spriteCount];
       int[] sortTo = new int[spriteCount];
       int[] sortX = new int[spriteCount];
       int[] sortY = new int[spriteCount];
       int[] sortY2 = new int[spriteCount];
       int[] sortDepth = new int[spriteCount];
       int[] sortHeight = new int[spriteCount];
       for (byte i1a = 0; i1a < spriteCount; i1a++) {
           // Word 0 holds the type in bits 0-9, health in bits 10-19 and a pain flag in bit 20.
           int type = enemyData[i1a][0] & 0x3ff;
           // Unfilled sort slots stay -1 and are skipped when drawing.
           sortTo[i1a] = -1;
           // Types 0, 14, 15, 20, 30 and 35 are skipped here. The same list must match the two
           // checks below, or a sprite could be sorted without being projected.
           if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
               // The projection results are read back from fields immediately after this call.
               // Nothing may run between the call and these copies, or another sprite's values
               // would be stored.
               seen[i1a] = projectInRange(enemyData[i1a][1], enemyData[i1a][2], enemyData[i1a][3] & 0xff, spriteFrames[enemyData[i1a][4]][2]);
               distances[i1a] = enemyData[i1a][6] = projDistance;
               enemyData[i1a][5] = projOffset;
               sortX[i1a] = screenX;
               sortY[i1a] = screenTop;
               sortY2[i1a] = screenBottom;
               sortDepth[i1a] = screenDepth;
               sortHeight[i1a] = screenHeight;
           }
       }
       // order sprites far to near so nearer ones are painted last
       for (byte i1a = 0; i1a < spriteCount; i1a++) {
           int type = enemyData[i1a][0] & 0x3ff;
           if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
               int distance = distances[i1a];
               byte count = 0;
               for (byte i2 = 0; i2 < spriteCount; i2++) {
                   // A sprite's rank is the number of sprites farther away, plus those at the same
                   // distance with an index not above its own. Counting itself keeps the rank at 1
                   // or more, and the tie rule gives each sprite its own slot. For distances {50,
                   // 30, 50}, index 0 ranks 1, index 2 ranks 2 and index 1 ranks 3.
                   if (distance < distances[i2] || distance == distances[i2] && i2 <= i1a) {
                       count++;
                   }
               }
               sortTo[count - 1] = i1a;
           }
       }
       // animState flips on every call. curveIndex is 1 for two calls and 0 for two, a period of
       // 4. curveEffect is 1 for two calls and 0 for three, a period of 5.
       animState = (byte) (animState > 0 ? 0 : 1);
       animFrame++;
       if (animFrame > 3) {
           animFrame = 0;
       }
       curveIndex = (byte) (animFrame > 1 ? 0 : 1);
       curveStep++;
       if (curveStep > 4) {
           curveStep = 0;
       }
       curveEffect = (byte) (curveStep > 1 ? 0 : 1);
       // While paused, the counters keep advancing but all three frame offsets are forced to 0, so
       // sprites hold still.
       if (paused) {
           animState = 0;
           curveIndex = 0;
           curveEffect = 0;
       }
       int targetHit = -1;
       for (int i1 = 0; i1 < spriteCount; i1++) {
           int i2 = sortTo[i1];
           if (i2 > -1) {
               int type = enemyData[i2][0] & 0x3ff;
               if (type != 0 && type != 14 && type != 15 && type != 20 && type != 30 && type != 35) {
                   int hitLeft = -1;
                   int hitRight = -1;
                   if (seen[i2]) {
                       // Only types 1 and 40 pick a facing frame, and only when the low 7 bits of
                       // [10] are 0 or above 9. Type 1 uses frames 0..7 and type 40 uses 42..49.
                       if ((type == 1 || type == 40) && ((enemyData[i2][10] & 0x7f) == 0 || (enemyData[i2][10] & 0x7f) > 9)) {
                           // pick the facing frame from the relative view angle
                           switch (angleIndex - enemyData[i2][11] * 12) {
                               case -36:
                               case -35:
                               case -34:
                               case -33:
                               case -32:
                               case -31:
                               case 7:
                               case 8:
                               case 9:
                               case 10:
                               case 11:
                               case 12:
                               case 13:
                               case 14:
                               case 15:
                               case 16:
                               case 17:
                                   if (type == 1) {
                                       enemyData[i2][4] = 0 + animState;
                                       break;
                                   }
                                   enemyData[i2][4] = 42 + curveEffect;
                                   break;
                               case -30:
                               case -29:
                               case -28:
                               case -27:
                               case -26:
                               case -25:
                               case -24:
                               case -23:
                               case -22:
                               case -21:
                               case -20:
                               case -19:
                               case -18:
                               case 18:
                               case 19:
                               case 20:
                               case 21:
                               case 22:
                               case 23:
                               case 24:
                               case 25:
                               case 26:
                               case 27:
                               case 28:
                               case 29:
                               case 30:
                                   if (type == 1) {
                                       enemyData[i2][4] = 4 + curveIndex;
                                       break;
                                   }
                                   enemyData[i2][4] = 46 + curveIndex;
                                   break;
                               case -17:
                               case -16:
                               case -15:
                               case -14:
                               case -13:
                               case -12:
                               case -11:
                               case -10:
                               case -9:
                               case -8:
                               case -7:
                               case 31:
                               case 32:
                               case 33:
                               case 34:
                               case 35:
                               case 36:
                               case 37:
                               case 38:
                               case 39:
                               case 40:
                               case 41:
                                   if (type == 1) {
                                       enemyData[i2][4] = 2 + animState;
                                       break;
                                   }
                                   enemyData[i2][4] = 44 + curveEffect;
                                   break;
                               case -6:
                               case -5:
                               case -4:
                               case -3:
                               case -2:
                               case -1:
                               case 0:
                               case 1:
                               case 2:
                               case 3:
                               case 4:
                               case 5:
                               case 6:
                               case 42:
                               case 43:
                               case 44:
                               case 45:
                               case 46:
                               case 47:
                                   if (type == 1) {
                                       enemyData[i2][4] = 6 + curveIndex;
                                       break;
                                   }
                                   enemyData[i2][4] = 48 + curveIndex;
                                   break;
                               default:
                                   break;
                           }
                           if ((enemyData[i2][11] & 0x10) > 0) {
                               // Bit 0x10 of [11] overrides the facing frame: type 1 gives 8 + 0 *
                               // 42 = 8, and type 40 gives 8 + 1 * 42 = 50.
                               enemyData[i2][4] = 8 + type / 40 * 42;
                           }
                       }
                       // Positions are 8.8 fixed point. The cell row comes from [2] and the column
                       // from [1]. Bits 13-15 of the cell pick one of eight maskNeg entries.
                       int cell = cellGrid[enemyData[i2][2] >> 8][enemyData[i2][1] >> 8];
                       // Pixels are ANDed with this mask. greenTint replaces both it and the
                       // highlight mask with 65280.
                       int paletteSwap = greenTint ? 65280 : (int) maskNeg[cell >> 13 & 7];
                       int highlight = greenTint ? 65280 : -1;
                       // The pain flag set when damage is applied forces mask 65443 for one drawn
                       // frame. It is cleared only here, so a sprite that is not drawn keeps the
                       // flag until it is.
                       if ((enemyData[i2][0] & 0x100000) > 0) {
                           paletteSwap = 65443;
                           enemyData[i2][0] = enemyData[i2][0] & ~0x100000;
                       }
                       int glowColor = 45136;
                       // Types above 3 derive the glow colour from the swap mask unless greenTint
                       // is set. Otherwise the fixed value is used.
                       if (!greenTint && type > 3) {
                           glowColor = paletteSwap & 0xf666;
                       }
                       int height = sortHeight[i2];
                       int paramIndex = enemyData[i2][4];
                       short drawMode = spriteFrames[paramIndex][3];
                       // Scale is 10-bit fixed point. With a height of 60 and a frame height of
                       // 30, scale is 2048 (2.0). With a frame half-width of 12, halfWidth comes
                       // out as 24. Scale divides source offsets below, so it must stay above 0.
                       int scale = (height << 10) / spriteFrames[paramIndex][0];
                       int halfWidth = scale * spriteFrames[paramIndex][1] >>> 10;
                       int leftEdge = sortX[i2] - halfWidth;
                       int rightEdge = sortX[i2] + halfWidth;
                       int targetPos = sortY[i2];
                       int bottom = sortY2[i2];
                       if (rightEdge >= 0 && leftEdge < clipRight && targetPos <= clipBottom && bottom >= clipTop) {
                           if (type == 1 || type == 40) {
                               // [7] and [8] hold an on-screen aim point 8/9 of the height above
                               // the bottom. For example, a bottom of 120 and a height of 45 give
                               // 80. [7] is set to 0 when the sprite is unseen or off screen.
                               enemyData[i2][7] = sortX[i2];
                               enemyData[i2][8] = bottom - height * 8 / 9;
                           }
                           if (type == 16 || type == 26) {
                               // Types 16 and 26 use 7/9 of the height instead.
                               enemyData[i2][7] = sortX[i2];
                               enemyData[i2][8] = bottom - height * 7 / 9;
                           }
                           // Division happens before the shift, so the depth is truncated first.
                           // For example, 640 / 32 = 20, and 20 << 10 gives 20480. baseSpeedD must
                           // not be 0.
                           int maxDepth = sortDepth[i2] / baseSpeedD << 10;
                           // The clip bounds are converted into sprite-local rows and columns. For
                           // example, targetPos 50 with clipTop 60 gives start 10. A bottom of 150
                           // with clipBottom 140 and height 80 gives end 70.
                           int start = targetPos < clipTop ? clipTop - targetPos : 0;
                           int end = bottom > clipBottom ? height - bottom + clipBottom : height;
                           int start2 = leftEdge < clipLeft ? clipLeft - leftEdge : 0;
                           int end2 = rightEdge > clipRight ? (halfWidth << 1) - rightEdge + clipRight : halfWidth << 1;
                           // -256 marks a transparent pixel, -4081 a pixel drawn in the glow colour
                           switch (drawMode) {
                               case 0:
                                   {
                                       short paramCount = spriteFrames[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           // depthBuffer holds one entry per two screen columns. A
                                           // column is drawn only when the stored depth does not
                                           // exceed the sprite's depth.
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               // Only modes 0, 1, 7 and 8 record hitLeft and
                                               // hitRight. Sprites drawn in other modes keep -1 and
                                               // can never be hit by a shot.
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int partTop = 0;
                                               int rowStart = start;
                                               for (byte p = 0; p < paramCount; p++) {
                                                   // Word 0 packs a 5-bit image index for each part,
                                                   // with part p at bits p*5. The part word holds the
                                                   // start column in bits 0-5, the end column in 6-11,
                                                   // the height in 12-17, the row stride in 18-23 and
                                                   // the origin x in 24-29.
                                                   int image = spriteParts[paramIndex][0] >>> p * 5 & 0x1f;
                                                   int part = spriteParts[paramIndex][p + 1];
                                                   int startc = part & 0x3f;
                                                   int endc = part >>> 6 & 0x3f;
                                                   int realPixelH = part >>> 12 & 0x3f;
                                                   int realPixelD = part >>> 18 & 0x3f;
                                                   int originX = part >>> 24 & 0x3f;
                                                   // The top two bits of the part word give the step. 0
                                                   // yields -1, which reads the part mirrored about
                                                   // originX, and 1 yields +1.
                                                   int step = (part >>> 30 << 1) - 1;
                                                   // The bounds are strict, so the columns at startc
                                                   // and endc themselves are never drawn from this
                                                   // part.
                                                   if (scanX > startc && scanX < endc) {
                                                       // The loop stops once the source row reaches the
                                                       // part's height or the row reaches the clipped end.
                                                       for (int row = rowStart; (row - partTop << 10) / scale < realPixelH && row < end; row++) {
                                                           short pixel = partImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                   + (scanX - originX) * step];
                                                           if (pixel != -256) {
                                                               // Each frame-buffer row is 176 pixels wide, and
                                                               // screen row 45 maps to buffer row 0. For example,
                                                               // targetPos 50, row 3 and x 100 land at index 8 *
                                                               // 176 + 100 = 1508.
                                                               frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & paletteSwap);
                                                           }
                                                       }
                                                   }
                                                   // Parts are stacked top to bottom. The next part
                                                   // starts at the screen row where this one ends,
                                                   // scaled by the same factor.
                                                   partTop += realPixelH * scale >> 10;
                                                   rowStart = partTop;
                                               }
                                           }
                                       }
                                       break;
                                   }
                               case 1:
                                   {
                                       short paramCount = spriteFrames[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int prevPart = -1;
                                               int partTop = 0;
                                               int rowStart = start;
                                               for (byte p = 0; p < paramCount; p++) {
                                                   int image = spriteParts[paramIndex][0] >>> p * 5 & 0x1f;
                                                   // In this mode, bits 25-29 of word 0 name the part
                                                   // drawn with the highlight mask instead of
                                                   // paletteSwap. Modes 7 and 8 subtract 1 from the
                                                   // same field, so 0 there means no part is
                                                   // highlighted.
                                                   int highlightPart = spriteParts[paramIndex][0] >>> 25 & 0x1f;
                                                   int part = spriteParts[paramIndex][p + 1];
                                                   int startc = part & 0x3f;
                                                   int endc = part >>> 6 & 0x3f;
                                                   int realPixelH = part >>> 12 & 0x3f;
                                                   int realPixelD = part >>> 18 & 0x3f;
                                                   int originX = part >>> 24 & 0x3f;
                                                   int step = (part >>> 30 << 1) - 1;
                                                   if (p != highlightPart) {
                                                       if (scanX > startc && scanX < endc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = partImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + (scanX - originX) * step];
                                                               if (pixel != -256) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & paletteSwap);
                                                               }
                                                           }
                                                       }
                                                   } else if (scanX > startc && scanX < endc) {
                                                       for (int row = rowStart; (row - partTop << 10) / scale < realPixelH && row < end; row++) {
                                                           short pixel = partImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                   + (scanX - originX) * step];
                                                           if (pixel != -256) {
                                                               frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                           }
                                                       }
                                                   }
                                                   partTop += realPixelH * scale >> 10;
                                                   rowStart = partTop;
                                               }
                                           }
                                       }
                                       break;
                                   }
                               case 2:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = spriteParts[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           for (int row = start; row < end; row++) {
                                               short pixel = partImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -256) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 3:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = spriteParts[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           for (int row = start; row < end; row++) {
                                               short pixel = partImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -256) {
                                                   // Mode 3 ORs the source pixel into what is already
                                                   // in the frame buffer, then applies the highlight
                                                   // mask.
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) ((pixel
                                                           | frameBuffer[(targetPos + row - 45) * 176 + x]) & highlight);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 4:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = spriteParts[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           for (int row = start; row < end; row++) {
                                               short pixel = partImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -256) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & paletteSwap);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 5:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       // This mode uses a strict test, so a column whose stored
                                       // depth equals the sprite's depth is not drawn.
                                       if (depthBuffer[x >> 1] < maxDepth) {
                                           int layout = spriteParts[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           if (loadedImageIndex != image) {
                                               // another image is loaded; request this one and skip drawing
                                               loadedImageIndex = (byte) image;
                                               needsImageLoad = true;
                                           } else {
                                               int scanX = (col << 10) / scale;
                                               for (int row = start; row < end; row++) {
                                                   short pixel = loadedImage[imageWidth * ((row << 10) / scale) + scanX];
                                                   if (pixel != -256 && pixel != -4081) {
                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & paletteSwap);
                                                   } else if (pixel == -4081) {
                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (glowColor & 0xbffe);
                                                   }
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 6:
                                   for (int col = start2; col < end2; col++) {
                                       int x = leftEdge + col;
                                       if (depthBuffer[x >> 1] <= maxDepth) {
                                           int scanX = (col << 10) / scale;
                                           int layout = spriteParts[paramIndex][0];
                                           int image = layout & 0x3f;
                                           int imageWidth = layout >>> 6 & 0x3f;
                                           // For keyed images, the transparent value is -keyColor,
                                           // taken from bits 12 and up of word 0, instead of -256.
                                           int keyColor = layout >>> 12;
                                           for (int row = start; row < end; row++) {
                                               short pixel = keyedImages[image][imageWidth * ((row << 10) / scale) + scanX];
                                               if (pixel != -keyColor && pixel != -4081) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & paletteSwap);
                                               } else if (pixel == -4081) {
                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (glowColor & 0xbffe);
                                               }
                                           }
                                       }
                                   }
                                   break;
                               case 7:
                                   {
                                       short paramCount = spriteFrames[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int prevPart = -1;
                                               int partTop = 0;
                                               int rowStart = start;
                                               // left and right halves store their part bounds in different bits
                                               if (scanX < 10 + (spriteParts[paramIndex][0] >>> 20 & 0x1f)) {
                                                   for (byte p = 0; p < paramCount; p++) {
                                                       int image = spriteParts[paramIndex][0] >>> p * 5 & 0x1f;
                                                       int highlightPart = (spriteParts[paramIndex][0] >>> 25 & 0x1f) - 1;
                                                       int part = spriteParts[paramIndex][p + 1];
                                                       int startc = part & 0x1f;
                                                       int realPixelH = part >>> 5 & 0x3f;
                                                       int realPixelD = part >>> 11 & 0x1f;
                                                       int originX = part >>> 16 & 0x1f;
                                                       if (p != highlightPart) {
                                                           if (scanX > startc) {
                                                               for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                       && row < end; row++) {
                                                                   short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                           + scanX - originX];
                                                                   if (pixel != -256) {
                                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel
                                                                               & paletteSwap);
                                                                   }
                                                               }
                                                           }
                                                       } else if (scanX > startc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + scanX - originX];
                                                               if (pixel != -256) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                               }
                                                           }
                                                       }
                                                       partTop += realPixelH * scale >> 10;
                                                       rowStart = partTop;
                                                   }
                                               } else {
                                                   for (byte p = 0; p < paramCount; p++) {
                                                       int image = spriteParts[paramIndex][0] >>> p * 5 & 0x1f;
                                                       int highlightPart = (spriteParts[paramIndex][0] >>> 25 & 0x1f) - 1;
                                                       int part = spriteParts[paramIndex][p + 1];
                                                       // The right half takes its end column from bits
                                                       // 21-25 and its origin from bits 26-30. It reads
                                                       // originX - scanX, so the source is walked mirrored.
                                                       int endc = part >>> 21 & 0x1f;
                                                       int realPixelH = part >>> 5 & 0x3f;
                                                       int realPixelD = part >>> 11 & 0x1f;
                                                       int originX = part >>> 26 & 0x1f;
                                                       if (p != highlightPart) {
                                                           if (scanX < endc) {
                                                               for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                       && row < end; row++) {
                                                                   short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                           + originX - scanX];
                                                                   if (pixel != -256) {
                                                                       frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel
                                                                               & paletteSwap);
                                                                   }
                                                               }
                                                           }
                                                       } else if (scanX < endc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = sidePartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + originX - scanX];
                                                               if (pixel != -256) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                               }
                                                           }
                                                       }
                                                       partTop += realPixelH * scale >> 10;
                                                       rowStart = partTop;
                                                   }
                                               }
                                           }
                                       }
                                       break;
                                   }
                               case 8:
                                   {
                                       short paramCount = spriteFrames[paramIndex][4];
                                       for (int col = start2; col < end2; col++) {
                                           int x = leftEdge + col;
                                           if (depthBuffer[x >> 1] <= maxDepth) {
                                               if (hitLeft < 0) {
                                                   hitLeft = x;
                                               }
                                               hitRight = x;
                                               int scanX = (col << 10) / scale;
                                               int prevPart = -1;
                                               int partTop = 0;
                                               int rowStart = start;
                                               for (byte p = 0; p < paramCount; p++) {
                                                   int image = spriteParts[paramIndex][0] >>> p * 5 & 0x1f;
                                                   int highlightPart = (spriteParts[paramIndex][0] >>> 25 & 0x1f) - 1;
                                                   int part = spriteParts[paramIndex][p + 1];
                                                   int startc = part & 0x3f;
                                                   int endc = part >>> 6 & 0x3f;
                                                   int realPixelH = part >>> 12 & 0x3f;
                                                   int realPixelD = part >>> 18 & 0x3f;
                                                   int originX = part >>> 24 & 0x3f;
                                                   int step = (part >>> 30 << 1) - 1;
                                                   if (p != highlightPart) {
                                                       if (scanX > startc && scanX < endc) {
                                                           for (int row = rowStart; (row - partTop << 10) / scale < realPixelH
                                                                   && row < end; row++) {
                                                               short pixel = glowPartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                       + (scanX - originX) * step];
                                                               // Glow pixels (-4081) get special handling only in
                                                               // non-highlighted parts. The highlighted branch
                                                               // below draws them like any other pixel, with the
                                                               // highlight mask.
                                                               if (pixel != -256 && pixel != -4081) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & paletteSwap);
                                                               } else if (pixel == -4081) {
                                                                   frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (glowColor
                                                                           & 0xbffe);
                                                               }
                                                           }
                                                       }
                                                   } else if (scanX > startc && scanX < endc) {
                                                       for (int row = rowStart; (row - partTop << 10) / scale < realPixelH && row < end; row++) {
                                                           short pixel = glowPartImages[image][realPixelD * ((row - partTop << 10) / scale)
                                                                   + (scanX - originX) * step];
                                                           if (pixel != -256) {
                                                               frameBuffer[(targetPos + row - 45) * 176 + x] = (short) (pixel & highlight);
                                                           }
                                                       }
                                                   }
                                                   partTop += realPixelH * scale >> 10;
                                                   rowStart = partTop;
                                               }
                                           }
                                       }
                                       break;
                                   }
                               default:
                                   break;
                           }
                           // a shot hits when the sprite's drawn columns cover the crosshair band
                           if ((type == 1 || type == 16 || type == 26 || type == 19 || type == 40) && firing && hitLeft > 0) {
                               switch (blockState) {
                                   case 1:
                                       // With blockState 1, the drawn columns must overlap screen
                                       // columns 87..88.
                                       if (hitLeft < 89 && hitRight > 86) {
                                           targetHit = i2;
                                       }
                                       break;
                                   case 2:
                                       // With blockState 2, the drawn columns must overlap 82..93.
                                       if (hitLeft < 94 && hitRight > 81) {
                                           targetHit = i2;
                                       }
                                       break;
                                   case 3:
                                       // With blockState 3, the drawn columns must overlap 80..95.
                                       if (hitLeft < 96 && hitRight > 79) {
                                           targetHit = i2;
                                       }
                                       break;
                                   default:
                                       break;
                               }
                           }
                       } else {
                           enemyData[i2][7] = 0;
                       }
                   } else {
                       enemyData[i2][7] = 0;
                   }
               }
           }
       }
       // Cleared on every call, so a shot is tested against only one update.
       firing = false;
       if (targetHit != -1) {
           // Bits 10-19 of word 0 hold health, and this value is the health left after the hit.
           // blockState 1, 2 and 3 subtract 25, 50 and 100; any other value subtracts 20. For
           // example, 60 health under blockState 2 leaves 10.
           int damage = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 20;
           switch (blockState) {
               case 1:
                   damage = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 25;
                   break;
               case 2:
                   damage = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 50;
                   break;
               case 3:
                   damage = (enemyData[targetHit][0] >>> 10 & 0x3ff) - 100;
                   break;
               default:
                   break;
           }
           if (damage <= 0) {
               // Overwriting the whole word sets type 2 and clears health and the pain flag
               // together.
               enemyData[targetHit][0] = 2;
           } else {
               // store the remaining health and set the pain flag
               enemyData[targetHit][0] = enemyData[targetHit][0] & ~0xffc00 | damage << 10 | 0x100000;
           }
       }
   }
}
