/*
 * Play tests. Each starts a new game on level 1 from a cleared record store, and afterwards it
 * leaves play for the menu. They move the player with the harness's step, face and walkTo and read
 * the canvas's state directly. Positions are in 256ths of a cell, and angleIndex counts 48
 * headings. In enemyData rows, the low 10 bits of word 0 give a kind (1 the walker, 19 a barrel,
 * 16 the gunner, 0 used up), and words 1 and 2 give a position. entryState[n][5] is door n's
 * state, 256 shut and 0 open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Play on the shipped levels, through the game loop's own thread. Level 1 (currentLevel 0): the
 * spawn is in the west alcove (9,14) facing east, door (11,14) leads to the hub (12..17, 12..17);
 * the locked door (18,15) to the east alcove with the exit; the key in the north room (14,6);
 * a walker in the south room (12..18, 20..24) behind door (15,18).
 */
public class PlayTest extends GameHarness {
	private GameCanvas game;

	@Before
	public void newGameOnLevelOne() {
		clearRecordStore();
		game = startToMenu();
		newGame(game);
		// active false means the game loop is in play; true means the menu.
		assertFalse(game.active);
		assertEquals(0, game.currentLevel);
	}

	@After
	public void backToTheMenu() {
		// an old game's loop idles in the menu while the next test runs
		if (!game.active) {
			// SOFT_LEFT during play opens the menu; a test that already ended in the menu is left
			// there.
			press(game, SOFT_LEFT);
		}
	}

	@Test
	public void movingTurningAndStrafingStopAtWalls() {
		assertEquals(12, game.angleIndex);
		int x = game.playerX, y = game.playerY;
		step(game, LEFT);
		assertEquals(11, game.angleIndex);
		step(game, RIGHT);
		assertEquals(12, game.angleIndex);
		step(game, UP);
		assertEquals("a step forward is a quarter cell", x + 64, game.playerX);
		// Twelve steps back, 768 units, go further than the alcove allows, so the west wall stops
		// the last ones. The asserted range allows for where within a step the stop falls.
		for (int i = 0; i < 12; i++) {
			step(game, DOWN);
		}
		int stopped = game.playerX;
		assertTrue("the alcove's west wall stops the player", stopped >= 8 * 256 + 95 && stopped < 8 * 256 + 160);
		step(game, DOWN);
		assertEquals(stopped, game.playerX);
		// KEY_NUM1 and KEY_NUM3 strafe left and right by 32 units. Facing east, left is north,
		// toward smaller y.
		step(game, Canvas.KEY_NUM1);
		assertEquals("strafing left while facing east goes north, half a step", y - 32, game.playerY);
		step(game, Canvas.KEY_NUM1);
		assertEquals("the alcove's north wall keeps the player 95 units off", 14 * 256 + 95, game.playerY);
		step(game, Canvas.KEY_NUM3);
		assertEquals(14 * 256 + 95 + 32, game.playerY);
	}

	@Test
	public void firingKillsTheWalker() {
		walkTo(game, 12, 14);
		walkTo(game, 13, 14);
		walkTo(game, 13, 16);
		walkTo(game, 15, 16);
		walkTo(game, 15, 20);
		// Row 0 is the walker in the south room, kind 1 while it is alive.
		int walker = 0;
		assertEquals(1, game.enemyData[walker][0] & 0x3ff);
		for (int i = 0; i < 200 && (game.enemyData[walker][0] & 0x3ff) == 1; i++) {
			int[] row = game.enemyData[walker];
			// atan2 of (dx, -dy) gives the bearing clockwise from north, since y grows southward,
			// and ×24/π turns radians into the 48 headings. For a walker due east, dx 256 and dy 0
			// give π/2 × 24/π = 12.
			double turn = Math.atan2(row[1] - game.playerX, game.playerY - row[2]) / Math.PI * 24;
			// Rounds to the nearest heading, and adds 48 before the modulo because atan2 is
			// negative west of north: -6 becomes 42.
			int heading = ((int) Math.round(turn) + 48) % 48;
			if (heading != game.angleIndex) {
				face(game, heading);
			} else {
				// KEY_NUM5 fires, but only once the player is aimed.
				step(game, Canvas.KEY_NUM5);
			}
		}
		assertTrue("the walker dies", (game.enemyData[walker][0] & 0x3ff) != 1);
		assertTrue("shots use the ammunition", game.ammo1 < 24);
	}

	/** Word 3 of a level row raises its sprite off the floor: close by, the walker's head is above the view. */
	@Test
	public void aRaisedWalkerCloseByIsCutAtTheTopOfTheView() {
		Throwable[] thrown = new Throwable[1];
		// The game loop runs on its own thread, so an exception there reaches the default handler
		// rather than this test; the handler keeps it to assert on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		game.enemiesFrozen = true; // it holds its fire
		int[] walker = game.enemyData[0];
		// OR-ing in 100 keeps any bits that word 3 already has.
		walker[3] |= 100;
		walkTo(game, 12, 14);
		walkTo(game, 13, 14);
		walkTo(game, 13, 16);
		walkTo(game, 15, 16);
		walkTo(game, 15, 20);
		// Closes in one step at a time, re-aimed at the walker, and stops early if the loop's
		// thread has thrown.
		for (int i = 0; i < 12 && thrown[0] == null; i++) {
			double turn = Math.atan2(walker[1] - game.playerX, game.playerY - walker[2]) / Math.PI * 24;
			face(game, ((int) Math.round(turn) + 48) % 48);
			step(game, UP);
		}
		// Clears the handler so the threads of later tests are not caught here.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull("the game loop draws it and goes on", thrown[0]);
	}

	@Test
	public void pickupRaisesItsCount() {
		// Weapon 1 starts with 12 rounds; the walk to (13,16) passes the ammunition pickup,
		// enemyData row 2, which is cleared once taken.
		assertEquals(12, game.ammo1);
		walkTo(game, 12, 14);
		walkTo(game, 13, 14);
		walkTo(game, 13, 16);
		assertEquals("weapon 1 ammunition +12", 24, game.ammo1);
		assertEquals("the pickup is gone", 0, game.enemyData[2][0]);
	}

	@Test
	public void weaponSwitchingTakesTheOwnedWeaponsInTurn() {
		assertEquals(1, game.weapon);
		// KEY_NUM0 switches weapon. With only weapon 1 owned it stays, and the 12 ticks give any
		// switch time to complete.
		step(game, Canvas.KEY_NUM0);
		ticks(game, 12);
		assertEquals("no other weapon yet", 1, game.weapon);
		walkTo(game, 12, 14);
		walkTo(game, 16, 14);
		// This route ends on weapon 2's pickup.
		walkTo(game, 16, 13);
		ticks(game, 12);
		assertEquals("a new weapon is taken in hand", 2, game.weapon);
		assertEquals("with its 8 rounds on the HUD", 8, game.shownAmmo);
		// One shot with weapon 2 uses only its own ammunition: ammo2 goes from 8 to 7, and ammo1
		// stays at 12.
		step(game, Canvas.KEY_NUM5);
		ticks(game, 10);
		assertEquals(7, game.ammo2);
		assertEquals(12, game.ammo1);
		step(game, Canvas.KEY_NUM0);
		ticks(game, 12);
		assertEquals(1, game.weapon);
		assertEquals(12, game.shownAmmo);
		// With two weapons owned, KEY_NUM0 alternates between them.
		step(game, Canvas.KEY_NUM0);
		ticks(game, 12);
		assertEquals(2, game.weapon);
	}

	@Test
	public void theWalkerShootsArmourFirstThenHealthAndDeathEndsTheGame() {
		walkTo(game, 12, 14);
		walkTo(game, 15, 14);
		walkTo(game, 15, 22);
		walkTo(game, 12, 22);
		// The route takes the armour pickup in the south room and ends within the walker's fire.
		walkTo(game, 12, 24);
		assertEquals("armour pickup", 15, game.armour);
		face(game, 12);
		int health = game.health;
		// Hits take armour first, so health must hold while armour lasts; the assertion allows for
		// the tick on which the last armour goes.
		for (int i = 0; i < 1000 && game.armour > 0; i++) {
			ticks(game, 1);
			assertTrue("health holds while armour lasts", game.health == health || game.armour == 0);
		}
		for (int i = 0; i < 1000 && game.health == health; i++) {
			ticks(game, 1);
		}
		assertTrue("then health goes", game.health < health);
		game.health = 2; // shortens the wait for the last hits
		// Waits up to 2000 ticks for the game to reach the menu, active and on screen 0, after the
		// death.
		for (int i = 0; i < 2000 && !(game.active && game.screenState == 0); i++) {
			ticks(game, 1);
			pause(5);
		}
		assertTrue("game over", game.deathQueued);
		assertTrue("back in the menu", game.active);
		assertEquals(0, game.screenState);
	}

	@Test
	public void aLockedDoorWaitsForItsKey() {
		walkTo(game, 12, 14);
		walkTo(game, 17, 14);
		walkTo(game, 17, 15);
		// From (17,15) facing east, the locked door (18,15) is the next cell.
		face(game, 12);
		boolean message = false;
		for (int i = 0; i < 10; i++) {
			step(game, UP);
			// The message may show on any of the steps, so each one is checked; event 1 names key
			// 1.
			message |= shows(game, 1);
		}
		assertTrue("the locked door tells which key it needs", message);
		// playerX >> 8 is the cell column, which stays at 17.
		assertEquals("the door stays shut", 17, game.playerX >> 8);
		fetchKeyOne();
		walkTo(game, 17, 15);
		walkTo(game, 19, 15);
		assertEquals("through the opened door", 19, game.playerX >> 8);
	}

	private void fetchKeyOne() {
		// Walks along the current row to column 14 first, so the walk north that follows is
		// straight.
		walkTo(game, 14, game.playerY >> 8);
		walkTo(game, 14, 6);
		assertTrue(game.keyOneFound);
		walkTo(game, 14, 15);
	}

	/** Row 12: the switch on the hub's west wall (11,15) for door 3 (11,16), which key 1 unlocks. */
	@Test
	public void theDoorSwitchNamesTheKeyThenOpensItsDoorForAWhile() {
		walkTo(game, 12, 14);
		walkTo(game, 12, 15);
		// Heading 36 is west, toward the switch on the wall at (11,15).
		face(game, 36);
		step(game, Canvas.KEY_STAR);
		ticks(game, 2);
		assertTrue("the locked door's switch tells which key it needs", shows(game, 1));
		assertEquals("door 3 stays shut", 256, game.entryState[3][5]);
		fetchKeyOne();
		openDoorThree();
		walkTo(game, 10, 16);
		assertEquals("through the door", 10, game.playerX >> 8);
		// Up to 200 ticks for the switch's timer to close the door.
		for (int i = 0; i < 200 && game.entryState[3][5] != 256; i++) {
			ticks(game, 1);
		}
		assertEquals("the switch's timer closes the door again", 256, game.entryState[3][5]);
		// Row 12 of enemyData is the switch; its word 7 drops to 0 when the timer runs out.
		assertEquals("and turns the switch off", 0, game.enemyData[12][7]);
		// From (10,16) facing east, * uses the switch on the west side of door 3.
		face(game, 12);
		step(game, Canvas.KEY_STAR);
		for (int i = 0; i < 40 && game.entryState[3][5] != 0; i++) {
			ticks(game, 1);
		}
		assertEquals("its switch on the west side opens it again", 0, game.entryState[3][5]);
		walkTo(game, 12, 16);
		assertEquals("back in the hub", 12, game.playerX >> 8);
	}

	/** With key 1 in hand, from the north room: uses the switch and waits until door 3 is open. */
	private void openDoorThree() {
		walkTo(game, 14, 15);
		walkTo(game, 12, 15);
		face(game, 36);
		step(game, Canvas.KEY_STAR);
		// Up to 40 ticks for the door to open fully.
		for (int i = 0; i < 40 && game.entryState[3][5] != 0; i++) {
			ticks(game, 1);
		}
		assertEquals("door 3 open", 0, game.entryState[3][5]);
		walkTo(game, 12, 16);
	}

	@Test
	public void theHealthStationGivesItsStoreWhileStarIsHeld() {
		fetchKeyOne();
		openDoorThree();
		walkTo(game, 9, 16);
		// Heading 24 is south, toward the health station, enemyData row 13, whose word 7 is its
		// store.
		face(game, 24);
		// From 91, the 8 points to 99 take 4 of the 10 ticks that * is held. The remaining ticks
		// show that health stops at 99 and no more is taken from the store.
		game.health = 91;
		int store = game.enemyData[13][7];
		game.keyPressed(Canvas.KEY_STAR);
		ticks(game, 10);
		game.keyReleased(Canvas.KEY_STAR);
		ticks(game, 2);
		assertEquals("health up to 99, 2 a tick", 99, game.health);
		assertEquals("taken from the store", store - 8, game.enemyData[13][7]);
		// Event 19 is the * page shown when nothing can be used; holding * on the station must not
		// show it.
		assertFalse("no * page while charging", shows(game, 19));
	}

	@Test
	public void aShotBarrelExplodesAndItsFireKillsTheWalkerBesideIt() {
		fetchKeyOne();
		openDoorThree();
		walkTo(game, 4, 16);
		face(game, 24);
		// Fires at most ten shots, stopping as soon as barrel row 16 is no longer kind 19.
		for (int i = 0; i < 10 && (game.enemyData[16][0] & 0x3ff) == 19; i++) {
			step(game, Canvas.KEY_NUM5);
		}
		// Six ticks let the explosion spread to barrel row 17 and the walker in row 18.
		ticks(game, 6);
		assertEquals("the shot barrel has exploded", 0, game.enemyData[16][0] & 0x3ff);
		assertTrue("its fire set off the barrel beside it", (game.enemyData[17][0] & 0x3ff) != 19);
		assertTrue("and killed the walker in the pocket", (game.enemyData[18][0] & 0x3ff) != 1);
	}

	@Test
	public void aTriggerShakesTheViewAndOpensTheDoorOfItsTarget() {
		fetchKeyOne();
		openDoorThree();
		walkTo(game, 8, 16);
		// Row 14 is the trigger crossed between (8,16) and (6,16), and door 5 is shut until then.
		assertEquals(256, game.entryState[5][5]);
		walkTo(game, 6, 16);
		assertEquals("the trigger is used up", 0, game.enemyData[14][0] & 0x3ff);
		assertTrue("the view shakes", game.shakeLevel > 0);
		for (int i = 0; i < 40 && game.entryState[5][5] != 0; i++) {
			ticks(game, 1);
		}
		assertEquals("door 5 opens", 0, game.entryState[5][5]);
		walkTo(game, 3, 16);
		walkTo(game, 3, 12);
		assertEquals("into the room behind it", 12, game.playerY >> 8);
	}

	@Test
	public void theSpeedBarrierOpensTheWayToTheExitPadWhichEndsTheLevel() {
		walkTo(game, 12, 14);
		walkTo(game, 14, 14);
		walkTo(game, 14, 7);
		walkTo(game, 19, 7);
		// Walking to (19,7) crosses the barrier, row 21.
		assertEquals("the barrier is used up", 0, game.enemyData[21][0] & 0x3ff);
		ticks(game, 2);
		// Any value below 256 shows that door 7 has started to open.
		assertTrue("and opens door 7", game.entryState[7][5] < 256);
		walkTo(game, 20, 7);
		walkTo(game, 20, 3);
		walkTo(game, 18, 3);
		walkTo(game, 18, 1);
		// Standing on the exit pad at (18,1) ends the level within 40 ticks.
		for (int i = 0; i < 40 && game.currentLevel == 0; i++) {
			ticks(game, 1);
		}
		assertEquals("the pad ends the level", 1, game.currentLevel);
		// Twenty more ticks with currentLevel still 1 show that the player, kept on row 1, is not
		// standing on the new level's pad.
		ticks(game, 20);
		assertEquals("the next level starts where the player stood, off its own pad", 1, game.currentLevel);
		assertEquals(1, game.playerY >> 8);
	}

	@Test
	public void theHoveringGunnerDies() {
		walkTo(game, 12, 14);
		walkTo(game, 14, 14);
		walkTo(game, 14, 7);
		walkTo(game, 18, 7);
		// Row 20 is the hovering gunner, kind 16; once killed it becomes kind 3.
		assertEquals(16, game.enemyData[20][0] & 0x3ff);
		face(game, 12);
		for (int i = 0; i < 12 && (game.enemyData[20][0] & 0x3ff) == 16; i++) {
			// Six ticks after each shot let the hit land before the kind is checked again.
			step(game, Canvas.KEY_NUM5);
			ticks(game, 6);
		}
		ticks(game, 10);
		assertEquals("the gunner is dead", 3, game.enemyData[20][0] & 0x3ff);
	}

	@Test
	public void theExitSwitchAdvancesAndTheLevelReachedIsOffered() {
		fetchKeyOne();
		walkTo(game, 17, 15);
		walkTo(game, 21, 15);
		// Heading 12 is east, toward the end wall of the exit alcove.
		useTheExitSwitch(12);
		assertEquals(1, game.currentLevel);
		// optionsRecord[0] holds the highest level reached.
		assertEquals("the level reached is saved", 1, game.optionsRecord[0]);
		assertFalse("the enemies of the next level move", game.enemiesFrozen);
		// SOFT_LEFT leaves play for the menu, and SELECT on New game then shows screen 4.
		press(game, SOFT_LEFT);
		press(game, SELECT);
		assertEquals("New game offers the level selection", 4, game.screenState);
		// RIGHT steps the selection and wraps after the highest level reached, going 0, 1, then 0.
		press(game, RIGHT);
		assertEquals(1, game.selectedLevel);
		press(game, RIGHT);
		assertEquals("no level beyond the one reached", 0, game.selectedLevel);
	}

	/** Faces the end wall of the exit alcove and presses * on its switch. */
	private void useTheExitSwitch(int heading) {
		int level = game.currentLevel;
		face(game, heading);
		step(game, Canvas.KEY_STAR);
		// Up to 40 ticks for the level to change.
		for (int i = 0; i < 40 && game.currentLevel == level; i++) {
			ticks(game, 1);
		}
	}

	@Test
	public void theLastLevelsExitCompletesTheGame() {
		for (int level = 1; level <= 5; level++) {
			// Each cheat jumps one level, so after five the game is on currentLevel 5, the sixth
			// level.
			cheat();
			assertEquals(level, game.currentLevel);
		}
		// level 6: from the east alcove, the key in the south room opens the west door
		walkTo(game, 15, 15);
		walkTo(game, 15, 23);
		assertTrue(game.keyThreeFound);
		// the walkers' fire on the way can take all 99 health: heal, since this test is about the exit
		game.health = 99;
		walkTo(game, 15, 14);
		game.health = 99;
		walkTo(game, 8, 14);
		useTheExitSwitch(36);
		assertEquals(6, game.currentLevel);
		// After the last exit currentLevel is 6, past the shipped levels, and the game goes to the
		// menu's end screen, screen 3.
		for (int wait = 0; wait < 500 && !game.active; wait++) {
			pause(20);
		}
		assertTrue("the game ends in the menu's end screen", game.active);
		assertEquals(3, game.screenState);
	}

	@Test
	public void mapViewAndTheInfoPage() {
		// At the spawn nothing can be used, so * shows event 19.
		step(game, Canvas.KEY_STAR);
		assertTrue("nothing to use here: the * page", shows(game, 19));
		// KEY_NUM7 opens the map, which runs with active true.
		step(game, Canvas.KEY_NUM7);
		assertTrue("the map", game.active && game.mapShown);
		press(game, SELECT);
		ticks(game, 2);
		assertFalse("any key returns to play", game.active);
	}

	@Test
	public void nightVisionRunsDownItsTimer() {
		walkTo(game, 12, 14);
		walkTo(game, 17, 14);
		walkTo(game, 17, 17);
		assertTrue("the goggles switch night vision on", game.nightVision);
		int timer = game.nightVisionTimer;
		ticks(game, 10);
		assertTrue(game.nightVisionTimer < timer);
		// KEY_POUND switches night vision off, and its timer runs down only while night vision is
		// on.
		step(game, Canvas.KEY_POUND);
		assertFalse(game.nightVision);
		timer = game.nightVisionTimer;
		ticks(game, 10);
		assertEquals("switched off, the timer holds", timer, game.nightVisionTimer);
	}

	@Test
	public void theCheatJumpsALevel() {
		cheat();
		assertEquals(1, game.currentLevel);
		assertFalse(game.active);
	}

	/** Releases right, 3, 9 and down during play, and waits for the next level to run. */
	private void cheat() {
		int level = game.currentLevel;
		// The cheat takes these four key releases in this order; no presses are needed.
		game.keyReleased(RIGHT);
		game.keyReleased(Canvas.KEY_NUM3);
		game.keyReleased(Canvas.KEY_NUM9);
		game.keyReleased(DOWN);
		// Waits until the level has changed and play has resumed, that is with active false.
		for (int wait = 0; wait < 250 && (game.currentLevel == level || game.active); wait++) {
			pause(20);
		}
		ticks(game, 3);
	}

	@Test
	public void softKeysLeaveAndResumePlay() {
		int x = game.playerX;
		// SOFT_LEFT pauses into the menu, and SOFT_RIGHT from the menu resumes the same game with
		// the position unchanged.
		press(game, SOFT_LEFT);
		assertTrue(game.active);
		assertEquals(0, game.screenState);
		press(game, SOFT_RIGHT);
		ticks(game, 2);
		assertFalse("resumed", game.active);
		assertEquals(x, game.playerX);
	}

	@Test
	public void hidingTheCanvasPausesTheGame() {
		// Setting another Displayable current hides the canvas, and the game answers by pausing
		// into the menu.
		GameMidlet.display.setCurrent(new Form("call"));
		for (int wait = 0; wait < 100 && !game.active; wait++) {
			pause(20);
		}
		assertTrue("paused in the menu", game.active);
		assertEquals(0, game.screenState);
		GameMidlet.display.setCurrent(game);
	}
}
