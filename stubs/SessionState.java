import javax.microedition.lcdui.Graphics;

// Stand-in for the online service SDK that the game can show (its overlay screens 54..59 and a name
// for main-menu row 0). The service is not rebuilt: this stand-in says it is absent.
public final class SessionState {
	boolean enabled;
	boolean paused;
	// the service's own screen; there is none
	SessionState overlay;

	public final String getName() {
		return null;
	}

	public final boolean check(int feature) {
		return false;
	}

	// 2: the service is done at once
	public final int handleInput(int ms) {
		return 2;
	}

	public final void confirm() {
	}

	public final void draw(Graphics g, int x, int y) {
	}

	public final void handleKey(int key, int keyType) {
	}
}
