/*
 * Test helpers that boot the MIDlet in MicroEmulator's headless runner and drive the GameCanvas by
 * calling its key handlers directly. After each key they poll the canvas's fields, with short
 * sleeps, until the game's own thread has reacted. start waits for the canvas to be set current,
 * and startToMenu and newGame step through the screens by screenState. ticks counts passes of the
 * game loop, and step, face and walkTo are built on it. Every wait is bounded, so a stuck game
 * fails a later assertion rather than hanging the test.
 */
import java.io.File;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet as the emulator runs it (MicroEmulator's headless phone), with its record
 * store under target/home, and hands keys to the canvas that the MIDlet set current.
 */
class GameHarness {
	/**
	 * The negative key codes passed to the canvas for the arrows, select and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Forgets every saved option, as on a phone where the game never ran. */
	static void clearRecordStore() {
		// Deleting the emulator's folder under user.home removes the record stores that --rms file
		// writes there.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	/**
	 * Depth first: children go before their folder, since a folder that is not empty does not
	 * delete. A missing file gives null children, and a failed delete is ignored.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	static GameCanvas start() {
		Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "GameMidlet",
				"--propertiesjad", "GameMidlet.jad"});
		// Polls up to 100 times at 20 ms, about two seconds, for startApp to set the canvas
		// current. If that never happens, the cast gives null and the test fails at its first use.
		for (int wait = 0; wait < 100 && GameMidlet.display.getCurrent() == null; wait++) {
			pause(20);
		}
		return (GameCanvas) GameMidlet.display.getCurrent();
	}

	/** Starts the game and takes it past the splash and the language choice to the main menu. */
	static GameCanvas startToMenu() {
		GameCanvas game = start();
		press(game, SELECT);
		// Screen 10 is the language choice, shown only when no language is saved; a second SELECT
		// takes the highlighted entry.
		if (game.screenState == 10) {
			press(game, SELECT);
		}
		return game;
	}

	/** From the main menu, New game: waits until play runs on the level's first frame. */
	static void newGame(GameCanvas game) {
		// menuRow wraps, so pressing up always reaches row 0, New game.
		while (game.menuRow != 0) {
			press(game, UP);
		}
		press(game, SELECT);
		// Screen 4 is the level selection, offered once a later level has been reached; SELECT
		// starts the selected level.
		if (game.screenState == 4) {
			press(game, SELECT);
		}
		// Play has begun once active is false and the frame buffer exists; the wait is at most 250
		// × 20 ms, five seconds.
		for (int wait = 0; wait < 250 && (game.active || game.frameBuffer == null); wait++) {
			pause(20);
		}
		ticks(game, 3);
	}

	/** Waits for n passes of the game loop (updateSprites moves animFrame and slowAnimFrame on each). */
	static void ticks(GameCanvas game, int n) {
		for (int i = 0; i < n; i++) {
			// A pass is seen as a change in this combined value. Each wait is at most 500 × 2 ms,
			// one second, so a stalled loop ends the wait instead of hanging.
			int before = game.animFrame * 5 + game.slowAnimFrame;
			for (int wait = 0; wait < 500 && game.animFrame * 5 + game.slowAnimFrame == before; wait++) {
				pause(2);
			}
		}
	}

	/** A key pressed and released during play, then two passes of the game loop. */
	static void step(GameCanvas game, int key) {
		game.keyPressed(key);
		game.keyReleased(key);
		ticks(game, 2);
	}

	/** Turns one heading (7.5 degrees) a key press until the heading is reached; 12 is east. */
	static void face(GameCanvas game, int heading) {
		for (int i = 0; i < 48 && game.angleIndex != heading; i++) {
			// Turns the shorter way round the 48 headings, where right raises angleIndex. From 12
			// to 36 the difference is 24, so right is chosen; from 12 to 0 it is 36, so left.
			step(game, (heading - game.angleIndex + 48) % 48 <= 24 ? RIGHT : LEFT);
		}
	}

	/** Walks to a cell's centre, give or take half a step, along one row or column (doors open on the way). */
	static void walkTo(GameCanvas game, int cellX, int cellY) {
		for (int steps = 0; steps < 200; steps++) {
			// Positions are in 256ths of a cell, so a cell's centre is cell*256+128. Being within
			// 32 units, an eighth of a cell, counts as arrived.
			int dx = cellX * 256 + 128 - game.playerX, dy = cellY * 256 + 128 - game.playerY;
			if (Math.abs(dx) <= 32 && Math.abs(dy) <= 32) {
				return;
			}
			// Faces along the larger offset: east 12, west 36, south 24 (y grows southward) or
			// north 0. Callers chain walkTo so that each leg is straight.
			face(game, Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 12 : 36) : (dy > 0 ? 24 : 0));
			step(game, UP);
		}
	}

	/** Whether the message queue shows the event (1..3 locked door, 5 level done, 19 the * page ...). */
	static boolean shows(GameCanvas game, int event) {
		// A slot counts only while its queueSlots value is positive.
		for (int slot = 0; slot < 7; slot++) {
			if (game.queueSlots[slot] > 0 && game.events[slot] == event) {
				return true;
			}
		}
		return false;
	}

	static void press(GameCanvas game, int key) {
		game.keyPressed(key);
		game.keyReleased(key);
		// Gives the canvas 60 ms to act on the key before the next press or assertion.
		pause(60);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller's thread still sees the interruption.
			Thread.currentThread().interrupt();
		}
	}
}
