import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Row i holds the pair {2i, 2i+1}, so the 19 rows cover patternTable entries 0 to 37. The
     * array is final but its contents are not, and resetGame rewrites row 4.
     */
    public static final byte[][] cellIndex = {
        {0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}
    };

    public GameCanvas() {
        syncOptions(false, false);
        loadLanguage();

        if (levelIndex < 0) {
            // no language chosen yet: open the language selection
            levelIndex = 0;
            screenState = 10;
        } else {
            screenState = 0;
        }
        level = levelIndex;
        // labelTable[0] is indexed with a value wrapped against labelTable[1].length, so
        // labelTable[0] needs at least as many entries.
        loadText(labelTable[0][levelIndex]);

        outroScript = null;
        introScript = null;
        // The field initializer already gives every entry 2048 shorts. After these two loops,
        // entries 30 to 35 hold 1024 and the rest 2048, so code indexing entries 30 to 35 must
        // stay below 1024.
        for (byte i = 0; i < 38; i++) {
            patternTable[i] = new short[2048];
        }
        for (byte i = 30; i < 36; i++) {
            patternTable[i] = new short[1024];
        }
        try {
            loadMusic();

            // The splash is drawn into a 123 × 34 mutable image so its pixels can be read back.
            // Every region read below must fit inside it.
            Graphics img = Image.createImage(123, 34).getGraphics();
            DirectGraphics dgImg = DirectUtils.getDirectGraphics(img);
            backdropImage = Image.createImage("/splash.png");
            // 0x14 is Graphics.TOP | Graphics.LEFT.
            img.drawImage(backdropImage, 0, 0, 0x14);
            // The getPixels arguments are offset, scan length, x, y, width, height and format. An
            // 11 × 6 region fills exactly the 66 shorts of fontRowA. 4444 is the ARGB format with
            // alpha; 444 is the RGB format without it.
            dgImg.getPixels(fontRowA, 0, 11, 112, 0, 11, 6, 4444);
            dgImg.getPixels(fontRowB, 0, 11, 112, 6, 11, 6, 4444);
            dgImg.getPixels(arrowSprite, 0, 6, 115, 23, 6, 11, 4444);
            dgImg.getPixels(arrowSpriteAlt, 0, 6, 115, 12, 6, 11, 4444);
            // These three use the 444 format, which has no alpha, so the transparency pass below
            // leaves them alone. Each is 6 × 9 = 54 shorts.
            dgImg.getPixels(angles, 0, 6, 80, 23, 6, 9, 444);
            dgImg.getPixels(digitsMid, 0, 6, 86, 23, 6, 9, 444);
            dgImg.getPixels(digitsRight, 0, 6, 92, 23, 6, 9, 444);
            for (int i = 0; i < 10; i++) {
                // Digit i is cut from x = i × 11, so digit 9 spans x 99 to 109 of the
                // 123-pixel-wide image. Each digit is 11 × 11 = 121 shorts.
                dgImg.getPixels(digitImages[i], 0, 11, i * 11, 12, 11, 11, 4444);
            }
            for (int i = 0; i < 10; i++) {
                // Tile i is cut from x = i × 8 at y 23, so the last one ends at x 79. Each tile is
                // 8 × 8 = 64 shorts.
                dgImg.getPixels(mapB[i], 0, 8, i * 8, 23, 8, 8, 4444);
            }

            Object unusedRef = null;
            Object unusedGraphics = null;
            Object unusedImage = null;
            frameImage = Image.createImage("/sp60.png");

            bottomImage = Image.createImage("/lm.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Fully opaque white pixels are treated as transparent
        short transparency = (short) 0xf000;
        // fontRowA.length bounds all four arrays, so they must stay the same length (66 = 11 × 6,
        // the size of each copied region).
        for (int i = 0; i < fontRowA.length; i++) {
            if (fontRowA[i] == transparency) {
                fontRowA[i] = 0;
            }
            if (fontRowB[i] == transparency) {
                fontRowB[i] = 0;
            }
            if (arrowSprite[i] == transparency) {
                arrowSprite[i] = 0;
            }
            if (arrowSpriteAlt[i] == transparency) {
                arrowSpriteAlt[i] = 0;
            }
        }
        // The bound 1573 must stay within patternTable[0], which holds 2048 shorts here.
        for (int i = 0; i < 1573; i++) {
            if (patternTable[0][i] == transparency) {
                patternTable[0][i] = 0;
            }
        }
        // The bound 341 must stay within bTiles[0] and bTiles[1], which hold 1024 shorts each.
        for (int i = 0; i < 341; i++) {
            if (bTiles[0][i] == transparency) {
                bTiles[0][i] = 0;
            }
            if (bTiles[1][i] == transparency) {
                bTiles[1][i] = 0;
            }
        }

        charged = true;
        selectedLevel = 0;
        // The cast keeps only the low 32 bits of the millisecond clock.
        levelTime = (int) System.currentTimeMillis();
        // With context at 125, the first key press while charged takes the else branch in
        // keyPressed and clears charged, unless context has dropped below 124 by then.
        context = 125;
        // Started last so that run sees every value set in this constructor.
        startThread();
    }

    /**
     * Copies a 140 × 160 region at scan length 140 into 22400 = 140 × 160 shorts, in the 444
     * format without alpha. Precondition: frameImage is non-null. It is set to null at the end.
     */
    private void buffer() {
        // Reads the pixels of the loading image into the frame buffer and releases the image
        Graphics img = Image.createImage(176, 160).getGraphics();
        DirectGraphics dgImg = DirectUtils.getDirectGraphics(img);
        img.drawImage(frameImage, 0, 0, 0x14);
        frameBuffer = new short[22400];
        dgImg.getPixels(frameBuffer, 0, 140, 0, 0, 140, 160, 444);

        frameImage = null;
    }

    public boolean backRequested;
    public short[] fontRowA = new short[66];
    public short[] fontRowB = new short[66];
    public short[] arrowSprite = new short[66];
    public short[] arrowSpriteAlt = new short[66];

    public boolean musicEnabled;
    public boolean gameOver;

    /**
     * backdropImage serves as a first-time flag. The first call drops the splash and loads the
     * images, which also resets the game. Later calls only reset.
     */
    private void reloadAssets() {
        if (backdropImage != null) {
            backdropImage = null;
            try {
                loadImages();
            } catch (Exception e) {
            }
        } else {
            resetGame();
        }

        fxChanged = fxOn != fxOnApplied;
        locked = true;
        repaint();
    }

    public boolean fullScreenOn;
    public boolean fireRequested;
    public boolean ducking;
    public boolean firstFrame = true;
    public boolean canBoost;

    public byte gridSize = 39;
    public byte cellPad = 4;

    public short[] digitImages[] = new short[10][121];
    public short[] mapB[] = new short[10][64];
    public byte[][] mapCells = new byte[32][32];
    public boolean flashing;
    public boolean firstRun;
    public boolean hashPressed;
    public boolean bossSpawned;

    public boolean active = true;

    private void resetGame() {
        if (bossSpawned) {
            // When bossSpawned is set, these six entries are reallocated at 2048 shorts and the
            // tile pairs reloaded before the reset continues.
            for (byte i = 10; i < 16; i++) {
                patternTable[i] = new short[2048];
            }
            loadTiles(0, 1);
            loadTiles(2, 3);
            loadTiles(8, 9);
            firstRun = false;
            bossSpawned = false;
            // cellIndex is static, so this write outlives the instance. It puts row 4 back to {8,
            // 9}, the pair it starts with.
            cellIndex[4][0] = 8;
            cellIndex[4][1] = 9;
        }
        lastKey = -1;
        firing = false;
        gameOver2 = false;
        // Dropped early so the old buffer can be collected while tiles and sprites load. A fresh
        // one is allocated at the end.
        frameBuffer = null;
        blockCount = 1;
        loadSprites(1);
        axisDir[0] = -1;
        axisDir[1] = -1;
        currentLevel = selectedLevel;
        dirty = false;
        mode = 0;
        switch (currentLevel) {
            case 2:
                buildBackground(3);
                break;
            default:
                break;
        }

        ammo = 99;
        energy2 = 0;
        bonusTimer = 0;
        aiming = false;
        roundOver = false;
        roundLost = false;
        freshStart = true;
        blockSpeed = 36;
        blockState = 1;
        arrowCountA = 12;
        arrowCountB = 0;
        arrowCountC = 0;
        for (byte i = 0; i < 2; i++) {
            costs[i] = 0;
        }
        tick();
        initLevel(true);
        // A new array clears every cell left from the previous round.
        mapCells = new byte[32][32];
        for (byte i = 0; i < 32; i++) {
            for (byte j = 0; j < 32; j++) {
                // >> binds tighter than &, so this reads bits 7 and 8. Cell 0x80 gives 1 and maps
                // to 2, cell 0x100 gives 2 and maps to 3, and values 0 and 3 leave 0. cellGrid
                // must be at least 32 × 32 once initLevel has run.
                if ((cellGrid[i][j] >> 7 & 3) == 1) {
                    mapCells[i][j] = 2;
                }
                if ((cellGrid[i][j] >> 7 & 3) == 2) {
                    mapCells[i][j] = 3;
                }
            }
        }
        frameBuffer = new short[19360];
        helpVisible = true;
    }

    public boolean helpVisible;

    public void startThread() {
        // Starts a new thread that runs this canvas's run method.
        if (Thread.currentThread() != null) {
            new Thread(this).start();
        } else {
            Thread.currentThread().start();
        }
    }

    /**
     * playTrack(-2) is called only when the option toggled in options row 2 is on and helpVisible
     * is false.
     */
    public void showNotify() {
        repaint();
        if (gameOver && !helpVisible) {
            playTrack(-2);
        }
    }

    public void hideNotify() {
        // The held-key flags are cleared so none stays set after the canvas is hidden. During play
        // (active false), an unlocked game is sent back to the main menu through togglePause.
        backward = false;
        forward = false;
        downHeld2 = false;
        showHelp = false;
        gameWon = false;
        gameStarted = false;
        if (!active && !locked) {
            screenState = 0;
            togglePause();
        }
    }

    public boolean bufferDirty;

    /**
     * When active is true, the menu handlers in keyPressed run; when it is false, the play keys
     * do. Entering play calls playTrack(-1) if the music option is on. Leaving play replaces a
     * dirty frame buffer with a fresh one of 19360 shorts. locked is cleared in both cases.
     */
    public void togglePause() {
        if (active) {
            if (gameOver) {
                playTrack(-1);
            }
            active = false;
            firstFrame = true;
        } else {
            if (bufferDirty) {
                bufferDirty = false;
                frameBuffer = null;
                frameBuffer = new short[19360];
            }
            if (gameOver && !helpVisible) {
                playTrack(0);
            }
            active = true;
            blinking = true;
        }
        locked = false;
    }

    public void keyPressed(int key) {

        if (active) {
            // While charged, any key only builds the frame buffer and moves context on. No menu
            // action runs.
            if (charged) {
                buffer();
                if (context < 124) {
                    context = 124;
                } else {
                    charged = false;
                    blinking = true;
                    context = 0;
                }
                repaint();
                return;
            }
            // A back request set during play (key 7) is consumed by the next key press here, which
            // only locks and repaints.
            if (backRequested) {
                backRequested = false;
                locked = true;
                repaint();
                return;
            }

            switch (screenState) {
                // levelIndex wraps through labelTable[1].length. Confirming copies it to level,
                // saves the options and loads the texts.
                case 10: // language selection

                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            levelIndex++;
                            if (levelIndex >= labelTable[1].length) {
                                levelIndex = 0;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            levelIndex--;
                            if (levelIndex < 0) {
                                levelIndex = (byte) (labelTable[1].length - 1);
                            }
                            break;

                        case KEY_NUM5:
                        case -5:
                        case -6:
                        case -10:
                            screenState = 0;
                            level = levelIndex;
                            syncOptions(true, false);
                            loadText(labelTable[0][levelIndex]);
                            break;
                        default:
                            break;
                    }
                    break;

                case 0: // main menu
                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            // The five main-menu rows 0 to 4 wrap around, and row 4 quits.
                            speed++;
                            if (speed > 4) {
                                speed = 0;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            speed--;
                            if (speed < 0) {
                                speed = 4;
                            }
                            break;
                        case KEY_NUM5:
                        case -5:
                        case -6:
                            switch (speed) {
                                case 0:
                                    // selectedLevel ranges only up to directions[0], so with 0
                                    // there is nothing to choose and the menu goes straight to
                                    // state 6.
                                    if (directions[0] == 0) {
                                        screenState = 6;
                                    } else {
                                        screenState = 4;
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    screenState = speed;
                                    break;
                                case 4:
                                    GameMidlet.quit();
                                    break;
                                default:
                                    break;
                            }
                            break;

                        case -7:
                            // Acts only once resetGame has run, since that is what sets
                            // helpVisible.
                            if (helpVisible) {
                                fxChanged = fxOn != fxOnApplied;
                                locked = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 1:
                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            // States 1, 5 and 7 form a chain of pages. Down moves 1 → 5 → 7, and
                            // up moves back.
                            screenState = 5;
                            break;

                        case -7:
                        case -5:
                        case -10:
                        case KEY_NUM5:
                            screenState = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                case 2: // options

                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            // The option rows 0 to 4 wrap around.
                            colIndex++;
                            if (colIndex > 4) {
                                colIndex = 0;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            colIndex--;
                            if (colIndex < 0) {
                                colIndex = 4;
                            }
                            break;
                        case -3: // left
                        case KEY_NUM4:
                            switch (colIndex) {
                                case 0:
                                    fxOn = !fxOn;
                                    fxChanged = fxOn != fxOnApplied;
                                    break;
                                case 1:
                                    musicEnabled = !musicEnabled;
                                    break;
                                case 2:
                                    // Row 2 calls playTrack(0) when turned on and playTrack(-1)
                                    // when turned off, the same for left and right.
                                    if (gameOver) {
                                        gameOver = false;
                                        playTrack(-1);
                                    } else {
                                        gameOver = true;
                                        playTrack(0);
                                    }
                                    break;
                                case 3:
                                    fullScreenOn = !fullScreenOn;
                                    break;
                                case 4:
                                    // Row 4 edits level as a pending language index. It is copied
                                    // to levelIndex, and the texts reloaded, only on leaving the
                                    // options.
                                    level--;
                                    if (level < 0) {
                                        level = (byte) (labelTable[1].length - 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4: // right
                        case KEY_NUM6:
                            switch (colIndex) {
                                case 0:
                                    fxOn = !fxOn;
                                    break;
                                case 1:
                                    musicEnabled = !musicEnabled;
                                    break;
                                case 2:
                                    if (gameOver) {
                                        gameOver = false;
                                        playTrack(-1);
                                    } else {
                                        gameOver = true;
                                        playTrack(0);
                                    }
                                    break;
                                case 3:
                                    fullScreenOn = !fullScreenOn;
                                    break;
                                case 4:
                                    level++;
                                    if (level > labelTable[1].length - 1) {
                                        level = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case KEY_NUM5:
                        case -5:
                        case -7:
                            screenState = 0;
                            if (levelIndex != level) { // language has changed
                                levelIndex = level;
                                loadText(labelTable[0][levelIndex]);
                            }
                            syncOptions(true, false);
                            break;
                        default:
                            break;
                    }
                    break;

                case 3:
                    // Any key leaves this screen.
                    screenState = 0;
                    break;

                case 4: // level selection
                    switch (key) {
                        case KEY_NUM4: // left
                        case -3:
                            // selectedLevel wraps through 0 to directions[0].
                            if (selectedLevel == 0) {
                                selectedLevel = directions[0];
                            } else {
                                selectedLevel--;
                            }
                            break;

                        case KEY_NUM6: // right
                        case -4:
                            if (selectedLevel >= directions[0]) {
                                selectedLevel = 0;
                            } else {
                                selectedLevel++;
                            }
                            break;
                        case -5:
                        case -6:
                        case -10:
                        case KEY_NUM5:
                            screenState = 6;
                            break;
                        case -7:
                            screenState = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                case 5:
                    switch (key) {
                        case -2: // down
                        case KEY_NUM8:
                            screenState = 7;
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            screenState = 1;
                            break;

                        case -7:
                        case -5:
                        case -10:
                        case KEY_NUM5:
                            screenState = 0;
                            break;
                        default:
                            break;
                    }
                    break;

                case 7:
                    switch (key) {
                        case -7:
                        case -5:
                        case -10:
                        case KEY_NUM5:
                            colIndex2 = 0;
                            screenState = 0;
                            break;
                        case -2: // down
                        case KEY_NUM8:
                            // colIndex2 scrolls from 0 to delay. Going up from 0 returns to page
                            // 5.
                            if (colIndex2 < delay) {
                                colIndex2++;
                            }
                            break;
                        case -1: // up
                        case KEY_NUM2:
                            colIndex2--;
                            if (colIndex2 < 0) {
                                colIndex2 = 0;
                                screenState = 5;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            repaint();
        } else {
            switch (key) {
                case -6:
                    locked = true;
                    screenState = 0;
                    break;
                case -5:
                case KEY_NUM5:
                    fireRequested = true;
                    break;
                case KEY_NUM0:
                    key0Pressed = true;
                    break;
                case KEY_NUM4: // left
                case -3:
                    backward = true;
                    ducking = true;
                    break;
                case KEY_NUM6: // right
                case -4:
                    forward = true;
                    hovering = true;
                    break;
                case KEY_NUM2: // up
                case -1:
                    showHelp = true;
                    upLatched = true;
                    break;

                case KEY_NUM8: // down
                case -2:
                    downHeld2 = true;
                    bonusActive = true;
                    break;
                case KEY_STAR:
                    downHeld = true;
                    canBoost = true;
                    flashing = true;
                    break;
                case KEY_POUND:
                    hashPressed = true;
                    break;
                case KEY_NUM1:
                    gameWon = true;
                    blockedLeft = true;
                    break;
                case KEY_NUM3:
                    gameStarted = true;
                    hitWall = true;
                    break;
                case KEY_NUM7:
                    // The request is consumed by the next key press in the menu branch.
                    backRequested = true;
                    locked = true;
                    break;
                default:
                    break;
            }
        }
    }
    public int context;
    public boolean downHeld;
    public int lastKey;
    public byte cheatStep;
    public boolean showHelp;
    public boolean gameWon;
    public boolean gameStarted;
    public boolean downHeld2;
    public boolean forward;
    public boolean backward;
    public boolean hitWall;
    public boolean blockedLeft;
    public boolean bonusActive;
    public boolean hovering;

    // Releasing right, 3, 9 and down in that order during play jumps to the next level
    public void keyReleased(int key) {
        switch (key) {
            case KEY_NUM6: // right
            case -4:
                // The sequence counts only during play (active false). Any release out of order,
                // or of any other key, resets cheatStep to 0. Example: right gives 1, 3 gives 2, 9
                // gives 3, and down then jumps a level.
                if (!active && cheatStep == 0) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                forward = false;
                break;
            case KEY_NUM4: // left
            case -3:
                backward = false;
                cheatStep = 0;
                break;
            case KEY_NUM8: // down
            case -2:
                if (!active && cheatStep == 3) {
                    cheatStep = 0;
                    // No level above 5 is reached this way. From level 5 the sequence only resets.
                    if (currentLevel < 5) {
                        selectedLevel = (byte) (currentLevel + 1);
                        locked = true;
                        screenState = 6;
                    }
                } else {
                    cheatStep = 0;
                }
                downHeld2 = false;
                break;
            case KEY_NUM2: // up
            case -1:
                showHelp = false;
                cheatStep = 0;
                break;
            case KEY_STAR:
                canBoost = false;
                cheatStep = 0;
                break;
            case KEY_NUM1:
                gameWon = false;
                cheatStep = 0;
                break;
            case KEY_NUM3:
                if (!active && cheatStep == 1) {
                    cheatStep++;
                } else {
                    cheatStep = 0;
                }
                gameStarted = false;
                break;
            case KEY_NUM9:
                if (!active && cheatStep == 2) {
                    cheatStep++;
                    // Breaks early so the reset below is skipped.
                    break;
                }
                cheatStep = 0;
                break;
            default:
                cheatStep = 0;
                break;
        }
    }
    public byte levelIndex;
    public byte speed;
    public byte level;

    public String[][] labelTable;
    public int[] bounds = new int[]{0, 0, 208, 208};

    public boolean locked;
    public Image imageB;
    public Image imageC;
    public Image backdropImage;
    public Image frameImage;
    public Image bottomImage;
    public byte[][] frameBuffersSource = {null, null, null};

    // Creates the image objects
    private void loadImages() throws Exception {
        loadTiles(0, 9);
        loadTiles(10, 11);
        for (byte i = 0; i < cellData.length; i++) {
            cellData[i] = 1;
        }
        // The tiles and cellData are set before resetGame runs.
        resetGame();

        imageB = Image.createImage("/m.png");
        imageC = Image.createImage("/k.png");
    }

    public boolean firing;
    public boolean gameOver2;
    public boolean blinking;
    public boolean charged;
    public boolean aiming;
    public boolean fxOn;
    public boolean roundLost;
    public byte mode;
    public byte currentLevel;
    public byte selectedLevel;
    public short bonusTimer;
    public boolean roundOver;
    public boolean dirty;
    public boolean fxChanged;
    public final byte maxDepth = 95;
    public byte[] directions = {0, 1, 1, 1, 1, -1};
    public int[] colorTable = new int[4];
    public int[] lastObjectCodes = new int[4];
    public byte[] axisPos = new byte[2];
    public byte[] axisDir = new byte[2];
    public byte[] axisPrev = new byte[2];
    public byte[] axisNext = new byte[2];
    public int[] lastTick = new int[2];
    public int[] costs = new int[2];
    public byte blockCount;
    public byte blockState;
    public byte blockSpeed;
    public byte arrowCountA;
    public byte arrowCountB;
    public byte arrowCountC;
    public int[][] cellGrid;

    public Player player;
    public byte screenState;
    public byte colIndex;
    public byte colIndex2;
    public byte delay = 20;
    public byte colIndex3;
    public boolean key0Pressed;
    public byte[] introScript = {2, 74, 58, 64, 4, 0, 21, 28, -60, 28, -71, 11, -100, -71, 11, -100, -71, 11, -100, -72, 0};
    public byte[] outroScript = {2, 74, 58, 64, 4, 0, 19, 28, -60, 26, -71, -53, -92, -115, -55, -36, -83, -64, 0};
    public boolean upLatched;
    public boolean freshStart;
    public boolean fxOnApplied;
    public int levelTime;
    public int ammo;
    public int energy2;
    public byte[] statusBytes = new byte[3];
    public int[][] infoTable = new int[11][28];
    public short[] fadeMasksA = new short[]{-4097, -8193, -12289, -20481, -28673, 28671, 20479, 16383};
    public short[] fadeMasksB = new short[]{-4097, -8193, -16385, -24577, 32767, 24575, 16383, 12287};
    public byte[] trailX = new byte[180];
    public byte[] trailY = new byte[180];
    public int[] cellCodes = new int[88];
    public short[] cellData = new short[88];
    public byte[] cellTypes = new byte[88];
    public byte[] rowFlags = new byte[11];
    public short[] frameBuffer;
    public short[][] patternTable = new short[38][2048];
    public short[][] bTiles = new short[8][1024];
    public short[] angles = new short[54];
    public short[] digitsMid = new short[54];
    public short[] digitsRight = new short[54];
    public short[] lineBuffer = new short[720];
}
