import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {
	public Player musicPlayer;
	public int[] boundingBox = {0, 0, 208, 208};
	public byte screenMode;
	public byte menuSelection;
	public byte levelIndex;
	public byte currentAction;
	public boolean soundEnabled;
	public boolean speedBoost;
	public boolean enemiesFrozen;
	public Sound musicSound = new Sound(introScript, 1);
	public Sound pickupSound = new Sound(outroScript, 1);
	public boolean pilotHit;
	public boolean hasShot;
	public boolean weaponReady;
	public boolean fireHeld;
	public boolean canShoot;
	public boolean doorsOpen;
	public boolean clearTiles;
	public boolean drawPointer;
	public boolean keyOneFound;
	public boolean keyTwoFound;
	public boolean keyThreeFound;
	public boolean speedBarrierHit;
	public static final byte[][] frameTable = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15}, {16, 17},
			{18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}};
	public int angleIndex;
	public int playerX;
	public int playerY;
	public int lastAngle;
	public int lastPlayerX;
	public int lastPlayerY;
	public int turnDirection;
	public int hitFlags;
	public int cycleLength;
	public int stepLimit;
	public byte pilotTimer;
	public byte shakeLevel;
	public short bonusTimer;
	public boolean redrawLevel;
	public byte spriteCount;
	public byte blockCount;
	public byte blockType;
	public byte blockState;
	public byte completeOpening;
	public byte arrowCountA;
	public byte arrowCountB;
	public byte arrowCountC;
	public byte actionTimer;
	public int ammo;
	public int scoreDelta;
	public int energy2;
	public int[][] doorData;
	public int[][] cellGrid;
	public int[][] enemyData;

	// Steps every active entity: enemy movement and fire, pickups, doors, explosions and triggers.
	public void updateEntities() {
		// pilotHit is rebuilt every tick.
		pilotHit = false;
		// Enemy reaction range and fire rate depend on the terrain under the player
		switch (cellGrid[playerY >> 8][playerX >> 8] >> 13 & 7) {
			case 2:
				stepLimit = 1400;
				cycleLength = 22;
				break;
			case 3:
				stepLimit = 1400;
				cycleLength = 26;
				break;
			case 4:
				stepLimit = 1000;
				cycleLength = 30;
				break;
			case 5:
				stepLimit = 700;
				cycleLength = 36;
				break;
			case 6:
				stepLimit = 400;
				cycleLength = 42;
				break;
			case 7:
				stepLimit = 300;
				cycleLength = 50;
				break;
			default:
				stepLimit = 1700;
				cycleLength = 20;
				break;
		}
		for (byte n = 0; n < spriteCount; n++) {
			// Word 0 packs the type in bits 0-9 and health in bits 10-19; type 0 marks an empty
			// slot.
			int enemyType = enemyData[n][0] & 0x3ff;
			if (enemyType != 0) {
				int xpos = enemyData[n][1];
				int ypos = enemyData[n][2];
				int dx = playerX - xpos;
				int dy = playerY - ypos;
				int cell = cellGrid[ypos >> 8][xpos >> 8];
				int touching = 0;
				// touching means within 80 units on both axes, under a third of a cell.
				if (dx > -80 && dx < 80 && dy > -80 && dy < 80) {
					touching = 1;
				}
				switch (enemyType) {
					// Walking enemy
					case 1:
					case 40:
						{
							if (enemyType != 1 && enemyType != 40) {
								break;
							}
							int targetX = enemyData[n][12];
							int targetY = enemyData[n][13];
							int frame = enemyData[n][10] & 0x7f;
							int burst = enemyData[n][10] >> 7 & 3;
							int direction = enemyData[n][11] & 0xf;
							int distance = enemyData[n][6];
							int aheadCell = 0;
							int oldX = xpos;
							int oldY = ypos;
							int turnHint = 0;
							if (hasClearLine(n)) {
								// Only fires while facing the player
								if (direction == 0 && ypos > playerY || direction == 1 && xpos < playerX || direction == 2 && ypos < playerY
										|| direction == 3 && xpos > playerX) {
									// frame runs 1..cycleLength and wraps. Frames 1-9 are the
									// volley, during which the walker stands still, and frames
									// above 9 are walking time. With the default cycle of 20 that
									// gives 11 walking ticks between volleys.
									if (dx > -stepLimit && dx < stepLimit && dy > -stepLimit && dy < stepLimit) {
										frame++;
										if (frame > cycleLength) {
											frame = 1;
										}
										if (enemyType == 1) {
											switch (frame) {
												case 1:
													burst = (int) (System.currentTimeMillis() & 3);
													break;
												case 2:
												case 3:
													enemyData[n][4] = 8;
													break;
												case 4:
												case 6:
												case 8:
													enemyData[n][4] = 9;
													break;
												case 5:
												case 7:
												case 9:
													if (distance <= 4000 && playerX == lastPlayerX && playerY == lastPlayerY) {
														enemyData[n][9] = nextCycleValue(1);
													} else {
														enemyData[n][9] = nextCycleValue(0);
													}
													enemyData[n][4] = 8;
													// burst is drawn from the clock at frame 1 and sets
													// the shots per volley. With 0 or 1 the frame jumps
													// to 9 after the shot at 5, giving one shot. With 2
													// it jumps after the shot at 7, giving two. With 3
													// it fires at 5, 7 and 9. Type 40 always uses 3.
													if (burst >>> 1 == 0 && frame == 5) {
														frame = 9;
														break;
													}
													if (burst == 2 && frame == 7) {
														frame = 9;
													}
													break;
												default:
													break;
											}
										} else {
											switch (frame) {
												case 1:
													burst = 3;
													break;
												case 2:
												case 3:
													enemyData[n][4] = 50;
													break;
												case 4:
												case 6:
												case 8:
													enemyData[n][4] = 50;
													break;
												case 5:
												case 7:
												case 9:
													if (distance <= 4000 && playerX == lastPlayerX && playerY == lastPlayerY) {
														enemyData[n][9] = nextCycleValue(1);
													} else {
														enemyData[n][9] = nextCycleValue(0);
													}
													enemyData[n][4] = 50;
													if (burst >>> 1 == 0 && frame == 5) {
														frame = 9;
														break;
													}
													if (burst == 2 && frame == 7) {
														frame = 9;
													}
													break;
												default:
													break;
											}
										}
										// Exactly one hitFlags bit is set per hit, chosen by
										// comparing distance with spread.
										if (enemyData[n][9] == 1) {
											int spread = enemyData[n][5];
											if (spread < 0) {
												if (distance < 0) {
													if (distance < spread) {
														hitFlags |= 4;
													} else {
														hitFlags |= 8;
													}
												} else if (distance > -spread) {
													hitFlags |= 1;
												} else {
													hitFlags |= 8;
												}
											} else if (distance < 0) {
												if (distance < -spread) {
													hitFlags |= 4;
												} else {
													hitFlags |= 2;
												}
											} else if (distance > spread) {
												hitFlags |= 1;
											} else {
												hitFlags |= 2;
											}
											// enemyType / 40 is 0 for type 1 and 1 for type 40. A
											// hit at distance 2500 adds 3, or 4 for type 40.
											if (distance > 4000) {
												scoreDelta += 1 + enemyType / 40;
											} else if (distance > 3000) {
												scoreDelta += 2 + enemyType / 40;
											} else if (distance > 2000) {
												scoreDelta += 3 + enemyType / 40;
											} else {
												scoreDelta += 4 + enemyType / 40;
											}
										}
										pilotHit = true;
										targetX = playerX;
										targetY = playerY;
									} else {
										frame = 0;
									}
								} else {
									frame = 0;
									if (hasShot) {
										direction += 2;
										if (direction > 3) {
											direction -= 4;
										}
									}
								}
							} else {
								frame = 0;
							}
							switch (direction) {
								case 0:
									aheadCell = cellGrid[(ypos >> 8) - 1][xpos >> 8];
									break;
								case 1:
									aheadCell = cellGrid[ypos >> 8][(xpos >> 8) + 1];
									break;
								case 2:
									aheadCell = cellGrid[(ypos >> 8) + 1][xpos >> 8];
									break;
								case 3:
									aheadCell = cellGrid[ypos >> 8][(xpos >> 8) - 1];
									break;
								default:
									break;
							}
							// Reaching the target's cell drops the target, and the walker goes
							// back to random turning.
							if (targetX >> 8 == xpos >> 8 && targetY >> 8 == ypos >> 8) {
								targetX = 0;
								targetY = 0;
							}
							// At a cell centre: choose a new heading when blocked, at a junction or while chasing
							if ((xpos & 0xff) == 128 && (ypos & 0xff) == 128
									&& ((cell & 0x800100) == 8388608 || (aheadCell & 0x60600080) != 0 || targetX != 0)) {
								if (targetX != 0) {
									switch (direction) {
										case 0:
											if (xpos < targetX) {
												if (ypos - targetY > targetX - xpos) {
													// turnHint packs two headings: the low two bits are
													// the preferred one and bits 2-3 the fallback. For
													// example 12 means up (0), else left (3), and 9
													// means right (1), else down (2).
													turnHint = 4;
													break;
												}
												turnHint = 1;
												break;
											}
											if (ypos - targetY > xpos - targetX) {
												turnHint = 12;
												break;
											}
											turnHint = 3;
											break;
										case 1:
											if (ypos < targetY) {
												if (targetX - xpos > targetY - ypos) {
													turnHint = 9;
													break;
												}
												turnHint = 6;
												break;
											}
											if (targetX - xpos > ypos - targetY) {
												turnHint = 1;
												break;
											}
											turnHint = 4;
											break;
										case 2:
											if (xpos < targetX) {
												if (targetY - ypos > targetX - xpos) {
													turnHint = 6;
													break;
												}
												turnHint = 9;
												break;
											}
											if (targetY - ypos > xpos - targetX) {
												turnHint = 14;
												break;
											}
											turnHint = 11;
											break;
										case 3:
											if (ypos < targetY) {
												if (xpos - targetX > targetY - ypos) {
													turnHint = 11;
													break;
												}
												turnHint = 14;
												break;
											}
											if (xpos - targetX > ypos - targetY) {
												turnHint = 3;
												break;
											}
											turnHint = 12;
											break;
										default:
											break;
									}
									turnDirection = turnHint & 3;
								} else {
									turnDirection = (int) (System.currentTimeMillis() & 3);
								}
								byte tries = 0;
								int found = 0;
								// Headings are 0 up, 1 right, 2 down, 3 left. Reversing is refused
								// until tries exceeds 3. A chaser switches to the fallback heading
								// after its first failures. From the third try on, and on every
								// try when wandering, the search rotates clockwise.
								while (found == 0) {
									switch (turnDirection) {
										case 0:
											if ((cellGrid[(ypos >> 8) - 1][xpos >> 8] & 0x60600080) == 0 && (direction != 2 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										case 1:
											if ((cellGrid[ypos >> 8][(xpos >> 8) + 1] & 0x60600080) == 0 && (direction != 3 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										case 2:
											if ((cellGrid[(ypos >> 8) + 1][xpos >> 8] & 0x60600080) == 0 && (direction != 0 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										case 3:
											if ((cellGrid[ypos >> 8][(xpos >> 8) - 1] & 0x60600080) == 0 && (direction != 1 || tries > 3)) {
												direction = turnDirection;
												found = 1;
											} else if (targetX != 0 && tries < 2) {
												turnDirection = turnHint >> 2;
											}
											tries++;
											break;
										default:
											break;
									}
									if (targetX == 0 || tries > 2) {
										turnDirection++;
										if (turnDirection > 3) {
											turnDirection = 0;
										}
									}
									if (tries > 8) {
										// After nine failed tries the heading gets bit 0x10. No
										// movement case matches it, so the walker stays put this
										// tick. The bit is dropped when the heading is read back
										// through & 0xf next tick.
										direction = turnHint & 3 | 0x10;
										found = 1;
									}
								}
							}
							if ((frame == 0 || frame > 9) && !enemiesFrozen) {
								switch (direction) {
									case 0:
										// The step is 32 for type 1 and 16 for type 40, so a
										// 256-unit cell takes 8 or 16 ticks. Both divide 128, so
										// walkers still land exactly on cell centres.
										ypos -= 32 / (enemyType / 40 + 1);
										break;
									case 1:
										xpos += 32 / (enemyType / 40 + 1);
										break;
									case 2:
										ypos += 32 / (enemyType / 40 + 1);
										break;
									case 3:
										xpos -= 32 / (enemyType / 40 + 1);
										break;
									default:
										break;
								}
							}
							// Entered a blocked cell: step back and turn around
							if ((xpos >> 8 | ypos >> 8 << 5) != (oldX >> 8 | oldY >> 8 << 5)
									&& (cellGrid[ypos >> 8][xpos >> 8] & 0x60400080) != 0) {
								xpos = oldX;
								ypos = oldY;
								int stuckBit = direction & 0x10;
								direction = (direction & 0xf) + 2 | stuckBit;
								if ((direction & 0xf) > 3) {
									direction = (direction & 0xf) - 4 | stuckBit;
								}
							}
							// The old occupancy bit is cleared before the new one is set, so a
							// walker that stayed in its cell keeps it set.
							cellGrid[oldY >> 8][oldX >> 8] = cellGrid[oldY >> 8][oldX >> 8] & 0xdfffffff;
							cellGrid[ypos >> 8][xpos >> 8] = cellGrid[ypos >> 8][xpos >> 8] | 0x20000000;
							enemyData[n][11] = direction;
							enemyData[n][12] = targetX;
							enemyData[n][13] = targetY;
							// Only frame (bits 0-6) and burst (bits 7-8) are replaced. cycleLength
							// tops out at 50, so frame fits in its seven bits.
							enemyData[n][10] = enemyData[n][10] & ~0x1ff | frame | burst << 7;
							// Standing in fire: lose health
							if ((cell & 0x200) != 0) {
								int health = (enemyData[n][0] >>> 10 & 0x3ff) - 100;
								if (health <= 0) {
									enemyType = 2;
									// This break leaves the type switch. The new type is written
									// back below, so the dying animation starts next tick;
									// position, occupancy and state are already stored.
									break;
								}
								// Rewrites only the health field and also sets bit 20, which sits
								// above it and is never cleared here. A walker with 300 health
								// dies on its third tick in fire.
								enemyData[n][0] = enemyData[n][0] & ~0xffc00 | health << 10 | 0x100000;
							}
							break;
						}
					// Dying: choose the animation that follows
					case 2:
						if (enemyType == 2) {
							int frame = enemyData[n][4];
							if (frame > 41) {
								frame = 15;
								enemyType = 18;
							} else if (frame > 35) {
								frame = 15;
								enemyType = 17;
							} else if (frame > 33) {
								frame = 15;
								enemyType = 21;
							} else if (frame > 27) {
								frame = 15;
								enemyType = 17;
							}
							if (frame < 15) {
								frame = 15;
							} else {
								frame++;
							}
							// After frames 15-19 the entry becomes type 3, which this switch no
							// longer updates, and frees its cell.
							if (frame > 19) {
								frame = 19;
								enemyType = 3;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xdfffffff;
							}
							enemyData[n][4] = frame;
						}
						break;
					case 4:
						if (enemyType == 4 && touching != 0) {
							if ((blockCount & 2) == 0) {
								enemyType = 0;
								weaponReady = false;
								blockType = 2;
								redrawLevel = true;
								currentAction = 10;
							}
							// A pickup is refused while the count is full, so the item stays on
							// the map. Amounts over the cap are clamped.
							if (arrowCountB < 32) {
								enemyType = 0;
								arrowCountB += 8;
								// If this item was also taken as a weapon above, that message
								// (action 10) already claimed the redraw and is kept.
								if (!redrawLevel) {
									redrawLevel = true;
									currentAction = 11;
								}
								if (arrowCountB > 32) {
									arrowCountB = 32;
								}
								if (soundEnabled) {
									// Both sounds are stopped first so the pickup sound does not
									// overlap them.
									musicSound.stop();
									pickupSound.stop();
									pickupSound.play(1);
								}
								if (completeOpening < 0 && blockState != 2) {
									weaponReady = false;
									blockType = 2;
								}
							}
						}
						break;
					case 5:
						if (enemyType == 5 && touching != 0 && bonusTimer < 900) {
							enemyType = 0;
							if (!doorsOpen) {
								clearTiles = true;
							}
							bonusTimer = 1000;
							redrawLevel = true;
							currentAction = 4;
							if (soundEnabled) {
								musicSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
						}
						break;
					case 6:
						if (enemyType == 6 && touching != 0 && arrowCountA < 60) {
							enemyType = 0;
							arrowCountA += 12;
							redrawLevel = true;
							currentAction = 9;
							if (arrowCountA > 60) {
								arrowCountA = 60;
							}
							if (soundEnabled) {
								musicSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
							if (completeOpening < 0 && blockState != 1) {
								weaponReady = false;
								blockType = 1;
							}
						}
						break;
					case 7:
						if (enemyType == 7 && touching != 0 && arrowCountB < 32) {
							enemyType = 0;
							arrowCountB += 8;
							redrawLevel = true;
							currentAction = 11;
							if (arrowCountB > 32) {
								arrowCountB = 32;
							}
							if (soundEnabled) {
								musicSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
							if (completeOpening < 0 && blockState != 2) {
								weaponReady = false;
								blockType = 2;
							}
						}
						break;
					case 8:
						if (enemyType == 8 && touching != 0) {
							if ((blockCount & 4) == 0) {
								enemyType = 0;
								weaponReady = false;
								blockType = 3;
								redrawLevel = true;
								currentAction = 12;
							}
							if (arrowCountC < 24) {
								enemyType = 0;
								arrowCountC += 6;
								if (!redrawLevel) {
									redrawLevel = true;
									currentAction = 13;
								}
								if (arrowCountC > 24) {
									arrowCountC = 24;
								}
								if (soundEnabled) {
									musicSound.stop();
									pickupSound.stop();
									pickupSound.play(1);
								}
								if (completeOpening < 0 && blockState != 3) {
									weaponReady = false;
									blockType = 3;
								}
							}
						}
						break;
					case 9:
						if (enemyType == 9 && touching != 0 && arrowCountC < 24) {
							enemyType = 0;
							arrowCountC += 6;
							redrawLevel = true;
							currentAction = 13;
							if (arrowCountC > 24) {
								arrowCountC = 24;
							}
							if (soundEnabled) {
								musicSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
							if (completeOpening < 0 && blockState != 3) {
								weaponReady = false;
								blockType = 3;
							}
						}
						break;
					case 10:
						if (enemyType == 10 && touching != 0 && ammo < 99) {
							enemyType = 0;
							ammo += 15;
							redrawLevel = true;
							currentAction = 14;
							if (soundEnabled) {
								musicSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
						}
						break;
					case 11:
						if (enemyType == 11 && touching != 0 && energy2 < 99) {
							enemyType = 0;
							energy2 += 15;
							redrawLevel = true;
							currentAction = 15;
							if (soundEnabled) {
								musicSound.stop();
								pickupSound.stop();
								pickupSound.play(1);
							}
						}
						break;
					// Key: unlocks the doors listed in five-bit slots
					case 12:
						if (enemyType == 12 && touching != 0) {
							if (soundEnabled) {
								playTrack(1);
							}
							int doorList = enemyData[n][8];
							int unlocked = 0;
							enemyType = 0;
							// doorList holds up to six door numbers of five bits each, stored as
							// index plus one. A zero slot ends the list. Clearing bit 23 of
							// doorData[door][4] removes the lock that case 14 checks.
							for (byte shift = 0; shift < 26; shift += 5) {
								int door = (doorList >>> shift & 0x1f) - 1;
								if (door == -1) {
									break;
								}
								doorData[door][4] = doorData[door][4] & ~0x800000;
							}
							redrawLevel = true;
							switch (enemyData[n][4]) {
								case 23:
									keyOneFound = true;
									drawPointer = true;
									currentAction = 16;
									break;
								case 24:
									keyTwoFound = true;
									drawPointer = true;
									currentAction = 17;
									break;
								case 25:
									keyThreeFound = true;
									drawPointer = true;
									currentAction = 18;
									break;
								default:
									break;
							}
						}
						break;
					// Door switch; a locked door reports which key is needed
					case 14:
						// Here the bits above the type are read as a key number below 4. A locked
						// door reports keys 1-3 through currentAction.
						if (enemyData[n][0] >>> 10 < 4) {
							int timer = enemyData[n][8];
							int door = enemyData[n][9];
							// Because of the && order the timer counts down only while positive,
							// and -1 is never counted or rearmed. At zero the door is triggered
							// again if the switch is still on.
							if (timer > 0 && --timer == 0 && enemyData[n][7] == 1) {
								doorData[door][7] = 1;
								enemyData[n][7] = 0;
							}
							if (dx > -180 && dx < 180 && dy > -180 && dy < 180) {
								int angleFrom = enemyData[n][5];
								int angleTo = enemyData[n][6];
								// A window starting at 40 wraps and accepts angles above 40 or
								// below angleTo. Otherwise both bounds are exclusive.
								if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo) || angleIndex > angleFrom && angleIndex < angleTo) && canShoot
										&& doorData[door][7] != 1) {
									canShoot = false;
									if ((doorData[door][4] >> 23 & 1) == 0) {
										redrawLevel = false;
										doorData[door][7] = 1;
										if (timer != -1) {
											timer = 80;
										}
										if (enemyData[n][7] == 0) {
											enemyData[n][7] = 1;
										} else {
											enemyData[n][7] = 0;
										}
									} else {
										if (pilotTimer != 14) {
											redrawLevel = true;
											pilotTimer = 14;
										}
										switch (enemyData[n][0] >>> 10) {
											case 1:
												currentAction = 1;
												break;
											case 2:
												currentAction = 2;
												break;
											case 3:
												currentAction = 3;
												break;
											default:
												break;
										}
									}
								}
							}
							enemyData[n][8] = timer;
							break;
						}
						if (dx > -180 && dx < 180 && dy > -180 && dy < 180) {
							int angleFrom = enemyData[n][5];
							int angleTo = enemyData[n][6];
							if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo) || angleIndex > angleFrom && angleIndex < angleTo) && canShoot && enemyData[n][7] == 0) {
								redrawLevel = false;
								canShoot = false;
								speedBoost = false;
								// final only fixes the array reference; this write changes the
								// shared table for every instance.
								frameTable[4][1] = 11;
								enemiesFrozen = true;
								actionTimer = 10;
								enemyData[n][7] = 1;
							}
						}
						break;
					// Charger: moves ammo from its store while fire is held
					case 15:
						if (enemyType == 15 && dx > -180 && dx < 180 && dy > -180 && dy < 180) {
							int angleFrom = enemyData[n][5];
							int angleTo = enemyData[n][6];
							if ((angleFrom == 40 && (angleIndex > angleFrom || angleIndex < angleTo) || angleIndex > angleFrom && angleIndex < angleTo) && fireHeld) {
								redrawLevel = false;
								if (ammo < 99) {
									enemyData[n][7] -= 2;
									ammo += 2;
									// With an odd store the last unit is not transferred. A store
									// of 1 becomes -1 and is reset to 0, and the 2 ammo added is
									// taken back.
									if (enemyData[n][7] < 0) {
										enemyData[n][7] = 0;
										ammo -= 2;
									}
								}
							}
						}
						break;
					// Hovering gunner; type 26 also roams
					case 16:
					case 26:
						{
							if (enemyType != 16 && enemyType != 26) {
								break;
							}
							int frame = enemyData[n][10];
							int distance = enemyData[n][6];
							int bobDown = enemyData[n][3] >> 8 & 1;
							int bob = enemyData[n][3] & 0xff;
							if (hasShot) {
								frame = 2;
							}
							// Both ifs may run in one tick. Climbing from 40 gives 50, which flips
							// the direction and drops straight back to 40; falling from 20 to 10
							// flips it upward again. The offset thus stays between 10 and 40,
							// except in volley frames where it is pinned at 30.
							if (bobDown == 0) {
								bob += 10;
								if (bob > 40) {
									bobDown = 1;
								}
							}
							if (bobDown == 1) {
								bob -= 10;
								if (bob < 20) {
									bobDown = 0;
								}
							}
							if (hasClearLine(n)) {
								// A still player with an unchanged view is not fired on unless a
								// volley is already past frame 1. A shot forces frame 2 above.
								if (playerX == lastPlayerX && playerY == lastPlayerY && angleIndex == lastAngle && frame <= 1) {
									if (enemyType == 16) {
										enemyData[n][4] = 28;
									} else {
										enemyData[n][4] = 36;
									}
									frame = 0;
								} else {
									if (++frame > 15) {
										frame = 1;
									}
									switch (frame) {
										case 4:
										case 6:
										case 8:
											bob = 30;
											if (enemyType == 16) {
												enemyData[n][4] = 30;
												break;
											}
											enemyData[n][4] = 38;
											break;
										case 5:
										case 7:
										case 9:
											bob = 30;
											enemyData[n][9] = nextCycleValue(1);
											if (enemyType == 16) {
												enemyData[n][4] = 30;
												break;
											}
											enemyData[n][4] = 38;
											break;
										default:
											if (enemyType == 16) {
												enemyData[n][4] = 29;
												break;
											}
											enemyData[n][4] = 37;
											break;
									}
									if (enemyData[n][9] == 1) {
										int spread = enemyData[n][5];
										if (spread < 0) {
											if (distance < 0) {
												if (distance < spread) {
													hitFlags |= 4;
												} else {
													hitFlags |= 8;
												}
											} else if (distance > -spread) {
												hitFlags |= 1;
											} else {
												hitFlags |= 8;
											}
										} else if (distance < 0) {
											if (distance < -spread) {
												hitFlags |= 4;
											} else {
												hitFlags |= 2;
											}
										} else if (distance > spread) {
											hitFlags |= 1;
										} else {
											hitFlags |= 2;
										}
										if (distance > 4000) {
											scoreDelta += 2;
										} else if (distance > 3000) {
											scoreDelta += 3;
										} else if (distance > 2000) {
											scoreDelta += 4;
										} else {
											scoreDelta += 5;
										}
									}
									pilotHit = true;
								}
							} else {
								if (enemyType == 16) {
									enemyData[n][4] = 28;
								} else {
									enemyData[n][4] = 36;
								}
								frame = 0;
							}
							cellGrid[ypos >> 8][xpos >> 8] = cellGrid[ypos >> 8][xpos >> 8] | 0x20000000;
							enemyData[n][10] = frame;
							enemyData[n][3] = bobDown << 8 | bob;
							if (enemyType == 26) {
								int direction = enemyData[n][11] & 0xf;
								int aheadCell = 0;
								int oldX = xpos;
								int oldY = ypos;
								int turnHint = 0;
								switch (direction) {
									case 0:
										aheadCell = cellGrid[(ypos >> 8) - 1][xpos >> 8];
										break;
									case 1:
										aheadCell = cellGrid[ypos >> 8][(xpos >> 8) + 1];
										break;
									case 2:
										aheadCell = cellGrid[(ypos >> 8) + 1][xpos >> 8];
										break;
									case 3:
										aheadCell = cellGrid[ypos >> 8][(xpos >> 8) - 1];
										break;
									default:
										break;
								}
								if ((xpos & 0xff) == 128 && (ypos & 0xff) == 128
										&& ((cell & 0x800100) == 8388608 || (aheadCell & 0x60600080) != 0)) {
									turnDirection = (int) (System.currentTimeMillis() & 3);
									byte tries = 0;
									int found = 0;
									while (found == 0) {
										switch (turnDirection) {
											case 0:
												if ((cellGrid[(ypos >> 8) - 1][xpos >> 8] & 0x60600080) == 0
														&& (direction != 2 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											case 1:
												if ((cellGrid[ypos >> 8][(xpos >> 8) + 1] & 0x60600080) == 0
														&& (direction != 3 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											case 2:
												if ((cellGrid[(ypos >> 8) + 1][xpos >> 8] & 0x60600080) == 0
														&& (direction != 0 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											case 3:
												if ((cellGrid[ypos >> 8][(xpos >> 8) - 1] & 0x60600080) == 0
														&& (direction != 1 || tries > 3)) {
													direction = turnDirection;
													found = 1;
												}
												tries++;
												break;
											default:
												break;
										}
										if (tries > 2) {
											turnDirection++;
											if (turnDirection > 3) {
												turnDirection = 0;
											}
										}
										if (tries > 8) {
											direction = turnHint & 3 | 0x10;
											found = 1;
										}
									}
								}
								if ((frame == 0 || frame > 9) && !enemiesFrozen) {
									switch (direction) {
										case 0:
											ypos -= 32;
											break;
										case 1:
											xpos += 32;
											break;
										case 2:
											ypos += 32;
											break;
										case 3:
											xpos -= 32;
											break;
										default:
											break;
									}
								}
								if ((xpos >> 8 | ypos >> 8 << 5) != (oldX >> 8 | oldY >> 8 << 5)
										&& (cellGrid[ypos >> 8][xpos >> 8] & 0x60400080) != 0) {
									xpos = oldX;
									ypos = oldY;
									int stuckBit = direction & 0x10;
									direction = (direction & 0xf) + 2 | stuckBit;
									if ((direction & 0xf) > 3) {
										direction = (direction & 0xf) - 4 | stuckBit;
									}
								}
								cellGrid[oldY >> 8][oldX >> 8] = cellGrid[oldY >> 8][oldX >> 8] & 0xdfffffff;
								cellGrid[ypos >> 8][xpos >> 8] = cellGrid[ypos >> 8][xpos >> 8] | 0x20000000;
								enemyData[n][11] = direction;
								enemyData[n][10] = enemyData[n][10] & ~0x1ff | frame;
							}
							if ((cell & 0x200) != 0) {
								int health = (enemyData[n][0] >>> 10 & 0x3ff) - 100;
								if (health <= 0) {
									enemyType = 2;
									break;
								}
								enemyData[n][0] = enemyData[n][0] & ~0xffc00 | health << 10 | 0x100000;
							}
							break;
						}
					case 17:
						if (enemyType == 17) {
							int frame = enemyData[n][4];
							if (++frame > 18) {
								frame = 32;
								enemyType = 3;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xdfffffff;
							}
							enemyData[n][4] = frame;
							enemyData[n][3] = 0;
						}
						break;
					case 18:
						if (enemyType == 18) {
							int frame = enemyData[n][4];
							if (++frame > 18) {
								frame = 51;
								enemyType = 3;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xdfffffff;
							}
							enemyData[n][4] = frame;
						}
						break;
					case 19:
						if (enemyType == 19 && (cell & 0x200) != 0) {
							int health = (enemyData[n][0] >>> 10 & 0x3ff) - 100;
							if (health <= 0) {
								enemyType = 2;
								break;
							}
							enemyData[n][0] = enemyData[n][0] & ~0xffc00 | health << 10 | 0x100000;
						}
						break;
					case 20:
						if (enemyType == 20 && touching != 0) {
							enemyType = 0;
							// Word 3 of a trigger holds the index of the entry whose word 8 it
							// sets.
							enemyData[enemyData[n][3]][8] = 1;
							actionTimer = 10;
						}
						break;
					// Explosion: sets the surrounding cells on fire for one frame
					case 21:
						if (enemyType == 21) {
							int frame = enemyData[n][4];
							if (++frame == 17) {
								// Only on frame 17 are the 3x3 cells set on fire, and frame 18
								// clears them. Each entity reads its cell at the start of its own
								// turn. One listed before the explosion sees the fire on the next
								// tick, and one listed after sees it this tick, so either way it
								// takes a single 100-point hit. Cells with bit 0x80 are left
								// alone. The explosion must sit at least one cell inside the grid
								// edge.
								for (byte row = -1; row < 2; row++) {
									for (byte col = -1; col < 2; col++) {
										if ((cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] & 0x80) == 0) {
											cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] = cellGrid[(ypos >> 8) + row][(xpos >> 8) + col]
													| 0x200;
										}
										if ((ypos >> 8) + row == playerY >> 8 && (xpos >> 8) + col == playerX >> 8) {
											scoreDelta += 20;
										}
									}
								}
							}
							if (frame == 18) {
								for (byte row = -1; row < 2; row++) {
									for (byte col = -1; col < 2; col++) {
										if ((cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] & 0x80) == 0) {
											cellGrid[(ypos >> 8) + row][(xpos >> 8) + col] = cellGrid[(ypos >> 8) + row][(xpos >> 8) + col]
													& ~0x200;
										}
									}
								}
							}
							// The explosion leaves its cell with the low seven bits replaced by 8
							// and bit 30 cleared, working from the value read this tick.
							if (frame > 18) {
								enemyType = 0;
								cellGrid[ypos >> 8][xpos >> 8] = cell & 0xbfffff80 | 8;
							}
							enemyData[n][4] = frame;
						}
						break;
					case 30:
						if (enemyType == 30 && touching != 0) {
							enemyType = 0;
							shakeLevel = 80;
							enemyData[enemyData[n][3]][8] = 1;
						}
						break;
					// Speed barrier
					case 35:
						if (enemyType == 35 && touching != 0) {
							speedBarrierHit = true;
							enemyType = 0;
							loadTiles(9, 10);
							speedBoost = true;
							enemyData[enemyData[n][3]][8] = 1;
						}
						break;
					default:
						break;
				}
				enemyData[n][0] = enemyData[n][0] & ~0x3ff | enemyType;
				enemyData[n][1] = xpos;
				enemyData[n][2] = ypos;
			}
		}
		// hasShot is a one-tick flag, cleared only after every entity has seen it.
		hasShot = false;
	}
}
