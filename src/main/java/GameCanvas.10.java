import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

/**
 * Builds 64x32 images of 16-bit pixels in patternTable. Tiles mostly use a pair of patterns, the
 * second holding the upper part upside down.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	public Player player;
	public byte[][] frameBuffersSource = { null, null, null };
	public byte animFrame;
	public byte animFrame2;
	public byte animFrame4;
	public byte animFrame3;
	public byte borderWidth = 2;
	public boolean animUp;

	public static final byte[][] cellIndex = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 },
			{ 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 }, { 22, 23 }, { 24, 25 }, { 26, 27 },
			{ 28, 29 }, { 30, 31 }, { 32, 33 }, { 34, 35 }, { 36, 37 } };

	public short[][] patternTable;
	public short[][] gridC;
	public short[] deltas;
	public short[] accelerations;
	public short[] leftPanelPixels;
	public short[] bottomPixels;

	public short[] colorsA;

	public short[] colorsB;
	public short[] colorsC;


	public short[][] fTiles;

	public void buildBackground(int contLand2) {
		int landStartLine = 21 + 5;

		int bg = contLand2 - 1;

		// prepare background

		for (int i = 0; i < 128 * 16; i++) {
			// Patterns 0 and 1 are copied into 2 and 3 first, so tiles land on a fresh background
			// on every call. 128*16 is one 64x32 pattern. With contLand2 outside 1..3, the copy is
			// all that happens.
			patternTable[2][i] = patternTable[0][i];
			patternTable[3][i] = patternTable[1][i];
		}

		switch (bg) {
		case 0:
		case 1:
		case 2:
			// PUT TILES ON BACKGROUND
			for (int k = 0; k < landStartLine; k++) {
				for (int i = 0; i < 20; i++) {
					// The second pattern of the pair holds the part above the split upside down.
					// Source row 25, next to the split, lands at row 0 of pattern 3, and source
					// row 0 lands at row 25.
					patternTable[3][(30 - 5 - k) * 64 + i + 22] = fTiles[bg][k * 20 + i];
				}
			}

			for (int k = landStartLine; k < 48; k++) {
				for (int i = 0; i < 20; i++) {
					patternTable[2][(k - landStartLine) * 64 + i + 22] = fTiles[bg][k * 20
							+ i];
				}
			}
			break;
		}

	}

	public void updateAnimation() {
		// Turning happens inside one call: on reaching 6 the same call steps back to 5. From 3
		// with animUp set, the values run 4, 5, 5, 4, 3, 2, 3, ... and stay within 2..5. From 0
		// with animUp false, the first call goes to -1, turns, and then climbs.
		if (animUp) {
			animFrame3++;

			if (animFrame3 > 5) {
				animUp = false;
			}
		}

		if (!animUp) {
			animFrame3--;

			if (animFrame3 < 3) {
				animUp = true;
			}
		}

		int ii = 10 + animFrame3;
		// cellIndex is final only as a reference, and it is static. This changes entry 4 for every
		// instance, so a contL of 5 passed to composeTile picks up the current frame, 12..15 once
		// steady.
		cellIndex[4][0] = 10;
		cellIndex[4][1] = (byte) ii;
	}


	public void composeTile(int contTile, int contL, int contR, int contMiddle, int templateType) {
		byte YParity = cellIndex[contL - 1][0];
		byte YAkzent = cellIndex[contL - 1][1];
		byte UParity = cellIndex[contR - 1][0];
		byte UAkzent = cellIndex[contR - 1][1];

		// Cases 0x00e and 0x00f write into row and rowA instead; templateType 0 gives patterns 26
		// and 27.
		int row = 26 + 2 * templateType;
		int rowA = row + 1;
		// gg and gg1 come from the whole contTile, while the switch looks only at its low 10 bits.
		// For example, contTile 0x00a writes patterns 18 and 19.
		int gg = (contTile - 1) * 2;
		int gg1 = gg + 1;
		
		switch (contTile & 1023) {
		case 0x00a:
		case 0x00b:
		case 0x00c:
		case 0x00d: {
			int tileWidth = 33;
			int xs1B = 0;
			int xs2B = 0;
			// contMiddle 1 moves the split to column 12 and shifts the overlay 22 columns left,
			// putting the bar at 4..15. contMiddle 2 moves the split to column 52 and shifts it 22
			// right, putting the bar at 48..59. Any other value keeps the split at 33 with no
			// shift.
			switch (contMiddle) {
			case 1:
				tileWidth = 12;
				xs1B = 0;
				xs2B = 22;
				break;
			case 2:
				tileWidth = 52;
				xs1B = 22;
				xs2B = 0;
				break;
			}
			
			for (int k = 0; k < 32; k++) {
				for (int i2 = 0; i2 < 64; i2++) {
					if (i2 < tileWidth) { // Paint on left HALF
						patternTable[gg][k * 64 + i2] = patternTable[YParity][k * 64 + i2];
						patternTable[gg1][k * 64 + i2] = patternTable[YAkzent][k * 64 + i2];
					} else { // Paint on right HALF
						patternTable[gg][k * 64 + i2] = patternTable[UParity][k * 64 + i2];
						patternTable[gg1][k * 64 + i2] = patternTable[UAkzent][k * 64 + i2];
					}
				}
			}
            
			for (int k = 0; k < 32; k++) {
				for (int i2 = 0 + xs2B; i2 < 64 - xs1B; i2++) {
					int index = k * 64 + i2 + xs1B - xs2B;
					if (contMiddle == 0) {
						// With contMiddle 0, rows 24..31 are replaced from colorsC, which must
						// hold 8 rows of 64.
						if (k > 23) { // Paint BOTTOM BAR
							patternTable[gg][index] = colorsC[(k - 24) * 64 + i2];
						} else {
							// Darken the rows just above the bottom bar
							if (k > 21) {
								// Each pixel is four 4-bit fields. The low three are each scaled
								// by 9/16 and the top field is kept, e.g. 0xF8C4 becomes 0xF462
								// (8*9/16=4, 12*9/16=6, 4*9/16=2).
								patternTable[gg][index] = (short) (((patternTable[gg][index] & 15) * 9) / 16 + (((patternTable[gg][index] & 240) * 9) / 16 & 240)	+ (((patternTable[gg][index] & 3840) * 9) / 16 & 3840) + (patternTable[gg][index] & 61440));
							} else if (k > 19) {
								patternTable[gg][index] = (short) (((patternTable[gg][index] & 15) * 13) / 16
										+ (((patternTable[gg][index] & 240) * 13) / 16 & 240)
										+ (((patternTable[gg][index] & 3840) * 13) / 16 & 3840) + (patternTable[gg][index] & 61440));
							}
							// Paint CENTRAL BAR
							if (i2 > 25 && i2 < 38) {
								patternTable[gg][index] = colorsB[k * 12 + i2 - 26];
							} else if (i2 > 23 && i2 < 36) {
								patternTable[gg][index] = (short) (((patternTable[gg][index] & 15) * 9) / 16
										+ (((patternTable[gg][index] & 240) * 9) / 16 & 240)
										+ (((patternTable[gg][index] & 3840) * 9) / 16 & 3840) + (patternTable[gg][index] & 61440));
							} else if (i2 > 21 && i2 < 34) {
								patternTable[gg][index] = (short) (((patternTable[gg][index] & 15) * 13) / 16
										+ (((patternTable[gg][index] & 240) * 13) / 16 & 240)
										+ (((patternTable[gg][index] & 3840) * 13) / 16 & 3840) + (patternTable[gg][index] & 61440));
							}
						}
					} else if (i2 > 25 && i2 < 38) { // Paint CENTRAL BAR
						patternTable[gg][index] = colorsB[k * 12 + i2 - 26];
					} else if (i2 > 23 && i2 < 36) {
						patternTable[gg][index] = (short) (((patternTable[gg][index] & 15) * 9) / 16
								+ (((patternTable[gg][index] & 240) * 9) / 16 & 240)
								+ (((patternTable[gg][index] & 3840) * 9) / 16 & 3840) + (patternTable[gg][index] & 61440));
					} else if (i2 > 21 && i2 < 34) {
						patternTable[gg][index] = (short) (((patternTable[gg][index] & 15) * 13) / 16
								+ (((patternTable[gg][index] & 240) * 13) / 16 & 240)
								+ (((patternTable[gg][index] & 3840) * 13) / 16 & 3840) + (patternTable[gg][index] & 61440));
					}
				}
			}

			// gg1 always gets colorsA's bar and the same left shade, with no bottom bar.
			for (int k = 0; k < 2*16; k++) {
				for (int i2 = 0 + xs2B; i2 < 64 - xs1B; i2++) {
					int index = k * 64 + i2 + xs1B - xs2B;
						if (i2 > 25 && i2 < 38) {
							patternTable[gg1][index] = colorsA[k * 12 + i2 - 26];
						} else if (i2 > 23 && i2 < 36) {
							patternTable[gg1][index] = (short) (((patternTable[gg1][index] & 15) * 9) / 16
									+ (((patternTable[gg1][index] & 240) * 9) / 16 & 240)
									+ (((patternTable[gg1][index] & 3840) * 9) / 16 & 3840) + (patternTable[gg1][index] & 61440));
						} else if (i2 > 21 && i2 < 34) {
							patternTable[gg1][index] = (short) (((patternTable[gg1][index] & 15) * 13) / 16
									+ (((patternTable[gg1][index] & 240) * 13) / 16 & 240)
									+ (((patternTable[gg1][index] & 3840) * 13) / 16 & 3840) + (patternTable[gg1][index] & 61440));
						}
				}
			}
			break;
		}
		case 0x00e: {
			int yOffset = 19;
			
			// COPY here
			for (int i = 0; i < 128 * 16; i++) {
				patternTable[row][i] = patternTable[YParity][i];
				patternTable[rowA][i] = patternTable[YAkzent][i];
			}

			// leftPanelPixels is 28 wide and sits at columns 18..45. Its rows 12..0 go upside down
			// into rowA, and rows 12..30 go in order into row.
			for (int k = yOffset; k < 32; k++) {
				for (int i2 = 0; i2 < 28; i2++) {
					short cargeshit = leftPanelPixels[(31 - k) * 28 + i2];
					// Marker values select an effect instead of being copied. 0xF00F scales the
					// background by 9/16, 0xF0F0 by 13/16, 0xFF0F by 6/16 and 0xFFF0 by 15/16.
					// 0xFF00 leaves it untouched. Any other value is drawn as is.
					switch (cargeshit) {
						case -4081: // $f00f				
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 9) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 9) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 9) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						case -3856: // $f0f0
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 13) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 13) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 13) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						case -256: break;
						case -241: // $ff0f				
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 6) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 6) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 6) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						case -16: // $fff0
							patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = (short) (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 15) * 15) / 16
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 240) * 15) / 16 & 240)
									+ (((patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 3840) * 15) / 16 & 3840) + (patternTable[rowA][(k-yOffset) * 64 + i2 + 18] & 61440));
							break;
						default : patternTable[rowA][(k-yOffset) * 64 + i2 + 18] = cargeshit;
						}
					}
			}

			for (int k = 0; k < yOffset; k++) {
				for (int i2 = 0; i2 < 28; i2++) {
					short cargeshit = leftPanelPixels[(30 - yOffset + 1 + k) * 28 + i2];
					switch (cargeshit) {
					case -4081: // $f00f				
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 9) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 9) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 9) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					case -3856: // $f0f0
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 13) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 13) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 13) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					case -256: break;
					case -241: // $ff0f				
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 6) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 6) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 6) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					case -16: // $fff0
						patternTable[row][k * 64 + i2 + 18] = (short) (((patternTable[row][k * 64 + i2 + 18] & 15) * 15) / 16
								+ (((patternTable[row][k * 64 + i2 + 18] & 240) * 15) / 16 & 240)
								+ (((patternTable[row][k * 64 + i2 + 18] & 3840) * 15) / 16 & 3840) + (patternTable[row][k * 64 + i2 + 18] & 61440));
						break;
					default : patternTable[row][k * 64 + i2 + 18] = cargeshit;
					}
				}
			}
			
			// The bits above the low 10 of contTile pick the overlay frame. Types 0 and 4 draw
			// none; others read gridC[type + 1], 20 wide and 28 rows, at columns 22..41.
			int animationType = (contTile>>>10);
			if (animationType != 0 && animationType != 4) {
				int yy = 17;
				for (int k = yy; k < 28; k++) {
					for (int i2 = 0; i2 < 20; i2++) {
						short cargeshit = gridC[(contTile>>>10)+1][(k - yy) * 20 + i2];
						// In gridC only 0xF0F0 matters, and it is transparent; it does not shade
						// as it does in the panel data.
						if (cargeshit != -3856) {
							patternTable[rowA][(27-k) * 64 + i2 + 22] = cargeshit;
						}
					}
				}
				
				for (int k = 0; k < yy; k++) {
					for (int i2 = 0; i2 < 20; i2++) {
						short cargeshit = gridC[(contTile>>>10)+1][(k + 28 - yy) * 20 + i2];
						if (cargeshit != -3856) {
							patternTable[row][k * 64 + i2 + 22] = cargeshit;
						}
					}
				}
			}
			
			break;
		}
		case 0x00f: {
			int contLandLine = 23;

			// COPY BG
			for (int i = 0; i < 128 * 16; i++) {
				patternTable[row][i] = patternTable[YParity][i];
				patternTable[rowA][i] = patternTable[YAkzent][i];
			}
			
			// deltas is 40 wide at columns 11..50. Source rows 23..47 fill row from the top, and
			// rows 22..0 fill rowA, again upside down.
			for (int k = contLandLine; k < 48; k++) {
				for (int i2 = 0; i2 < 40; i2++) {
					short cargeshit = deltas[k * 40 + i2];
					switch (cargeshit) {
					case -4081: // $f00f				
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 9) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 9) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 9) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					case -3856: // $f0f0
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 13) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 13) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 13) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					case -256: break;
					case -241: // $ff0f				
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 6) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 6) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 6) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					case -16: // $fff0
						patternTable[row][(k-contLandLine) * 64 + i2 + 11] = (short) (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 15) * 15) / 16
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 240) * 15) / 16 & 240)
								+ (((patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 3840) * 15) / 16 & 3840) + (patternTable[row][(k-contLandLine) * 64 + i2 + 11] & 61440));
						break;
					default : patternTable[row][(k-contLandLine) * 64 + i2 + 11] = cargeshit;
					}
				}
			}

			for (int k = 0; k < contLandLine; k++) {
				for (int i2 = 0; i2 < 40; i2++) {
					short cargeshit = deltas[(contLandLine - 1 - k) * 40 + i2];
					switch (cargeshit) {
					case -4081: // $f00f				
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 9) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 9) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 9) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					case -3856: // $f0f0
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 13) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 13) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 13) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					case -256: break;
					case -241: // $ff0f				
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 6) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 6) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 6) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					case -16: // $fff0
						patternTable[rowA][k * 64 + i2 + 11] = (short) (((patternTable[rowA][k * 64 + i2 + 11] & 15) * 15) / 16
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 240) * 15) / 16 & 240)
								+ (((patternTable[rowA][k * 64 + i2 + 11] & 3840) * 15) / 16 & 3840) + (patternTable[rowA][k * 64 + i2 + 11] & 61440));
						break;
					default : patternTable[rowA][k * 64 + i2 + 11] = cargeshit;
					}
				}
			}
			break;
		}
		}
			
		return;
	}

	public void drawSideBlock(int ys2B, int contRight) {
		int row = 26 + 2 * contRight;
		int rowA = row + 1;
		// The block is 24 - ys2B rows tall, 16 wide, at columns 23..38. Up to 11 rows go only into
		// rowA, at rows 10 down to 0. Otherwise 11 go there and the rest into row; e.g. ys2B 4
		// gives 20 rows, 9 of them in row. A ys2B above 24 draws nothing.
		if (24 - ys2B < 12) {
			for (int k = 0; k < 24 - ys2B; k++) {
				for (int i = 0; i < 16; i++) {
					patternTable[rowA][(10 - k) * 64 + i + 23] = accelerations[k * 16 + i];
				}
			}
		} else {
			for (int k = 0; k < 11; k++) {
				for (int i = 0; i < 16; i++) {
					patternTable[rowA][(10 - k) * 64 + i + 23] = accelerations[k * 16 + i];
				}
			}
			for (int k = 11; k < 24 - ys2B; k++) {
				for (int i = 0; i < 16; i++) {
					patternTable[row][(k - 11) * 64 + i + 23] = accelerations[k * 16 + i];
				}
			}
		}
	}

	public void drawBottomBlock(int ys2B, int contRight) {
		int row = 26 + 2 * contRight;
		int rowA = row + 1;
		int yback = 7;
		
		// A ys2B of 0 draws bottomPixels (8 wide, 20 rows, columns 28..35) as stored, split at
		// source row 7. Any other value draws it upside down.
		if (ys2B == 0) {
			for (int k = yback; k < 20; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[row][(k-yback) * 64 + i + 28] = bottomPixels[k * 8 + i];
				}
			}
	
			for (int k = 0; k < yback; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[rowA][(yback-1-k) * 64 + i + 28] = bottomPixels[k * 8 + i];
				}
			}
		} else {
			for (int k = yback; k < 20; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[row][(k-yback) * 64 + i + 28] = bottomPixels[(19 - k) * 8 + i];
				}
			}
	
			for (int k = 0; k < yback; k++) {
				for (int i = 0; i < 8; i++) {
					patternTable[rowA][(yback-1-k) * 64 + i + 28] = bottomPixels[(19 - k) * 8 + i];
				}
			}
		}

	}

}
