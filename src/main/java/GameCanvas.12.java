import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {
    public Player player;
    public int[] bounds = {0, 0, 208, 208};
    public byte mode;
    public byte triggerKind;
    public boolean active;
    public boolean visible;
    public int armor;
    public int curY;
    public byte screenState;
    public boolean screenChanged;
    public byte actionCount;
    public byte entryCount;
    public int[][] curveTable;
    public int[] depthBuffer;
    public short[] cellData;
    public byte[] envelope;
    public byte[] lpcCoefs;
    public int[][] cellGrid;

    // Advances every active entry by one step and applies its 3x3 cell pattern when it reaches a stop.
    private void stepEntries() {
        // Row layout: words 0-3 and 8-11 are the end points of each leaf, 4 flags, 5 progress g (0
        // to 256), 6 step counter, 7 active when 1, 12-13 cell column and row, 15 block origin and
        // neighbour fields, 16-24 pattern, 25 fixed coordinate.
        for (byte e = 0; e < this.entryCount; e = (byte) (e + 1)) {
            int dx = 0;
            int dz = 0;
            int i = 0;
            int flags = this.curveTable[e][4];
            int cx = this.curveTable[e][12];
            int cz = this.curveTable[e][13];

            int g;

            if (this.curveTable[e][7] != 1) {
                continue;
            }
            int e2 = flags << 2 >>> 28;
            if ((flags >> 23 & 0x1) == 0) {
                if ((flags >> 14 & 0x3) == 2) {
                    // Bits 14-15 offset the fixed coordinate by 40 either way. Values 0 and 1
                    // leave it on word 25.
                    dx = 40;
                }
                if ((flags >> 14 & 0x3) == 3) {
                    dx = -40;
                }
                g = this.curveTable[e][5];
                if ((flags >> 22 & 0x1) == 0) {
                    flags |= 1 << 8;
                    // Word 6 counts closing steps. Once it drops to 0 or below, bit 22 moves the
                    // entry to the opening branch.
                    this.curveTable[e][6]--;
                    if (g > 0) {
                        g -= 20;
                        dz = 20;
                        // g moves in steps of 20, so this equality needs g on the 20-step grid
                        // from 256: 256, 236, 216, 196, 176 reaches it on the fourth step.
                        if (g == 256 - 80) {
                            this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & 0xbfffffff;
                            flags &= ~(0x3 << 28);
                            // p walks words 16..24, one pattern per cell, row by row.
                            int p = 15 + 1;
                            for (int l = 0; l < 3; l++) {
                                for (int j = 0; j < 3; j++) {
                                    // Word 15 packs the top-left corner of the 3x3 block (x in
                                    // bits 0-4, z in bits 5-9), so corner + 2 must stay inside
                                    // cellGrid on both axes.
                                    int xp = (this.curveTable[e][15] & 0x1F) + j;
                                    int zp = (this.curveTable[e][15] >> 5 & 0x1F) + l;
                                    int cellval = this.cellGrid[zp][xp];
                                    int pattern = this.curveTable[e][p];
                                    // Bit 31 clear with bit 7 set selects four 3-bit fields at
                                    // bits 4, 13, 20 and 27. Every other cell uses the 7-bit
                                    // layout below. (1 << 31) + (1 << 7) is 0x80000080 as an int.
                                    if ((this.cellGrid[zp][xp] & (0x1 << 31) + (0x1 << 7)) == 128) {
                                        int red = pattern & 0x7;
                                        int grn = pattern >> 3 & 0x7;
                                        int blu = pattern >> 6 & 0x7;
                                        int bri = pattern >> 9 & 0x7;

                                        int r2 = (cellval >> 4 & 0x7) - red;
                                        int g2 = (cellval >> 13 & 0x7) - grn;
                                        int b2 = (cellval >> 20 & 0x7) - blu;
                                        int a2 = (cellval >> 27 & 0x7) - bri;
                                        if (r2 < 0) {
                                            r2 = 0;
                                        }
                                        if (g2 < 0) {
                                            g2 = 0;
                                        }
                                        if (b2 < 0) {
                                            b2 = 0;
                                        }
                                        if (a2 < 0) {
                                            a2 = 0;
                                        }
                                        // 0xC78F1F8F clears exactly bits 4-6, 13-15, 20-22 and
                                        // 27-29, keeping bits 7 and 31 that chose this branch.
                                        this.cellGrid[zp][xp] = cellval & 0xC78F1F8F | r2 << 4 | g2 << 13 | b2 << 20 | a2 << 27;
                                    } else {
                                        int tex = pattern & 0x7F;
                                        int bgn = pattern >> 10 & 0x7F;
                                        int clr = pattern >> 7 & 0x7;
                                        int div = pattern >> 17 & 0x7;
                                        int xcrd = pattern >> 20 & 0x7;

                                        int tex2 = (cellval & 0x7F) - tex;
                                        int bgn2 = (cellval >> 16 & 0x7F) - bgn;
                                        int clr2 = (cellval >> 13 & 0x7) - clr;
                                        int div2 = (cellval >> 23 & 0x7) - div;
                                        int xcrd2 = (cellval >> 26 & 0x7) - xcrd;
                                        int mm = (cellval & 0x7F) / 9;
                                        int ms = (cellval >> 16 & 0x7F) / 9;
                                        // Keeps the 7-bit field inside its group of nine. For 40,
                                        // the group is 36..44, so subtracting 10 stops at 36
                                        // instead of 30.
                                        if (tex2 < mm * 9) {
                                            tex2 = mm * 9;
                                        }
                                        if (bgn2 < ms * 9) {
                                            bgn2 = ms * 9;
                                        }
                                        if (clr2 < 0) {
                                            clr2 = 0;
                                        }
                                        if (div2 < 0) {
                                            div2 = 0;
                                        }
                                        if (xcrd2 < 0) {
                                            xcrd2 = 0;
                                        }
                                        int packed = tex2 | clr2 << 13 | bgn2 << 16 | div2 << 23 | xcrd2 << 26;
                                        if ((this.cellGrid[zp][xp] & 0x100) != 0) {
                                            // With bit 8 set the mask keeps only bits 7-12 and
                                            // 29-31. Otherwise it keeps everything except bits 0-6
                                            // and 13-22.
                                            this.cellGrid[zp][xp] = cellval & 0xe0001f80 | packed;
                                        } else {
                                            this.cellGrid[zp][xp] = cellval & ~0x7fe07f | packed;
                                        }
                                    }
                                    p++;
                                }
                            }
                        }
                    } else {
                        this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & 0xbfffffff;
                        g = 0;
                        dz = 0;
                        // With bit 20 the entry stops once g reaches 0. Otherwise it stays active
                        // at 0 until the counter runs out.
                        if ((flags >> 20 & 0x1) == 1) {
                            this.curveTable[e][7] = 0;
                            flags |= 1 << 22;
                        }
                    }
                    if (this.curveTable[e][6] <= 0) {
                        flags |= 1 << 22;
                    }
                } else {
                    // At g 240 the step still runs, giving 260. The next call clamps to 256, stops
                    // the entry and leaves 80 on the counter with bit 22 clear, so the next run
                    // closes.
                    if (g < 256) {
                        // While the cell has bit 29 or 22 set the entry waits, with g and position
                        // unchanged. Opening sets cell bit 30, and closing clears it again.
                        if ((this.cellGrid[cz][cx] & 0x20400000) == 0) {
                            this.cellGrid[cz][cx] = this.cellGrid[cz][cx] | 0x40000000;
                            g += 20;
                            dz = -20;
                            // Counting up from 0, the seventh step reaches 140. A g off this grid
                            // never applies the pattern.
                            if (g == 140) {
                                flags = flags & ~(0x3 << 28) | 1 << 12;
                                int p = 15 + 1;
                                for (int slot = 0; slot < 3; slot++) {
                                    for (int shift = 0; shift < 3; shift++) {
                                        int xp = (this.curveTable[e][15] & 0x1F) + shift;
                                        int zp = (this.curveTable[e][15] >> 5 & 0x1F) + slot;
                                        int cellval = this.cellGrid[zp][xp];
                                        int pattern = this.curveTable[e][p];
                                        if ((this.cellGrid[zp][xp] & 0x80000080) == 128) {
                                            int reds = pattern & 0x7;
                                            int grns = pattern >> 3 & 0x7;
                                            int blus = pattern >> 6 & 0x7;
                                            int brie = pattern >> 9 & 0x7;
                                            int r2 = (cellval >> 4 & 0x7) + reds;
                                            int g2 = (cellval >> 13 & 0x7) + grns;
                                            int b2 = (cellval >> 20 & 0x7) + blus;
                                            int a2 = (cellval >> 27 & 0x7) + brie;
                                            if (r2 > 7) {
                                                r2 = 7;
                                            }
                                            if (g2 > 7) {
                                                g2 = 7;
                                            }
                                            if (b2 > 7) {
                                                b2 = 7;
                                            }
                                            if (a2 > 7) {
                                                a2 = 7;
                                            }
                                            this.cellGrid[zp][xp] = cellval & 0xC78F1F8F | r2 << 4 | g2 << 13 | b2 << 20 | a2 << 27;
                                        } else {
                                            int texs = pattern & 0x7F;
                                            int bgns = pattern >> 10 & 0x7F;
                                            int clrs = pattern >> 7 & 0x7;
                                            int divs = pattern >> 17 & 0x7;
                                            int xcrs = pattern >> 20 & 0x7;
                                            int mmb = (cellval & 0x7F) / 9;
                                            int msb = (cellval >> 16 & 0x7F) / 9;
                                            int t2 = (cellval & 0x7F) + texs;
                                            int bg2 = (cellval >> 16 & 0x7F) + bgns;
                                            int c2 = (cellval >> 13 & 0x7) + clrs;
                                            int d2 = (cellval >> 23 & 0x7) + divs;
                                            int x2 = (cellval >> 26 & 0x7) + xcrs;
                                            // Same grouping on the way up: 40 plus 10 stops at 44,
                                            // the top of the 36..44 group.
                                            if (t2 > 8 + mmb * 9) {
                                                t2 = 8 + mmb * 9;
                                            }
                                            if (bg2 > 8 + msb * 9) {
                                                bg2 = 8 + msb * 9;
                                            }
                                            if (c2 > 7) {
                                                c2 = 7;
                                            }
                                            if (d2 > 7) {
                                                d2 = 7;
                                            }
                                            if (x2 > 7) {
                                                x2 = 7;
                                            }
                                            if ((this.cellGrid[zp][xp] & 0x100) != 0) {
                                                this.cellGrid[zp][xp] = cellval & 0xe0001f80 | t2 | c2 << 13 | bg2 << 16 | d2 << 23 | x2 << 26;
                                            } else {
                                                this.cellGrid[zp][xp] = cellval & ~0x7fe07f | t2 | c2 << 13 | bg2 << 16 | d2 << 23 | x2 << 26;
                                            }
                                        }
                                        p++;
                                    }
                                }
                            }
                        }
                    } else {
                        g = 256;
                        dz = 0;
                        this.curveTable[e][7] = 0;
                        this.curveTable[e][6] = 80;
                        flags = flags & ~(1 << 22) & ~(1 << 8) & ~(1 << 12);
                        dx = 0;
                    }
                }
                this.curveTable[e][5] = g;
                // Bit 21 selects a split (two-leaf) entry, bit 24 the axis it moves along.
                switch (flags >> 21 & 0x1) {
                    case 0:
                        switch (flags >> 24 & 0x1) {
                            case 0:
                                (this.curveTable[e])[0] = (this.curveTable[e])[0] + dz;
                                (this.curveTable[e])[2] = (this.curveTable[e])[2] + dz;
                                (this.curveTable[e])[3] = (this.curveTable[e])[1] = (this.curveTable[e])[25] + dx;
                                break;
                            case 1:
                                (this.curveTable[e])[1] = (this.curveTable[e])[1] + dz;
                                (this.curveTable[e])[3] = (this.curveTable[e])[3] + dz;
                                (this.curveTable[e])[2] = (this.curveTable[e])[0] = (this.curveTable[e])[25] + dx;
                                break;
                        }
                        break;
                    case 1:
                        switch (flags >> 24 & 0x1) {
                            case 0:
                                (this.curveTable[e])[0] = (this.curveTable[e])[0] - (dz >> 1);
                                (this.curveTable[e])[2] = (this.curveTable[e])[2] - (dz >> 1);
                                (this.curveTable[e])[8] = (this.curveTable[e])[8] + (dz >> 1);
                                (this.curveTable[e])[10] = (this.curveTable[e])[10] + (dz >> 1);
                                (this.curveTable[e])[3] = (this.curveTable[e])[1] = (this.curveTable[e])[9] = (this.curveTable[e])[11] = (this.curveTable[e])[25] + dx;
                                break;
                            case 1:
                                (this.curveTable[e])[1] = (this.curveTable[e])[1] + (dz >> 1);
                                (this.curveTable[e])[3] = (this.curveTable[e])[3] + (dz >> 1);
                                (this.curveTable[e])[9] = (this.curveTable[e])[9] - (dz >> 1);
                                (this.curveTable[e])[11] = (this.curveTable[e])[11] - (dz >> 1);
                                (this.curveTable[e])[2] = (this.curveTable[e])[0] = (this.curveTable[e])[8] = (this.curveTable[e])[10] = (this.curveTable[e])[25] + dx;
                                break;
                        }
                        break;
                }
            } else if ((flags >> 16 & 0x3) != 0) {
                // screenChanged is raised only on entering state 10, not on every step.
                if (this.screenState != 10) {
                    this.screenChanged = true;
                    this.screenState = 10;
                }
                switch (flags >> 16 & 0x3) {
                    case 1:
                        this.triggerKind = 1;
                        break;
                    case 2:
                        this.triggerKind = 2;
                        break;
                    case 3:
                        this.triggerKind = 3;
                        break;
                }
                this.curveTable[e][7] = 0;
            }

            // flags is a local copy, so without this write-back the bits set above are lost.
            this.curveTable[e][4] = flags;
        }
    }

    // Draws the visible faces of the listed entries into the column buffers, using the depth buffer.
    private void rasterize() {
        for (int e = 0; e < this.actionCount; e++) {
            // lpcCoefs holds 1-based entry indices, so a 0 would index -1.
            int sidx = this.lpcCoefs[e] - 1;
            int flags = this.curveTable[sidx][4];
            int cx = this.curveTable[sidx][12];
            int cz = this.curveTable[sidx][13];
            // An entry with g at 0 is not drawn, and its flags are written back unchanged.
            if (this.curveTable[sidx][5] != 0) {
                int r = 15;
                int r2 = 15;
                int texid = 5, texsh = 5;
                // Bits 30 and 31 drop the +15 shade offset and switch that side from texture 5 to
                // 6, which also turns off the folding below.
                if ((flags >>> 30 & 0x1) != 0) {
                    r = 0;
                    texid = 6;
                }
                if ((flags >>> 31 & 0x1) != 0) {
                    r2 = 0;
                    texsh = 6;
                }
                int tex1sh = 6, i = 1, aa = 0;
                int j = 1, bb = 0;
                // A split entry maps half the texture (shift 5, columns 0-31) onto each leaf, and
                // the first leaf's side one runs it backwards from 31.
                if ((this.curveTable[sidx][4] >> 21 & 0x1) == 1) {
                    tex1sh = 5;
                    j = -1;
                    bb = 32 - 1;
                }
                // Runs at offset 0, and again at 8 for the second leaf of a split entry.
                for (int p = 0; p <= (this.curveTable[sidx][4] >> 21 & 0x1) * 8; p = p + 8) {
                    // The second leaf mirrors the first: side two runs backwards, side one
                    // forwards.
                    if (p == 8) {
                        i = -1;
                        aa = 32 - 1;
                        j = 1;
                        bb = 0;
                    }
                    // From here, armor is used as the screen column and curY as the depth.
                    this.projectToScreen(this.curveTable[sidx][p], this.curveTable[sidx][1 + p]);
                    int x0 = this.armor;
                    int y0i = this.armor;
                    int y0 = this.curY;
                    int y0i2 = this.curY;
                    this.projectToScreen(this.curveTable[sidx][2 + p], this.curveTable[sidx][3 + p]);
                    int x1 = this.armor;
                    int y1i = this.armor;
                    int y1 = this.curY;
                    int y1i2 = this.curY;
                    flags |= 1 << 11;
                    // Face seen from one side: projected end lies left of the start.
                    if (y1i < y0i) {
                        int skip = 0;
                        int width = y0i - y1i;
                        int initialized = (flags & 15) + r;
                        // Depth is interpolated with 10 fraction bits. A drop of 200 over 50
                        // columns gives (200 << 10) / 50 = 4096, four units per column.
                        int step = ((y0 - y1i2) << 10) / width;
                        flags |= 1 << 27;
                        // Bits 27-29 read 5 only when side one is drawn (bit 27) and bits 28-29
                        // hold 2 from the other side. With the zero case, the cell and its
                        // neighbours are rewritten on first sight or when the visible side flips,
                        // not every frame.
                        if ((flags >> 28 & 0x3) == 0 || (flags >> 27 & 0x7) == 5) {
                            switch (flags >> 25 & 0x3) {
                                case 1:
                                    // Bit 8 is set by every closing step and cleared when opening
                                    // completes. While it is set, this case leaves the cells
                                    // alone.
                                    if ((flags & 0x100) == 0) {
                                        this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.curveTable[sidx][27];
                                        if ((flags >> 24 & 0x1) == 0) {
                                            // cx ± 1 (or cz ± 1 with bit 24) must lie inside
                                            // cellGrid, so the entry must not sit on the grid
                                            // border.
                                            this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.curveTable[sidx][15] >> 21 & 0x7) << 13);
                                            // Shift binds looser than addition, so "0x7 << 13 +
                                            // 14" is 0x7 << 27 and "21 + 3" is 24. The right
                                            // neighbour gets bits 27-29 from bits 24-26 of word
                                            // 15, and the left one gets bits 13-15 from bits
                                            // 21-23.
                                            this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.curveTable[sidx][15] >> 21 + 3 & 0x7) << 13 + 14);
                                        } else {
                                            this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.curveTable[sidx][15] >> 21 & 0x7) << 20);
                                            this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.curveTable[sidx][15] >> 21 + 3 & 0x7) << 4);
                                        }
                                    }
                                    break;
                                case 2:
                                    this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.curveTable[sidx][26];
                                    if ((flags >> 24 & 0x1) == 0) {
                                        this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.curveTable[sidx][15] >> 15 & 0x7) << 13);
                                        this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.curveTable[sidx][15] >> 15 + 3 & 0x7) << 13 + 14);
                                    } else {
                                        this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.curveTable[sidx][15] >> 15 & 0x7) << 20);
                                        this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.curveTable[sidx][15] >> 15 + 3 & 0x7) << 4);
                                    }
                                    break;
                            }
                            // Records side one as drawn last so later frames skip the rewrite.
                            // stepEntries clears bits 28-29 when g hits 176 or 140, which forces a
                            // new one.
                            flags = flags & ~(0x3 << 28) | 0x1 << 28;
                        }
                        // Side one takes its envelope from cell bits 23-25, side two from bits
                        // 26-28.
                        byte env = (byte) (this.cellGrid[cz][cx] >> 23 & 0x7);
                        // Width and step are taken before clipping, so the visible part keeps the
                        // texture and depth of the whole face. Columns run 0 to 87.
                        if (x1 < 0) {
                            skip = -x1;
                        }
                        if (y0i > 88) {
                            y0i = 88;
                        }
                        int k = skip;
                        int m = y0i - x1;
                        while (k < m) {
                            int z = (k * step) + (y1i2 << 10);
                            int xv = (x1 + k);
                            // Larger z wins, and equal z overwrites.
                            if (!(this.depthBuffer[xv] > z)) {
                                this.depthBuffer[xv] = z;
                                int txv = (bb + j * ((k << tex1sh) / width));
                                // Texture 5 folds its 64 columns onto 32. With width 20 and k 15,
                                // (15 << 6) / 20 = 48 is drawn as 15.
                                if (txv > 64 / 2 - 1 && texid == 5) {
                                    txv = 64 - 1 - txv;
                                }
                                // Addition binds before the shifts, so the texture column lands at
                                // bit 6 and the texture id at bit 12. The shade in the low bits is
                                // at most 15 + 15 = 30.
                                this.cellData[xv] = (short) (initialized | txv << 5 + 1 | texid << 10 + 1 + 1);
                                this.envelope[xv] = env;
                            }
                            k++;
                        }
                    }
                    // Face seen from the other side.
                    if (x1 > x0) {
                        int skip = 0;
                        int width = x1 - x0;
                        int initialized = (flags >> 4 & 0xf) + r2;
                        int step = ((y1 - y0i2) << 10) / width;
                        // Bit 27 clear marks side two, so the test below matches 2 only when bits
                        // 28-29 record side one.
                        flags = flags & ~(1 << 27);
                        if ((flags >> 28 & 0x3) == 0 || (flags >> 27 & 0x7) == 2) {
                            switch (flags >> 25 & 0x3) {
                                case 2:
                                    if ((flags & 0x100) == 0) {
                                        this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.curveTable[sidx][27];
                                        if ((flags >> 24 & 0x1) == 0) {
                                            this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.curveTable[sidx][15] >> 21 & 0x7) << 13);
                                            this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.curveTable[sidx][15] >> 21 + 3 & 0x7) << 13 + 14);
                                        } else {
                                            this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.curveTable[sidx][15] >> 21 & 0x7) << 20);
                                            this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.curveTable[sidx][15] >> 21 + 3 & 0x7) << 4);
                                        }
                                    }
                                    break;
                                case 1:
                                    this.cellGrid[cz][cx] = this.cellGrid[cz][cx] & ~0x7fe07f | this.curveTable[sidx][26];
                                    if ((flags >> 24 & 0x1) == 0) {
                                        this.cellGrid[cz][cx - 1] = this.cellGrid[cz][cx - 1] & ~(0x7 << 13) | ((this.curveTable[sidx][15] >> 15 & 0x7) << 13);
                                        this.cellGrid[cz][cx + 1] = this.cellGrid[cz][cx + 1] & ~(0x7 << 13 + 14) | ((this.curveTable[sidx][15] >> 15 + 3 & 0x7) << 13 + 14);
                                    } else {
                                        this.cellGrid[cz - 1][cx] = this.cellGrid[cz - 1][cx] & ~(0x7 << 20) | ((this.curveTable[sidx][15] >> 15 & 0x7) << 20);
                                        this.cellGrid[cz + 1][cx] = this.cellGrid[cz + 1][cx] & ~(0x7 << 4) | ((this.curveTable[sidx][15] >> 15 + 3 & 0x7) << 4);
                                    }
                                    break;
                            }
                            // Records side two as drawn last.
                            flags = flags & ~(0x3 << 28) | 0x1 << 29;
                        }
                        byte env = (byte) (this.cellGrid[cz][cx] >> 26 & 0x7);
                        if (x0 < 0) {
                            skip = -x0;
                        }
                        if (x1 > 88) {
                            x1 = 88;
                        }
                        int k = skip;
                        int m = x1 - x0;
                        while (k < m) {
                            int z = (k * step) + (y0 << 10);
                            int xv = (x0 + k);
                            if (!(this.depthBuffer[xv] > z)) {
                                this.depthBuffer[xv] = z;
                                int txv = (aa + i * ((k << tex1sh) / width));
                                if (txv > 64 / 2 - 1 && texsh == 5) {
                                    txv = 64 - 1 - txv;
                                }
                                this.cellData[xv] = (short) (initialized | txv << 5 + 1 | texsh << 10 + 1 + 1);
                                this.envelope[xv] = env;
                            }
                            k++;
                        }
                    }
                }
            }

            // Written back so bit 11 and the side bits persist to the next frame.
            this.curveTable[sidx][4] = flags;
        }
    }

}
