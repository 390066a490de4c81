/*
 * Drives the whole game with key presses through Phone and waits for each node number it should
 * reach. It then checks the menu's rows and labels, the bytes of the "settings" record and
 * Device's state. Each test starts at the main menu with a fresh in-memory store and quits
 * afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FlowTest {
	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.atMainMenu("memory");
	}

	@After
	public void quit() throws Exception {
		phone.quit();
	}

	@Test
	public void settingsAreStoredAndSoundOffIsWrittenOnTheNextMainMenu() throws Exception {
		// row 0, the service's, stays hidden: up from Play goes round to Exit
		phone.keys(Phone.UP);
		// selected holds a row index, not a position, and Exit's index is 10.
		assertEquals(10, phone.engine.menu.selected);
		// Three DOWNs from Exit wrap through Play and Collection to Settings, which opens node 4.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).waitFor(4);
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE).waitFor(0);
		// Byte 1 of the settings record is only checked after node 0 is reached again.
		assertEquals(0, Device.readRecord("settings")[1]);
		// Two RIGHTs before FIRE store 2 both in the record and in Device.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE).waitFor(4).keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE).waitFor(0);
		assertEquals(2, Device.readRecord("settings")[1]);
		assertEquals(2, Device.getSetting());
	}

	@Test
	public void helpShowsItsTextAndBackLeaves() throws Exception {
		// Two UPs from Play go round through Exit to Help.
		phone.keys(Phone.UP, Phone.UP, Phone.FIRE).waitFor(2);
		assertTrue(phone.engine.menu.label.startsWith("Win the 24 items"));
		// The right soft key is labelled BACK and leads back to node 0.
		assertEquals(DCLobe.BACK, Device.commands[3]);
		phone.keys(Phone.RIGHT_SOFT).waitFor(0);
	}

	@Test
	public void pickersNameTheSelectionAndStatusGoesBackWhereItCameFrom() throws Exception {
		phone.keys(Phone.FIRE).waitFor(13);
		Menu menu = phone.engine.menu;
		assertEquals("Apple", menu.label);
		assertEquals(1, menu.enabled[0]);
		// Moving the selection changes the label, and command 1 stays SELECT.
		phone.keys(Phone.DOWN);
		assertEquals("Pear", menu.label);
		assertEquals(DCLobe.SELECT, Device.commands[1]);
		phone.keys(Phone.RIGHT_SOFT).waitFor(19);
		menu = phone.engine.menu;
		assertEquals("Fruit", menu.label);
		phone.keys(Phone.DOWN);
		assertEquals("Tools", menu.label);
		// Five more DOWNs from "Tools" reach the row whose label is the time.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals("Time : 200", menu.label);
		phone.keys(Phone.LEFT_SOFT).waitFor(20);
		// Each cell is an Object[] whose element 2 is a String[]; its element 1 holds the count
		// text.
		assertEquals(": 200/200", ((String[]) ((Object[]) phone.engine.menu.cells[0])[2])[1]);
		assertEquals(": 0/4", ((String[]) ((Object[]) phone.engine.menu.cells[6])[2])[1]);
		// Back from node 20 returns to 19, and back from there returns to 0.
		phone.keys(Phone.RIGHT_SOFT).waitFor(19).keys(Phone.RIGHT_SOFT).waitFor(0);
	}

	@Test
	public void pauseMenuResumesWhereTheLevelWasAndStoresTheVolumeAtOnce() throws Exception {
		phone.keys(Phone.FIRE).waitFor(13).keys(Phone.FIRE).waitFor(61).keys(Phone.FIRE, Phone.FIRE);
		// The right soft key during the level opens node 9.
		phone.keys(Phone.RIGHT_SOFT).waitFor(9);
		// Leaving node 20 from here returns to node 9, not to node 19.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).waitFor(20).keys(Phone.RIGHT_SOFT).waitFor(9);
		// The value is stored while node 9 is still showing, with no trip back to the main menu.
		phone.keys(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.FIRE);
		assertEquals(1, Device.readRecord("settings")[1]);
		// Resume: one prompt was answered, two are left
		phone.keys(Phone.UP, Phone.FIRE).waitFor(61).keys(Phone.FIRE, Phone.FIRE).waitFor(83);
	}

	@Test
	public void interruptionPausesThenRestartMainMenuAndExitGame() throws Exception {
		phone.keys(Phone.FIRE).waitFor(13).keys(Phone.FIRE).waitFor(61).keys(Phone.FIRE, Phone.FIRE);
		// Showing another Displayable hides the canvas. The 300 ms sleep gives the game time to
		// react before the canvas comes back on node 9.
		Display.getDisplay(phone.midlet).setCurrent(new Form("Call"));
		Thread.sleep(300);
		Display.getDisplay(phone.midlet).setCurrent(phone.engine);
		// Back resumes too
		phone.waitFor(9).keys(Phone.RIGHT_SOFT).waitFor(61).keys(Phone.RIGHT_SOFT).waitFor(9);
		// The third row of node 9 starts node 61 again from its first prompt.
		phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE).waitFor(61);
		// restarted: two answers do not win
		phone.keys(Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT).waitFor(9);
		// Two UPs and FIRE leave for the main menu, and a new game is started from there.
		phone.keys(Phone.UP, Phone.UP, Phone.FIRE).waitFor(0).keys(Phone.FIRE).waitFor(13).keys(Phone.FIRE).waitFor(61);
		// Exit from node 9 ends the MIDlet.
		phone.keys(Phone.RIGHT_SOFT).waitFor(9).keys(Phone.UP, Phone.FIRE);
		assertTrue(phone.ended());
	}

	@Test
	public void exitScreenOpensThePortalOnFire() throws Exception {
		phone.keys(Phone.UP, Phone.FIRE).waitFor(92);
		// Menu.defaultMenu is static, so its cells can be read without the engine.
		assertArrayEquals(new String[] { "More games", null, "Exit" }, (String[]) ((Object[]) Menu.defaultMenu.cells[0])[2]);
		// System.out is swapped for a buffer to see what FIRE prints. The 100 ms sleep lets that
		// output arrive before the stream is restored.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		phone.keys(Phone.FIRE);
		assertTrue(phone.ended());
		Thread.sleep(100);
		System.setOut(out);
		assertTrue(printed.toString().contains("http://www.portal.example"));
	}

	@Test
	public void exitScreenRightSoftKeyEndsTheGame() throws Exception {
		phone.keys(Phone.UP, Phone.FIRE).waitFor(92).keys(Phone.RIGHT_SOFT);
		assertTrue(phone.ended());
	}
}
