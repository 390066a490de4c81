/*
 * Plays levels through Phone and checks what a win or a loss leaves behind: the "gamedata" record,
 * the counts in node 20 and the collection's texts. Private game fields are read through
 * reflection, and levelRules drives ActionView and GameModel directly without the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {
	// Play goes to the Fruit picker, whose first item is the level 61 with three prompts:
	// attack, guard and move
	private static Phone playApple(Phone phone) throws Exception {
		return phone.keys(Phone.FIRE).waitFor(13).keys(Phone.FIRE).waitFor(61);
	}

	private static Menu collection(Phone phone) throws Exception {
		// collectionList is a private field of the canvas, so it is read by reflection.
		return (Menu) phone.field(phone.engine.canvas, "collectionList");
	}

	@Test
	public void wonItemShowsInTheCollectionAndStatus() throws Exception {
		Phone phone = playApple(Phone.atMainMenu("memory"));
		// Four keys answer node 61 and lead to node 83, then FIRE leads to 88. A record exists
		// afterwards.
		phone.keys(Phone.FIRE, Phone.LEFT, Phone.UP, Phone.DOWN).waitFor(83).keys(Phone.FIRE).waitFor(88);
		assertNotNull(Device.readRecord("gamedata"));
		phone.keys(Phone.FIRE).waitFor(19).keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		phone.keys(Phone.LEFT_SOFT).waitFor(20);
		// After the win, cells[1] counts 1 of 4.
		assertEquals(": 1/4", ((String[]) ((Object[]) phone.engine.menu.cells[1])[2])[1]);
		// DOWN and FIRE on the main menu open the collection at node 86.
		phone.keys(Phone.RIGHT_SOFT).waitFor(19).keys(Phone.RIGHT_SOFT).waitFor(0).keys(Phone.DOWN, Phone.FIRE).waitFor(86);
		assertEquals("Apple", collection(phone).texts[1]);
		phone.keys(Phone.FIRE).waitFor(0).quit();
	}

	@Test
	public void wrongKeyLosesTheLevel() throws Exception {
		Phone phone = playApple(Phone.atMainMenu("memory"));
		// A wrong UP leads to 84 and then 85, and the picker's first item stays enabled.
		phone.keys(Phone.FIRE, Phone.UP).waitFor(84).keys(Phone.FIRE).waitFor(85).keys(Phone.FIRE).waitFor(19);
		assertEquals(1, phone.engine.menu.enabled[0]);
		phone.quit();
	}

	@Test
	public void lastItemWonShowsTheCompleteNoticeAndAFullCollection() throws Exception {
		Phone phone = Phone.atMainMenu("memory");
		// The 24 items are indexed [cell >> 2][cell & 3], four to a row. Cell 23, for example, is
		// [5][3]. Cells 1..23 are owned, so winning cell 0 ([0][0]) completes the set.
		boolean[][] owned = ((GameModel) phone.field(phone.engine.canvas, "gameModel")).owned;
		for (int cell = 1; cell < 24; cell++)
			owned[cell >> 2][cell & 3] = true;
		// A win that completes the set leads to node 87 instead of 88.
		playApple(phone).keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE).waitFor(83).keys(Phone.FIRE).waitFor(87);
		phone.keys(Phone.FIRE).waitFor(0).keys(Phone.DOWN, Phone.FIRE).waitFor(86);
		assertEquals("Fox", collection(phone).texts[9]);
		phone.quit();
	}

	@Test
	public void progressAndVolumeAreKeptOnTheNextStartUntilReset() throws Exception {
		// The "file" store keeps its records across starts, unlike "memory".
		Phone phone = Phone.atMainMenu("file");
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE).waitFor(4).keys(Phone.UP, Phone.FIRE).waitFor(0);
		// Three LEFTs and a RIGHT store a 1, which the second start must restore.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE).waitFor(4).keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.FIRE).waitFor(0);
		// On this first start Play leads to node 19 before 13.
		phone.keys(Phone.FIRE).waitFor(19).keys(Phone.FIRE).waitFor(13).keys(Phone.FIRE).waitFor(61);
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE).waitFor(83).keys(Phone.FIRE).waitFor(88).quit();
		// a new start: the phone's memory is new, the records stay
		Device.setSetting(3);
		// The 3 set just before is replaced by the stored 1.
		phone = Phone.atMainMenu("file");
		assertEquals(1, Device.getSetting());
		phone.keys(Phone.FIRE).waitFor(13);
		// Item 0 was won before, so the picker shows it as no longer enabled.
		assertEquals(0, phone.engine.menu.enabled[0]);
		// the intro was seen: the level starts with its first prompt
		phone.keys(Phone.FIRE).waitFor(61).keys(Phone.FIRE, Phone.FIRE, Phone.FIRE).waitFor(83);
		// the first-win notice was seen: no notice now
		phone.keys(Phone.FIRE).waitFor(19).quit();
	}

	@Test
	public void cheatShowsItsNoticeOwnsItemsAndStopsSaving() throws Exception {
		Phone phone = Phone.atMainMenu("memory");
		GameModel model = (GameModel) phone.field(phone.engine.canvas, "gameModel");
		model.owned[5][3] = true;
		// These characters are sent as key codes. They clear the owned item [5][3] and open an
		// overlay that is gone 3.1 s later.
		phone.keys('4', '3', '6', '4', '8', '7', '2', '4');
		assertFalse(model.owned[5][3]);
		assertNotNull(phone.field(phone.engine.canvas, "overlayPanel"));
		Thread.sleep(3100);
		assertNull(phone.field(phone.engine.canvas, "overlayPanel"));
		// '*' on node 13 marks the selected item, [0][1], as owned.
		phone.keys(Phone.FIRE).waitFor(13).keys(Phone.DOWN, '*');
		assertTrue(model.owned[0][1]);
		phone.keys(Phone.UP, Phone.FIRE).waitFor(61).keys(Phone.FIRE, Phone.FIRE, Phone.FIRE).waitFor(83);
		phone.keys(Phone.FIRE).waitFor(88);
		// After the cheat a win writes no record.
		assertNull(Device.readRecord("gamedata"));
		phone.quit();
	}

	@Test
	public void levelRules() {
		// the first prompts of levels 61..64: attack, wait, move and guard; each one's wrong key loses
		int[] wrong = { Phone.UP, Phone.RIGHT, '1', '*' };
		// The first prompt of level 61 + k has state k + 1, and its wrong key sets phase 3.
		for (int prompt = 0; prompt < 4; prompt++) {
			ActionView view = level(new GameModel(), 61 + prompt);
			assertEquals(1 + prompt, view.getState());
			view.handleAction(wrong[prompt], 0);
			assertEquals(3, view.getPhase());
		}
		GameModel model = new GameModel();
		ActionView view = level(model, 61);
		// Running out the full LEVEL_MS also ends in phase 3.
		view.getAction(GameModel.LEVEL_MS);
		assertEquals(3, view.getPhase());
		// The same model is reused after the timed-out level, and the three right keys win it:
		// phase 2, one item counted and [0][0] owned.
		view = level(model, 61);
		view.handleAction(Phone.LEFT, 0);
		view.handleAction(Phone.UP, 0);
		view.handleAction(Phone.RIGHT, 0);
		assertEquals(2, view.getPhase());
		assertEquals(1, model.getCount());
		assertTrue(model.canUse(2000));
		assertTrue(model.owned[0][0]);
	}

	/**
	 * Passes null for everything but the model, then adds one prompt for each of the node's
	 * getPromptCount steps before lock and begin.
	 */
	private static ActionView level(GameModel model, int node) {
		ActionView view = new ActionView(null, model, null, null, null);
		for (int step = 0; step < view.getPromptCount(node); step++)
			view.addPrompt(step);
		view.lock();
		view.begin();
		return view;
	}
}
