import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {
    public Player sound;
    public boolean firing;
    public byte heightDivisor = 32;
    public short fixedOne = 4096;
    public int scaleFactor = 2097152;
    public int baseSpeed = 512;
    public int xScale = 32768;
    public int zMin = -256;
    public int zSpawn = 8192;
    public boolean ducking;

    public static final byte[][] cycleTable = {
        {0, 1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0},
        {1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1},
        {3, 1, 2, 1, 0, 2, 4, 0, 3, 0, 5, 2}
    };

    public int vh;
    public int vx;
    public int vy;
    public int xPos;
    public int depth;
    public int liftY;
    public int groundY;
    public int scaledHorizon;
    public int pointsRotX;
    public int pointsRotY;
    public byte blockCount;
    public byte blockType;
    public byte arrowCountA;
    public byte arrowCountB;
    public byte arrowCountC;
    public byte[] cycleIndex;
    public int[][] map;
    public int[][] enemyData;

    private void initLevel2(int type, boolean cyclic) {
        switch (type) {
            case 1:
                // Cases fall through on purpose. Type 1 tries bit 2, then bit 4, then the case 3
                // rule. If nothing matches, blockType and ducking keep their old values.
                if ((blockCount & 2) != 0 && (cyclic || arrowCountB != 0)) {
                    ducking = false;
                    blockType = 2;
                    break;
                }
            case 2:
                if ((blockCount & 4) != 0 && (cyclic || arrowCountC != 0)) {
                    ducking = false;
                    blockType = 3;
                    break;
                }
            case 3:
                if (!cyclic && arrowCountA == 0) {
                    if ((blockCount & 2) != 0 && arrowCountB != 0) {
                        ducking = false;
                        blockType = 2;
                    }
                } else {
                    ducking = false;
                    blockType = 1;
                }
                break;
            default:
                break;
        }
    }

    private byte getCycleValue(int turning) {
        // The index is incremented before it is read, so index 0 yields entry 1 first, and it
        // wraps to 0 after 11.
        cycleIndex[turning]++;
        if (cycleIndex[turning] > 11) {
            cycleIndex[turning] = 0;
        }
        return cycleTable[turning][cycleIndex[turning]];
    }

    // Rotates a map point around the viewer and projects it to the screen; points behind clamp to zSpawn.
    public void projectPoint(int px, int py) {
        xPos = px - vx;
        depth = vy - py;
        int rotX = (cosineTable[vh] * xPos - sineTable[vh] * depth) >> 8;
        int rotY = (sineTable[vh] * xPos + cosineTable[vh] * depth) >> 8;
        if (rotY < zMin) {
            depth = zSpawn;
        } else {
            // rotY is at least zMin (-256) here, so the divisor is at least 256. rotY 0 gives
            // 4096, which becomes 128 after the divide by 32.
            depth = scaleFactor / (baseSpeed + rotY);
        }
        xPos = (rotX * depth) / xScale + 44;
        depth /= heightDivisor;
    }

    // Projects a point with height and offset; returns false when it lies outside the visible depth range.
    public boolean projectPointInFrustum(int px, int py, int projectionHeight, int projectionOffset) {
        xPos = px - vx;
        depth = vy - py;
        pointsRotX = (cosineTable[vh] * xPos - sineTable[vh] * depth) >> 8;
        pointsRotY = (sineTable[vh] * xPos + cosineTable[vh] * depth) >> 8;
        // Keeps the divisor between 640 and 8704; rotY 128 gives depth 3276.
        if (pointsRotY >= 128 && pointsRotY <= 8192) {
            depth = scaleFactor / (baseSpeed + pointsRotY);
            xPos = (pointsRotX * depth) / (xScale >>> 1) + 88;
            groundY = projectionHeight == 0 ? depth / heightDivisor + 100 : depth / heightDivisor + 100 - (projectionHeight * depth) / fixedOne;
            liftY = (projectionOffset * depth) / fixedOne;
            scaledHorizon = depth;
            // depth ends as the screen y, while scaledHorizon keeps the scale.
            depth = groundY - liftY;
            return true;
        }
        return false;
    }

    // Walks the map cells between the viewer and the enemy; any blocking cell makes the check fail.
    public boolean isHidden(byte n) {
        // While firing, the check always fails.
        if (firing) {
            return false;
        }

        int x1 = enemyData[n][1];
        int y1 = enemyData[n][2];
        if (x1 != vx) {
            // The slope is in 10-bit fixed point. This pass is skipped when the x values match, so
            // the divisor is never zero.
            int a = ((y1 - vy) << 10) / (x1 - vx);
            int b = vy - ((a * vx) >> 10);
            int start, end;
            if (vx > x1) {
                // Clearing the low 8 bits snaps to the cell boundary at or below.
                start = (vx >> 8) << 8;
                end = x1;
            } else {
                start = (x1 >> 8) << 8;
                end = vx;
            }
            // r samples the cells on both sides of each boundary, at -1 and +1.
            for (byte r = -1; r < 2; r += 2) {
                // Steps down one 256-unit cell boundary at a time from the larger x to just above
                // the smaller one; start 512 and end 100 test x = 512 and 256.
                for (int x = start; x > end; x -= 256) {
                    int y = (a * x) >> 10;
                    // A cell with any bit of 0x40000080 set blocks the line.
                    if ((map[(y + b) >> 8][(x + r) >> 8] & 0x40000080) != 0) {
                        return false;
                    }
                }
            }
        }

        if (y1 != vy) {
            int a = ((x1 - vx) << 10) / (y1 - vy);
            int b = vx - ((a * vy) >> 10);
            int start, end;
            if (vy > y1) {
                start = (vy >> 8) << 8;
                end = y1;
            } else {
                start = (y1 >> 8) << 8;
                end = vy;
            }
            for (byte r = -1; r < 2; r += 2) {
                for (int y = start; y > end; y -= 256) {
                    int x = (a * y) >> 10;
                    if ((map[(y + r) >> 8][(x + b) >> 8] & 0x40000080) != 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
