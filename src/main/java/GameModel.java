/*
 * Keeps the 24 owned flags as 6 categories of 4. ActionView reaches them through begin, win and
 * lose, and pickers set them directly through bind. A cell number n stands for category n >> 2 and
 * item n & 3. After a level, win or lose starts a scene timer that canUse or isLocked counts down;
 * canUse banks the won item once the timer runs out, and advance or retreat end the scene early.
 * write and read save and restore the flags with the last category and item.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// The game: 24 items in 6 categories of 4, each won by playing its level.
public final class GameModel {
	// the time a level gives
	static final int LEVEL_MS = 200000;
	// the time the won and lost scenes take
	private static final int SCENE_MS = 2000;
	// the item picker node of each category
	private static final int[] PICKERS = { 13, 14, 17, 16, 18, 15 };
	// the colour of each scene
	private static final int[] COLORS = { 0x3080e0, 0x30a0a0, 0xe0c030, 0xe08030, 0xc04040, 0x40a040, 0x808080,
			0x8040c0, 0xe04090, 0x406080 };
	boolean[][] owned = new boolean[6][4];
	// the cell of the item won and not yet banked, -1 for none
	int pendingItem = -1;
	// the category and item of the level last begun
	int category;
	int lastItem;
	// items won in the last level and not yet celebrated
	int count;
	int remainingMs = LEVEL_MS;
	private int flag;
	private int sceneMs;
	private int animationMs;
	private boolean mode;
	private boolean toggled;

	public final boolean[][] getGrid() {
		return owned;
	}

	public final int[] getCounts() {
		int[] counts = new int[6];
		// Each count runs from 0 to 4; isFull needs all six at 4.
		for (int c = 0; c < 6; c++)
			for (int i = 0; i < 4; i++)
				if (owned[c][i])
					counts[c]++;
		return counts;
	}

	public final int getCategory() {
		return category;
	}

	public final int getLastItem() {
		return lastItem;
	}

	public final int getCount() {
		return count;
	}

	public final int getRemainingMs() {
		return remainingMs;
	}

	public final boolean isFull() {
		int[] counts = getCounts();
		for (int c = 0; c < 6; c++)
			if (counts[c] < 4)
				return false;
		return true;
	}

	// the scene paintGame(g, x, y) draws; 6 = lost
	public final void setFlag(int scene) {
		flag = scene;
	}

	// toggled: Play goes to the category picker first
	public final void setMode(boolean mode, boolean toggled) {
		this.mode = mode;
		this.toggled = toggled;
	}

	public final boolean isToggled() {
		return toggled;
	}

	public final void press(int ms, boolean moving) {
		if (moving)
			animationMs += ms;
	}

	public final void apply(int ms) {
		animationMs += ms;
	}

	final void win(int cell) {
		// Cell 9 is later banked as owned[2][1]. win leaves flag unchanged; only lose sets the
		// lost scene.
		pendingItem = cell;
		count = 1;
		sceneMs = SCENE_MS;
	}

	final void lose() {
		flag = 6;
		sceneMs = SCENE_MS;
	}

	// true once the won scene is over; the item is then banked
	public final boolean canUse(int ms) {
		// The time is subtracted first, so a call after advance finishes at once.
		if ((sceneMs -= ms) > 0)
			return false;
		if (pendingItem >= 0)
			owned[pendingItem >> 2][pendingItem & 3] = true;
		count = 0;
		return true;
	}

	public final void advance() {
		sceneMs = 0;
	}

	// true once the lost scene is over
	public final boolean isLocked(int ms) {
		return (sceneMs -= ms) <= 0;
	}

	public final void retreat() {
		sceneMs = 0;
	}

	// owns the row selected on an item picker
	public final void bind(int node, Menu menu) {
		// node must be one of PICKERS, and menu.selected is the item index from 0 to 3.
		owned[indexOf(node)][menu.selected] = true;
	}

	public final void clear() {
		// A new array, so an array returned earlier by getGrid no longer belongs to the model.
		owned = new boolean[6][4];
		pendingItem = -1;
		count = 0;
		category = 0;
		lastItem = 0;
		unlockAll();
	}

	public final void resetAll() {
		clear();
	}

	// the clock and the scenes start afresh
	public final void unlockAll() {
		remainingMs = LEVEL_MS;
		sceneMs = 0;
	}

	// the category of an item picker node, else -1
	public static int indexOf(int node) {
		for (int c = 0; c < PICKERS.length; c++)
			if (PICKERS[c] == node)
				return c;
		return -1;
	}

	public final void paintGame(Graphics g, int x, int y) {
		// The radius pulses through four sizes, one step every 200 ms; w 176 gives 29 to 32.
		drawScene(g, flag, x, y, Device.getWidth() / 6 + animationMs / 200 % 4);
	}

	public final void paintGame(Graphics g, int scene, int frame, boolean centred, boolean still) {
		int w = Device.getWidth();
		drawScene(g, scene, centred ? w >> 1 : w / 3, Device.getHeight() >> 1,
				w / 4 + (still ? 0 : (animationMs + frame) / 200 % 4));
	}

	private static void drawScene(Graphics g, int scene, int x, int y, int radius) {
		// Scene 6, the lost scene, gets the seventh colour; scenes past 9 wrap around.
		g.setColor(COLORS[scene % COLORS.length]);
		g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
	}

	// the category's four items, filled when owned, the selected one framed
	public final void paintItem(Graphics g, Menu menu, int category) {
		int w = Device.getWidth();
		int size = w / 6;
		int y = Device.getHeight() * 2 / 3;
		for (int i = 0; i < 4; i++) {
			// Box centres sit at 1/8, 3/8, 5/8 and 7/8 of the width. w 176 gives size 29 and the
			// first box at 22 - 14 = 8.
			int x = w * (2 * i + 1) / 8 - (size >> 1);
			g.setColor(COLORS[category]);
			if (owned[category][i])
				g.fillRect(x, y, size, size);
			else
				g.drawRect(x, y, size, size);
			if (i == menu.selected) {
				g.setColor(0);
				g.drawRect(x - 2, y - 2, size + 4, size + 4);
			}
		}
	}

	public final void write(DataOutputStream out) throws IOException {
		for (int c = 0; c < 6; c++)
			for (int i = 0; i < 4; i++)
				out.writeBoolean(owned[c][i]);
		// Writes 24 booleans and then two bytes; read must take them in the same order.
		out.writeByte(category);
		out.writeByte(lastItem);
	}

	public final void read(DataInputStream in) throws IOException {
		for (int c = 0; c < 6; c++)
			for (int i = 0; i < 4; i++)
				owned[c][i] = in.readBoolean();
		// readByte is signed, which still holds the ranges 0 to 5 and 0 to 3.
		category = in.readByte();
		lastItem = in.readByte();
	}
}
