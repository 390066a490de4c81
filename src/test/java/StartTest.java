/*
 * Checks that a cold start reaches the main menu through nodes 49, 50 and 91, and that the menu's
 * five rows come in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void showsSplashLogoIntroThenMainMenu() throws Exception {
		Phone phone = new Phone("memory").waitFor(49).waitFor(50).waitFor(91).waitFor(0);
		Menu menu = phone.engine.menu;
		assertEquals(2, menu.kind);
		String[] rows = new String[5];
		// Each text is read before the DOWN, so after five DOWNs the selection has wrapped back to
		// Play.
		for (int i = 0; i < rows.length; i++, phone.keys(Phone.DOWN))
			rows[i] = menu.texts[menu.selected];
		assertArrayEquals(new String[] { "Play", "Collection", "Settings", "Help", "Exit" }, rows);
		// One DOWN from Play reaches Collection, which opens node 86.
		phone.keys(Phone.DOWN, Phone.FIRE).waitFor(86);
		phone.quit();
	}
}
