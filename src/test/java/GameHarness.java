import java.io.File;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet as the emulator runs it (MicroEmulator's headless phone), with its record
 * store under target/home, and hands keys to the canvas that the MIDlet set current.
 */
class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Forgets every saved option, as on a phone where the game never ran. */
	static void clearRecordStore() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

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
		for (int wait = 0; wait < 100 && GameMidlet.display.getCurrent() == null; wait++) {
			pause(20);
		}
		return (GameCanvas) GameMidlet.display.getCurrent();
	}

	/** Starts the game and takes it past the splash and the language choice to the main menu. */
	static GameCanvas startToMenu() {
		GameCanvas game = start();
		press(game, SELECT);
		if (game.screenState == 10) {
			press(game, SELECT);
		}
		return game;
	}

	static void press(GameCanvas game, int key) {
		game.keyPressed(key);
		game.keyReleased(key);
		pause(60);
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
