import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (job 7), in a phone of its own since it ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitAsksAndYesQuits() throws Exception {
		GameCanvas canvas = Phone.start();
		ListMenu mainMenu = canvas.currentMenu;
		Phone.choose(6);
		assertEquals(GameCanvas.strings[15], ((String[]) Phone.get(canvas.currentMenu.items.elementAt(0), "lines"))[0]);
		Phone.key(Phone.RIGHT_SOFT);
		assertSame(mainMenu, canvas.currentMenu);
		Phone.choose(6);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(Main.instance) == null);
	}
}
