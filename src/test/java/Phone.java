import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in the headless emulator as the README's start does, presses keys and waits
// for screens.
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	final DCLobe engine;

	Phone(String rms) throws InterruptedException {
		AppMidlet before = AppMidlet.midlet;
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "AppMidlet" });
		for (int i = 0; i < 500 && (AppMidlet.midlet == before || AppMidlet.midlet.engine.node < 0); i++)
			Thread.sleep(20);
		engine = AppMidlet.midlet.engine;
	}

	// from the start to the main menu, fire skipping the splash, logo and intro
	static Phone atMainMenu(String rms) throws InterruptedException {
		Phone phone = new Phone(rms);
		phone.waitFor(49);
		phone.keys(FIRE).waitFor(50).keys(FIRE).waitFor(91).keys(FIRE).waitFor(0);
		return phone;
	}

	Phone keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			Thread.sleep(120);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		}
		Thread.sleep(120);
		return this;
	}

	Phone waitFor(int node) throws InterruptedException {
		for (int i = 0; i < 400 && engine.node != node; i++)
			Thread.sleep(10);
		assertEquals(node, engine.node);
		return this;
	}

	void quit() throws InterruptedException {
		AppMidlet.midlet.exiting = true;
		Thread.sleep(300);
	}
}
