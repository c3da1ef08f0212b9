import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas that draws every screen from its public state fields. paint() also advances
 * timers and message slots, so each repaint is one game tick.
 */
public class GameCanvas extends FullCanvas implements Runnable {
	public Player player;
	public Image bottomImage;
	/**
	 * cornerX and bounds are the x and y lists of a four-corner polygon covering the 176x208
	 * screen, used for the fade overlay.
	 */
	public int cornerX[] = { 0, 176, 176, 0 };
	public int bounds[] = { 0, 0, 208, 208 };

	public byte levelIndex;
	public byte level;

	public String texts[] = new String[58];

	public String labelTable[][];
	public byte speed;
	public byte colIndex;
	public byte screenState;
	public byte colIndex2;
	public byte delay = 20;

	public byte animIndex;

	public byte directions[] = { 0, 1, 1, 1, 1, -1 };
	public boolean fullScreenOn;
	public boolean musicEnabled;

	public boolean gameOver;
	public boolean bufferDirty;
	public boolean helpVisible;
	public boolean backRequested;
	public boolean flashing2;
	public boolean gameOver3;
	public boolean fadeIn;
	public short fontRowA[] = new short[66];
	public short fontRowB[] = new short[66];
	public short arrowSprite[] = new short[66];
	public short arrowSpriteAlt[] = new short[66];
	public byte borderWidth = 2;
	/**
	 * Each digit is an 11x11 pixel block (121 shorts); mapB holds 8x8 digits (64 shorts).
	 */
	public short digitImages[][] = new short[10][121];
	public short mapB[][] = new short[10][64];
	/**
	 * The 32x32 size matches the clamping in the map view.
	 */
	public byte mapCells[][] = new byte[32][32];
	public Sound effectSound = new Sound(effectSoundData, 1);
	public Sound bgmPlayer = new Sound(bgmSoundData, 1);
	public boolean attacking;
	public boolean bonusPending;
	public boolean ducking;
	public boolean firstFrame = true;
	public boolean collected;
	public boolean animDone;
	public boolean locked;
	public boolean active = true;
	public boolean clearPending = true;
	public boolean digitsDirty;
	public boolean flipped;
	public boolean blinking;
	public boolean charged;
	public boolean alternateLayout;
	public boolean fxOn;
	public boolean showFirstIcon;
	public boolean aiming;
	public boolean showSecondIcon;
	public DirectGraphics gfx;
	public Image hudImage;
	public Image compassImage;
	public Image backdropImage;
	public Image frameImage;
	public Font boldFont = Font.getFont(0, 1, 0);
	public Font plainFont = Font.getFont(0, 0, 0);
	public int angleIndex;
	public int playerX;
	public int playerY;
	public int cellValue;
	public int hitFlags;
	public int lastKey;

	public byte cueTimer;
	public byte currentLevel;
	public byte selectedLevel;
	public short bonusTimer;
	/**
	 * Seven entries although only slots 0..5 are drawn, so a finished event in slot 5 can still
	 * clear slot + 1.
	 */
	public byte queueSlots[] = new byte[7];
	public byte events[] = new byte[7];
	public short eventValues[] = new short[7];
	public byte spriteCount;
	public byte blockType;
	public byte blockState;
	public byte blockSpeed;
	public byte flashStep;
	public byte doorState;
	public byte arrowCountA;
	public byte arrowCountB;
	public byte arrowCountC;
	public int distance;
	public int energy;
	public short frameBuffer[];
	public short angles[];
	public short digitsMid[];
	public short digitsRight[];
	public short hudPixels[];
	public short shadeResult[];
	public short handPixels[];
	public short crosshairPixels[];
	public int cellGrid[][];
	public int enemyData[][];

	public void paint(Graphics g) {
		gfx = DirectUtils.getDirectGraphics(g);

		// One-off full clear, then the flag stays false until set again elsewhere.
		if (clearPending) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			clearPending = false;
		}
		// A locked flag set by the fade event ends on the next repaint through togglePause.
		if (locked) {
			togglePause();
		}

		if (active) {
			g.setFont(boldFont);

			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);

			if (charged) {
				if (cellValue < 128) {
					if (cellValue > 90) {
						if (frameImage != null)
							g.drawImage(frameImage, 18, 20, 20);

						if (frameBuffer != null)
							gfx.drawPixels(frameBuffer, false, 0, 140, 18, 20, 140, 160, 0, 444);

						if (gameOver)
							playTrack(0);
					}

					if (cellValue == 125)
						gfx.drawPixels(fontRowB, true, 0, 11, 20, 195, 11, 6, 0, 4444);

				}
				g.drawImage(bottomImage, 88, 206, 33);

			} else {
				if (blinking) {
					blinking = false;
					if (backdropImage == null) {
						for (int i = 0; i < frameBuffer.length; i++) {
							short pixel = frameBuffer[i];
							// Sums the three 4-bit channels (0..45) into a dim red tint that still
							// fits 4 bits. For 0xFFF: 45 / 4 = 11, giving 0xB22; with / 5 it gives
							// 0x922.
							int r = (pixel >> 8 & 0x0F) + (pixel >> 4 & 0x0F) + (pixel & 0x0F);
							r = r / 4;
							frameBuffer[i] = (short) (r << 8 | r / 4 << 4 | r / 4);
						}
					} else {
						for (int i = 0; i < frameBuffer.length; i++) {
							short pixel = frameBuffer[i];
							int r = (pixel >> 8 & 0x0F) + (pixel >> 4 & 0x0F) + (pixel & 0x0F);
							r = r / 5;
							frameBuffer[i] = (short) (r << 8 | r / 4 << 4 | r / 4);
						}
					}
				}
				g.setColor(0);
				g.fillRect(0, 155, 176, 52);

				if (frameBuffer != null) {
					if (backdropImage == null)
						gfx.drawPixels(frameBuffer, false, 0, 176, 0, 45, 176, 110, 0, 444);
					else
						gfx.drawPixels(frameBuffer, false, 0, 140, 18, 20, 140, 160, 0, 444);
				}

				if (backRequested) {
					// map view centred on the player
					int left = (playerX >>> 8) - 8;
					int top = (playerY >>> 8) - 6;
					// Off-map edges are skipped by starting the loop later instead of reading
					// negative indexes. At cell x 3: left = -5, so firstCol = 5 and srcX = 0.
					int srcX = (left < 0) ? 0 : left;

					int srcY = (top < 0) ? 0 : top;
					int firstCol = (left < 0) ? -left : 0;
					int firstRow = (top < 0) ? -top : 0;
					// Shortens the window at the far edges so reads stay inside the 32-wide
					// mapCells.
					int endCol = (left > 15) ? 31 - left : 16;
					int endRow = (top > 19) ? 31 - top : 12;

					for (int row = firstRow; row < endRow; row++)
						for (int col = firstCol; col < endCol; col++)
							switch (mapCells[srcY + row - firstRow][srcX + col - firstCol]) {
							case 3: // '\003'
								g.setColor(0x999999);
								g.fillRect(48 + col * 5, 100 - 30 + (row * 5), 5, 5);
								break;

							case 2: // '\002'
								g.setColor(0xffffff);
								g.fillRect(48 + col * 5, 100 - 30 + (row * 5), 5, 5);
								break;
							default:
								break;
							}

					g.setColor(0xff0000);
					// Player marker: column 8 gives 48 + 8 * 5 = 88; row 6 gives 70 + 6 * 5 = 100.
					g.fillRect(88, 100, 5, 5);

				} else {
					if (screenState != 1 && screenState != 2 && screenState != 5 && screenState != 7 && screenState != 3
							&& screenState != 6)
						gfx.drawPixels(fontRowB, true, 0, 11, 20, 195, 11, 6, 0, 4444);
					switch (screenState) {
					case 0: // '\0'
						for (int j = 0; j < 5; j++) {
							if (j == speed)
								g.setColor(0xffffff);
							else
								g.setColor(0x999999);

							g.drawString(texts[j], 15, 60 + j * 16, 20);
						}

						gfx.drawPixels(fontRowA, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(fontRowB, true, 0, 11, 82, 192, 11, 6, 0, 4444);
						if (helpVisible)
							gfx.drawPixels(arrowSprite, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						break;
					case 5: // '\005'
						g.setColor(0x999999);
						g.setColor(0xffffff);

						g.drawString("#", 10, 52, 20);
						g.drawString("*", 9, 67, 20);

						gfx.drawPixels(fontRowB, true, 0, 11, 8, 122, 11, 6, 0, 4444);
						gfx.drawPixels(arrowSprite, true, 0, 6, 9, 134, 6, 11, 0, 4444);

						gfx.drawPixels(fontRowA, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(fontRowB, true, 0, 11, 82, 192, 11, 6, 0, 4444);
						gfx.drawPixels(arrowSprite, true, 0, 6, 145, 192, 6, 11, 0, 4444);

						g.setColor(0xffffff);
						for (int k = 0; k < 4; k++)
							g.drawString(texts[20 + k], 166, 52 + (k * 16), 24);

						g.drawString(texts[52], 166, 116, 24);
						g.drawString(texts[53], 166, 132, 24);
						break;
					case 4: // '\004'
						g.setColor(0x999999);
						if (directions[0] > 0) {
							g.drawString(texts[24], 88, 76, 17);
							gfx.drawPixels(arrowSprite, true, 0, 6, 81, 186, 6, 11, 0, 4444);
							gfx.drawPixels(arrowSpriteAlt, true, 0, 6, 88, 186, 6, 11, 0, 4444);
						}
						g.setColor(0xffffff);
						g.drawString(texts[5], 88, 92, 17);
						g.drawString(selectedLevel + 1 + "", 88, 108, 17);
						gfx.drawPixels(arrowSprite, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						break;
					case 10: // '\n'
						for (int l = 0; l < labelTable[1].length; l++) {
							if (l == levelIndex)
								g.setColor(0xffffff);
							else
								g.setColor(0x888888);
							g.drawString(labelTable[1][l], 88, 60 + (l * 16), 17);
						}
						gfx.drawPixels(fontRowA, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(fontRowB, true, 0, 11, 82, 192, 11, 6, 0, 4444);
						break;
					case 1: // '\001'
						gfx.drawPixels(fontRowA, true, 0, 11, 25, 53, 11, 6, 0, 4444);
						gfx.drawPixels(fontRowB, true, 0, 11, 25, 60, 11, 6, 0, 4444);
						gfx.drawPixels(arrowSprite, true, 0, 6, 24, 70, 6, 11, 0, 4444);
						gfx.drawPixels(arrowSpriteAlt, true, 0, 6, 31, 70, 6, 11, 0, 4444);
						gfx.drawPixels(arrowSprite, true, 0, 6, 24, 86, 6, 11, 0, 4444);
						gfx.drawPixels(arrowSpriteAlt, true, 0, 6, 31, 86, 6, 11, 0, 4444);
						gfx.drawPixels(arrowSprite, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						gfx.drawPixels(fontRowB, true, 0, 11, 82, 192, 11, 6, 0, 4444);
						g.setColor(0x999999);

						g.setColor(0xffffff);
						g.drawString("2", 10, 52, 20);
						g.drawString("4", 10, 68, 20);
						g.drawString("1", 10, 84, 20);
						g.drawString("8", 43, 52, 20);
						g.drawString("6", 43, 68, 20);
						g.drawString("3", 43, 84, 20);
						g.drawString("5", 10, 100, 20);
						g.drawString("0", 10, 116, 20);
						g.drawString("7", 10, 132, 20);
						g.setColor(0xffffff);
						for (int i = 0; i < 6; i++)
							g.drawString(texts[14 + i], 166, 52 + (i * 16), 24);

						break;

					case 2: // '\002'
						byte rowY = 60;
						if (colIndex == 0)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[6], 10, rowY, 20);

						g.drawString(texts[fxOn ? 10 : 11], 166, rowY, 24);

						rowY += 16;
						if (colIndex == 1)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[7], 10, rowY, 20);

						g.drawString(texts[musicEnabled ? 12 : 13], 166, rowY, 24);

						rowY += 16;
						if (colIndex == 2)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[8], 10, rowY, 20);

						g.drawString(texts[gameOver ? 12 : 13], 166, rowY, 24);

						rowY += 16;
						if (colIndex == 3)
							g.setColor(0xffffff);
						else
							g.setColor(0x999999);
						g.drawString(texts[9], 10, rowY, 20);
						g.drawString(texts[fullScreenOn ? 12 : 13], 166, rowY, 24);

						rowY += 16;
						if (colIndex == 4)
							g.setColor(0xffffff);
						else
							g.setColor(0x888888);
						g.drawString(texts[25], 10, rowY, 20);

						g.drawString(labelTable[1][level], 166, rowY, 24);

						gfx.drawPixels(fontRowA, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(fontRowB, true, 0, 11, 82, 192, 11, 6, 0, 4444);

						gfx.drawPixels(arrowSprite, true, 0, 6, 75, 186, 6, 11, 0, 4444);
						gfx.drawPixels(arrowSpriteAlt, true, 0, 6, 94, 186,  6, 11, 0, 4444);
						gfx.drawPixels(arrowSprite, true, 0, 6, 145, 192,  6, 11, 0, 4444);
						break;
					case 7: // '\007'
						// word-wrap the help text and show the five lines of the current page
						byte string_length = 26;
						int last_space = 0;
						int current_line = 0;
						int y = 0;
						delay = 20;
						int which_line = 0;
						g.setColor(0xffffff);
						boolean more_to_come_on_this_line = false;

						// Wraps texts[26] to 153 px lines and draws only lines colIndex2 * 5 ..
						// colIndex2 * 5 + 4, i.e. one five-line page.
						for (int pos = 0; pos < texts[string_length].length();) {
							while (pos < texts[string_length].length()
									&& boldFont.substringWidth(texts[string_length], last_space, pos
											- last_space) < 153) {
								if (texts[string_length].charAt(pos) == ' ') {
									current_line = pos;
									// A double space forces a line break.
									if (texts[string_length].charAt(pos + 1) == ' ') {
										pos++;
										break;
									}
								}
								pos++;
							}
							if (which_line >= colIndex2 * 5 && which_line < colIndex2 * 5 + 5) {
								g.drawString(texts[string_length].substring(last_space, current_line), 15,
										60 + y * 16, 20);
								// True once a drawn line ends within the last three characters,
								// meaning the last page is showing.
								if (current_line > texts[string_length].length() - 3)
									more_to_come_on_this_line = true;
								y++;
							}
							last_space = current_line + 1;
							pos++;
							which_line++;
						}

						gfx.drawPixels(fontRowA, true, 0, 11, 82, 185, 11, 6, 0, 4444);
						gfx.drawPixels(arrowSprite, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						// On the last page delay takes the page index and the next-page icon is
						// omitted. Either way control ends at the break below.
						if (more_to_come_on_this_line) {
							delay = colIndex2;
						} else {
							gfx.drawPixels(fontRowB, true, 0, 11, 82, 192, 11, 6, 0, 4444);
							break;
						}
					case 8: // '\b'
					case 9: // '\t'
					default:
						break;
					case 3: // '\003'
						g.setColor(0x888888);
						g.drawString("3D Dungeon Warrior", 88, 60, 17);
						g.setColor(0xffffff);
						g.drawString(texts[27] + " Alex Example", 88, 80, 17);
						g.drawString("Example Studio \u00a92005", 88, 100, 17);
						g.drawString(texts[28] + " " + M.version, 88, 120, 17);

						gfx.drawPixels(arrowSprite, true, 0, 6, 145, 192, 6, 11, 0, 4444);
						break;
					case 6: // '\006'
						g.setColor(0xffffff);
						g.drawString(texts[29], 88, 88, 17);
						gameOver3 = true;
						break;
					}
				}
			}
		} else {
			g.setClip(74, 23, 29, 7);
			// The compass strip is drawn twice, once anchored by its left edge and once by its
			// right, so it wraps with no gap inside the 29x7 clip.
			g.drawImage(compassImage, 110 - angleIndex, 24, 20);
			g.drawImage(compassImage, 109 - angleIndex, 24, 24);

			g.setColor(0xff8800);
			g.drawLine(87, 23, 87, 30);
			g.setColor(0x884400);
			g.drawLine(88, 23, 88, 30);

			// First in-game frame clears the whole screen and forces the digit and icon areas
			// below to redraw.
			if (firstFrame) {
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);

				gfx.drawPixels(fontRowB, true, 0, 11, 20, 195, 11, 6, 0, 4444);
				g.drawImage(hudImage, 10, 165, 20);
				firstFrame = false;
				digitsDirty = true;
				flipped = true;
			}

			if (digitsDirty) {
				digitsDirty = false;
				g.setClip(10, 165, 156, 22);

				// x - (x / 10) * 10 is the last digit; only two digits show. For distance 47: 7 at
				// x = 155, 4 at x = 143.
				gfx.drawPixels(digitImages[distance - (distance / 10) * 10], false, 0, 11, 155, 165, 11, 11, 0, 444);

				gfx.drawPixels(digitImages[(distance / 10) - (distance / 100) * 10], false, 0, 11, 143, 165, 11, 11, 0, 444);

				gfx.drawPixels(digitImages[doorState - (doorState / 10) * 10], false, 0, 11, 22, 165, 11, 11, 0, 444);

				gfx.drawPixels(digitImages[(doorState / 10) - (doorState / 100) * 10], false, 0, 11, 10, 165, 11, 11, 0, 444);

				gfx.drawPixels(mapB[energy - (energy / 10) * 10], false, 0, 8, 158, 177, 8, 8, 0, 444);

				gfx.drawPixels(mapB[(energy / 10) - (energy / 100) * 10], false, 0, 8, 149, 177, 8, 8, 0, 444);
			}
			if (flipped) {
				flipped = false;
				g.setClip(10, 177, 35, 9);
				if (showFirstIcon)
					gfx.drawPixels(angles, false, 0, 6, 11, 177, 6, 9, 0, 444);
				if (showSecondIcon)
					gfx.drawPixels(digitsMid, false, 0, 6, 20, 177, 6, 9, 0, 444);
				if (aiming)
					gfx.drawPixels(digitsRight, false, 0, 6, 29, 177, 6, 9, 0, 444);
			}
			byte baseOffset = 0;
			byte spareOffset = 0;
			byte shakeY = 0;
			byte shakeX = 0;
			// Bits 1, 2, 4 and 8 mark hits from the top, right, bottom and left; only the vertical
			// shake moves the view.
			if ((hitFlags & 1) > 0)
				shakeY = 2;
			if ((hitFlags & 2) > 0)
				shakeX = 2;
			if ((hitFlags & 4) > 0)
				shakeY = -2;
			if ((hitFlags & 8) > 0)
				shakeX = -2;

			g.setClip(0, 43, 176, 114);
			if (bonusPending)
				g.setColor(0x404040);
			else
				g.setColor(0);
			g.fillRect(0, 45, 176, 110);

			if (frameBuffer != null)
				gfx.drawPixels(frameBuffer, true, 0, 176, 0, 45 + baseOffset + shakeY, 176, 110, 0, 4444);

			g.setColor(0);
			g.drawLine(0, 43, 176, 43);
			g.drawLine(0, 44, 176, 44);
			g.drawLine(0, 155, 176, 155);
			g.drawLine(0, 156, 176, 156);

			if (blockType != 0) {
				// Rises 6 per frame and goes past 30 after six frames (36). It then swaps into
				// blockState and drops 5 per frame back to 0. blockSpeed pushes the hand and
				// weapon sprites down.
				blockSpeed += 6;
				if (blockSpeed > 30) {
					blockState = blockType;
					blockType = 0;
					ducking = true;
					animDone = true;
				}
			}
			if (ducking) {
				blockSpeed -= 5;
				if (blockSpeed < 0) {
					blockSpeed = 0;
					ducking = false;
					flashing2 = false;
				}
			}
			if (hitFlags != 0) {
				if (fullScreenOn) {
					M.display.vibrate(100);
				}

				if ((hitFlags & 1) > 0)
					this.gfx.fillTriangle(88, 55, 78, 65, 98, 65, 0x50FF0000);
				if ((hitFlags & 2) > 0)
					this.gfx.fillTriangle(166, 100, 156, 90, 156, 110, 0x50FF0000);
				if ((hitFlags & 4) > 0)
					this.gfx.fillTriangle(88, 145, 78, 135, 98, 135, 0x50FF0000);
				if ((hitFlags & 8) > 0)
					this.gfx.fillTriangle(10, 100, 20, 90, 20, 110, 0x50FF0000);

				// Hit markers and vibration last a single frame.
				hitFlags = 0;
			}

			for (byte enemy = 0; enemy < spriteCount; enemy++) {
				byte kind = (byte) (enemyData[enemy][0] & 0x3FF);
				// Only kinds 1, 16, 26 and 40 draw a beam; [7] and [8] are its screen tip.
				if (kind != 1 && kind != 16 && kind != 26 && kind != 40)
					continue;
				if (enemyData[enemy][7] != 0) {
					// A positive [9] anchors the beam at the bottom edge, otherwise at a side
					// edge.
					if (enemyData[enemy][9] > 0) {
						switch (enemyData[enemy][10] & 0x7F) {
						case 5: // '\005'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 50, 155, 55, 155, 0x50FFFF50);
							break;
						case 7: // '\007'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 100, 155, 105, 155, 0x50FFFF50);
							break;
						case 9: // '\t'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 80, 155, 85, 155, 0x50FFFF50);
							break;
						}
					} else {
						switch (enemyData[enemy][10] & 0x7F) {
						case 5: // '\005'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 0, 100, 0, 106, 0x50FFFF50);
							break;
						case 7: // '\007'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 176, 106, 176, 112, 0x50FFFF50);
							break;
						case 9: // '\t'
							this.gfx.fillTriangle(enemyData[enemy][7], enemyData[enemy][8], 0, 110, 0, 116, 0x50FFFF50);
							break;
						}
					}
				}
				// Cleared every frame, so [9] must be set again before each repaint.
				enemyData[enemy][9] = 0;
			}

			if (!alternateLayout) {
				// Masks everything outside the 128x80 window from x 25..152 and y 60..140.
				g.setColor(0);
				g.fillRect(0, 45, 25, 110);
				g.fillRect(152, 45, 24, 110);
				g.fillRect(25, 45, 128, 15);
				g.fillRect(25, 140, 128, 15);
			}
			if (bonusPending) {
				// flashStep goes 0, then 2, then 4, which resets it. So the hand is drawn and one
				// arrow count drops exactly once per bonus.
				if (flashStep == 0) {
					attacking = true;
					gfx.drawPixels(handPixels, true, 0, 21, 130, 122 + blockSpeed, 21, 22, 0, 4444);
					if (musicEnabled) playTrack(2);
					switch (blockState) {
					case 1:
						arrowCountA--;
						break;
					case 2:
						arrowCountB--;
						break;
					case 3:
						arrowCountC--;
						break;
					}
				}
				flashStep += 2;
				if (flashStep > 2) {
					flashStep = 0;
					bonusPending = false;
				}
			}
			// Bits 13..15 of the cell give a light level 0..7, doubled to 0..14.
			int pixelIndex = ((byte) (cellGrid[playerY >> 8][playerX >> 8] >> 13 & 0x7)) << 1;

			// shadeResult is only rebuilt when the level changes; lastKey caches the level last
			// used.
			if (lastKey != pixelIndex) {
				if (collected) {
					for (int i = 0; i < hudPixels.length; i++) {
						// Only pixels whose top alpha bit is set (negative shorts) are rewritten.
						// Others keep their previous shadeResult value.
						if (hudPixels[i] < 0)
							shadeResult[i] = (short) (hudPixels[i] & 0xFF00);

					}
				} else {
					for (int i = 0; i < hudPixels.length; i++) {
						if (hudPixels[i] < 0)
							shadeResult[i] = (short) (((hudPixels[i] & 0xF) * (16 - pixelIndex)) / 16
									+ ((((hudPixels[i] & 0xF0) * (16 - pixelIndex)) / 16) & 0xF0)
									+ ((((hudPixels[i] & 0xF00) * (16 - pixelIndex)) / 16) & 0xF00) + (hudPixels[i] & 0xF000));
					}
				}
				lastKey = pixelIndex;
			}
			gfx.drawPixels(crosshairPixels, true, 0, 15, 82, 93, 15, 15, 0, 4444);
			// Skips the draw once the visible height would reach zero or below.
			if (25 - blockSpeed - flashStep > 0) {
				gfx.drawPixels(shadeResult, true, 0, 36, 140 + flashStep, 130 + blockSpeed
						+ flashStep, 36, 25 - blockSpeed - flashStep, 0, 4444);
			}
			if (collected) {

				g.setColor(0xa80000);
				// Bar width is bonusTimer / 6 pixels.
				g.fillRect(5, 51, bonusTimer / 6, 1);
				g.setColor(0x880000);
				g.fillRect(5, 52, bonusTimer / 6, 2);
				g.setColor(0x580000);
				g.fillRect(5, 54, bonusTimer / 6, 1);
			}

			for (byte slot = 0; slot < 6; slot++) {
				byte rowTop = 45;
				byte rowHeight = 16;
				int lineOffset = 0;
				if (queueSlots[slot] <= 0)
					continue;
				queueSlots[slot]--;
				// Frame 19 of a countdown for events 1..3 stops both sounds and plays the effect
				// once.
				if (queueSlots[slot] == 19 && events[slot] > 0 && events[slot] < 4 && musicEnabled) {
					effectSound.stop();
					bgmPlayer.stop();
					effectSound.play(1);
				}
				if (queueSlots[slot] == 0) {
					if (events[slot] == 10 || events[slot] == 12)
						queueSlots[slot + 1] = 0;
					if (events[slot] == 1 || events[slot] == 2 || events[slot] == 3)
						cueTimer = 0;
					// Event 7 is checked before 6, so a 6 turning into 7 waits its own 20 frames
					// instead of jumping straight to 8.
					if (events[slot] == 7) {
						events[slot] = 8;
						queueSlots[slot] = 20;
					}
					if (events[slot] == 6) {
						events[slot] = 7;
						queueSlots[slot] = 20;
					}
				}
				
				g.setFont(plainFont);
				if (queueSlots[slot] > 18)
					g.setColor(0x101010 * (29 - queueSlots[slot]));
				else if (queueSlots[slot] > 6)
					g.setColor(0xffffff);
				else
					g.setColor(0x101010 * (queueSlots[slot] + 9));
				switch (events[slot]) {
				case 1:
					g.drawString(texts[31], 88, 85, 17);
					g.drawString(texts[32], 88, 101, 17);
					break;
				case 2:
					g.drawString(texts[33], 88, 85, 17);
					g.drawString(texts[34], 88, 101, 17);
					break;
				case 3:
					g.drawString(texts[35], 88, 85, 17);
					g.drawString(texts[36], 88, 101, 17);
					break;
				case 4:
					g.drawString(texts[37], 5, rowTop + slot * rowHeight, 20);
					break;
				case 5:
					g.drawString(texts[38] + currentLevel + texts[39], 88, 95, 17);
					break;
				case 6:
					g.drawString(texts[40], 88, 95, 17);
					break;
				case 7:
					g.drawString(texts[41], 88, 95, 17);
					break;
				case 8:
					if (fadeIn) {
						int color = (20 - queueSlots[slot]);
						// (20 - count) << 28 puts the fade step in the top alpha nibble, so the
						// overlay darkens as the count falls.
						gfx.setARGBColor(color << 28);
						gfx.fillPolygon(cornerX, 0, bounds, 0, 4, color << 28);
					}
					// The fade ends below 6 frames; locked then makes the next paint call
					// togglePause.
					if (queueSlots[slot] < 6) {
						if (fadeIn) {
							fadeIn = false;
							bufferDirty = true;
						}
						events[slot] = 0;
						helpVisible = false;
						locked = true;
						
					}
					break;
					
				case 9:
					g.drawString(texts[42] + eventValues[slot], 5, rowTop + slot * rowHeight, 20);
					break;
				// 10 and 12 add a header line and move the value one row down
				case 10:
					g.drawString(texts[43], 10, rowTop + slot * rowHeight, 20);
					lineOffset = rowHeight;
				case 11:
					g.drawString(texts[44] + eventValues[slot], 5, rowTop + slot * rowHeight + lineOffset, 20);
					break;
				case 12:
					g.drawString(texts[45], 10, rowTop + slot * rowHeight, 20);
					lineOffset = rowHeight;
				case 13:
					g.drawString(texts[46] + eventValues[slot], 5, rowTop + slot * rowHeight + lineOffset, 20);
					break;
				case 14:
					g.drawString(texts[47] + eventValues[slot], 5, rowTop + slot * rowHeight, 20);
					break;
				case 15:
					g.drawString(texts[48] + eventValues[slot], 5, rowTop + slot * rowHeight, 20);
					break;
				case 16:
					g.drawString(texts[49], 5, rowTop + slot * rowHeight, 20);
					break;
				case 17:
					g.drawString(texts[50], 5, rowTop + slot * rowHeight, 20);
					break;
				case 18:
					g.drawString(texts[51], 5, rowTop + slot * rowHeight, 20);
					break;
				case 19:
					g.drawString(texts[54], 88, 85, 33);
					g.drawString(texts[55], 88, 101, 33);
					g.drawString(texts[56], 88, 117, 33);
					g.drawString(texts[57], 88, 133, 33);
					break;
				}
			}
		}
	}

}
