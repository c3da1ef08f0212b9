import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The short[] fields hold pixels as ARGB 4444, one short per pixel, row-major, with the region
 * width as scan length. Each array's length equals the width times height of the region copied
 * into it.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public Player player;

    public int[] bonusBar = new int[] { 0, 0, 208, 208 };

    public byte colIndex;

    // Sprite sheet currently being sliced; released after each block
    public Image img;

    public short[][] patternTable;
    public short[][] bTiles;
    public short[][] gridA;
    public short[][] bigSprites;
    public short[][] gridC;
    public short[][] gridD;

    public short[] deltas;
    public short[] accelerations;
    public short[] leftPanelPixels;
    public short[] bottomPixels;
    public short[] colorsA;
    public short[] colorsB;
    public short[] colorsC;

    public short[][] patternSources;
    public short[][] fTiles;

    // Loads the resource blocks curStage .. levelData-1 and copies their pixels (ARGB 4444) into the tile arrays
    public void loadTiles(int curStage, int levelData) {

        int i2 = curStage;

        // Each value of i2 selects one block, and values outside 0..10 load nothing. If curStage
        // >= levelData the loop body never runs.
        while(i2 < levelData) {
            // j stays 0 throughout. It serves both as the array offset and as the zero x or y
            // coordinate.
            int j = 0;

            Graphics g0 = null;
            if (i2 == 0) {
                try {
                    this.img = Image.createImage("/tW.png");
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }

                // The sheet is read through a 64x128 scratch image. Redrawing it at x -64 and -128
                // brings the next 64-pixel-wide column of the sheet into the same window, and each
                // column is cut into four 64x32 strips.
                g0 = Image.createImage(64, 128).getGraphics();
                // 0x14 is Graphics.TOP | Graphics.LEFT (16 + 4), so the sheet's top-left corner
                // lands on the given point.
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg0 = DirectUtils.getDirectGraphics(g0);

                // patternTable is not created in this method. Every slot written by blocks 0, 7, 8
                // and 9 must already hold an array at least width*height long: 64*32 = 2048 shorts
                // for these strips.
                dg0.getPixels(this.patternTable[0], j, 64, j, 0, 64, 32, 4444);
                dg0.getPixels(this.patternTable[1], j, 64, j, 32, 64, 32, 4444);
                dg0.getPixels(this.patternTable[6], j, 64, j, 64, 64, 32, 4444);
                dg0.getPixels(this.patternTable[7], j, 64, j, 96, 64, 32, 4444);

                g0.drawImage(this.img, -64, j, 0x14);
                dg0.getPixels(this.patternTable[36], j, 64, j, 0, 64, 32, 4444);
                dg0.getPixels(this.patternTable[37], j, 64, j, 32, 64, 32, 4444);
                dg0.getPixels(this.patternTable[8], j, 64, j, 64, 64, 32, 4444);
                dg0.getPixels(this.patternTable[9], j, 64, j, 96, 64, 32, 4444);

                g0.drawImage(this.img, -128, 0, 0x14);
                dg0.getPixels(this.patternTable[4], j, 64, j, j, 64, 32, 4444);
                dg0.getPixels(this.patternTable[5], j, 64, j, 32, 64, 32, 4444);
                dg0.getPixels(this.patternTable[16], j, 64, j, 64, 64, 32, 4444);
                dg0.getPixels(this.patternTable[17], j, 64, j, 96, 64, 32, 4444);

                this.img = null;
            }
            if (i2 == 1) {
                try {
                    this.img = Image.createImage("/tB.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                int k3 = 96; // width
                int l3 = 64; // height
                int i4 = 32; // tile width
                int l4 = 32; // tile height

                // 96x64 holds a 3x2 grid of 32x32 tiles. The top row goes to slots 1, 3 and 4, the
                // bottom row to 5, 6 and 7, and block 2 supplies slots 0 and 2.
                g0 = Image.createImage(k3, l3).getGraphics();
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg1 = DirectUtils.getDirectGraphics(g0);
                // bTiles is not created here either. Each slot needs at least 32*32 = 1024 shorts.
                dg1.getPixels(this.bTiles[1], j, i4, j, j, i4, l4, 4444);
                dg1.getPixels(this.bTiles[3], j, i4, i4, j, i4, l4, 4444);
                dg1.getPixels(this.bTiles[4], j, i4, i4 + i4, j, i4, l4, 4444);
                dg1.getPixels(this.bTiles[5], j, i4, j, l4, i4, l4, 4444);
                dg1.getPixels(this.bTiles[6], j, i4, i4, l4, i4, l4, 4444);
                dg1.getPixels(this.bTiles[7], j, i4, i4 + i4, l4, i4, l4, 4444);

                this.img = null;
            }
            if(i2 == 2) {
                try {
                    this.img = Image.createImage("/tB2.png");
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }

                g0 = Image.createImage(64, 32).getGraphics();
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg2 = DirectUtils.getDirectGraphics(g0);
                dg2.getPixels(this.bTiles[0], j, 32, 32, j, 32, 32, 4444);
                dg2.getPixels(this.bTiles[2], j, 32, j, j, 32, 32, 4444);

                this.img = null;
            }
            if(i2 == 3) {
                // Each length is width*height of the region read into it, e.g. gridA[10] is 12*28
                // = 336. Slots 13, 19, 21 and 22 stay null here, and slot 26 is filled by block 5.
                this.gridA = new short[27][];
                this.gridA[0] = new short[42];
                this.gridA[1] = new short[153];
                this.gridA[2] = new short[108];
                this.gridA[3] = new short[152];
                this.gridA[4] = new short[42];
                this.gridA[5] = new short[160];
                this.gridA[6] = new short[90];
                this.gridA[7] = new short[60];
                this.gridA[8] = new short[48];
                this.gridA[9] = new short[360];
                this.gridA[10] = new short[336];
                this.gridA[11] = new short[336];
                this.gridA[12] = new short[48];
                this.gridA[14] = new short[330];
                this.gridA[15] = new short[266];
                this.gridA[16] = new short[299];
                this.gridA[17] = new short[42];
                this.gridA[18] = new short[500];
                this.gridA[20] = new short[450];
                this.gridA[23] = new short[342];
                this.gridA[24] = new short[400];
                this.gridA[25] = new short[160];

                this.bigSprites = new short[9][];
                this.bigSprites[0] = new short[864];
                this.bigSprites[1] = new short[980];
                this.bigSprites[2] = new short[1122];
                this.bigSprites[3] = new short[1144];
                this.bigSprites[4] = new short[1078];
                this.bigSprites[5] = new short[1100];
                this.bigSprites[6] = new short[81];
                this.bigSprites[7] = new short[924];
                this.bigSprites[8] = new short[160];

                this.gridC = new short[9][];
                this.gridC[0] = new short[196];
                this.gridC[1] = new short[196];
                this.gridC[2] = new short[560];
                this.gridC[3] = new short[560];
                this.gridC[4] = new short[560];
                this.gridC[5] = new short[132];
                this.gridC[6] = new short[210];
                this.gridC[7] = new short[180];
                this.gridC[8] = new short[224];

                try {
                    this.img = Image.createImage("/o.png");
                } catch (Exception ex12) {
                    ex12.printStackTrace();
                }

                g0 = Image.createImage(76, 45).getGraphics();
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg3 = DirectUtils.getDirectGraphics(g0);

                dg3.getPixels(this.gridA[10], j, 12, j, j, 12, 28, 4444);
                dg3.getPixels(this.gridA[11], j, 12, 11, j, 12, 28, 4444);
                dg3.getPixels(this.gridA[14], j, 11, 23, j, 11, 30, 4444);
                dg3.getPixels(this.gridA[16], j, 13, 34, j, 13, 23, 4444);
                dg3.getPixels(this.gridA[17], j, 7, 64, 12, 7, 6, 4444);
                dg3.getPixels(this.gridA[1], j, 17, 47, j, 17, 9, 4444);
                dg3.getPixels(this.gridA[5], j, 16, 47, 9, 16, 10, 4444);
                dg3.getPixels(this.gridA[9], j, 24, 47, 19, 24, 15, 4444);
                dg3.getPixels(this.gridA[0], j, 6, 64, j, 6, 7, 4444);
                dg3.getPixels(this.gridA[4], j, 7, 64, 6, 7, 6, 4444);
                dg3.getPixels(this.gridA[8], j, 6, 34, 23, 6, 8, 4444);
                dg3.getPixels(this.gridA[12], j, 6, 40, 23, 6, 8, 4444);

                // Each redraw shifts the whole sheet, so later x/y values are relative to the
                // shift. For example, gridA[15] at (0,0) after this draw is sheet pixel (0,28),
                // and gridC[8] after the (-76,-47) draw is sheet (76,47).
                g0.drawImage(this.img, j, -28, 0x14);
                dg3.getPixels(this.gridA[15], j, 19, j, j, 19, 14, 4444);
                dg3.getPixels(this.gridA[18], j, 25, 19, 3, 25, 20, 4444);
                dg3.getPixels(this.gridA[20], j, 25, 44, 6, 25, 18, 4444);
                dg3.getPixels(this.gridA[6], j, 9, j, 14, 9, 10, 4444);
                dg3.getPixels(this.gridA[2], j, 12, j, 24, 12, 9, 4444);
                dg3.getPixels(this.gridA[3], j, 19, 12, 23, 19, 8, 4444);
                dg3.getPixels(this.gridA[7], j, 10, 9, 14, 10, 6, 4444);

                g0.drawImage(this.img, j, -47, 0x14);
                dg3.getPixels(this.gridA[23], j, 19, j, 14, 19, 18, 4444);
                dg3.getPixels(this.gridA[24], j, 20, 19, 14, 20, 20, 4444);
                dg3.getPixels(this.gridA[25], j, 16, 39, 19, 16, 10, 4444);
                dg3.getPixels(this.gridC[0], j, 14, 58, 5, 14, 14, 4444);
                dg3.getPixels(this.gridC[1], j, 14, 44, 5, 14, 14, 4444);

                g0.drawImage(this.img, -76, -47, 0x14);
                dg3.getPixels(this.gridC[8], j, 14, j, j, 14, 16, 4444);

                g0.drawImage(this.img, j, -77, 0x14);
                dg3.getPixels(this.gridC[2], j, 20, 20, 15, 20, 28, 4444);
                dg3.getPixels(this.gridC[4], j, 20, 40, 15, 20, 28, 4444);
                dg3.getPixels(this.gridC[5], j, 12, j, 4, 12, 11, 4444);
                dg3.getPixels(this.gridC[3], j, 20, j, 15, 20, 28, 4444);
                dg3.getPixels(this.gridC[7], j, 18, 23, 5, 18, 10, 4444);

                // The large sprites need a bigger scratch surface holding the whole sheet
                Graphics bigG = Image.createImage(163, 120).getGraphics();
                bigG.drawImage(this.img, j, j, 0x14);
                DirectGraphics bigDg = DirectUtils.getDirectGraphics(bigG);
                // 163x120 covers every region read here. The widest reaches x 140+22 = 162 and the
                // lowest y 58+42 = 100.
                bigDg.getPixels(this.bigSprites[0], j, 18, 92, j, 18, 48, 4444);
                bigDg.getPixels(this.bigSprites[1], j, 20, 110, j, 20, 49, 4444);
                bigDg.getPixels(this.bigSprites[2], j, 22, 74, 63, 22, 51, 4444);
                bigDg.getPixels(this.bigSprites[3], j, 22, 96, 49, 22, 52, 4444);
                bigDg.getPixels(this.bigSprites[4], j, 22, 130, j, 22, 49, 4444);
                bigDg.getPixels(this.bigSprites[5], j, 22, 118, 49, 22, 50, 4444);
                bigDg.getPixels(this.bigSprites[6], j, 9, 147, 49, 9, 9, 4444);
                bigDg.getPixels(this.bigSprites[7], j, 22, 140, 58, 22, 42, 4444);
                bigDg.getPixels(this.bigSprites[8], j, 16, 43, 80, 16, 10, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }
            if(i2 == 4) {
                this.gridD = new short[9][];

                this.gridD[3] = new short[297];
                this.gridD[1] = new short[18];
                this.gridD[2] = new short[12];
                this.gridD[0] = new short[54];
                this.gridD[4] = new short[12];
                this.gridD[5] = new short[32];
                this.gridD[6] = new short[250];
                this.gridD[7] = new short[32];
                this.gridD[8] = new short[32];

                try {
                    // Block 3 released img, so /o.png is loaded again even when blocks 3 and 4 run
                    // in one call.
                    this.img = Image.createImage("/o.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(18, 46).getGraphics();
                // The 18-pixel-wide window starts at sheet x 74, so gridD[3] at window x 7 is
                // sheet x 81.
                g0.drawImage(this.img, -74, 0, 0x14);
                DirectGraphics dg4 = DirectUtils.getDirectGraphics(g0);
                dg4.getPixels(this.gridD[3], j, 11, 7, 19, 11, 27, 4444);
                dg4.getPixels(this.gridD[1], j, 6, 12, 16, 6, 3, 4444);
                dg4.getPixels(this.gridD[2], j, 4, 14, 3, 4, 3, 4444);
                dg4.getPixels(this.gridD[0], j, 6, 12, 6, 6, 9, 4444);
                dg4.getPixels(this.gridD[4], j, 4, 14, j, 4, 3, 4444);

                // The 7x30 block is read row-major into this temporary first (7*30 = 210 shorts),
                // then reordered into gridC[6]. gridC is created only by block 3, so block 4 needs
                // block 3 to have run earlier, in this call or a previous one.
                short[] object_2 = new short[210];
                dg4.getPixels(object_2, j, 7, j, 7, 7, 30, 4444);

                // Store the 7x30 block transposed (column-major) into gridC[6]
                for (byte bbb0 = 0; bbb0 < 7; bbb0++) {
                    for (byte aaa0 = 0; aaa0 < 30; aaa0++) {
                        // Example: column 2, row 5 goes to idx 2*30+5 = 65 and comes from pixelIdx
                        // 5*7+2 = 37. Each run of 30 entries in gridC[6] therefore holds one
                        // source column, top to bottom.
                        int idx = bbb0 * 30 + aaa0;
                        int pixelIdx = aaa0 * 7 + bbb0;
                        this.gridC[6][idx] = object_2[pixelIdx];
                    }
                }

                int mX = -56; // mX
                int mY = -67; // mY

                // Moves the window so its origin is sheet pixel (56,67). The reads below stay
                // within 18 columns, e.g. gridD[6] spans x 8..17.
                g0.drawImage(this.img, mX, mY, 0x14);
                dg4.getPixels(this.gridD[5], j, 8, j, j, 8, 4, 4444);
                dg4.getPixels(this.gridD[6], j, 10, 8, j, 10, 25, 4444);
                dg4.getPixels(this.gridD[7], j, 8, j, 4, 8, 4, 4444);
                dg4.getPixels(this.gridD[8], j, 8, j, 8, 8, 4, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }
            if(i2 == 5) {
                // gridA is created by block 3 with 27 slots, so this fills its last slot. It
                // throws NullPointerException unless block 3 has already run. 16*28 = 448 matches
                // the region read below.
                this.gridA[26] = new short[448];

                try {
                    this.img = Image.createImage("/oS2.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(16, 28).getGraphics();
                // Drawn at x -22, the 16x28 window shows sheet columns 22..37.
                g0.drawImage(this.img, -22, j, 0x14);
                DirectGraphics dg5 = DirectUtils.getDirectGraphics(g0);
                dg5.getPixels(this.gridA[26], j, 16, j, j, 16, 28, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }
            if(i2 == 6) {
                // Lengths match the regions read below, e.g. deltas 40*48 = 1920 and colorsC 64*8
                // = 512.
                this.deltas = new short[1920];
                this.accelerations = new short[384];
                this.leftPanelPixels = new short[896];
                this.bottomPixels = new short[160];
                this.colorsA = new short[384];
                this.colorsB = new short[384];
                this.colorsC = new short[512];
                this.patternSources = new short[8][];
                this.patternSources[0] = new short[64];
                this.patternSources[1] = new short[64];
                this.patternSources[2] = new short[64];
                this.patternSources[3] = new short[64];
                this.patternSources[4] = new short[64];
                this.patternSources[5] = new short[64];
                this.patternSources[6] = new short[64];
                this.patternSources[7] = new short[64];
                try {
                    this.img = Image.createImage("/tS.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(120, 64).getGraphics();
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg6 = DirectUtils.getDirectGraphics(g0);
                dg6.getPixels(this.deltas, j, 40, j, j, 40, 48, 4444);
                dg6.getPixels(this.accelerations, j, 16, 40, j, 16, 24, 4444);
                dg6.getPixels(this.leftPanelPixels, j, 28, 68, 32, 28, 32, 4444);
                dg6.getPixels(this.bottomPixels, j, 8, 78, 38, 8, 20, 4444);
                dg6.getPixels(this.colorsA, j, 12, 82, j, 12, 32, 4444);
                dg6.getPixels(this.colorsB, j, 12, 56, 32, 12, 32, 4444);
                dg6.getPixels(this.colorsC, j, 64, 56, 24, 64, 8, 4444);
                // Slot k reads the 4x8 strip at x = ((k + 6) % 8) * 4. Slots 0 and 1 take x 24 and
                // 28, and slots 2..7 take x 0..20. Each read fills 32 shorts.
                dg6.getPixels(this.patternSources[0], j, 4, 24, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[1], j, 4, 28, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[2], j, 4, j, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[3], j, 4, 4, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[4], j, 4, 8, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[5], j, 4, 12, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[6], j, 4, 16, 48, 4, 8, 4444);
                dg6.getPixels(this.patternSources[7], j, 4, 20, 48, 4, 8, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }
            if(i2 == 7) {
                int i4 = 32; // tile width
                int l4 = 32; // tile height

                try {
                    this.img = Image.createImage("/tW2.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                g0 = Image.createImage(64, 64).getGraphics();
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg7 = DirectUtils.getDirectGraphics(g0);
                // With i4 = 32 this fills slots 30..35. Slots 30 and 34 both get the region at
                // (0,0), slots 31 and 35 both get the one at (0,32), and 32 and 33 take the
                // right-hand column.
                dg7.getPixels(this.patternTable[i4], j, i4, i4, j, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 + 1], j, i4, i4, l4, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 - 2], j, i4, j, j, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 - 1], j, i4, j, l4, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 + 2], j, i4, j, j, i4, l4, 4444);
                dg7.getPixels(this.patternTable[i4 + 3], j, i4, j, l4, i4, l4, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }
            if(i2 == 8) {
                try {
                    this.img = Image.createImage("/tW3.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(64, 64).getGraphics();
                DirectGraphics dg8 = DirectUtils.getDirectGraphics(g0);
                g0.drawImage(this.img, j, j, 0x14);
                dg8.getPixels(this.patternTable[12], j, 64, j, j, 64, 32, 4444);
                dg8.getPixels(this.patternTable[13], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.img, -64, j, 0x14);
                dg8.getPixels(this.patternTable[14], j, 64, j, j, 64, 32, 4444);
                dg8.getPixels(this.patternTable[15], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.img, -128, j, 0x14);
                dg8.getPixels(this.patternTable[10], j, 64, j, j, 64, 32, 4444);
                dg8.getPixels(this.patternTable[11], j, 64, j, 32, 64, 32, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }
            if(i2 == 9) {
                try {
                    this.img = Image.createImage("/tR.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(64, 64).getGraphics();
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg9 = DirectUtils.getDirectGraphics(g0);
                // Blocks 8 and 9 both fill patternTable slots 10..15, each in a different order.
                // Whichever block runs later decides their contents, so a range covering both ends
                // with block 9's layout.
                dg9.getPixels(this.patternTable[10], j, 64, j, j, 64, 32, 4444);
                dg9.getPixels(this.patternTable[11], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.img, -64, j, 0x14);
                dg9.getPixels(this.patternTable[12], j, 64, j, j, 64, 32, 4444);
                dg9.getPixels(this.patternTable[13], j, 64, j, 32, 64, 32, 4444);
                g0.drawImage(this.img, -128, j, 0x14);
                dg9.getPixels(this.patternTable[14], j, 64, j, j, 64, 32, 4444);
                dg9.getPixels(this.patternTable[15], j, 64, j, 32, 64, 32, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }
            if (i2 == 10) {
                // Three 20x48 columns of the 60x48 sheet, 20*48 = 960 shorts each.
                this.fTiles = new short[3][];
                this.fTiles[0] = new short[960];
                this.fTiles[1] = new short[960];
                this.fTiles[2] = new short[960];

                try {
                    this.img = Image.createImage("/tF.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                g0 = Image.createImage(60, 48).getGraphics();
                g0.drawImage(this.img, j, j, 0x14);
                DirectGraphics dg10 = DirectUtils.getDirectGraphics(g0);
                dg10.getPixels(this.fTiles[0], j, 20, j, j, 20, 48, 4444);
                dg10.getPixels(this.fTiles[1], j, 20, 20, j, 20, 48, 4444);
                dg10.getPixels(this.fTiles[2], j, 20, 40, j, 20, 48, 4444);

                // Free memory space (by setting all references to 'null')
                this.img = null;
            }

            i2++;
        }
    }
} // END: loadTiles
