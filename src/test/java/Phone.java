/*
 * Starts the game in the emulator, then lets tests press keys and wait on engine.node. The MIDlet
 * is found through the static AppMidlet.midlet once it changes. Every step is timed with sleeps
 * and polling.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in the headless emulator as the README's start does, presses keys and waits
// for screens.
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	final AppMidlet midlet;
	final DCLobe engine;

	Phone(String rms) throws InterruptedException {
		// The previous instance is kept so that a second start in the same JVM waits for the new
		// MIDlet. It waits up to 10 s, until node is no longer below 0.
		AppMidlet before = AppMidlet.midlet;
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "AppMidlet" });
		for (int i = 0; i < 500 && (AppMidlet.midlet == before || AppMidlet.midlet.engine.node < 0); i++)
			Thread.sleep(20);
		midlet = AppMidlet.midlet;
		engine = midlet.engine;
	}

	// from the start to the main menu, fire skipping the splash, logo and intro
	static Phone atMainMenu(String rms) throws InterruptedException {
		return new Phone(rms).waitFor(49).keys(FIRE).waitFor(50).keys(FIRE).waitFor(91).keys(FIRE).waitFor(0);
	}

	Phone keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			// The pauses before each key and after the last one give the game loop time to handle
			// them.
			Thread.sleep(120);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		}
		Thread.sleep(150);
		return this;
	}

	Phone waitFor(int node) throws InterruptedException {
		// Polls for up to 5 s, then fails showing the node it expected and the one it got.
		for (int i = 0; i < 500 && engine.node != node; i++)
			Thread.sleep(10);
		assertEquals(node, engine.node);
		return this;
	}

	// a private field of the game, such as GameCanvas's dialogs
	Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	// waits for the MIDlet to end
	boolean ended() throws InterruptedException {
		// A null context means the MIDlet has ended. The wait lasts up to 3 s.
		for (int i = 0; i < 300 && MIDletBridge.getMIDletContext(midlet) != null; i++)
			Thread.sleep(10);
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	void quit() throws InterruptedException {
		// Only the flag is set. ended waits but does not fail if the game is still running.
		midlet.exiting = true;
		ended();
	}
}
