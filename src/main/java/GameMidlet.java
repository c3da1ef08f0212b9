/*
 * A MIDlet that on construction puts itself, its Display and the JAD's MIDlet-Version into static
 * fields. Each startApp shows one GameCanvas, which is made on the first start and reused after a
 * pause. The static quit ends the MIDlet through notifyDestroyed on that stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the GameCanvas once and sets it current on the phone's display.
 */
public class GameMidlet extends MIDlet {
	public static Display display;
	public static String version;
	public static GameMidlet instance;
	private GameCanvas canvas;

	public GameMidlet() {
		instance = this;
		display = Display.getDisplay(this);
		version = getAppProperty("MIDlet-Version");
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		instance.notifyDestroyed();
	}
}
