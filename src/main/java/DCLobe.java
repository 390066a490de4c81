/*
 * Drives the game. The constructor sets up the fonts, the soft-key bar and GameCanvas, parses
 * /flow.txt into a table of node tokens, then starts run on its own thread. run first feeds
 * GameCanvas the setup steps and events of groups 4, 3 and 0 while painting a meter, then enters
 * node 49 and ticks in a loop. Each tick drains the keys queued by keyPressed, asks GameCanvas for
 * a result, and follows the node's flow tokens or the menu's chosen row to a new node through go.
 * tick, paint and the show and hide handlers synchronize on the engine, so a frame never sees a
 * screen half entered.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The engine: loads the game, then runs the screen flow of /flow.txt in its own thread, calling
// GameCanvas for each screen.
public final class DCLobe extends Canvas implements Runnable {
	// the loading meter
	static Sprite progress;
	// the engine's soft-key commands, which are string ids too
	static final int BACK = 3;
	static final int SELECT = 4;
	// find: a token whatever its first value
	private static final int ANY = Integer.MIN_VALUE;
	// the soft-key positions from left to right
	private static final int[] BAR = { 1, 0, 3 };
	GameCanvas canvas;
	int node = -1;
	Menu menu;
	boolean hidden;
	private int previous = -1;
	// the loading meter's percent, -1 once loaded
	private int loading;
	// node id -> its tokens, each {key, values...}
	private Hashtable flow = new Hashtable();
	private Vector keys = new Vector();

	public DCLobe() {
		setFullScreenMode(true);
		// Set first, because Device.getWidth and getHeight read it for the bar and for every later
		// layout.
		Device.canvas = this;
		progress = new Sprite(ImageLoader.load(1, true), false);
		TextStyle plain = null;
		TextStyle bold = null;
		TextStyle small = null;
		try {
			plain = new TextStyle(Font.getDefaultFont(), 0x000000, -1);
			bold = new TextStyle(Font.getFont(0, Font.STYLE_BOLD, 0), 0x203060, 0xffffff);
			small = new TextStyle(Font.getFont(0, 0, Font.SIZE_SMALL), 0x303030, -1);
		} catch (IOException e) {
		}
		// Created before GameCanvas and every other menu, because the Menu constructor takes its
		// fonts from defaultMenu.
		Menu.defaultMenu = new Menu();
		Menu.defaultMenu.setFonts(plain, bold, small);
		Menu.defaultMenu.setSize(0, 1, 0);
		// The bar is one row, laid across the bottom strip of the screen and one soft-key height
		// tall.
		Menu.defaultMenu.setBounds(0, Device.getHeight() - Device.getSoftKeyHeight(), Device.getWidth(), Device.getSoftKeyHeight());
		canvas = new GameCanvas(this, plain, bold, small);
		readFlow();
		// Started last, so the thread finds the flow table already read.
		new Thread(this).start();
	}

	// a line: node ids split by commas, then tokens: a letter and values split by commas
	private void readFlow() {
		String[] lines = Device.split(Device.readText("/flow.txt"), '\n');
		for (int l = 0; l < lines.length; l++) {
			String[] words = Device.split(lines[l].trim(), ' ');
			// A blank line splits to a single empty word, so it is skipped here as well.
			if (words[0].length() == 0 || words[0].charAt(0) == '#')
				continue;
			Vector tokens = new Vector();
			for (int w = 1; w < words.length; w++) {
				String[] values = Device.split(words[w].substring(1), ',');
				int[] token = new int[values.length + 1];
				// The key is the letter's char code. For "12,13 k1 r0,5,2,20", nodes 12 and 13
				// share one Vector holding {'k', 1} and {'r', 0, 5, 2, 20}. Every value must be an
				// integer or parseInt throws.
				token[0] = words[w].charAt(0);
				for (int v = 0; v < values.length; v++)
					token[v + 1] = Integer.parseInt(values[v]);
				tokens.addElement(token);
			}
			String[] ids = Device.split(words[0], ',');
			for (int i = 0; i < ids.length; i++)
				flow.put(new Integer(Integer.parseInt(ids[i])), tokens);
		}
	}

	// the first token of node n with this key and first value
	private int[] find(int n, int key, int first) {
		Vector tokens = (Vector) flow.get(new Integer(n));
		// An unknown node gives null.
		for (int i = 0; tokens != null && i < tokens.size(); i++) {
			int[] token = (int[]) tokens.elementAt(i);
			if (token[0] == key && (first == ANY || token[1] == first))
				return token;
		}
		return null;
	}

	public final void run() {
		AppMidlet midlet = AppMidlet.midlet;
		int[] groups = { 4, 3, 0 };
		int total = 0;
		for (int g = 0; g < groups.length; g++)
			total += canvas.getSetupSteps(groups[g]) + canvas.getEventCount(groups[g]);
		int done = 0;
		// each group: its setup steps, then its events
		for (int pass = 0; pass < 2 * groups.length; pass++) {
			int group = groups[pass >> 1];
			boolean setup = (pass & 1) == 0;
			for (int s = 0, steps = setup ? canvas.getSetupSteps(group) : canvas.getEventCount(group); s < steps; s++) {
				synchronized (this) {
					if (setup)
						canvas.setupScreen(group, s);
					else
						canvas.applyEvent(group, s);
					// The meter tops out at 90 percent; with 30 steps in all, the 15th step gives
					// 45.
					loading = ++done * 90 / total;
				}
				// serviceRepaints waits until the meter is drawn before the next step runs.
				repaint();
				serviceRepaints();
			}
		}
		synchronized (this) {
			// -1 switches paint from the meter to the screens.
			loading = -1;
			go(49);
		}
		long last = System.currentTimeMillis();
		while (!midlet.exiting) {
			try {
				Thread.sleep(GameCanvas.getTickDelay(node));
			} catch (InterruptedException e) {
			}
			long now = System.currentTimeMillis();
			if (!hidden) {
				tick((int) (now - last));
				repaint();
				serviceRepaints();
			}
			// last moves on while the canvas is hidden too, so the hidden time is never passed to
			// tick.
			last = now;
		}
		midlet.notifyDestroyed();
	}

	private synchronized void tick(int ms) {
		// Keys arrive on the UI thread through keyPressed and are handled here, in order, on the
		// engine thread.
		while (!keys.isEmpty()) {
			int key = ((Integer) keys.elementAt(0)).intValue();
			keys.removeElementAt(0);
			press(key);
		}
		AppMidlet.keyPending = false;
		int result = canvas.tick(node, ms);
		// -2 follows the node's 'n' token, -3 its 'a' token, and a positive result the 'L' token
		// whose first value matches. The target is always the token's last value.
		int[] target = result == -2 ? find(node, 'n', ANY) : result == -3 ? find(node, 'a', ANY) : result > 0 ? find(node, 'L', result) : null;
		if (target != null)
			go(target[target.length - 1]);
		else if (menu != null) {
			// The menu's choice counts only when no token applies, and a negative slot stays on
			// the node.
			int[] chosen = menu.select(ms);
			if (chosen != null && chosen[1] >= 0)
				go(chosen[1]);
		}
	}

	private void go(int n) {
		// a condition node leads on to its true or false target; one leading to itself is a screen
		for (int[] condition; (condition = find(n, 'c', ANY)) != null;) {
			// A 'c' token holds {c, true target, false target}.
			int target = condition[canvas.queryFlag(n) ? 1 : 2];
			if (target == n)
				break;
			n = target;
		}
		// node is still the screen being left here, and n is the one being entered.
		if (node == 91)
			canvas.releaseScreen(4);
		if (n == 92)
			canvas.releaseScreen(0);
		for (int s = 0, steps = canvas.getEventCount(n); s < steps; s++)
			canvas.applyEvent(n, s);
		// Built before the soft-key commands are reset and posted, and before enterScreen receives
		// it.
		Menu built = find(n, 'k', ANY) == null ? null : build(n);
		Device.resetDisplay();
		if (find(n, 'b', ANY) != null && GameCanvas.hasSoftKey(0, n))
			Device.postEvent(BACK, 3);
		if (GameCanvas.hasSoftKey(1, n))
			Device.postEvent(SELECT, 1);
		// Called before node changes, so enterScreen gets both the old and the new node.
		canvas.enterScreen(node, n, built);
		canvas.skipNextKey();
		previous = node;
		node = n;
		menu = built;
	}

	// tokens: k kind, y type, t title, s rows shown; rows r (plain) and v (value): row, text, action,
	// target (-1: none)
	private Menu build(int n) {
		Menu m = new Menu();
		m.kind = find(n, 'k', ANY)[1];
		int[] token = find(n, 'y', ANY);
		m.type = token == null ? 0 : token[1];
		Vector tokens = (Vector) flow.get(new Integer(n));
		int rows = 0;
		for (int i = 0; i < tokens.size(); i++) {
			token = (int[]) tokens.elementAt(i);
			if (token[0] == 'r' || token[0] == 'v')
				rows = Math.max(rows, token[1] + 1);
		}
		canvas.layoutItem(n, m, 1, rows, 3);
		for (int i = 0; i < tokens.size(); i++) {
			token = (int[]) tokens.elementAt(i);
			if (token[0] != 'r' && token[0] != 'v')
				continue;
			String text = canvas.getText(n, token[2], token[1]);
			if (token[0] == 'r')
				canvas.addCell(n, m, token[1], 1, text, null, null, token[3]);
			else
				canvas.addEntry(n, m, token[1], text, null, null, token[3], 0, 3);
			// The row's target goes in with it; tick later follows a chosen row's slot when it is
			// not negative.
			canvas.setSlot(m, token[4], token[1]);
		}
		if ((token = find(n, 't', ANY)) != null)
			canvas.setText(m, canvas.getText(n, token[1], -1), null, 1);
		token = find(n, 's', ANY);
		// Nine rows show when the node has no 's' token.
		GameCanvas.setCount(m, token == null ? 9 : token[1]);
		for (int pass = 0; pass < 3; pass++)
			canvas.fillSlots(n, m, pass);
		canvas.layoutPanel(m);
		return m;
	}

	// soft keys become the commands posted at their positions; Back goes to the node's back target
	// (-2: the node it came from, -1: stay) after its action, if any
	private void press(int key) {
		if (key == -6 || key == -7) {
			// -6 reads the left position (1) and -7 the right (3); a key at an empty position is
			// ignored.
			int command = Device.commands[key == -6 ? 1 : 3];
			if (command < 0)
				return;
			// From a command, the menu treats only Select as fire.
			if (menu != null)
				menu.handleKey(command, 3);
			canvas.handleCommand(node, command, 3);
			int[] back = find(node, 'b', ANY);
			if (command == BACK && back != null) {
				// A third value is an action that runs before leaving.
				if (back.length > 2)
					canvas.handleMenuAction(back[2]);
				if (back[1] != -1)
					go(back[1] == -2 ? previous : back[1]);
			}
		} else {
			// the menu moves first, so GameCanvas labels the new selection
			if (menu != null)
				menu.handleKey(key, 0);
			if (GameCanvas.isPlayable(node))
				canvas.handleCommand(node, key, 0);
		}
	}

	protected final void keyPressed(int key) {
		// Only queues the key; it is handled on the next tick.
		keys.addElement(new Integer(key));
	}

	protected final synchronized void showNotify() {
		hidden = false;
		canvas.setDisplayed(true);
		canvas.reset();
	}

	protected final synchronized void hideNotify() {
		canvas.setDisplayed(false);
	}

	protected final synchronized void paint(Graphics g) {
		// While loading, only the meter is drawn.
		if (loading >= 0) {
			canvas.paintMeter(g, loading);
			return;
		}
		if (menu != null)
			canvas.paintPanel(node, g, menu);
		else
			canvas.paintScreen(node, g);
		canvas.paintOverlay(node, g);
		if (GameCanvas.showsSoftKeys(node)) {
			String[] labels = new String[BAR.length];
			for (int i = 0; i < BAR.length; i++) {
				int command = Device.commands[BAR[i]];
				// Each label is getText(3, command, position); an empty position leaves its column
				// blank.
				labels[i] = command < 0 ? null : canvas.getText(3, command, BAR[i]);
			}
			int third = Device.getWidth() / 3;
			// The left and centre columns take a third of the width each, and -1 lets the right
			// column take its text's width. The zero styles use font 0.
			Menu.defaultMenu.setRow(0, new int[] { third, third, -1 }, new int[BAR.length], labels, null);
			Menu.defaultMenu.paint(g);
		}
	}
}
