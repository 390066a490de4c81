/*
 * Holds the one engine and shows it on each start. On pause it saves the game unless a key is
 * pending, and on destroy it sets exiting, which ends the engine's loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: creates the engine once and shows it.
public final class AppMidlet extends MIDlet {
	static AppMidlet midlet;
	// cleared by the engine before each tick, set by GameCanvas on ticks where no level runs
	static boolean keyPending;
	boolean exiting;
	DCLobe engine;

	protected final void startApp() {
		midlet = this;
		if (engine == null)
			engine = new DCLobe();
		Display.getDisplay(this).setCurrent(engine);
	}

	protected final void pauseApp() {
		// The engine clears keyPending at the start of each tick.
		if (!keyPending)
			engine.canvas.saveGame();
	}

	protected final void destroyApp(boolean unconditional) {
		// The engine thread sees this after its current frame and calls notifyDestroyed.
		exiting = true;
	}

	// while the canvas is hidden the engine does not tick
	public final void hideMenu() {
		engine.hidden = true;
	}
}
