/*
 * Runs one timed level. getPromptCount takes the level's cell from its node and sets the prompt
 * count, addPrompt fills each prompt, and begin resets the clock and the phase. After that,
 * getAction spends time on each tick while handleAction checks each key against the current
 * prompt. A wrong key or the clock running out loses, answering every prompt wins, and either
 * result goes to GameModel before the end phase shows for SHOW_MS. The cell that getPromptCount
 * sets is read by every later call, so it must come before addPrompt, begin and paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// A level: a row of prompts, each asking for an action before the level's time runs out.
// Phases: 0 intro, 1 play, 2 won, 3 lost.
public final class ActionView {
	// the right soft key's command during a level, string "Pause"
	static final int PAUSE = 34;
	// the time the intro and the end of a level are shown
	private static final int SHOW_MS = 1500;
	// the level's intro was seen, one a cell
	boolean[] unlocked = new boolean[24];
	private GameModel model;
	private TextStyle text;
	private TextStyle title;
	private TextStyle small;
	private int cell;
	private int count;
	private int step;
	private int phase;
	private int phaseMs;
	private int[] prompts = new int[16];
	private boolean pauseAsked;

	public ActionView(GameCanvas canvas, GameModel model, TextStyle text, TextStyle title, TextStyle small) {
		this.model = model;
		this.text = text;
		this.title = title;
		this.small = small;
	}

	// the number of entry steps (prompts) of level node n
	public final int getPromptCount(int n) {
		// Node 61 gives cell 0 and node 82 gives cell 21; above 82 the offset is 67, so node 83
		// gives cell 16. Each group of four cells adds a prompt: cell 9 gives 3 + 2 = 5 prompts.
		cell = n <= 82 ? n - 61 : n - 67;
		count = 3 + (cell >> 2);
		return count;
	}

	// prompt kinds: 1 attack, 2 wait, 3 move, 4 guard
	public final void addPrompt(int entry) {
		// For cell 9, entry 0 gets 1 + 9 % 4 = 2 and entry 1 gets 1 + 12 % 4 = 1.
		prompts[entry] = 1 + (cell + entry * 3) % 4;
	}

	public final void begin() {
		model.category = cell >> 2;
		model.lastItem = cell & 3;
		model.remainingMs = GameModel.LEVEL_MS;
		step = 0;
		pauseAsked = false;
		// The intro shows only the first time a cell is begun.
		phase = unlocked[cell] ? 1 : 0;
		phaseMs = SHOW_MS;
		unlocked[cell] = true;
	}

	// 2 when the level is over, 1 when the pause menu is asked for, else 0
	public final int getAction(int ms) {
		// Pause is posted again at the right soft-key position (3) whenever something such as
		// Device.resetDisplay has cleared it.
		if (Device.getKeyState(PAUSE) != 3)
			Device.postEvent(PAUSE, 3);
		if (pauseAsked)
			return 1;
		if (phase == 1) {
			// The clock runs only in play, and end(3) is reached once because the phase then
			// leaves 1.
			if ((model.remainingMs -= ms) <= 0)
				end(3);
		} else if ((phaseMs -= ms) <= 0) {
			// The intro gives way to play; an end phase reports 2 once it has been shown.
			if (phase == 0)
				phase = 1;
			else
				return 2;
		}
		return 0;
	}

	private void end(int result) {
		phase = result;
		phaseMs = SHOW_MS;
		if (result == 2)
			model.win(cell);
		else
			model.lose();
	}

	public final void handleAction(int key, int keyType) {
		if (keyType == 3) {
			// keyType 3 is a soft-key command, and the flag stays set until finish clears it.
			pauseAsked |= key == PAUSE;
			return;
		}
		int action = Device.keyToAction(key);
		// Fire skips the intro by emptying its time, so the next getAction switches to play.
		if (phase == 0 && action == Canvas.KEY_NUM5)
			phaseMs = 0;
		if (phase != 1 || action == 0)
			return;
		int prompt = prompts[step];
		// fire answers all; attack takes left and right too, move and guard every direction
		boolean right = action == Canvas.KEY_NUM5 || prompt == 1 && (action == Canvas.KEY_NUM4 || action == Canvas.KEY_NUM6)
				|| prompt > 2 && action >= Canvas.KEY_NUM2 && action <= Canvas.KEY_NUM8 && action % 2 == 0;
		// Wait (2) accepts only fire. For move and guard, the even codes from KEY_NUM2 to KEY_NUM8
		// are the 2, 4, 6 and 8 directions.
		if (!right)
			end(3);
		else if (++step == count)
			end(2);
	}

	public final int getState() {
		return phase == 1 ? prompts[step] : 0;
	}

	public final int getPhase() {
		return phase;
	}

	public final boolean isBusy() {
		return phase != 1;
	}

	// ends the pause
	public final void finish() {
		pauseAsked = false;
	}

	// marks every intro seen
	public final void lock() {
		for (int i = 0; i < unlocked.length; i++)
			unlocked[i] = true;
	}

	public final void clear() {
		phase = 0;
		step = 0;
		pauseAsked = false;
	}

	public final void paint(Graphics g) {
		int w = Device.getWidth();
		int bottom = Menu.currentCanvas.getBottomY();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, Device.getHeight());
		int anchor = Graphics.TOP | Graphics.HCENTER;
		title.draw(g, Device.getString(41 + cell), w >> 1, 4, anchor);
		small.draw(g, Device.getString(65561) + " : " + model.remainingMs / 1000, w >> 1, 6 + title.getHeight(), anchor);
		// Play shows ids 37 to 40 by prompt kind. Phase 2 gives 65536, which is table 1 index 0,
		// and phase 3 gives table 1 index 1.
		int id = phase == 0 ? 36 : phase == 1 ? 36 + prompts[step] : 65534 + phase;
		text.draw(g, Device.getString(id), w >> 1, bottom / 2, anchor);
		// a box for each prompt, filled once answered
		int size = Math.min(12, w / count - 2);
		for (int i = 0; i < count; i++) {
			int x = (w - count * (size + 2)) / 2 + i * (size + 2);
			g.setColor(i == step && phase == 1 ? 0xc04040 : 0x203060);
			if (i < step)
				g.fillRect(x, bottom - size - 4, size, size);
			else
				g.drawRect(x, bottom - size - 4, size, size);
		}
	}

	// draws a dialog of GameCanvas centred on the screen
	public final void paintDialog(Graphics g, Menu menu, int ms) {
		// The shift binds after the subtraction, so x is (screen width - menu width) / 2.
		menu.setBounds(Device.getWidth() - menu.width >> 1, Device.getHeight() - menu.height >> 1, menu.width, menu.height);
		menu.paint(g);
	}
}
