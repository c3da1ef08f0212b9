/*
 * JUnit tests of the start and the menus. Each test begins with no record store, so the first run
 * shows the splash and then the language choice, screen 10. The tests drive the canvas with the
 * harness's press and check screenState, menuRow, optionsRow and the loaded texts. The screens
 * used are 0 main menu, 1 controls, 2 options, 3 about, 5 more controls and 7 help text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and the menus, through GameMidlet and the canvas it sets current. */
public class MenuTest extends GameHarness {

	@Before
	public void firstRun() {
		// Runs before each test, so no language or option saved by an earlier test changes what
		// start shows.
		clearRecordStore();
	}

	@Test
	public void startShowsSplashThenLanguageChoiceThenMenu() {
		GameCanvas game = start();
		assertTrue("splash", game.onSplash);
		press(game, SELECT);
		assertFalse(game.onSplash);
		assertEquals("language choice on the first run", 10, game.screenState);
		press(game, SELECT);
		assertEquals("main menu", 0, game.screenState);
		assertEquals("New game", game.texts[0]);
	}

	@Test
	public void languageSelectionWrapsAndLoadsTheChosenTexts() {
		GameCanvas game = start();
		press(game, SELECT);
		// labelTable row 0 holds the language codes and row 1 their names, both indexed by
		// languageIndex.
		assertEquals("en", game.labelTable[0][game.languageIndex]);
		press(game, UP);
		assertEquals("up from the first wraps to the last", "cs", game.labelTable[0][game.languageIndex]);
		assertEquals("Čeština", game.labelTable[1][game.languageIndex]);
		press(game, SELECT);
		assertEquals(0, game.screenState);
		assertEquals("Nová hra", game.texts[0]);
	}

	@Test
	public void mainMenuRowsWrapAndOpenTheirScreens() {
		GameCanvas game = startToMenu();
		press(game, UP);
		assertEquals("up from the first row wraps to Exit", 4, game.menuRow);
		press(game, DOWN);
		assertEquals(0, game.menuRow);
		// Rows 1 to 3 open screens 1 to 3, and SOFT_RIGHT returns from each. menuRow is kept on
		// return, so the next DOWN reaches the following row.
		for (int row = 1; row <= 3; row++) {
			press(game, DOWN);
			press(game, SELECT);
			assertEquals(row, game.screenState);
			press(game, SOFT_RIGHT);
			assertEquals(0, game.screenState);
		}
	}

	@Test
	public void optionsToggleAndAreReadBackOnTheNextStart() {
		GameCanvas game = startToMenu();
		boolean view = game.largeView, sounds = game.soundEnabled, music = game.musicOn, vibration = game.vibrationOn;
		press(game, DOWN);
		press(game, DOWN);
		press(game, SELECT);
		assertEquals(2, game.screenState);
		// Each of the five rows is toggled once with RIGHT. The four on/off options flip, and the
		// language row moves from English to Czech.
		for (int row = 0; row < 5; row++) {
			assertEquals(row, game.optionsRow);
			press(game, RIGHT);
			press(game, DOWN);
		}
		assertEquals("the rows wrap", 0, game.optionsRow);
		assertEquals(!view, game.largeView);
		assertEquals(!sounds, game.soundEnabled);
		assertEquals(!music, game.musicOn);
		assertEquals(!vibration, game.vibrationOn);
		press(game, SOFT_RIGHT);
		assertEquals(0, game.screenState);
		assertEquals("the language row takes effect on leaving", "Nová hra", game.texts[0]);

		// A second start runs a new MIDlet in the same JVM without clearing the store, so
		// everything it shows comes from the saved record.
		GameCanvas again = start();
		assertTrue(again != game);
		press(again, SELECT);
		assertEquals("no language choice once one is saved", 0, again.screenState);
		assertEquals("Nová hra", again.texts[0]);
		assertEquals(!view, again.largeView);
		assertEquals(!sounds, again.soundEnabled);
		assertEquals(!music, again.musicOn);
		assertEquals(!vibration, again.vibrationOn);
	}

	@Test
	public void controlsAndHelpPagesChainAndThePageScrolls() {
		GameCanvas game = startToMenu();
		press(game, DOWN);
		press(game, SELECT);
		assertEquals("controls", 1, game.screenState);
		press(game, DOWN);
		assertEquals("more controls", 5, game.screenState);
		press(game, DOWN);
		assertEquals("help text", 7, game.screenState);
		pause(200);
		assertTrue("the help text runs over more than one page", game.helpLastPage > 0);
		// Thirty presses of DOWN check that helpPage stops at helpLastPage rather than wrapping.
		for (int i = 0; i < 30; i++) {
			press(game, DOWN);
		}
		assertEquals("scrolling stops at the last page", game.helpLastPage, game.helpPage);
		// UP pages back, and from the first page it leaves for screen 5.
		while (game.screenState == 7) {
			press(game, UP);
		}
		assertEquals("up from the top goes back", 5, game.screenState);
		press(game, UP);
		assertEquals(1, game.screenState);
		press(game, SELECT);
		assertEquals(0, game.screenState);
	}

	@Test
	public void aboutShowsTheVersionAndAnyKeyLeaves() {
		GameCanvas game = startToMenu();
		// Two presses of UP from New game wrap to Exit and then reach About, row 3.
		press(game, UP);
		press(game, UP);
		press(game, SELECT);
		assertEquals(3, game.screenState);
		// The version comes from the MIDlet-Version property of GameMidlet.jad, which the harness
		// passes to the emulator.
		assertEquals("1.0.0", GameMidlet.version);
		// LEFT stands for any key here.
		press(game, LEFT);
		assertEquals(0, game.screenState);
	}

	@Test
	public void exitRowEndsTheMidlet() {
		GameCanvas game = startToMenu();
		// While the MIDlet runs, MIDletBridge has a context for it; once Exit is selected, the
		// lookup gives null.
		assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
		press(game, UP);
		press(game, SELECT);
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
	}
}
