/*
 * Runs a screen-based game on a phone canvas. A screen manager calls in with a screen id, and each
 * public method switches on that id to tick, paint, enter, handle keys or run menu actions for
 * that screen. Level screens 61–82, 89 and 90 hand their work to an ActionView. Item, dialog and
 * collection screens work on one shared GameModel and four Menu dialogs that are built together.
 * Flags carry state across calls: handleMenuAction sets resuming or restarting, tick on screen 9
 * reads them to pick a screen, and enterScreen on a level clears resuming. Progress lives in a
 * "gamedata" record written by saveGame and read back in the constructor, and the sound setting
 * lives in a one-byte "settings" record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas 
{
	private Image exitImage;

	private ActionView gameView;
	private Sprite splashSprite;
	/**
	 * Milliseconds left on the logo screen. Only tick for screen 50 counts it down, and
	 * enterScreen(50) resets it to 2000. handleCommand sets it to 0 on a select press, which also
	 * ends screen 49, since that screen checks the value but never lowers it.
	 */
	private int remainingTime = 2000;
	private Sprite logoSprite;
	private Menu currentScreen;
	/**
	 * Set by reset(). The next level tick then returns 1 at once and stores the level in
	 * lastLevel. Any tick that falls through to the end of tick clears it as well.
	 */
	private boolean pausePending;
	/**
	 * The level screen last left with result 1. Screen 9 uses it to pick the resume or restart
	 * target.
	 */
	private int lastLevel;
	private boolean resuming;
	private boolean restarting;
	/**
	 * Flags last passed to Device. Setting it to -1 makes the next enterScreen send its flags
	 * again even when they have not changed.
	 */
	private int lastFlags = -1;
	// key sequence that unlocks the cheat mode on the main screen
	private static final int[] cheatSequence = { Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM6,
			Canvas.KEY_NUM4, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM4 };
	/**
	 * Once set, saveGame writes nothing and the star key on item screens calls gameModel.bind.
	 * Nothing in this class clears it.
	 */
	private boolean cheatActivated;
	/**
	 * Ring buffer of the last key actions on screen 0. keyHistoryIndex counts every stored key and
	 * is taken modulo the buffer length.
	 */
	private int[] keyHistory;
	private int keyHistoryIndex;
	/**
	 * Notice panel opened when the cheat sequence matches. overlayTimer counts its milliseconds
	 * down in tick, and the panel is closed once the timer drops below 0.
	 */
	private Menu overlayPanel;
	private int overlayTimer;
	/**
	 * Public static and rewritten on every enterScreen call. It is -1 when the new screen has no
	 * flags, otherwise one of the 0x90000 to 0xd0000 values chosen there.
	 */
	public static int screenFlags;
	/**
	 * When set, getText shows string 19 for group 3 item 0. It starts from sessionState.enabled,
	 * and tick sets it again from the session's input result.
	 */
	private boolean reverseSoftKeys = false;
	private SessionState sessionState;
	private boolean active;

	/**
	 * Read from sessionState.check(2) at setup step 15 of screen 3 and returned by queryFlag(95).
	 * Step 19 of screen 3 confirms the session only while it is set.
	 */
	private boolean soundOn;
	/**
	 * Set by skipNextKey. The next tick then returns 0 before any timer or screen work.
	 */
	private boolean ignoreNextKey;
	private TextStyle textStyle;
	private TextStyle altTextStyle;
	/**
	 * Set at setup step 19 of screen 0, so a later load of screen 0 gets 0 steps from
	 * getSetupSteps. releaseScreen(0) clears it.
	 */
	private boolean isLoaded;
	/**
	 * Set on entering screen 4. The settings record is written on the next entry to screen 0.
	 */
	private boolean saveRequested;

	private GameModel gameModel = new GameModel();

	private Sprite scoreBadge;
	private Menu lostDialog;
	private Menu collectionList;
	private Menu completeNotice;
	private Menu firstItemNotice;
	/**
	 * Both shown flags are saved in the game record and reset by the clear-progress menu actions.
	 * queryFlag(103) and queryFlag(104) report them.
	 */
	private boolean firstItemShown;
	private boolean completeShown;
	/**
	 * Armed by queryFlag(102) and consumed by the next entry to screen 19, which then picks that
	 * menu's selected entry.
	 */
	private boolean pendingCheck;

	private Sprite introSprite;
	// string ids for each grid cell of the game model
	private static final int[][] itemNameIds = new int[][] { { 41, 42, 43, 44 }, { 45, 46, 47, 48 },
			{ 49, 50, 51, 52 }, { 53, 54, 55, 56 }, { 57, 58, 59, 60 }, { 61, 62, 63, 64 } };
	/**
	 * View state copied on every level tick. 0 hides the action icons, and enterScreen sets 5 for
	 * a menu of type 101, which paintOverlay also treats as no icons.
	 */
	private int currentAction;
	private Sprite attackIcon;
	private Sprite idleIcon;
	private Sprite moveIcon;
	private Sprite guardIcon;
	/**
	 * handleCommand sets actionEffect to one key bit (1, 2, 4, 8 or 16) and actionTimer to 100 ms.
	 * tick lowers the timer while an action is current, and paintIcons clears the effect once the
	 * timer is negative.
	 */
	private int actionTimer;
	private int actionEffect;

	/**
	 * Builds the view on the shared model and reads the session state. It then loads the saved
	 * progress and the stored setting, so a fresh canvas starts from the last save.
	 */
	public GameCanvas(DCLobe lobe, TextStyle text, TextStyle title, TextStyle small) {
		gameView = new ActionView(this, gameModel, text, title, small);
		textStyle = text;
		altTextStyle = small;
		sessionState = Device.createSession();
		// Soft keys start reversed whenever the session is enabled.
		reverseSoftKeys = sessionState.enabled;
		try {
			new TextStyle(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		} catch (IOException e) {
		}
		Menu.currentCanvas = this;
		loadGame();
		// Ensures the first enterScreen always sends its flags to Device.
		lastFlags = -1;
		byte[] settings;
		// Byte 1 of the settings record holds the setting, the same byte saveSettings writes.
		if ((settings = Device.readRecord("settings")) != null)
			Device.setSetting(settings[1]);
	}

	/**
	 * Arms pausePending, so the next level tick returns 1 without advancing the view. It also
	 * clears lastFlags, so the next enterScreen resends its flags.
	 */
	public final void reset() {
		pausePending = true;
		lastFlags = -1;
	}

	/**
	 * Advances screen i by j elapsed milliseconds. Returns -1 to stay, -2 (or -3 from screen 56)
	 * as the screen's exit result, 0 when the tick is swallowed, 1 when a level ends or pauses,
	 * and screen numbers from screens 9 and 105.
	 */
	public final int tick(int i, int j) {
		// Sets AppMidlet.keyPending on every tick while active is false. Entering a level sets
		// active, and only entering screen 0 clears it.
		if (!active)
			AppMidlet.keyPending = true;
		if (ignoreNextKey) {
			ignoreNextKey = false;
			return 0;
		}

		// The action timer runs only while an action is current, so it holds its value between
		// actions. paintIcons compares it against 0.
		if (currentAction != 0)
			actionTimer -= j;
		switch (i) {
		case 0: // '\0'
			// Screen 0 feeds the elapsed time to the model with true and animates the score badge.
			gameModel.press(j, true);

			scoreBadge.update(j);
			break;

		case 1: // '\001'
		case 2: // '\002'
		case 5: // '\005'
		case 21: // '\025'
		case 22: // '\026'
		case 51: // '3'
		case 52: // '4'
		case 53: // '5'
		case 57: // '9'
		case 60: // '<'
			gameModel.press(j, true);
			break;

		case 4: // '\004'
		case 11: // '\013'
		case 8: // '\b'
			gameModel.press(j, false);
			break;

		case 9: // '\t'
			gameModel.press(j, false);
			// resuming is set by menu action 66, Resume, and is cleared only when a level is entered
			// again. While it is set, screen 9 jumps to a screen chosen from the level last left.
			// This table and the one below must cover the same levels as the level case list.
			if (resuming) {
				// For example, lastLevel 61 gives 16 here and 45 in the restart table. Because
				// resuming is not cleared here, every tick on screen 9 returns the same target
				// until a level is entered.
				switch (lastLevel) {
				case 61: // '='
					return 16;
				case 62: // '>'
					return 32;
				case 63: // '?'
					return 28;
				case 64: // '@'
					return 19;
				case 65: // 'A'
					return 24;
				case 66: // 'B'
					return 12;
				case 67: // 'C'
					return 14;
				case 68: // 'D'
					return 13;
				case 69: // 'E'
					return 17;
				case 70: // 'F'
					return 20;
				case 71: // 'G'
					return 18;
				case 72: // 'H'
					return 25;
				case 73: // 'I'
					return 33;
				case 74: // 'J'
					return 29;
				case 75: // 'K'
					return 21;
				case 76: // 'L'
					return 11;
				case 77: // 'M'
					return 22;
				case 78: // 'N'
					return 26;
				case 79: // 'O'
					return 34;
				case 80: // 'P'
					return 30;
				case 81: // 'Q'
					return 23;
				case 82: // 'R'
					return 27;
				case 89: // 'Y'
					return 31;
				case 90: // 'Z'
					return 35;
				}
			}
			// This is a one-shot flag set by menu action 70, Restart level. It is cleared even
			// when lastLevel has no entry, and that case falls through to keyPending.
			if (restarting) {
				restarting = false;
				switch (lastLevel) {
				case 61: // '='
					return 45;
				case 62: // '>'
					return 61;
				case 63: // '?'
					return 57;
				case 64: // '@'
					return 48;
				case 65: // 'A'
					return 53;
				case 66: // 'B'
					return 42;
				case 67: // 'C'
					return 44;
				case 68: // 'D'
					return 43;
				case 69: // 'E'
					return 46;
				case 70: // 'F'
					return 49;
				case 71: // 'G'
					return 47;
				case 72: // 'H'
					return 54;
				case 73: // 'I'
					return 62;
				case 74: // 'J'
					return 58;
				case 75: // 'K'
					return 50;
				case 76: // 'L'
					return 41;
				case 77: // 'M'
					return 51;
				case 78: // 'N'
					return 55;
				case 79: // 'O'
					return 63;
				case 80: // 'P'
					return 59;
				case 81: // 'Q'
					return 52;
				case 82: // 'R'
					return 56;
				case 89: // 'Y'
					return 60;
				case 90: // 'Z'
					return 64;
				}
			}
			// Reached when neither flag picks a screen, including a lastLevel with no table entry.
			AppMidlet.keyPending = true;
			break;

		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
			// Item screens 13–19 pass the elapsed time to gameModel.apply.
			gameModel.apply(j);
			break;

		case 49: // '1'
			// Screen 49 ends when its sprite finishes or a select press has zeroed remainingTime.
			// Its time is not counted down here.
			splashSprite.update(j);
			if (splashSprite.isFinished() || remainingTime <= 0)
				return -2;
			break;

		case 50: // '2'
			// Screen 50 counts down from the 2000 set in enterScreen, or ends earlier if the logo
			// finishes.
			remainingTime -= j;
			if (remainingTime <= 0 || logoSprite.isFinished())
				return -2;
			break;

		case 54: // '6'
		case 55: // '7'
		case 56: // '8'
		case 58: // ':'
		case 59: // ';'
			int k;
			// A non-zero session result ends the screen. Result 4 turns reversed soft keys on, and
			// any other non-zero result turns them off.
			if ((k = sessionState.handleInput(j)) != 0) {
				reverseSoftKeys = k == 4;
				if (i == 56)
					return -3;
				return -2;
			}
			break;

		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 72: // 'H'
		case 73: // 'I'
		case 74: // 'J'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			// The first tick after reset() leaves without feeding the view, so lastLevel always
			// names the level that was current.
			if (pausePending) {
				pausePending = false;
				lastLevel = i;
				return 1;
			}
			// l is the view's result: 1 stores this level and returns 1, 2 ends the screen with
			// -2, and any other value keeps the level running.
			int l = gameView.getAction(j);
			currentAction = gameView.getState();
			// Phases 2 and 3 drop any key effect, so paintIcons falls back to frame 0.
			if (gameView.getPhase() == 2 || gameView.getPhase() == 3)
				actionEffect = 0;
			if (l == 1) {
				lastLevel = i;
				return 1;
			}
			if (l == 2)
				return -2;
			break;

		case 83: // 'S'
			// Screen 83 saves progress and ends on the first tick where gameModel.canUse accepts
			// the elapsed time.
			if (gameModel.canUse(j)) {
				saveGame();
				return -2;
			}
			break;

		case 84: // 'T'
			if (gameModel.isLocked(j))
				return -2;
			break;

		case 85: // 'U'
			int[] choice;
			// Each dialog screen ends only when select returns the pair {0, 1}. A null or any
			// other choice keeps the dialog open.
			if ((choice = lostDialog.select(j)) != null && choice[0] == 0 && choice[1] == 1)
				return -2;
			break;

		case 86: // 'V'
			if ((choice = collectionList.select(j)) != null && choice[0] == 0 && choice[1] == 1)
				return -2;
			break;

		case 87: // 'W'
			if ((choice = completeNotice.select(j)) != null && choice[0] == 0 && choice[1] == 1)
				return -2;
			break;

		case 88: // 'X'
			if ((choice = firstItemNotice.select(j)) != null && choice[0] == 0 && choice[1] == 1)
				return -2;
			break;

		case 91: // '['
			introSprite.update(j);
			if (introSprite.isFinished())
				return -2;
			break;

		case 92: // '\\'
			// Screen 92 returns -2 on its first tick.
			return -2;

		case 105: // 'i'
			// When the model is not toggled, screen 105 jumps to screen 5 + category for
			// categories 0–5. For example, category 3 returns 8. A category outside that range
			// stays on the screen.
			if (!gameModel.isToggled())
				switch (gameModel.getCategory()) {
				case 0: // '\0'
					return 5;

				case 1: // '\001'
					return 6;

				case 2: // '\002'
					return 7;

				case 3: // '\003'
					return 8;

				case 4: // '\004'
					return 9;

				case 5: // '\005'
					return 10;
				}
			break;
		}
		// Only ticks that break out of the switch reach here, so a screen that returns early
		// leaves the notice timer untouched. The timer runs while it is not yet negative.
		if (overlayPanel != null && overlayTimer >= 0) {
			overlayTimer -= j;
			if (overlayTimer < 0) {
				if (overlayPanel != null) {
					overlayPanel.close();
					overlayPanel = null;
				}
			}
		}
		// Any tick that stays on its screen clears pausePending. reset() therefore only pauses a
		// level if the next tick is a level tick.
		pausePending = false;
		return -1;
	}

	/**
	 * Draws the whole screen for id i. Ids without a case draw nothing here.
	 */
	public final void paintScreen(int i, Graphics graphics) {
		switch (i) {
		case 49: // '1'
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			splashSprite.draw(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
			return;

		case 50: // '2'
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			logoSprite.draw(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
			return;

		case 51: // '3'
		case 52: // '4'
		case 53: // '5'
		case 57: // '9'
		case 60: // '<'
		case 83: // 'S'
			paintBackground(graphics);
			gameModel.paintGame(graphics, gameModel.getCategory(), 0, true, false);
			return;

		case 54: // '6'
		case 55: // '7'
		case 56: // '8'
		case 58: // ':'
		case 59: // ';'
			clearScreen(graphics);
			if (sessionState.enabled && sessionState.overlay != null)
				sessionState.overlay.draw(graphics, 0, 0);
			return;

		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 72: // 'H'
		case 73: // 'I'
		case 74: // 'J'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			gameView.paint(graphics);
			return;

		case 84: // 'T'
			paintBackground(graphics);
			// Screens 84–86 draw the model with category 6 rather than the current category.
			gameModel.paintGame(graphics, 6, 0, true, true);
			return;

		case 85: // 'U'
			paintBackground(graphics);
			gameModel.paintGame(graphics, 6, 0, true, true);
			gameView.paintDialog(graphics, lostDialog, 400);
			return;

		case 86: // 'V'
			paintBackground(graphics);
			gameModel.paintGame(graphics, 6, 0, true, true);
			gameView.paintDialog(graphics, collectionList, 400);
			return;

		case 87: // 'W'
			paintBackground(graphics);
			gameModel.paintGame(graphics, 0, 0, true, true);
			gameView.paintDialog(graphics, completeNotice, 400);
			return;

		case 88: // 'X'
			paintBackground(graphics);
			gameView.paintDialog(graphics, firstItemNotice, 400);
			break;

		case 91: // '['
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			// The intro sprite gets the full height as its y, where the splash and logo get half.
			introSprite.draw(graphics, Device.getWidth() >> 1, Device.getHeight());
			return;

		case 92: // '\\'
			paintExitScreen(graphics);
			break;
		}
	}

	/**
	 * Draws on top of level screens only. Icons show when an action is current, it is not 5, and
	 * the view is not busy.
	 */
	public final void paintOverlay(int i, Graphics g) {
		switch (i) {
		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 72: // 'H'
		case 73: // 'I'
		case 74: // 'J'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			if (currentAction != 0 && currentAction != 5 && !gameView.isBusy())
				paintIcons(g, 0, 0);
			break;
		}
	}

	/**
	 * Runs once when screen j is entered with its menu. i is read only for screens 13–18, where
	 * 105 restores the model's last item. A second switch then picks screenFlags, and they are
	 * sent to Device only when they differ from lastFlags.
	 */
	public final void enterScreen(int i, int j, Menu menu) {
		// Key effects and action state reset on every entry. A menu of type 101 starts in state 5,
		// which keeps the icons hidden.
		actionEffect = 0;
		currentAction = 0;
		if (menu != null) {
			if (menu.type == 101) {
				currentAction = 5;
			}
		}
		switch (j) {
		case 0: // '\0'
			// Settings changed while screen 4 was shown are written once, on the next return to
			// screen 0.
			if (saveRequested) {
				saveSettings();
				saveRequested = false;
			}
			active = false;
			scoreBadge.setFrame(0);
			break;

		case 4: // '\004'
			saveRequested = true;
			break;

		case 6: // '\006'
			Device.resetDisplay();
			Device.postEvent(7, 1);
			Device.postEvent(2, 3);
			break;

		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
			if (i == 105) {
				menu.setSelected(gameModel.getLastItem());
				applyLabel(j, menu);
			}
			break;

		case 19: // '\023'
			// Runs only after queryFlag(102) has armed it. With no items counted and the model not
			// full, the current category is selected, otherwise entry 6, whose label shows the
			// remaining seconds.
			if (pendingCheck) {
				pendingCheck = false;
				if (gameModel.getCount() <= 0 && !gameModel.isFull())
					menu.setSelected(gameModel.getCategory());
				else
					menu.setSelected(6);
				applyLabel(j, menu);
			}
			// pendingItem is reset to -1 on every entry to screen 19, armed or not.
			gameModel.pendingItem = -1;
			break;

		case 50: // '2'
			remainingTime = 2000;
			break;

		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 72: // 'H'
		case 73: // 'I'
		case 74: // 'J'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			active = true;
			// After a resume, begin() is skipped so the view carries on from where it was.
			// The flag then lasts for one entry only.
			if (!resuming)
				gameView.begin();
			resuming = false;
			break;

		case 83: // 'S'
		case 84: // 'T'
			Device.resetDisplay();
			Device.postEvent(14, 0);
			break;

		case 85: // 'U'
			lostDialog.setDisplayed(true);
			break;

		case 86: // 'V'
			// Rows 1–9 are cleared and refilled from the owned grid in row order, up to nine
			// names, while row 0 stays. For example, owning cells [0][1] and [2][3] puts string 42
			// in row 1 and string 52 in row 2.
			for (int k = 1; k < 10; k++)
				collectionList.removeRow(k);

			boolean[][] owned = gameModel.getGrid();
			int l = 1;
			for (int i1 = 0; i1 < 6; i1++) {
				for (int j1 = 0; j1 < 4; j1++)
					if (owned[i1][j1] && l < 10) {
						String s = Device.getString(itemNameIds[i1][j1]);
						collectionList.addRow(l, 1, s, (Sprite) null, 0);
						l++;
					}

			}

			// Sized to 90% of the width and of the height left after two soft-key bars. On 240x320
			// with 20-pixel bars that is 216 wide and (320 - 40) * 9 / 10 = 252 high, and measure
			// then gives the height used for layout.
			int i2 = Device.getWidth() * 9 / 10;
			int j2 = (Device.getHeight() - (Device.getSoftKeyHeight() << 1)) * 9 / 10;
			int k2 = collectionList.measure(i2, j2);
			collectionList.layout(i2, k2, false);
			collectionList.setDisplayed(true);
			break;

		case 87: // 'W'
			completeNotice.setDisplayed(true);
			completeShown = true;
			firstItemShown = true;
			// Both shown flags are stored before saving, so the saved record already holds them.
			saveGame();
			break;

		case 88: // 'X'
			firstItemNotice.setDisplayed(true);
			firstItemShown = true;
			saveGame();
			break;

		case 91: // '['
			Device.resetDisplay();
			Device.postEvent(14, 0);
			break;

		case 92: // '\\'
			Device.resetDisplay();
			Device.postEvent(1, 1);
			Device.postEvent(6, 3);
			// If the image fails to load, paintExitScreen draws only the black fill.
			exitImage = Device.loadImage(131072);
			if (exitImage == null) {
				 System.out.println("mExitScreenImage");
			}
			
			break;
			
		case 93: // ']'
			try {
				// exiting is set before the platform request. The finally block calls
				// notifyDestroyed whether the request returns or throws
				// ConnectionNotFoundException.
				AppMidlet.midlet.exiting = true;
				AppMidlet.midlet.platformRequest("http://www.portal.example");
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			} finally {
				AppMidlet.midlet.notifyDestroyed();
			}
			break;
		}
		// Screens not listed below keep -1, which makes the code clear the device flags.
		screenFlags = -1;
		switch (j) {
		case 0: // '\0'
		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 5: // '\005'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
		case 21: // '\025'
		case 22: // '\026'
		case 23: // '\027'
		case 24: // '\030'
		case 25: // '\031'
		case 26: // '\032'
		case 27: // '\033'
		case 28: // '\034'
		case 29: // '\035'
		case 30: // '\036'
		case 31: // '\037'
		case 32: // ' '
		case 33: // '!'
		case 34: // '"'
		case 35: // '#'
		case 36: // '$'
		case 37: // '%'
		case 38: // '&'
		case 39: // '\''
		case 40: // '('
		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
		case 46: // '.'
		case 47: // '/'
		case 86: // 'V'
		case 87: // 'W'
		case 88: // 'X'
		case 98: // 'b'
		case 99: // 'c'
		case 103: // 'g'
		case 65536:
		case 65537:
		case 65538:
			screenFlags = 0x90000;
			break;

		case 50: // '2'
		case 91: // '['
			screenFlags = 0x90000;
			break;

		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 74: // 'J'
			// Level screens get 0xb0000 or 0xc0000 by group. In view phase 3 they keep -1, so
			// flags are cleared.
			if (gameView.getPhase() != 3)
				screenFlags = 0xb0000;
			break;

		case 72: // 'H'
		case 73: // 'I'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			if (gameView.getPhase() != 3)
				screenFlags = 0xc0000;
			break;

		case 84: // 'T'
		case 85: // 'U'
			screenFlags = 0xd0000;
			break;
		}
		if (screenFlags == -1)
			Device.clearFlags();
		else if (screenFlags != lastFlags) {
			// Screen 85 passes 1 as the second argument, and every other flagged screen passes -1.
			if (j != 101 && j != 85)
				Device.setFlags(screenFlags, -1);
			else
				Device.setFlags(screenFlags, 1);
		}
		// lastFlags keeps the value just used, even -1, so entering a screen with unchanged flags
		// makes no setFlags call.
		lastFlags = screenFlags;
		// currentScreen is the menu that handleCommand relabels and that handleMenuAction reads
		// setting values from.
		currentScreen = menu;
	}

	private void ensureDialogs() {
		// collectionList being null marks all four dialogs as not yet built, and getEventCount(4)
		// reports that state. They are always created together.
		if (collectionList == null) {
			// Each dialog gets one row 0 and a label string. tick ends the dialog's screen when
			// select yields {0, 1}. Only the collection list is sized with 10 rather than 1,
			// matching row 0 plus the up to nine rows enterScreen(86) adds.
			lostDialog = new Menu();
			lostDialog.setSize(1, 1, 3);
			lostDialog.setCount(9);
			lostDialog.slots[0] = 1;
			lostDialog.setLabel(Device.getString(65568), null, 1);
			lostDialog.addRow(0, 1, Device.getString(65569), (Sprite) null, 0);
			collectionList = new Menu();
			collectionList.setSize(1, 10, 3);
			collectionList.setCount(9);
			collectionList.slots[0] = 1;
			collectionList.setLabel(Device.getString(65570), null, 1);
			collectionList.addRow(0, 1, Device.getString(65571), (Sprite) null, 0);
			completeNotice = new Menu();
			completeNotice.setSize(1, 1, 3);
			completeNotice.setCount(9);
			completeNotice.slots[0] = 1;
			completeNotice.setLabel(Device.getString(65562), null, 1);
			completeNotice.addRow(0, 1, Device.getString(65563), (Sprite) null, 0);
			firstItemNotice = new Menu();
			firstItemNotice.setSize(1, 1, 3);
			firstItemNotice.setCount(9);
			firstItemNotice.slots[0] = 1;
			firstItemNotice.setLabel(Device.getString(65575), null, 1);
			firstItemNotice.addRow(0, 1, Device.getString(65576), (Sprite) null, 0);
		}
	}

	/**
	 * collectionList is left out here because enterScreen lays it out after refilling its rows.
	 */
	private void layoutDialogs() {
		// Each dialog is measured against the same 90% box, then laid out at that width and its
		// measured height.
		int i = Device.getWidth() * 9 / 10;
		int j = (Device.getHeight() - (Device.getSoftKeyHeight() << 1)) * 9 / 10;
		int k = lostDialog.measure(i, j);
		lostDialog.layout(i, k, false);
		int i1 = Device.getWidth() * 9 / 10;
		int j1 = (Device.getHeight() - (Device.getSoftKeyHeight() << 1)) * 9 / 10;
		int k1 = completeNotice.measure(i1, j1);
		completeNotice.layout(i1, k1, false);
		int i2 = Device.getWidth() * 9 / 10;
		int j2 = (Device.getHeight() - (Device.getSoftKeyHeight() << 1)) * 9 / 10;
		int k2 = firstItemNotice.measure(i2, j2);
		firstItemNotice.layout(i2, k2, false);
	}

	public final void handleCommand(int i, int j, int k) {
		// Any event with k of 0 or 3 only cuts the notice short. Setting the timer to 0 makes the
		// next tick with positive elapsed time take it below 0 and close the panel.
		// The event itself is not passed on.
		if (overlayTimer > 0 && (k == 0 || k == 3)) {
			// A kind 0 or 3 event only cuts the notice short and is not passed on.
			overlayTimer = 0;
			return;
		}
		// flag is the select press: kind 0 mapped to KEY_NUM5, or kind 3 whose key state reads 0.
		int l = Device.keyToAction(j);
		boolean flag =(k == 0 && l == Canvas.KEY_NUM5 || k == 3 && Device.getKeyState(j) == 0);

		// While an action is current, keys set a 100 ms effect. Up and down (2 and 8) count only
		// in states 3 and 4, while left, right and select count in any state. paintIcons turns
		// bits 1, 2, 4, 8 and 16 into frames 2, 3, 4, 5 and 1.
		if (currentAction != 0) {
			if (k == 0 && l == Canvas.KEY_NUM2) {
				if (currentAction == 3 || currentAction == 4) {
					actionEffect = 4;
					actionTimer = 100;
				}
			} else if (k == 0 && l == Canvas.KEY_NUM8) {
				if (currentAction == 3 || currentAction == 4) {
					actionEffect = 8;
					actionTimer = 100;
				}
			} else if (k == 0 && l == Canvas.KEY_NUM4) {
				actionEffect = 1;
				actionTimer = 100;
			} else if (k == 0 && l == Canvas.KEY_NUM6) {
				actionEffect = 2;
				actionTimer = 100;
			} else if (flag) {
				actionEffect = 16;
				actionTimer = 100;
			}
		}
		switch (i) {
		case 0: // '\0'
			// Screen 0 records only kind-0 events, and only when Device.findAsset(16) returns
			// something.
			if (k != 0 || Device.findAsset(16) == null)
				break;

			// keep the last keys in a ring buffer and compare them with the cheat sequence
			if (keyHistory == null)
				keyHistory = new int[cheatSequence.length];
			// The key stored at count n sits in slot n % 8, so slot (n+1) % 8 holds the oldest key
			// and the loop compares oldest first. For example, at n = 9 the key goes to slot 1 and
			// comparison starts at slot 2.
			keyHistory[keyHistoryIndex % cheatSequence.length] = l;
			boolean mismatch = false;
			for (int i1 = 0; i1 < cheatSequence.length && !mismatch; i1++)
				if (keyHistory[(keyHistoryIndex + i1 + 1) % cheatSequence.length] != cheatSequence[i1])
					mismatch = true;

			if (!mismatch) {
				// A full match locks the view, resets the model and opens a 3000 ms notice at
				// three quarters of the size, centred. On 240x320 with a 20-pixel bar it is
				// 180x220 at (30, 50).
				cheatActivated = true;
				gameView.lock();
				gameModel.resetAll();
				int j1 = Device.getWidth() - (Device.getWidth() >> 2);
				int k1 = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftKeyHeight();
				int l1 = Device.getWidth() - j1 >> 1;
				int i2 = Device.getHeight() - k1 >> 1;
				overlayTimer = 3000;
				overlayPanel = new Menu();
				overlayPanel.setSize(1, 1, 3);
				overlayPanel.addRow(0, 1, Device.getString(65574), (Image[]) null, -1);
				overlayPanel.slots[0] = 1;
				overlayPanel.setCount(4);
				overlayPanel.setBounds(l1, i2, j1, k1);
			}
			// The index grows on every recorded key, match or not, so the buffer keeps sliding.
			keyHistoryIndex++;
			return;

		case 7: // '\007'
		case 54: // '6'
		case 55: // '7'
		case 56: // '8'
		case 58: // ':'
		case 59: // ';'
			// Session screens and screen 7 pass keys to the session overlay only while the session
			// is enabled and not paused. Either way the event stops here.
			if (sessionState.enabled && !sessionState.paused) {
				if (sessionState.overlay != null)
					sessionState.overlay.handleKey(j, k);
				return;
			}
			return;

		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
			// The label is refreshed on every event. In cheat mode the star key on screens 13–18
			// calls gameModel.bind with the screen and current menu, then setMode(false, true).
			applyLabel(i, currentScreen);
			if (cheatActivated && i != 19 && k == 0)
				if (j == Canvas.KEY_STAR) {
					gameModel.bind(i, currentScreen);
					gameModel.setMode(false, true);
				}
			break;

		case 49: // '1'
		case 50: // '2'
			// A select press zeroes remainingTime, which ends screen 50 on its next tick and
			// screen 49 through its remainingTime check.
			if (flag)
				remainingTime = 0;
			break;

		case 51: // '3'
		case 52: // '4'
		case 53: // '5'
		case 57: // '9'
		case 60: // '<'
		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 72: // 'H'
		case 73: // 'I'
		case 74: // 'J'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			gameView.handleAction(j, k);
			break;

		case 83: // 'S'
			// Screens 83 and 84 act on kind 3 key 14 or a kind 0 KEY_NUM5 action. Unlike flag,
			// this does not read the key state.
			if (k == 3 && j == 14 || k == 0 && l == Canvas.KEY_NUM5)
				gameModel.advance();
			break;

		case 84: // 'T'
			if (k == 3 && j == 14 || k == 0 && l == Canvas.KEY_NUM5)
				gameModel.retreat();
			break;

		case 85: // 'U'
			lostDialog.handleKey(j, k);
			break;

		case 86: // 'V'
			collectionList.handleKey(j, k);
			break;

		case 87: // 'W'
			completeNotice.handleKey(j, k);
			break;

		case 88: // 'X'
			firstItemNotice.handleKey(j, k);
			break;

		case 91: // '['
			if (!flag && (k != 3 || j != 14))
				break;

			// Skipping jumps to the last frame and advances 10000 ms. tick ends screen 91 once
			// isFinished reports it.
			introSprite.setFrame(introSprite.getCount() - 1);
			introSprite.update(10000);
			break;

		case 92: // '\\'
			boolean fire = k == 0 && l == Canvas.KEY_NUM5;
			// A select press or kind 3 key 1 takes the same exit path as entering screen 93. Kind
			// 3 key 6 only marks the midlet as exiting.
			if (fire || (k == 3 && j == 1)) {
				try {
					AppMidlet.midlet.exiting = true;
					AppMidlet.midlet.platformRequest("http://www.portal.example");
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				} finally {
					AppMidlet.midlet.notifyDestroyed();
				}
			} else {
				if (k == 3 && j == 6) {
					AppMidlet.midlet.exiting = true;
				}
			}
			break;
		}
	}

	/**
	 * Sets the menu label from its selected entry. Screens 13–18 map entries 0–3 to one row of
	 * itemNameIds each (13, 14, 17, 16, 18 and 15 give rows 0–5), and screen 19 maps six category
	 * strings plus entry 6. An unmatched selection falls back to string 5, and layoutPanel then
	 * re-places the menu.
	 */
	private void applyLabel(int i, Menu menu) {
		String s = null;
		switch (i) {
		case 13: // '\r'
			switch (menu.selected) {
			case 0: // '\0'
				s = Device.getString(41);
				break;

			case 1: // '\001'
				s = Device.getString(42);
				break;

			case 2: // '\002'
				s = Device.getString(43);
				break;

			case 3: // '\003'
				s = Device.getString(44);
				break;
			}
			break;

		case 14: // '\016'
			switch (menu.selected) {
			case 0: // '\0'
				s = Device.getString(45);
				break;

			case 1: // '\001'
				s = Device.getString(46);
				break;

			case 2: // '\002'
				s = Device.getString(47);
				break;

			case 3: // '\003'
				s = Device.getString(48);
				break;
			}
			break;

		case 15: // '\017'
			switch (menu.selected) {
			case 0: // '\0'
				s = Device.getString(61);
				break;

			case 1: // '\001'
				s = Device.getString(62);
				break;

			case 2: // '\002'
				s = Device.getString(63);
				break;

			case 3: // '\003'
				s = Device.getString(64);
				break;
			}
			break;

		case 16: // '\020'
			switch (menu.selected) {
			case 0: // '\0'
				s = Device.getString(53);
				break;

			case 1: // '\001'
				s = Device.getString(54);
				break;

			case 2: // '\002'
				s = Device.getString(55);
				break;

			case 3: // '\003'
				s = Device.getString(56);
				break;
			}
			break;

		case 17: // '\021'
			switch (menu.selected) {
			case 0: // '\0'
				s = Device.getString(49);
				break;

			case 1: // '\001'
				s = Device.getString(50);
				break;

			case 2: // '\002'
				s = Device.getString(51);
				break;

			case 3: // '\003'
				s = Device.getString(52);
				break;
			}
			break;

		case 18: // '\022'
			switch (menu.selected) {
			case 0: // '\0'
				s = Device.getString(57);
				break;

			case 1: // '\001'
				s = Device.getString(58);
				break;

			case 2: // '\002'
				s = Device.getString(59);
				break;

			case 3: // '\003'
				s = Device.getString(60);
				break;
			}
			break;

		case 19: // '\023'
			switch (menu.selected) {
			case 0: // '\0'
				s = Device.getString(65560);
				break;
			case 1: // '\001'
				s = Device.getString(65555);
				break;
			case 2: // '\002'
				s = Device.getString(65556);
				break;
			case 3: // '\003'
				s = Device.getString(65557);
				break;
			case 4: // '\004'
				s = Device.getString(65558);
				break;
			case 5: // '\005'
				s = Device.getString(65559);
				break;
			case 6: // '\006'
				// Integer division drops the fraction. For example, 45300 ms remaining shows " :
				// 45" after string 65561.
				s =Device.getString(65561) +" : " +String.valueOf(gameModel.getRemainingMs()/1000);
				break;
			}
			break;

		}
		if (s == null)
			s = Device.getString(5);
		menu.setLabel(s, null, 1);
		layoutPanel(menu);
	}

	/**
	 * Answers a yes/no question for id i. Ids 101, 102 and 105 also set model flags or
	 * pendingCheck, so each query repeats those effects.
	 */
	public final boolean queryFlag(int i) {
		switch (i) {
		case 94: // '^'
			return false;

		case 95: // '_'
			return soundOn;

		case 96: // '`'
			return true;

		case 97: // 'a'
			return false;

		case 98: // 'b'
			return sessionState.check(3);

		case 99: // 'c'
			return sessionState.check(5);

		case 100: // 'd'
			return false;

		case 101: // 'e'
			// The model flag is picked by category (0→8, 1→6, 2→4, 3→5, 4→9, 5→7), and only while
			// items are counted.
			if (gameModel.getCount() > 0)
				switch (gameModel.getCategory()) {
				case 0: // '\0'
					gameModel.setFlag(8);
					break;
				case 1: // '\001'
					gameModel.setFlag(6);
					break;
				case 2: // '\002'
					gameModel.setFlag(4);
					break;
				case 3: // '\003'
					gameModel.setFlag(5);
					break;
				case 4: // '\004'
					gameModel.setFlag(9);
					break;
				case 5: // '\005'
					gameModel.setFlag(7);
					break;
				}
			if (gameModel.getCount() > 0)
				return true;
			return false;

		case 102: // 'f'
			if (gameModel.isFull())
				gameModel.setFlag(3);
			// Arms the one-shot selection that the next entry to screen 19 applies.
			pendingCheck = true;
			return gameModel.isFull();

		case 103: // 'g'
			return completeShown;

		case 104: // 'h'
			return firstItemShown;

		case 105: // 'i'
			// Sets flag 0 when the model is toggled and flag 1 otherwise, then reports the toggle.
			if (gameModel.isToggled())
				gameModel.setFlag(0);
			else
				gameModel.setFlag(1);
			return gameModel.isToggled();
		}
		return false;
	}

	/**
	 * For kind-2 menus, draws the gradient, then the item picture for an item screen (indexOf >=
	 * 0) or the game scene, then the menu. Other kinds get a white screen under the menu. Screen 0
	 * also adds the score badge and the cheat notice.
	 */
	public final void paintPanel(int i, Graphics g, Menu menu) {
		if (i == 92)
			paintExitScreen(g);
		if (menu.kind == 2) {
			int j = Device.getWidth();
			int k = Device.getHeight();
			paintBackground(g);
			int l;
			if ((l = GameModel.indexOf(i)) >= 0) {
				gameModel.paintItem(g, menu, l);
			} else {
				// Menus of type 1 skip the scene. On 240x320, screen 0 draws it at (80, 5120 / 24
				// = 213) and other screens at the centre (120, 160).
				if (menu.type != 1)
					if (i == 0)
						gameModel.paintGame(g, j / 3, (k << 4) / 24);
					else
						gameModel.paintGame(g, j >> 1, k * 12 / 24);
			}
			if (i == 0)
				scoreBadge.draw(g, j - (scoreBadge.getWidth() >> 1) - 14, 0);
			menu.paint(g);
		} else {

			clearScreen(g);
			menu.paint(g);
		}
		if (i == 0 && overlayPanel != null)
			overlayPanel.paint(g);
	}

	private static void paintBackground(Graphics graphics) {
		int i = Device.getWidth();
		int j = Device.getHeight();
		// Two vertical gradients meet at mid height, both using the lighter colour at the join.
		Menu.fillGradient(graphics, 0, 0, i, j >> 1, 0xd2e8f7, 0xf1f8fc, 1);
		Menu.fillGradient(graphics, 0, j >> 1, i, j, 0xf1f8fc, 0xd9e9f3, 1);
	}

	private static void clearScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
	}

	/**
	 * Sound actions change the setting. Exit actions only mark the midlet as exiting. Setting
	 * actions store a value from the current menu and save it. The remaining actions either clear
	 * progress, set restarting or set resuming for screen 9.
	 */
	public final void handleMenuAction(int i) {
		switch (i) {
		case -282:
			setSoundEnabled(false);
			return;

		case -281:
			setSoundEnabled(true);
			return;

		case -256:
		case 39: // '\''
		case 65: // 'A'
			AppMidlet.midlet.exiting = true;
			return;

		case 36: // '$'
		case 37: // '%'
		case 67: // 'C'
		case 68: // 'D'
			// Action 37 reads values[1], and 36, 67 and 68 read values[2]. These are the slots
			// fillSlots fills from the setting for screens 4 and 9.
			int j = i != 37 ? 2 : 1;
			int k = currentScreen.values[j];
			Device.setSetting(k);
			Device.setFlags(0xa0000, 1);
			saveSettings();
			return;

		case 70: // 'F'
			restarting = true;
			break;

		case 38: // '&'
		case 40: // '('
		case 69: // 'E'
			// Clears progress in memory: model, unlocked entries and both shown flags. It then
			// saves that state, which is skipped in cheat mode, and calls writeRecord for gamedata
			// with null and 1.
			gameModel.clear();
			for (int l = 0; l < gameView.unlocked.length; l++)
				gameView.unlocked[l] = false;

			firstItemShown = false;
			completeShown = false;
			saveGame();
			gameModel.setMode(false, true);
			Device.writeRecord("gamedata", null, 1);
			break;

		case 66: // 'B'
			// The view is finished here, and since resuming skips begin() on the next level entry,
			// the view carries on.
			gameView.finish();
			resuming = true;
			break;
		}
	}

	/**
	 * Group 3 item 0 reads string 19 while soft keys are reversed. Group 0 item 0 shows the
	 * session name, and items 11 and 3 have no text. Every other case reads string j.
	 */
	public final String getText(int i, int j, int k) {
		if (i == 3) {
			if (k == 0 && reverseSoftKeys)
				j = 19;
		} else if (i == 0) {
			if (k == 0)
				return sessionState.getName();
			if (k == 11)
				return null;
			if (k == 3)
				return null;
		}
		return Device.getString(j);
	}

	/**
	 * Acts only on pass 2. It writes the current setting into the menu slot that handleMenuAction
	 * reads back. For item screens it refreshes the label and sets enabled to 1 for entries not
	 * yet owned and 0 for owned ones.
	 */
	public final void fillSlots(int i, Menu menu, int j) {
		if (j == 0)
			return;
		if (j == 1)
			return;
		if (j != 2)
			return;

		int k = Device.getSetting();
		switch (i) {
		case 4: // '\004'
			menu.values[1] = k;
			break;

		case 9: // '\t'
			menu.values[2] = k;
			break;

		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
			applyLabel(i, menu);
			// Screen 19 checks column 0 of each of the six model rows.
			if (i == 19) {
				for (int j1 = 0; j1 < 6; j1++)
					if (!gameModel.owned[j1][0]) {
						menu.enabled[j1] = 1;
					} else {
						menu.enabled[j1] = 0;
					}

				break;
			}
			for (int l = 0; l < 4; l++) {
				// k1 is the model row for screen i, and entry l follows cell l of that row.
				int k1 = GameModel.indexOf(i);
				if (!gameModel.owned[k1][l]) {
					menu.enabled[l] = 1;
				} else {
					menu.enabled[l] = 0;
				}
			}

			break;

		}
	}

	public static boolean isPlayable(int i) {
		if (i == 7 || i == 8)
			return false;
		return true;
	}

	/**
	 * For j 1, only i 0 is true. For j 6–29, i 0–2 are true. For any other j, only i 0 with j 2 or
	 * 5 is true.
	 */
	public static boolean hasSoftKey(int i, int j) {
		if (j == 1) {
			if (i == 0)
				return true;
			return false;
		}
		if (j == 6 || j == 7 || j == 8 || j == 9 || j == 10 || j == 11 || j == 12 || j == 13 || j == 14
				|| j == 15 || j == 16 || j == 17 || j == 18 || j == 19 || j == 20 || j == 21 || j == 22
				|| j == 23 || j == 24 || j == 25 || j == 26 || j == 27 || j == 28 || j == 29) {
			if (i == 0 || i == 1 || i == 2)
				return true;
			return false;
		}
		if (i == 0) {
			if (j == 5 || j == 2)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Screen 0 needs 20 steps on its first load and none once isLoaded is set. Screens 3 and 4
	 * always need 20. setupScreen acts at fixed step numbers within that range.
	 */
	public final int getSetupSteps(int i) {
		switch (i) {
		case 0: // '\0'
			if (isLoaded)
				return 0;
			return 20;

		case 3: // '\003'
			return 20;

		case 4: // '\004'
			return 20;
		}
		return 0;
	}

	public final void setupScreen(int i, int j) {
		switch (i) {
		case 0: // '\0'
			if (isLoaded)
				break;
			// Steps 3, 7, 11, 15, 18 and 19 build model state, icons, the badge and the dialogs.
			// Other steps do nothing.
			if (j == 3) {
				gameModel.setMode(false, false);
				return;
			}
			if (j == 7) {
				gameModel.unlockAll();
				return;
			}
			if (j == 11) {
				idleIcon = new Sprite(ImageLoader.load(2031630, false), false);
				attackIcon = new Sprite(ImageLoader.load(4194306, false), false);
				moveIcon = new Sprite(ImageLoader.load(2031628, false), false);
				guardIcon = new Sprite(ImageLoader.load(4194312, false), false);
				return;
			}
			if (j == 15) {
				scoreBadge = new Sprite(ImageLoader.load(1638403, false), false);
				return;
			}
			if (j == 18) {
				gameView.clear();
				return;
			}
			if (j == 19) {
				// ensureDialogs must run before layoutDialogs, which measures the dialogs it
				// creates.
				ensureDialogs();
				layoutDialogs();
				isLoaded = true;
				break;
			}
			break;

		case 3: // '\003'
			if (j == 3 || j == 10) {
				break;
			}
			if (j == 15) {
				soundOn = sessionState.check(2);
				break;
			}
			// Step 19 confirms the session only if step 15 found sound on.
			if (j == 19 && soundOn) {
				sessionState.confirm();
				break;
			}
			break;

		case 4: // '\004'
			if (j == 5) {
				splashSprite = new Sprite(ImageLoader.load(917532, false), false);
				return;
			}
			if (j == 13) {
				// The logo sprite is built only once and survives until releaseScreen(4).
				if (logoSprite == null)
					logoSprite = new Sprite(ImageLoader.load(4194305, false), false);
				return;
			}
			if (j == 19) {
				introSprite = new Sprite(ImageLoader.load(2293761, false), false);
				return;
			}
			break;
		}
	}

	/**
	 * Screen 0 only clears isLoaded, so its next load repeats every setup step. Screen 4 releases
	 * the three sprites that setupScreen(4) built.
	 */
	public final void releaseScreen(int i) {
		switch (i) {
		case 0: // '\0'
			isLoaded = false;
			break;

		case 4: // '\004'
			splashSprite.release();
			splashSprite = null;
			logoSprite.release();
			logoSprite = null;
			introSprite.release();
			introSprite = null;
			return;
		}
	}

	/**
	 * Returns how many events screen i asks for, which applyEvent then receives. Screen 4 asks for
	 * one only while the dialogs are unbuilt.
	 */
	public final int getEventCount(int i) {
		switch (i) {
		case 4: // '\004'
			if (collectionList == null)
				return 1;
			return 0;

		case 51: // '3'
		case 52: // '4'
		case 53: // '5'
		case 56: // '8'
			return 20;

		case 105: // 'i'
			if (gameModel.getCount() > 0)
				return 1;
			return 0;

		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 72: // 'H'
		case 73: // 'I'
		case 74: // 'J'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			// A resumed level asks for no prompts, so addPrompt is not called again for it.
			if (resuming)
				return 0;
			return gameView.getPromptCount(i);

		}
		return 0;
	}

	/**
	 * Screens 51–53 and 56 use delay 1, the same four that ask for 20 events. All others use 75.
	 */
	public static int getTickDelay(int i) {
		if (i == 53 || i == 52 || i == 51 || i == 56)
			return 1;
		return 75;
	}

	/**
	 * Showing clears the device flags and lastFlags, so the next enterScreen resends its flags.
	 * Hiding hides the midlet's menu.
	 */
	public final void setDisplayed(boolean flag) {
		if (flag) {
			Device.clearFlags();
			lastFlags = -1;
		} else {
			AppMidlet.midlet.hideMenu();
		}
	}

	/**
	 * Screen 4 builds the dialogs and the score badge. Screens 51–53 and 56 act only at event 19.
	 * Each level event becomes a view prompt, and screen 105 sets model mode (true, false).
	 */
	public final void applyEvent(int i, int j) {
		switch (i) {
		case 4: // '\004'
			ensureDialogs();
			layoutDialogs();
			scoreBadge = new Sprite(ImageLoader.load(1638403, false), false);
			break;

		case 51: // '3'
		case 52: // '4'
		case 53: // '5'
		case 56: // '8'
			if (j == 19) {
				sessionState.check(4);
				sessionState.confirm();
				return;
			}

			break;

		case 61: // '='
		case 62: // '>'
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 66: // 'B'
		case 67: // 'C'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 72: // 'H'
		case 73: // 'I'
		case 74: // 'J'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
		case 78: // 'N'
		case 79: // 'O'
		case 80: // 'P'
		case 81: // 'Q'
		case 82: // 'R'
		case 89: // 'Y'
		case 90: // 'Z'
			gameView.addPrompt(j);
			return;

		case 105: // 'i'
			gameModel.setMode(true, false);
			return;
		}
	}

	/**
	 * Off stores 0. On keeps a non-zero setting and turns 0 into 3, so setting 2 becomes 0 after
	 * off and 3 after on.
	 */
	private static void setSoundEnabled(boolean flag) {
		int setting = Device.getSetting();
		if (flag) {
			if (setting == 0)
				setting = 3;
		} else {
			setting = 0;
		}
		Device.setSetting(setting);
	}

	private static void saveSettings() {
		byte[] settings = new byte[4];
		// The record is four bytes with only byte 1 set. The cast keeps only the setting's low
		// eight bits.
		settings[1] = (byte) Device.getSetting();
		Device.writeRecord("settings", settings, 1);
	}

	public final void saveGame() {
		// Nothing is written in cheat mode. An IOException returns before writeRecord, so the
		// stored record stays as it was.
		if (!cheatActivated) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			try {
				// Record layout is the model data, then the first-item and complete bytes, then one
				// byte per unlocked entry. loadGame must read the same order.
				gameModel.write(out);
				// Each flag takes one byte, 1 for true and 0 for false. loadGame treats any byte
				// other than 1 as false.
				out.writeByte(!firstItemShown ? 0 : 1);
				out.writeByte(!completeShown ? 0 : 1);
				for (int i = 0; i < gameView.unlocked.length; i++)
					out.writeByte(!gameView.unlocked[i] ? 0 : 1);

				out.close();
				Device.writeRecord("gamedata", buffer.toByteArray(), 0);
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Reads in saveGame's order. A record shorter than expected makes readByte throw EOFException,
	 * which returns early and leaves the remaining fields at their current values. With no record
	 * nothing changes.
	 */
	private void loadGame() {
		byte[] record;
		if ((record = Device.readRecord("gamedata")) != null)
			try {
				ByteArrayInputStream buffer = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(buffer);
				gameModel.read(in);
				firstItemShown = in.readByte() == 1;
				completeShown = in.readByte() == 1;
				for (int i = 0; i < gameView.unlocked.length; i++)
					gameView.unlocked[i] = in.readByte() == 1;

			} catch (IOException e) {
				return;
			}
	}

	public final void skipNextKey() {
		ignoreNextKey = true;
	}

	/**
	 * Filters items while menus are built. Group 0 hides items 1, 3, 6, 7, 9 and 11 and shows item
	 * 0 only when the session has a name. Group 4 hides items 0, 2 and 3, and group 9 hides 1 and
	 * 3. All other items are shown.
	 */
	private boolean isVisibleItem(int i, int j) {
		switch (i) {
		case 0: // '\0'
			if (j == 7)
				return false;
			if (j == 1)
				return false;
			if (j == 6)
				return false;
			if (j == 3)
				return false;
			if (j == 0) {
				if (sessionState.getName() != null)
					return true;
				return false;
			}
			if (j == 11)
				return false;
			if (j == 9)
				return false;
			break;

		case 2: // '\002'
			if (j == 1 || j == 4)
				return true;
			if (j == 3)
				return true;
			break;

		case 4: // '\004'
			if (j == 0)
				return false;
			if (j == 1)
				return true;
			if (j == 2)
				return false;
			if (j == 3)
				return false;
			break;

		case 9: // '\t'
			if (j == 1)
				return false;
			if (j == 2)
				return true;
			if (j == 3)
				return false;
			if (j == 4)
				return true;
			break;

		case 19: // '\023'
			if (j == 6)
				return true;
		}
		return true;
	}

	public final void layoutItem(int i, Menu menu, int j, int k, int l) {
		// Screen 20 gets a fixed seven-row summary, each row with a freshly loaded icon. Row 0
		// shows the remaining seconds out of 200, and rows 1–6 show each category's count, for
		// example ": 3/4". Other screens just get the given size.
		if (i == 20) {
			menu.setSize(j, 7, l);
			menu.setFonts(textStyle, textStyle, altTextStyle);
			int[] counts = gameModel.getCounts();
			menu.setRow(0, new int[] { 30, -1 }, new int[] { 2, 2 }, new String[] { null,  ": "+String.valueOf(gameModel.getRemainingMs()/1000) +"/200"}, new Sprite[] {
					new Sprite(ImageLoader.load(1310752,
							true), false), null });

			menu.setRow(1, new int[] { 26, -1 }, new int[] { 2, 2 }, new String[] { null, ": "+String.valueOf(counts[0]) +"/4"}, new Sprite[] {
					new Sprite(ImageLoader.load(917522,
							true), false), null });
			menu.setRow(2, new int[] { 26, -1 }, new int[] { 2, 2 }, new String[] { null, ": "+String.valueOf(counts[1]) +"/4" }, new Sprite[] {
					new Sprite(ImageLoader.load(1900545,
							true), false), null });
			menu.setRow(3, new int[] { 26, -1 }, new int[] { 2, 2 }, new String[] { null, ": "+String.valueOf(counts[2]) +"/4" }, new Sprite[] {
					new Sprite(ImageLoader.load(1048578,
							true), false), null });
			menu.setRow(4, new int[] { 26, -1 }, new int[] { 2, 2 }, new String[] { null, ": "+String.valueOf(counts[3]) +"/4" }, new Sprite[] {
					new Sprite(ImageLoader.load(1769473,
							true), false), null });
			menu.setRow(5, new int[] { 26, -1 }, new int[] { 2, 2 }, new String[] { null, ": "+String.valueOf(counts[4]) +"/4" }, new Sprite[] {
					new Sprite(ImageLoader.load(1179655,
							true), false), null });
			menu.setRow(6, new int[] { 26, -1 }, new int[] { 2, 2 }, new String[] { null, ": "+String.valueOf(counts[5]) +"/4" }, new Sprite[] {
					new Sprite(ImageLoader.load(1900548,
							true), false), null });
			return;
		}
		menu.setSize(j, k, l);
	}

	/**
	 * A sprite replaces the text: the label gets null when a sprite is given. hasIcon can only be
	 * turned on here, while icon is overwritten even with null.
	 */
	public final void setText(Menu menu, String s, Sprite sprite, int i) {
		String s1 = sprite == null ? s : null;
		menu.setLabel(s1, null, i);
		menu.hasIcon |= sprite != null;
		menu.icon = sprite;
	}

	public static void setTextImage(Menu menu, String s, Image image, int i) {
		menu.setLabel(image == null ? s : null, image, i);
	}

	public final void setSlot(Menu menu, int i, int j) {
		menu.slots[j] = i;
	}

	/**
	 * Hidden items are skipped, and screens 13–19 drop the text. A sprite takes precedence over
	 * the image array.
	 */
	public final void addCell(int i, Menu menu, int j, int k, String s, Sprite sprite, Image aimage[], int l) {
		if (!isVisibleItem(i, j))
			return;
		if (i == 19 || i == 17 || i == 13 || i == 15 || i == 14 || i == 16 || i == 18)
			s = null;
		if (sprite != null)
			menu.addRow(j, k, s, sprite, l);
		else
			menu.addRow(j, k, s, aimage, l);
	}

	public final void addRichEntry(int i, Menu menu, int j, String s, Sprite sprite, Image aimage[], String as[],
			Sprite sprite1, Image aimage1[], int k) {
		if (!isVisibleItem(i, j))
			return;
		// With either sprite, the row is set without images and the sprites are stored beside it.
		// widths keeps the larger of its value and the right sprite's frame width.
		if (sprite != null || sprite1 != null) {
			menu.setRow(j, s, null, as, null, k);
			menu.widths[j] = Math.max(menu.widths[j], sprite1 != null ? sprite1.getFrameWidth() : 0);
			menu.leftIcons[j] = sprite;
			menu.rightIcons[j] = sprite1;
		} else {
			menu.setRow(j, s, aimage, as, aimage1, k);
		}
	}

	public final void addEntry(int i, Menu menu, int j, String s, Sprite sprite, Image aimage[], int k, int l, int m) {
		if (!isVisibleItem(i, j))
			return;
		// A sprite goes into leftIcons and the row is set without images. Otherwise the image
		// array is used.
		if (sprite != null) {
			menu.setRow(j, s, null, k, l, m);
			menu.leftIcons[j] = sprite;
		} else {
			menu.setRow(j, s, aimage, k, l, m);
		}
	}

	public static void setCount(Menu menu, int i) {
		menu.setCount(i);
	}

	/**
	 * Menus of kind 4 or 5 are sized to their content and centred above the soft keys. Every other
	 * menu is given the full screen at (0, 0).
	 */
	public final void layoutPanel(Menu menu) {
		int i = Device.getWidth();
		int j = Device.getHeight();
		int k = 0;
		int l = 0;
		boolean flag = menu.kind == 4 || menu.kind == 5;
		if (flag) {
			int width = Device.getWidth();
			int height = Device.getHeight() - Device.getSoftKeyHeight();
			menu.layout(width, Integer.MAX_VALUE, true);
			int k1 = 0;
			if (!menu.fixedHeight)
				k1 = Math.max(0, menu.scrollOffset + menu.padding);
			int l1 = 0;
			// rowHeights holds four values per row, and index (r << 2) + 2 is the third one of row
			// r.
			for (int j2 = 0; j2 < menu.rowCount; j2++)
				l1 = Math.max(l1, menu.rowHeights[(j2 << 2) + 2]);
			// For example, k1 150, minHeight 120, bottomGap 30 and a tallest entry of 20 give
			// max(150, 110) = 150. extraSpace adds 8, so on a 240-wide screen x is (240 - 158) >>
			// 1 = 41.
			i = Math.max(k1, menu.minHeight - (menu.bottomGap - l1));
			if (menu.extraSpace)
				i += 8;
			j = menu.measure(i, height);
			k = width - i >> 1;
			l = height - j >> 1;
		}
		menu.setBounds(k, l, i, j);
	}

	public static boolean showsSoftKeys(int i) {
		switch (i) {
		case 7: // '\007'
		case 49: // '1'
		case 50: // '2'
		case 91: // '['
			return false;
		}
		return true;
	}

	public final void paintMeter(Graphics g, int i) {
		paintBackground(g);
		int j = DCLobe.progress.getCount() - 1;
		// With 10 frames j is 9, so i 45 gives frame 9 * 45 / 90 = 4, and any i of 90 or more
		// stays on frame 9.
		DCLobe.progress.setFrame(Math.min(j, j * i / 90));
		DCLobe.progress.draw(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
	}

	/**
	 * Picks the icon by state: 1 attack, 3 move, 4 guard, anything else idle. The key effect picks
	 * frame 2–5 or 1, otherwise frame 0. The icon is drawn at the horizontal centre with y = j
	 * plus the screen height.
	 */
	public final void paintIcons(Graphics g, int i, int j) {
		int k = Device.getWidth();
		int l = Device.getHeight();
		Sprite sprite = idleIcon;
		if (currentAction == 1)
			sprite = attackIcon;
		else if (currentAction == 3)
			sprite = moveIcon;
		else if (currentAction == 4)
			sprite = guardIcon;
		if (actionEffect != 0) {
			switch (actionEffect) {
			case 1: // '\001'
				sprite.setFrame(2);
				break;

			case 2: // '\002'
				sprite.setFrame(3);
				break;

			case 4: // '\004'
				sprite.setFrame(4);
				break;

			case 8: // '\b'
				sprite.setFrame(5);
				break;

			case 16: // '\020'
				sprite.setFrame(1);
				break;
			}
			// The effect clears only once actionTimer is negative, so a highlighted frame stays
			// for about 100 ms of level ticks.
			if (actionTimer < 0)
				actionEffect = 0;
		} else {
			sprite.setFrame(0);
		}
		sprite.draw(g, k >> 1, j + l);
	}

	/**
	 * Returns the screen height minus the move or guard icon height in those states, otherwise
	 * minus the default menu height.
	 */
	public final int getBottomY() {
		if (currentAction == 3)
			return Device.getHeight() - moveIcon.getHeight();
		if (currentAction == 4)
			return Device.getHeight() - guardIcon.getHeight();
		return Device.getHeight() - Menu.defaultMenu.getHeight();
	}

	/**
	 * Fills the screen black and centres the exit image when it loaded.
	 */
	private void paintExitScreen(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, Device.getWidth(),Device.getHeight());

		if (exitImage != null) {
		g.drawImage(exitImage, Device.getWidth() / 2, Device.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}	
}
