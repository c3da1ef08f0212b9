import com.nokia.mid.ui.FullCanvas;

import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {
    public Player player;
    public int[] bounds = {0, 0, 208, 208};
    public byte currentTrack;
    public byte level;
    public byte colIndex;
    public byte screenState;
    public byte animFrame3;
    public byte[] directions = {0, 1, 1, 1, 1, -1};
    public byte mode;
    public byte pendingSelection = -2;
    public boolean firstRun;
    public boolean gameOver2;
    public boolean dirty2;
    public boolean flashing2;
    public boolean gameOver3;
    public boolean key0Pressed;
    public boolean gameCompleted;
    public boolean downHeld;
    public byte baseSpeedA = 12;
    public byte baseSpeedB = 76;
    public byte baseSpeedC = 40;
    public byte baseSpeedD = 32;
    public byte gridSize = 39;
    public byte cellPad = 4;
    public byte pieceSpan = 25;
    public byte borderWidth = 2;
    public byte clipLeft = 24;
    public byte clipTop = 60;
    public byte maxCols = 15;
    public byte bottomMargin = 95;
    public short clipRight = 152;
    public short fixedOne = 4096;
    public short clipBottom = 140;
    public int flagA = 2097152;
    public int depthOffset = 512;
    public int flagC = 32768;
    public int flagD = -256;
    public int farClip = 8192;
    public byte[][] mapCells = new byte[32][32];
    public boolean gameStarted;
    public boolean actionPending;
    public boolean showMap;
    public boolean backHeld;
    public boolean strafeRightHeld;
    public boolean strafeLeftHeld;
    public boolean blockedLeft;
    public boolean downHeld2;
    public boolean exitRequested;
    public boolean bonusActive;
    public boolean hovering;
    public boolean strafeLeftPending;
    public boolean fireRequested;
    public boolean bonusAwarded;
    public boolean bonusPending;
    public boolean firstFrame = true;
    public boolean flashing;
    public boolean flashOn;
    public boolean collected;
    public boolean hashPressed;
    public boolean animDone;
    public boolean active = true;
    public boolean hudDirty;
    public boolean charged;
    public boolean exploded;
    public boolean alternateLayout;
    public boolean levelDoorOpened;
    public boolean levelKeyTaken;
    public boolean levelGoalMet;
    public boolean blocked;
    public boolean animFrame2;
    public static final byte[][] cellIndex = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}};
    public int angleIndex;
    public int playerX;
    public int playerY;
    public int prevHeadingIndex;
    public int prevPosX;
    public int highScore;
    public int coinCount;
    public int keysHeld;
    public int ammo2;
    public int health;
    public int cellValue;
    public int cellTopLeft;
    public int cellBottomRight;
    public int cellBottomLeft;
    public int cellTopRight;
    public int endX;
    public int backStreak;
    public int blockMask;
    public int lastKey;
    public byte currentLevel;
    public short bonusTimer;
    public boolean dirty;
    public byte[] queueSlots = new byte[7];
    public byte[] events = new byte[7];
    public short[] eventValues = new short[7];
    public byte blockType;
    public byte blockState;
    public byte blockFrame;
    public byte doorState;
    public byte arrowCountA;
    public byte arrowCountB;
    public byte arrowCountC;
    public byte actionTimer;
    public int energy2;
    public int distance;
    public int scoreDelta;
    public int energy;
    public int ammo;
    public int[][] curveTable;
    public int[] depthBuffer;
    public short[] frameBuffer;
    public short[] handPixels;
    public int[][] cellGrid;

    public void run() {
        while (true) {
            // While active is true, all of the game logic below is skipped. Only charged and
            // gameOver3 are checked.
            if (this.active) {
                if (this.charged) {
                    this.cellValue = 125;
                } else if (this.gameOver3) {
                    reloadAssets();
                    this.gameOver3 = false;
                }
            } else {
                if (this.exploded) {
                    // switch between the two screen layouts
                    this.alternateLayout = !this.alternateLayout;
                    if (this.alternateLayout) {
                        this.baseSpeedA = 0;
                        this.baseSpeedB = 88;
                        this.baseSpeedC = 55;
                        this.flagA = 3964928;
                        this.depthOffset = 704;
                        this.flagC = 45056;
                        this.baseSpeedD = 44;
                        this.gridSize = 54;
                        this.cellPad = 6;
                        this.pieceSpan = 1;
                        this.clipRight = 176;
                        this.borderWidth = 2;
                        this.fixedOne = 5632;
                        this.clipLeft = 0;
                        this.clipTop = 45;
                        this.clipBottom = 155;
                        this.maxCols = 0;
                        this.bottomMargin = 110;
                        this.flagD = -672;
                        this.farClip = 123904;
                    } else {
                        this.baseSpeedA = 12;
                        this.baseSpeedB = 76;
                        this.baseSpeedC = 40;
                        this.flagA = 2097152;
                        this.depthOffset = 512;
                        this.flagC = 32768;
                        this.baseSpeedD = 32;
                        this.gridSize = 39;
                        this.cellPad = 4;
                        this.pieceSpan = 25;
                        this.clipRight = 152;
                        this.borderWidth = 2;
                        this.fixedOne = 4096;
                        this.clipLeft = 24;
                        this.clipTop = 60;
                        this.clipBottom = 140;
                        this.maxCols = 15;
                        this.bottomMargin = 95;
                        this.flagD = -256;
                        this.farClip = 8192;
                    }
                    this.exploded = false;
                    // Dropping the old buffer before allocating lets its memory be reclaimed for
                    // the new 19360-element array, so the two never have to be held at once.
                    this.frameBuffer = null;
                    this.frameBuffer = new short[19360];
                }
                if (this.firstRun) {
                    updateAnimation();
                }
                if (this.actionTimer > 0) {
                    this.actionTimer--;
                    if (this.actionTimer < 1) {
                        // A currentLevel below 6 loads the next level. Reaching 6 finishes the
                        // game with mode 6 instead.
                        this.currentLevel++;
                        if (this.currentLevel < 6) {
                            this.dirty = true;
                            this.firstFrame = true;
                            this.levelGoalMet = false;
                            this.levelKeyTaken = false;
                            this.levelDoorOpened = false;
                            this.mode = 5;
                            tick();
                            initLevel(false);
                            this.mapCells = new byte[32][32];
                            // The map is rebuilt from bits 7 and 8 of each cell. A field value of
                            // 1 becomes 2 and a value of 2 becomes 3. Anything else stays 0 in the
                            // freshly allocated array.
                            for (byte row = 0; row < 32; row++) {
                                for (byte col = 0; col < 32; col++) {
                                    if (((this.cellGrid[row][col] >> 7) & 3) == 1) {
                                        this.mapCells[row][col] = 2;
                                    }
                                    if (((this.cellGrid[row][col] >> 7) & 3) == 2) {
                                        this.mapCells[row][col] = 3;
                                    }
                                }
                            }
                            // syncOptions runs only when the new level is above the value stored
                            // in directions[0].
                            if (this.directions[0] < this.currentLevel) {
                                syncOptions(true, true);
                            }
                        } else {
                            this.dirty = true;
                            this.mode = 6;
                            this.gameCompleted = true;
                            this.screenState = 3;
                        }
                    }
                }
                // The drain comes off ammo first, and any excess comes off distance. With ammo 10
                // and scoreDelta 25, ammo goes to 0 and distance drops by 15. Both values are then
                // held within 0 to 99.
                this.ammo -= this.scoreDelta;
                if (this.ammo < 0) {
                    this.distance += this.ammo;
                    this.ammo = 0;
                }
                if (this.ammo > 99) {
                    this.ammo = 99;
                }
                if (this.distance < 0) {
                    this.distance = 0;
                }
                if (this.distance > 99) {
                    this.distance = 99;
                }
                // energy and energy2 hold the last shown values. The HUD is flagged for redraw
                // only when a value actually changes.
                if (this.ammo != this.energy) {
                    this.hudDirty = true;
                    this.energy = this.ammo;
                }
                if (this.distance != this.energy2) {
                    this.hudDirty = true;
                    this.energy2 = this.distance;
                }
                if (this.animFrame2) {
                    this.animFrame2 = false;
                    // cellIndex is static, so this swap alternates two entries every tick and is
                    // shared by every instance.
                    cellIndex[2][1] = 5;
                    cellIndex[5][1] = 11;
                } else {
                    this.animFrame2 = true;
                    cellIndex[2][1] = 36;
                    cellIndex[5][1] = 37;
                }
                this.scoreDelta = 0;
                // With energy2 at 0, every movement and action flag is cleared each tick, so no
                // input takes effect. gameOver2 makes sure the game-over event is queued only
                // once.
                if (this.energy2 < 1) {
                    this.fireRequested = false;
                    this.hovering = false;
                    this.strafeRightHeld = false;
                    this.strafeLeftPending = false;
                    this.strafeLeftHeld = false;
                    this.blockedLeft = false;
                    this.gameStarted = false;
                    this.downHeld2 = false;
                    this.actionPending = false;
                    this.bonusActive = false;
                    this.backHeld = false;
                    this.exitRequested = false;
                    this.showMap = false;
                    if (!this.gameOver2) {
                        this.gameOver2 = true;
                        this.mode = 7;
                        this.screenState = 0;
                        this.dirty = true;
                    }
                }
                if (this.dirty) {
                    // queue the event in the first free slot; events 10 and 12 take two slots
                    byte slot = 0;
                    while (true) {
                        if (slot >= 6) {
                            break;
                        }
                        // A slot is busy if it is non-zero. Events 10 and 12 also need the next
                        // slot free, which is why the scan stops at 6 of the 7 slots: slot + 1
                        // then stays in range. If nothing fits, the event is dropped, because
                        // dirty is cleared either way.
                        if ((this.queueSlots[slot] != 0 || this.mode == 10 || this.mode == 12) && (this.queueSlots[slot] != 0 || this.queueSlots[slot + 1] != 0)) {
                            slot++;
                        } else {
                            this.queueSlots[slot] = 20;
                            this.events[slot] = this.mode;
                            switch (this.mode) {
                                case 9:
                                    this.eventValues[slot] = (short) this.arrowCountA;
                                    break;
                                case 10:
                                    this.eventValues[slot] = (short) this.arrowCountB;
                                    break;
                                case 11:
                                    this.eventValues[slot] = (short) this.arrowCountB;
                                    break;
                                case 12:
                                    this.eventValues[slot] = (short) this.arrowCountC;
                                    break;
                                case 13:
                                    this.eventValues[slot] = (short) this.arrowCountC;
                                    break;
                                case 14:
                                    this.eventValues[slot] = (short) this.distance;
                                    break;
                                case 15:
                                    this.eventValues[slot] = (short) this.ammo;
                                    break;
                            }
                            if (this.mode == 10 || this.mode == 12) {
                                // The non-zero -10 marks the second half of a two-slot event, so
                                // later scans treat that slot as busy.
                                this.queueSlots[slot + 1] = -10;
                            }
                            // Setting slot to 6 ends the scan after the first placement.
                            slot = 6;
                        }
                    }
                    this.dirty = false;
                }
                if (this.dirty2) {
                    this.frameBuffer = null;
                    loadObjectImages(this.blockFrame);
                    this.frameBuffer = new short[19360];
                    this.dirty2 = false;
                }
                // clear the player's occupancy flag from the cells under its corners and centre
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] & (-4194305);
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] & (-4194305);
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] & (-4194305);
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] & (-4194305);
                this.cellGrid[this.playerY >> 8][this.playerX >> 8] = this.cellGrid[this.playerY >> 8][this.playerX >> 8] & (-4194305);
                this.prevHeadingIndex = this.angleIndex;
                this.prevPosX = this.playerX;
                this.highScore = this.playerY;
                // endX counts consecutive ticks of turning this way. The first three ticks step
                // one heading; from the fourth on, each tick steps two. There are 48 headings, 0
                // to 47, and any value past 47 resets to 0.
                if (this.gameStarted || this.blockedLeft) {
                    this.blockedLeft = false;
                    this.endX++;
                    if (this.endX < 4) {
                        this.angleIndex++;
                    } else {
                        this.angleIndex += 2;
                    }
                    if (this.angleIndex > 47) {
                        this.angleIndex = 0;
                    }
                } else {
                    // backStreak does the same for the opposite turn; any value below 0 resets to
                    // 47.
                    this.endX = 0;
                    if (this.actionPending || this.downHeld2) {
                        this.downHeld2 = false;
                        this.backStreak++;
                        if (this.backStreak < 4) {
                            this.angleIndex--;
                        } else {
                            this.angleIndex -= 2;
                        }
                        if (this.angleIndex < 0) {
                            this.angleIndex = 47;
                        }
                    } else {
                        this.backStreak = 0;
                    }
                }
                // Forward and back use the tables shifted by 4, while strafing uses a shift of 5,
                // so strafing moves at half the speed. Only one movement applies per tick, taken
                // in this order of priority. Each pending one-shot flag is cleared once it is
                // used.
                if (this.showMap | this.exitRequested) {
                    this.exitRequested = false;
                    this.playerY -= this.cosineTable[this.angleIndex] >> 4;
                    this.playerX += this.sineTable[this.angleIndex] >> 4;
                } else if (this.backHeld || this.bonusActive) {
                    this.bonusActive = false;
                    this.playerY += this.cosineTable[this.angleIndex] >> 4;
                    this.playerX -= this.sineTable[this.angleIndex] >> 4;
                } else if (this.strafeLeftHeld || this.strafeLeftPending) {
                    this.strafeLeftPending = false;
                    this.playerY -= this.sineTable[this.angleIndex] >> 5;
                    this.playerX -= this.cosineTable[this.angleIndex] >> 5;
                } else if (this.strafeRightHeld || this.hovering) {
                    this.hovering = false;
                    this.playerY += this.sineTable[this.angleIndex] >> 5;
                    this.playerX += this.cosineTable[this.angleIndex] >> 5;
                }
                this.cellTopLeft = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8];
                this.cellBottomRight = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8];
                this.cellBottomLeft = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8];
                this.cellTopRight = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8];
                // A cell is solid to the player if any of bits 7, 29 or 30 (0x60000080) is set.
                // Bit 22, the occupancy flag set below, is not in the mask, so the player never
                // collides with its own mark.
                this.blockMask = 1610612864;
                // resolve wall collisions one axis at a time, pushing back to the cell edge
                if (this.highScore >= this.playerY) {
                    if (this.prevPosX >= this.playerX) {
                        this.coinCount = this.playerX - 95;
                        this.keysHeld = this.highScore - 95;
                        this.health = this.highScore + 95;
                        if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.health >> 8][this.coinCount >> 8] & this.blockMask) != 0) {
                            // Moving left into a wall snaps the left edge (x - 95) back to the
                            // start of the cell it was in. With prevPosX 600, (505 >> 8) << 8 is
                            // 256, so playerX becomes 351.
                            this.playerX = (((this.prevPosX - 95) >> 8) << 8) + 95;
                        }
                        this.coinCount = this.playerX - 95;
                        this.ammo2 = this.playerX + 95;
                        this.keysHeld = this.playerY - 95;
                        if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.keysHeld >> 8][this.ammo2 >> 8] & this.blockMask) != 0) {
                            this.playerY = (((this.highScore - 95) >> 8) << 8) + 95;
                        }
                    } else {
                        this.coinCount = this.playerX + 95;
                        this.keysHeld = this.highScore - 95;
                        this.health = this.highScore + 95;
                        if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.health >> 8][this.coinCount >> 8] & this.blockMask) != 0) {
                            // Moving right into a wall snaps the right edge (x + 95) onto the last
                            // unit of the cell it was in. With prevPosX 600, (951 >> 8) << 8 is
                            // 768; minus 1 gives 767, and minus 95 gives 672.
                            this.playerX = (((this.prevPosX + 256) + 95) >> 8 << 8) - 1;
                            this.playerX -= 95;
                        }
                        this.coinCount = this.playerX - 95;
                        this.ammo2 = this.playerX + 95;
                        this.keysHeld = this.playerY - 95;
                        if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.keysHeld >> 8][this.ammo2 >> 8] & this.blockMask) != 0) {
                            this.playerY = (((this.highScore - 95) >> 8) << 8) + 95;
                        }
                    }
                } else if (this.prevPosX >= this.playerX) {
                    this.coinCount = this.playerX - 95;
                    this.keysHeld = this.highScore + 95;
                    this.health = this.highScore - 95;
                    if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.health >> 8][this.coinCount >> 8] & this.blockMask) != 0) {
                        this.playerX = (((this.prevPosX - 95) >> 8) << 8) + 95;
                    }
                    this.coinCount = this.playerX - 95;
                    this.ammo2 = this.playerX + 95;
                    this.keysHeld = this.playerY + 95;
                    if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.keysHeld >> 8][this.ammo2 >> 8] & this.blockMask) != 0) {
                        // The same right-edge snap, applied to Y when moving down.
                        this.playerY = (((this.highScore + 256) + 95) >> 8 << 8) - 1;
                        this.playerY -= 95;
                    }
                } else {
                    this.coinCount = this.playerX + 95;
                    this.keysHeld = this.highScore + 95;
                    this.health = this.highScore - 95;
                    if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.health >> 8][this.coinCount >> 8] & this.blockMask) != 0) {
                        this.playerX = (((this.prevPosX + 256) + 95) >> 8 << 8) - 1;
                        this.playerX -= 95;
                    }
                    this.coinCount = this.playerX + 95;
                    this.ammo2 = this.playerX - 95;
                    this.keysHeld = this.playerY + 95;
                    if ((this.cellGrid[this.keysHeld >> 8][this.coinCount >> 8] & this.blockMask) != 0 || (this.cellGrid[this.keysHeld >> 8][this.ammo2 >> 8] & this.blockMask) != 0) {
                        this.playerY = (((this.highScore + 256) + 95) >> 8 << 8) - 1;
                        this.playerY -= 95;
                    }
                }
                this.blocked = false;
                if ((this.cellTopLeft & 256) > 0) {
                    // Bits 16 to 20 hold a 5-bit field. Shifting left 11 and then unsigned right
                    // 27 gives 0 to 31, so cellValue ranges from -1 to 30. Only the last corner
                    // that has bit 8 set decides the value.
                    this.cellValue = ((this.cellTopLeft << 11) >>> 27) - 1;
                    this.blocked = true;
                }
                if ((this.cellBottomRight & 256) > 0) {
                    this.cellValue = ((this.cellBottomRight << 11) >>> 27) - 1;
                    this.blocked = true;
                }
                if ((this.cellBottomLeft & 256) > 0) {
                    this.cellValue = ((this.cellBottomLeft << 11) >>> 27) - 1;
                    this.blocked = true;
                }
                if ((this.cellTopRight & 256) > 0) {
                    this.cellValue = ((this.cellTopRight << 11) >>> 27) - 1;
                    this.blocked = true;
                }
                // The reaction happens only when column 4 has neither bit 12 nor bit 20 set (mask
                // 0x101000).
                if (this.blocked && (this.curveTable[this.cellValue][4] & 1052672) == 0) {
                    this.curveTable[this.cellValue][7] = 1;
                    this.curveTable[this.cellValue][4] = this.curveTable[this.cellValue][4] & (-4194305);
                    this.curveTable[this.cellValue][6] = 80;
                }
                // mark the cells now under the player as occupied
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX + 95) >> 8] | 4194304;
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX + 95) >> 8] | 4194304;
                this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY + 95) >> 8][(this.playerX - 95) >> 8] | 4194304;
                this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] = this.cellGrid[(this.playerY - 95) >> 8][(this.playerX - 95) >> 8] | 4194304;
                this.cellGrid[this.playerY >> 8][this.playerX >> 8] = this.cellGrid[this.playerY >> 8][this.playerX >> 8] | 4194304;
                if (this.hashPressed) {
                    this.hashPressed = false;
                    this.collected = !this.collected;
                    this.animDone = true;
                }
                if (this.collected) {
                    // bonusTimer is not refilled here. Once it drops below 0, collected turns off
                    // and the sprites reload.
                    this.bonusTimer--;
                    if (this.bonusTimer < 0) {
                        this.collected = false;
                        this.animDone = true;
                    }
                }
                if (this.key0Pressed) {
                    updateTurnState(this.blockState, true);
                    this.key0Pressed = false;
                }
                // The frame buffer is released around the reload for the same memory reason as the
                // layout switch.
                if (this.animDone) {
                    this.frameBuffer = null;
                    loadSprites(this.blockState);
                    this.frameBuffer = new short[19360];
                    if (this.collected) {
                        // While collected is on, the low 8 bits of every hand pixel are cleared
                        // after the reload.
                        for (int i = 0; i < this.handPixels.length; i++) {
                            this.handPixels[i] = (short) (this.handPixels[i] & -256);
                        }
                    }
                    this.animDone = false;
                    this.lastKey = -1;
                }
                renderFrame();
                // Only the first 88 depth entries are reset each frame, and this happens before
                // processCells and the drawing passes run.
                for (int i2 = 0; i2 < 88; i2++) {
                    this.depthBuffer[i2] = 0;
                }
                processCells();
                stepEntries();
                rasterize();
                drawColumns();
                switch (this.blockState) {
                    case 1:
                        if (this.doorState != this.arrowCountA) {
                            this.doorState = this.arrowCountA;
                            this.hudDirty = true;
                            break;
                        }
                        break;
                    case 2:
                        if (this.doorState != this.arrowCountB) {
                            this.doorState = this.arrowCountB;
                            this.hudDirty = true;
                            break;
                        }
                        break;
                    case 3:
                        if (this.doorState != this.arrowCountC) {
                            this.doorState = this.arrowCountC;
                            this.hudDirty = true;
                            break;
                        }
                        break;
                }
                // doorState has just been refreshed from the count matching blockState, so this
                // check sees the current tick's value.
                if (this.doorState == 0 && !this.flashing2) {
                    updateTurnState(this.blockState, false);
                }
                if (this.fireRequested && this.blockType == 0 && this.doorState > 0) {
                    this.bonusAwarded = true;
                    this.bonusPending = true;
                }
                this.fireRequested = false;
                // flashOn is cleared before flashing can set it again, so each flashing request
                // stays on for exactly one tick.
                if (this.flashOn) {
                    this.flashOn = false;
                }
                if (this.flashing) {
                    this.flashing = false;
                    this.flashOn = true;
                }
                if (this.downHeld) {
                    this.downHeld = false;
                    this.dirty = true;
                    this.mode = 19;
                }
                updateEntities();
                updateSprites();
                repaint();
                serviceRepaints();
            }
            try {
                // Each pass pauses 25 ms. The loop has no exit, so the thread keeps running as
                // long as it is not stopped from outside.
                Thread.sleep(25L);
            } catch (InterruptedException e) {
            }
        }
    }
}
