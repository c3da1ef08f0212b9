import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

/**
 * Renders by sampling cellGrid along screen rows into a 176-pixel-wide frame buffer of 16-bit
 * colours. Each row is mirrored about the boundary between rows 54 and 55.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public Player player;
    public byte currentTrack = -2;

    public byte baseSpeedB = 76;
    public byte baseSpeedD = 32;
    public byte gridSize = 39;
    public byte cellPad = 4;
    public byte pieceSpan = 25;
    public byte borderWidth = 2;
    public short clipRight = 152;
    public boolean collected;
    public boolean alternateLayout;
    public int angleIndex, playerX, playerY;
    public int firstIndex, cellValue;
    public byte lastAction, actionCount;
    public short[] maskNeg;
    public byte[] cellRows, cellCols, lpcCoefs;
    public short[] frameBuffer;
    public short[][] bTiles;
    public int[][] cellGrid;

    /**
     * Fills frameBuffer and leaves two per-frame results. cellRows and cellCols slots
     * 0..lastAction-1 hold the hit cells, and lpcCoefs slots 0..actionCount-1 hold the distinct
     * obstacle values. When frameBuffer is null it returns before resetting anything. It needs
     * cellRows and cellCols of length at least clipRight + 4, at least 8 entries in maskNeg and at
     * least 1024 entries in each bTiles tile.
     */
    private void renderFrame() {
        if (frameBuffer == null) return;
        int[] divA, divB;
        if (alternateLayout) {
            divA = new int[]{0, 0,  117333,  87296,  69274,  57259,  48677,  42240,  37234,  33229,  29952,  27221,  24911,  22930,  21214,  19712,  18387,  17209,  16155,  15206,  14348,  13568,  12856,  12203,  11602,  11047,  10534,  10057,   9613,   9199,   8811,   8448,   8107,   7785,   7483,   7196,   6926,   6669,   6426,   6195,   5975,   5766,   5567,   5376,   5194,   5020,   4853,   4693,   4540,   4393,   4252,   4116,   3985,   3859,   3738,   2485,   1280,     22};
            divB = new int[]{0, 0,   43691,   32768,   26214,   21845,   18725,   16384,   14564,   13107,   11916,   10923,   10082,    9362,    8738,    8192,    7710,    7282,    6899,    6554,    6242,    5958,    5699,    5461,    5243,    5041,    4855,    4681,    4520,    4369,    4228,    4096,    3972,    3855,    3745,    3641,    3542,    3449,    3361,    3277,    3197,    3121,    3048,    2979,    2913,    2849,    2789,    2731,    2675,    2621,    2570,    2521,    2473,    2427,    2383,    1928,    1489,    1032};
        } else {
            divA = new int[]{0, 0,  85333,  63488,  50381,  41643,  35401,  30720,  27079,  24166,  21783,  19797,  18117,  16677,  15428,  14336,  13372,  12516,  11749,  11059,  10435,   9868,   9350,   8875,   8438,   8034,   7661,   7314,   6991,   6690,   6408,   6144,   5896,   5662,   5442,   5234,   5037,   4851,   4674,   4506,   3195,   2048,   1000};
            divB = new int[]{0, 0,  43691,  32768,  26214,  21845,  18725,  16384,  14564,  13107,  11916,  10923,  10082,   9362,   8738,   8192,   7710,   7282,   6899,   6554,   6242,   5958,   5699,   5461,   5243,   5041,   4855,   4681,   4520,   4369,   4228,   4096,   3972,   3855,   3745,   3641,   3542,   3449,   3361,   3277,   2621,   2048,   1524};
        }
        // Positions carry 18 fraction bits per cell, since >> 18 gives the cell, so playerX is in
        // 1/256-cell units: 256 << 10 is exactly 1 << 18, one cell.
        int playerXAdjusted = playerX << 10;
        int playerYAdjusted = playerY << 10;
        // Slots are screen columns. Slots clipRight + 1 and clipRight + 3 are extra odd slots for
        // the side probes, hence the +4 length (156 for 152).
        byte[] discoveredObstacles = new byte[clipRight + 4];
        int sampleOffset, dirStartX, dirStartY;
        int currentX, currentY;
        int obstacleOffset, obstacleX, obstacleY;
        // Both arrays carry over between frames, so every slot must start at -1, meaning nothing
        // recorded.
        for (int j = 0; j < clipRight + 4; j++) {
            cellRows[j] = -1;
            discoveredObstacles[j] = -1;
        }
        // probe the two side points of the rows just beyond the view range
        for (int i = gridSize + 3; i > gridSize; i--) {
            // Runs for i = 42, 41, 40. The normal tables have 43 entries, so gridSize + 3 may not
            // exceed 42.
            dirStartX = playerXAdjusted + ((divA[i] * sineTable[angleIndex]) >> 4);
            dirStartY = playerYAdjusted - ((divA[i] * cosineTable[angleIndex]) >> 4);
            // The sideways step is scaled by baseSpeedB, so the probes sit 76 steps either side of
            // the row centre, beyond the -31..+32 steps the row loop covers.
            sampleOffset = (divB[i] * sineTable[angleIndex] * baseSpeedB) >> 9;
            obstacleOffset = (divB[i] * cosineTable[angleIndex] * baseSpeedB) >> 9;
            currentX = dirStartX;
            currentY = dirStartY;
            obstacleX = currentX + obstacleOffset;
            obstacleY = currentY + sampleOffset;
            // Only the first probe that meets a bit-128 cell counts. Until then each probe row
            // overwrites the bit-256 value.
            if (cellRows[clipRight + 1] == -1) {//-1 = no hit yet
                cellValue = cellGrid[obstacleY >> 18][obstacleX >> 18];
                if ((cellValue & 128) > 0) {
                    cellRows[clipRight + 1] = (byte) (obstacleY >> 18);
                    cellCols[clipRight + 1] = (byte) (obstacleX >> 18);
                } else if ((cellValue & 256) > 0) {
                    // (cellValue << 11) >>> 27 is bits 16..20, a value of 0..31; 0x50000 gives 5.
                    discoveredObstacles[clipRight + 1] = (byte) ((cellValue << 11) >>> 27);
                }
            }
            obstacleX = currentX - obstacleOffset;
            obstacleY = currentY - sampleOffset;
            if (cellRows[clipRight + 3] == -1) {
                cellValue = cellGrid[obstacleY >> 18][obstacleX >> 18];
                if ((cellValue & 128) > 0) {
                    cellRows[clipRight + 3] = (byte) (obstacleY >> 18);
                    cellCols[clipRight + 3] = (byte) (obstacleX >> 18);
                } else if ((cellValue & 256) > 0) {
                    discoveredObstacles[clipRight + 3] = (byte) ((cellValue << 11) >>> 27);
                }
            }
        }

        // Walks from the bottom row on screen (55 + 39 = 94) up to row 60. A column that has
        // recorded a hit is skipped in every later, higher row.
        for (int currentStep = gridSize; currentStep > cellPad; currentStep--) {
            dirStartX = playerXAdjusted + ((divA[currentStep] * sineTable[angleIndex]) >> 4);
            dirStartY = playerYAdjusted - ((divA[currentStep] * cosineTable[angleIndex]) >> 4);
            sampleOffset = (divB[currentStep] * sineTable[angleIndex]) >> 9;
            obstacleOffset = (divB[currentStep] * cosineTable[angleIndex]) >> 9;
            // Backs up baseSpeedD steps so the 64 samples (columns 25..151 in steps of 2) cover
            // -31 to +32 steps around the row centre.
            currentX = dirStartX - (obstacleOffset * baseSpeedD);
            currentY = dirStartY - (sampleOffset * baseSpeedD);
            // 9680 is 55 * 176, so step 39 writes row 94 (offset 16544) and mirror row 54 - 39 =
            // 15 (offset 2640).
            int rowOffset = (currentStep * 176) + 9680;//screen offset start precalc
            int mirrorRowOffset = (54 - currentStep) * 176;
            // Each sample fills two adjacent columns, screenPixelOffset - 1 and screenPixelOffset,
            // so stepping by 2 still covers columns 24..151.
            int rowOffsetPrev = rowOffset - 1;
            int mirrorRowOffsetPrev = mirrorRowOffset - 1;
            short frameColor;
            for (int screenPixelOffset = pieceSpan; screenPixelOffset < clipRight; screenPixelOffset += 2) {//only check every 2nd horizontal pixel
                currentX += obstacleOffset;
                currentY += sampleOffset;
                // Once a column has a hit, its cell is kept and no further pixels are drawn in
                // that column.
                if (cellRows[screenPixelOffset] == -1) {
                    cellValue = cellGrid[currentY >> 18][currentX >> 18];
                    // color mask applied to the texels of this cell
                    int finalDirX = collected ? 0xff00 : maskNeg[(cellValue << 16) >>> 29];
                    // low 9 bits pick the pair of textures; unknown values mark a hit cell
                    switch (cellValue & 511) {
                        case 0:
                            // (v << 14) >>> 27 takes bits 13..17, the top 5 fraction bits, giving
                            // texel 0..31 in a 32x32 tile, with the row from Y and the column from
                            // X. The mirror row takes the first tile, the lower row the second.
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[5][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 1:
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[3][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 2:
                            frameColor = (short) (bTiles[4][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[3][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 3:
                            frameColor = (short) (bTiles[7][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[5][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 8:
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[0][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 10:
                            frameColor = (short) (bTiles[2][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[2][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 124:
                            // X and Y swap roles here, so the tile is drawn transposed compared
                            // with case 125.
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 125:
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            break;
                        case 378:
                            frameColor = (short) (bTiles[6][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[5][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            // Bit-256 cells record their value. The odd slot keeps the first one
                            // seen in the column, and the even slot beside it takes each later
                            // one.
                            if (discoveredObstacles[screenPixelOffset] == -1) {
                                discoveredObstacles[screenPixelOffset] = (byte) ((cellValue << 11) >>> 27);
                            }
                            discoveredObstacles[screenPixelOffset + 1] = (byte) ((cellValue << 11) >>> 27);
                            break;
                        case 380:
                        case 382:
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentX << 14) >>> 27) * 32 + ((currentY << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            if (discoveredObstacles[screenPixelOffset] == -1) {
                                discoveredObstacles[screenPixelOffset] = (byte) ((cellValue << 11) >>> 27);
                            }
                            discoveredObstacles[screenPixelOffset + 1] = (byte) ((cellValue << 11) >>> 27);
                            break;
                        case 381:
                        case 383:
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[mirrorRowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[mirrorRowOffset + screenPixelOffset] = frameColor;
                            frameColor = (short) (bTiles[1][((currentY << 14) >>> 27) * 32 + ((currentX << 14) >>> 27)] & finalDirX);
                            frameBuffer[rowOffsetPrev + screenPixelOffset] = frameColor;
                            frameBuffer[rowOffset + screenPixelOffset] = frameColor;
                            if (discoveredObstacles[screenPixelOffset] == -1) {
                                discoveredObstacles[screenPixelOffset] = (byte) ((cellValue << 11) >>> 27);
                            }
                            discoveredObstacles[screenPixelOffset + 1] = (byte) ((cellValue << 11) >>> 27);
                            break;
                        // Any value not listed is a hit, including every value with bit 128 set.
                        // Its cell is recorded and the column closes.
                        default:
                            cellRows[screenPixelOffset] = (byte) (currentY >> 18);
                            cellCols[screenPixelOffset] = (byte) (currentX >> 18);
                            break;
                    }
                }
            }
        }
        lastAction = 0;
        // At least one odd slot must hold a hit, because this loop has no bound of its own.
        // cellRows never gets a value other than -1 in an even slot, so only odd slots are
        // scanned.
        for (firstIndex = 1; cellRows[firstIndex] < 0; firstIndex += 2) {
        }//find 1st valid entry on an odd index
        // Saved first because, when firstIndex is 1, the compaction below overwrites slot 1.
        byte tmpa = cellRows[firstIndex];//pick start A
        byte tmpb = cellCols[firstIndex];//pick start b
        lastAction++;
        // compact the hit cells, skipping repeats of the previous pair
        for (int index = firstIndex + 2; index < clipRight + 4; index += 2) {
            // Only the previous odd slot is compared, so a pair repeated after a -1 gap is stored
            // again. Writes go to lastAction, which stays behind index, so the in-place copy never
            // reads a slot it has already overwritten.
            if (cellRows[index] != -1 && (cellRows[index] != cellRows[index - 2] || cellCols[index] != cellCols[index - 2])) {
                cellRows[lastAction] = cellRows[index];
                cellCols[lastAction] = cellCols[index];
                lastAction++;
            }
        }
        // Slot 0 now holds the start, and lastAction counts every stored entry including it.
        cellRows[0] = tmpa;//copy start
        cellCols[0] = tmpb;//copy start

        actionCount = 0;
        // A fresh array each frame, holding at most 10 values.
        lpcCoefs = new byte[10];
        // collect the distinct obstacle values seen in this frame
        for (int si = 1; si < clipRight + 4; si++) {
            boolean dupFound = false;
            // -1 slots count as already present, so unset slots add nothing. Slot 0 is never read.
            for (int sj = actionCount; sj > -1; sj--) {
                if (discoveredObstacles[si] == lpcCoefs[sj] || discoveredObstacles[si] == -1) {
                    sj = -1;
                    dupFound = true;
                }
            }
            if (!dupFound) {
                lpcCoefs[actionCount] = discoveredObstacles[si];
                ++actionCount;
            }
        }
    }
}
