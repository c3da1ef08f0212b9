import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas
        extends FullCanvas
        implements Runnable {

    //---------------------------------------------------------------
    // Поля и переменные, используемые движком игры
    //---------------------------------------------------------------

    public Player player;

    public Image bottomImage;

    public byte level;
    public int[] bounds = {0, 0, 208, 208};

    public byte speed;

    public byte colIndex;

    public boolean gameOver2;

    public int angleIndex;

    public byte entityType;
    public byte entityState;

    public Image imageA;

    public byte animFrame;
    public byte animSpeed;

    public byte effectIndex;
    public byte lastEffectIndex;
    public byte[][] frameBuffersSource = {null, null, null};

    public byte[]  cellRows;
    public byte[]  cellCols;

    public int[]   depthBuffer;
    public short[] cellData;

    public byte[]  envelope;
    public short[] shadeResult;

    public int[][] cellGrid;
    public int[]  colorTable;

    public short[][] patternTable;
    public short[]   handPixels;
    public short[]   crosshairPixels;
    public short[][] patternSources;

    public int[][] groupTable;
    public int[][] objectData;

    public short[] heights;
    public short[] hudPixels;

    public byte[] axisPos;
    public byte[] axisDir;
    public byte[] axisPrev;
    public byte[] axisNext;

    public int[] lastTick;
    public int[] costs;

    public int[] lastObjectCodes;
    public byte  currentId;
    public byte  lastId;

    public byte baseSpeedA = 12;
    public byte baseSpeedB = 76;

    public int projectedX;
    public int projectedY;

    public byte     spriteCount;
    public byte     fieldCount;
    public byte     lastAction;
    public byte     blockCount;

    //---------------------------------------------------------------

    /** Загрузка набора спрайтов /z1.png - /z3.png; загруженный набор отмечается битом в blockCount **/
    public void loadSprites(int levelIndex) {
        // All four buffers are replaced on every call, before the level check, so a levelIndex
        // other than 1..3 leaves them all zero, fully transparent in ARGB 4444. Sizes are 900,
        // 900, 462 and 225 shorts.
        hudPixels        = new short[36 * 25];
        shadeResult      = new short[36 * 25];
        handPixels       = new short[21 * 22];
        crosshairPixels  = new short[15 * 15];

        if (levelIndex == 1) {
            try {
                imageA = Image.createImage("/z1.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The 72x25 surface holds three regions side by side: HUD at x 0..35, crosshair at
            // 36..50, hand at 51..71, since 36 + 15 + 21 = 72.
            Image temp = Image.createImage(72, 25);
            Graphics graphics = temp.getGraphics();
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(imageA, 0, 0, 20);
            imageA = null;

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            // Scan length equals region width, so each array is packed row by row; the crosshair
            // reads only the top 15 rows.
            dg.getPixels(hudPixels,       0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < hudPixels.length; i++) {
                if (hudPixels[i] == (short) 0xFF00) {
                    hudPixels[i] = (short) 0x0000;
                }
            }
            for (int i = 0; i < crosshairPixels.length; i++) {
                // The transparency key is tested first and 0x0000 matches no later key, so no
                // pixel is remapped twice.
                if (crosshairPixels[i] == (short) 0xFF00) {
                    crosshairPixels[i] = (short) 0x0000;
                }
                if (crosshairPixels[i] == (short) 0xF000) {
                    crosshairPixels[i] = (short) 0xAF00;
                }
            }

            dg.getPixels(handPixels, 0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < handPixels.length; i++) {
                // No replacement value equals a later key in this chain, so each pixel changes at
                // most once; new mappings must keep that.
                if (handPixels[i] == (short) 0xFF00) {
                    handPixels[i] = (short) 0x0000;
                }
                if (handPixels[i] == (short) 0xFF0F) {
                    handPixels[i] = (short) 0x2F62;
                }
                if (handPixels[i] == (short) 0xFFF0) {
                    handPixels[i] = (short) 0x6F62;
                }
                if (handPixels[i] == (short) 0xF0F0) {
                    handPixels[i] = (short) 0x9F92;
                }
                if (handPixels[i] == (short) 0xF00F) {
                    handPixels[i] = (short) 0xBFF0;
                }
            }

            // Bit 0 marks set 1 as loaded, bits 1 and 2 mark sets 2 and 3; other bits are kept.
            blockCount = (byte) ((blockCount & 0xFFFFFFFE) | 0x1);
        }

        if (levelIndex == 2) {
            try {
                imageA = Image.createImage("/z2.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(72, 25);
            Graphics graphics = temp.getGraphics();
            graphics.drawImage(imageA, 0, 0, 20);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            dg.getPixels(hudPixels, 0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(handPixels, 0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);
            imageA = null;

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < hudPixels.length; i++) {
                if (hudPixels[i] == (short) 0xFF00) {
                    hudPixels[i] = (short) 0x0000;
                }
            }
            for (int i = 0; i < crosshairPixels.length; i++) {
                if (crosshairPixels[i] == (short) 0xFF00) {
                    crosshairPixels[i] = (short) 0x0000;
                }
                if (crosshairPixels[i] == (short) 0xF000) {
                    crosshairPixels[i] = (short) 0xAF00;
                }
            }

            //цвет-ключ делаем прозрачным, часть цветов заменяем
            for (int i = 0; i < handPixels.length; i++) {
                if (handPixels[i] == (short) 0xFF00) {
                    handPixels[i] = (short) 0x0000;
                }
                if (handPixels[i] == (short) 0xFF0F) {
                    handPixels[i] = (short) 0x2F62;
                }
                if (handPixels[i] == (short) 0xFFF0) {
                    handPixels[i] = (short) 0x6F62;
                }
                if (handPixels[i] == (short) 0xF0F0) {
                    handPixels[i] = (short) 0x9F92;
                }
                if (handPixels[i] == (short) 0xF00F) {
                    handPixels[i] = (short) 0xBFF0;
                }
            }
            blockCount = (byte) ((blockCount & 0xFFFFFFFD) | 0x2);
        }

        if (levelIndex == 3) {
            try {
                imageA = Image.createImage("/z3.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(72, 25);
            Graphics graphics = temp.getGraphics();
            graphics.drawImage(imageA, 0, 0, 20);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            dg.getPixels(hudPixels,       0, 36, 0, 0, 36, 25, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(crosshairPixels, 0, 15, 36, 0, 15, 15, DirectGraphics.TYPE_USHORT_4444_ARGB);
            dg.getPixels(handPixels,      0, 21, 51, 0, 21, 22, DirectGraphics.TYPE_USHORT_4444_ARGB);

            imageA = null;

            for (int i = 0; i < hudPixels.length; i++) {
                if (hudPixels[i] == (short) 0xFF00) {
                    hudPixels[i] = (short) 0x0000;
                }
            }
            for (int i = 0; i < crosshairPixels.length; i++) {
                if (crosshairPixels[i] == (short) 0xFF00) {
                    crosshairPixels[i] = (short) 0x0000;
                }
                if (crosshairPixels[i] == (short) 0xF000) {
                    crosshairPixels[i] = (short) 0xAF00;
                }
            }

            for (int i = 0; i < handPixels.length; i++) {
                if (handPixels[i] == (short) 0xFF00) {
                    handPixels[i] = (short) 0x0000;
                }
                if (handPixels[i] == (short) 0xFF0F) {
                    handPixels[i] = (short) 0x2F62;
                }
                if (handPixels[i] == (short) 0xFFF0) {
                    handPixels[i] = (short) 0x6F62;
                }
                if (handPixels[i] == (short) 0xF0F0) {
                    handPixels[i] = (short) 0x9F92;
                }
                if (handPixels[i] == (short) 0xF00F) {
                    handPixels[i] = (short) 0xBFF0;
                }
            }
            blockCount = (byte) ((blockCount & 0xFFFFFFFB) | 0x4);
        }

    }

    // Загрузка второстепенных спрайтов
    public void loadObjectImages(int spriteType) {
        if (spriteType == 1) {
            try {
                imageA = Image.createImage("/oS2.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(22, 23);
            Graphics graphics = temp.getGraphics();
            
            graphics.drawImage(imageA, 0, 0, 20);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            imageA = null;

            // heights must already hold 22 * 23 = 506 shorts; type 2 needs 52 * 13 = 676 and type
            // 3 needs 50 * 13 = 650.
            dg.getPixels(heights, 0, 22, 0, 0, 22, 23,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        if (spriteType == 2) {
            try {
                imageA = Image.createImage("/oS1.png");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(52, 13);
            Graphics graphics = temp.getGraphics();
            graphics.drawImage(imageA, 0, 0, 20);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            imageA = null;
            
            dg.getPixels(heights, 0, 52, 0, 0, 52, 13, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        if (spriteType == 3) {
            try {
            	//файл тот же, но спрайты смещены по-другому
                imageA = Image.createImage("/oS1.png"); 
            } catch (Exception e) {
                e.printStackTrace();
            }

            Image temp = Image.createImage(50, 13);
            Graphics graphics = temp.getGraphics();
            
            // Drawing at (-1, -13) on a 50x13 surface takes source columns 1..50 and rows 13..25
            // of the file that type 2 reads from row 0.
            graphics.drawImage(imageA, -1, -13, 20);

            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            imageA = null;
            
            dg.getPixels(heights, 0, 50, 0, 0, 50, 13, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    // Для каждой видимой ячейки рисует грани, обращённые к камере при текущем угле
    private void processCells() {
        // Walks the first lastAction cells; cellRows and cellCols must hold at least that many
        // entries.
        for (byte i = 0; i < lastAction; i++) {
            // angleIndex 0..47 falls into eight sectors, the wider ones testing three faces and
            // the narrower ones two; any other value draws nothing. The call order decides ties in
            // the depth test.
            switch (angleIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 45:
                case 46:
                case 47: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }

                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }

                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0){
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 5 >>> 28) != 0) {
                        drawSegment(4, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 28:
                case 29:
                case 30:
                case 31:
                case 32: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                    	drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 28 >>> 28) != 0) {
                        drawSegment(1, cellCols[i], cellRows[i]);
                    }
                    break;
                }
                case 40:
                case 41:
                case 42:
                case 43:
                case 44: {
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 19 >>> 28) != 0) {
                        drawSegment(2, cellCols[i], cellRows[i]);
                    }
                    if ((cellGrid[cellRows[i]][cellCols[i]] << 12 >>> 28) != 0) {
                        drawSegment(3, cellCols[i], cellRows[i]);
                    }
                    break;
                }
            }
        }
    }

    // Проецирует грань ячейки на экран и заполняет по столбцам буферы глубины, текстуры и освещения
    private void drawSegment(int segmentType, int cellX, int cellY) {
        int bitShift = 0;
        int startAxis1 = 0;
        int startAxis2 = 0;
        int startDepth1 = 0;
        int startDepth2 = 0;
        int midAxis = 0;
        int startDepth3 = 0;
        int envelopeShift = 0;
        int shadeBase = 0;
        int shadeRange = 0;
        int midpointShading = 0;

        switch (segmentType) {
            case 1:
                bitShift = 28;
                startAxis1 = 0;
                startDepth1 = 0;
                startAxis2 = 256;
                startDepth2 = 0;
                midAxis = 128;
                startDepth3 = 0;
                envelopeShift = 25;
                shadeBase = 0;
                shadeRange = 1;
                midpointShading = 32;
                break;
            case 2: {
                bitShift = 19;
                startAxis1 = 256;
                startDepth1 = 0;
                startAxis2 = 256;
                startDepth2 = 256;
                midAxis = 256;
                startDepth3 = 128;
                envelopeShift = 16;
                shadeBase = 0;
                shadeRange = 1;
                midpointShading = 32;
                break;
            }
            case 3:
                bitShift = 12;
                startAxis1 = 256;
                startDepth1 = 256;
                startAxis2 = 0;
                startDepth2 = 256;
                midAxis = 128;
                startDepth3 = 256;
                envelopeShift = 9;
                shadeBase = 63;
                shadeRange = -1;
                midpointShading = 31;
                break;
            case 4:
                bitShift = 5;
                startAxis1 = 0;
                startDepth1 = 256;
                startAxis2 = 0;
                startDepth2 = 0;
                midAxis = 0;
                startDepth3 = 128;
                envelopeShift = 2;
                shadeBase = 63;
                shadeRange = -1;
                midpointShading = 31;
                break;
        }

        // cellGrid packs four faces into one int, seven bits each: a 4-bit value at bits 0-3,
        // 9-12, 16-19 and 23-26 for faces 1 to 4, with a 3-bit envelope just above each at bits
        // 4-6, 13-15, 20-22 and 27-29. That is why envelopeShift is always bitShift minus 3.
        int cellValue  = cellGrid[cellY][cellX] << bitShift >>> 28;
        int innerAxis  = 0;
        boolean useInner   = false;

        // Values 10 to 15 refresh tile or sprite content before projection, so this runs even when
        // the face is then skipped; values 9 to 15 split the face at its midpoint.
        switch (cellValue) {
            case 9:
            	useInner   = true;
                break;
            case 10:
            case 11:
            case 12:
            case 13: {
                updateTiles(cellValue, cellX, cellY);
                useInner = true;
                break;
            }
            case 14:
            case 15: {
                // Values 14 and 15 select sprite slot 0 or 1.
                updateSprite(cellValue - 14, cellX, cellY, segmentType);
                useInner = true;
            }
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                break;
        }

        // A cell spans 256 world units; each face is the edge between two of its corners, and the
        // edge midpoint is projected only for split faces.
        projectToScreen((cellX << 8) + startAxis1, (cellY << 8) + startDepth1);
        int screenAxis1 = projectedX;
        int screenDepth1 = projectedY;

        projectToScreen((cellX << 8) + startAxis2, (cellY << 8) + startDepth2);
        int screenAxis2  = projectedX;
        int screenDepth2 = projectedY;

        if (useInner) {
            projectToScreen((cellX << 8) + midAxis, (cellY << 8) + startDepth3);
            innerAxis = projectedX;
        }

        // A face whose second corner projects at or right of its first is not drawn; this also
        // keeps axisRange above zero for the division below.
        if (screenAxis2 >= screenAxis1) {
            return;
        }

        int furthestLeft  = 0;
        int farthestRight;
        int leftWidth = 0;
        int rightWidth = 0;

        int axisRange = screenAxis1 - screenAxis2;
        int depthDelta = screenDepth1 - screenDepth2;

        // Depth is interpolated in 10-bit fixed point: a change of 8 over 32 columns gives a step
        // of (8 << 10) / 32 = 256 per column.
        int depthStep = (depthDelta << 10) / axisRange;

        if (useInner) {
            leftWidth = screenAxis1 - innerAxis;
            rightWidth = innerAxis - screenAxis2;
        }

        byte envValue = (byte) ((cellGrid[cellY][cellX] << envelopeShift) >>> 29);

        // Only screen columns from baseSpeedA up to, not including, baseSpeedB are filled, 12..75
        // with the defaults; depthBuffer, cellData and envelope must reach index baseSpeedB - 1.
        if (screenAxis2 < baseSpeedA) {
            furthestLeft = baseSpeedA - screenAxis2;
        }

        farthestRight = screenAxis1;
        if (screenAxis1 > baseSpeedB) {
            farthestRight = baseSpeedB;
        }

        int ceilDepth = farthestRight - screenAxis2;

        if (useInner) {
            for (int lx = furthestLeft; lx < ceilDepth; lx++) {
                int gradient = (screenDepth2 << 10) + lx * depthStep;

                int targetX  = screenAxis2 + lx;

                // A column is taken only by a strictly larger depth value, so on a tie the face
                // drawn first keeps it.
                if (depthBuffer[targetX] < gradient) {
                    depthBuffer[targetX] = gradient;
                    if (lx < rightWidth) {
                        // Shift binds looser than plus, so the whole shade lands in bits 6-11.
                        // With shadeRange -1 and shadeBase 63 the right part runs 63 down to 32
                        // and the left part 31 down to 0; faces 1 and 2 run 0 up to 63.
                        int angl = ((lx << 5) / rightWidth) * shadeRange + shadeBase << 6;
                        // cellData holds the face value in bits 0-3, flag bits 0x6000 and the
                        // shade column in bits 6-11.
                        cellData[targetX] = (short) ((cellValue | 0x6000) | angl);
                    } else {
                        // leftWidth cannot be zero here: ceilDepth is at most axisRange, which
                        // equals leftWidth plus rightWidth, so reaching this branch means 0 <= lx
                        // - rightWidth < leftWidth.
                        int angl = (((lx - rightWidth) << 5) / leftWidth) * shadeRange + midpointShading << 6;
                        cellData[targetX] = (short) ((cellValue | 0x6000) | angl);
                    }
                    envelope[targetX] = envValue;
                }
            }
            return;
        }

        for (int lx = furthestLeft; lx < ceilDepth; lx++) {
            int gradient = (screenDepth2 << 10) + lx * depthStep;

            int targetX  = screenAxis2 + lx;
            if (depthBuffer[targetX] < gradient) {
                depthBuffer[targetX] = gradient;
                // lx stays below axisRange, so the column is 0..63; for axisRange 40 and lx 20 it
                // is 1280 / 40 = 32, stored as 32 << 6 = 2048.
                int angl = ((lx << 6) / axisRange) << 6;
                cellData[targetX] = (short) ((cellValue | 0x6000) | angl);
                envelope[targetX] = envValue;
            }
        }
    }

    private void updateSprite(int objectType, int cellX, int cellY, int segmentType) {
        boolean objectFound = false;
        int     code = 0;
        int key = 0;
        int len = 0;

        for (int oi = 0; oi < spriteCount; oi++) {
            // Key layout: cellX in bits 0-4, cellY in bits 5-9, segmentType from bit 10, so cellX
            // and cellY must be below 32 to match objectData[oi][3].
            key = cellX | cellY << 5 | segmentType << 10;
            if (objectData[oi][3] != key) {
                continue;
            }

            code = objectData[oi][0];
            int animVal = objectData[oi][4];
            len = code & 1023;

            // The animation value must fit the low four bits, since composeTile gets it back with
            // & 15; a larger value would run into code.
            lastTick[objectType] = animVal | code << 4;

            if (len == 15) {
                // Scales the position by 22/80: a value of 30 gives (40 * 22) / 80 = 11, then cast
                // to byte.
                axisPrev[objectType] = (byte) ( ( (objectData[oi][7] + 10) * 22 ) / 80 );
            }
            if (len == 14) {
                axisPrev[objectType] = (byte) objectData[oi][7];
            }

            axisPos[objectType] = (byte) oi;
            objectFound = true;
            break;
        }

        // costs holds the last composed tick per slot, so composeTile runs only when code or
        // animation changed.
        if (objectFound && lastTick[objectType] != costs[objectType]) {
            composeTile(code, lastTick[objectType] & 15, 1, 1, objectType);
            costs[objectType] = lastTick[objectType];
        }

        // The block is redrawn only when the matched object or its position changed; updateTiles
        // sets axisDir to -1 to force it.
        if (objectFound && (axisPos[objectType] != axisDir[objectType] || axisPrev[objectType] != axisNext[objectType])) {
            if (len == 15) {
                drawSideBlock(axisPrev[objectType], objectType);
            }
            if (len == 14) {
                drawBottomBlock(axisPrev[objectType], objectType);
            }
            axisDir[objectType] = axisPos[objectType];
            axisNext[objectType] = axisPrev[objectType];
        }
    }

    private void updateTiles(int tileType, int cellX, int cellY) {
        // Same key layout as in updateSprite, with tileType 10..13 from bit 10; a row matches on
        // either of its first two columns.
        int world = cellX | cellY << 5 | tileType << 10;
        boolean scriptChanged = false;
        boolean objectFound = false;

        int gameInfo = 0;
        int rot = 0;

        for (byte y = 0; y < fieldCount; y++) {
            if (groupTable[y][0] != world && groupTable[y][1] != world) {
                continue;
            }

            // gameInfo holds type in bits 0-3, state in 4-7, effect in 8-11, rot in 12-13 and the
            // found flag in bit 15; animFrame below reads only bits 8-10.
            gameInfo = groupTable[y][2];
            entityType = (byte) (gameInfo & 15);
            entityState = (byte) (gameInfo >>> 4 & 15);
            effectIndex = (byte) (gameInfo >>> 8 & 15);

            byte index = 0;
            if (entityType == 1 || entityState == 1) {
                // lastEffectIndex still holds the value from before this call; it is updated only
                // after buildBackground further down.
                index = lastEffectIndex;
            }

            // tileType - 10 gives slots 0..3, so colorTable and lastObjectCodes need four entries.
            colorTable[tileType - 10] = groupTable[y][0] | index << 15;
            if (colorTable[tileType - 10] != lastObjectCodes[tileType - 10]) {
                scriptChanged = true;
            }

            currentId  = (byte) groupTable[y][0];
            objectFound  = (gameInfo >> 15 & 1) == 1;
            rot = (gameInfo >>> 12) & 3;
            break;
        }

        // A new group id resets both sprite slots so the next updateSprite composes and draws them
        // again.
        if (objectFound && currentId != lastId) {
            animFrame = (byte) (gameInfo >>> 8 & 7);
            for (byte o = 0; o < 2; o++) {
                costs[o]  = 0;
                axisDir[o] = -1;
            }
            lastId = currentId;
        }

        // animSpeed holds the frame already copied, so patterns are rebuilt only when it changes.
        if (animFrame != animSpeed) {
            byte[][] patterns = new byte[][] {
                    {2, 22, 0}, {2, 8, 1}, {16, 22, 0}, {16, 8, 1}
            };

            for (byte y = 0; y < 2; y++) {
                for (byte u = 0; u < patterns.length; u++) {
                    for (int py = 0; py < 8; py++) {
                        for (int px = 0; px < 4; px++) {
                            // Copies an 8x4 block from patternSources[animFrame * 2 + third
                            // column] into a grid 32 wide; for u 0 and y 0 it fills rows 2..9,
                            // columns 22..25, and table 31 gets the same blocks one row lower.
                            // patternSources needs animFrame * 2 + 2 entries, 16 for frame 7.
                            patternTable[30 + y][(py + patterns[u][0] + y) * 32 + px + patterns[u][1]] = patternSources[animFrame * 2 + patterns[u][2]][py * 4 + px];
                        }
                    }
                }
            }
            animSpeed = animFrame;
        }

        if (objectFound && effectIndex != lastEffectIndex) {
            buildBackground(effectIndex);
            lastEffectIndex = effectIndex;
        }

        // composeTile runs only when the packed group code differs from the one last composed for
        // this slot.
        if (scriptChanged) {
            composeTile(tileType, entityType, entityState, rot, 0);
            lastObjectCodes[tileType - 10] = colorTable[tileType - 10];
        }
    }

}
