/*
 * Runs its own emulator session, declining the sound prompt with the right soft key, and its tests
 * run in name order because the second needs the main menu the first returns to. The first starts
 * a game and goes back; the second opens the exit question, declines, then accepts and waits for
 * the MIDlet context to vanish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A phone of its own, started without sound, then left through Exit (jobs 1 and 7). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Phone.start(Phone.RIGHT_SOFT);
	}

	@Test
	public void aNoAtTheSoundPromptKeepsTheGameSilent() throws Exception {
		assertTrue(Phone.started, Phone.started.endsWith("prompt tune-1"));
		assertFalse(GameCanvas.soundOn);
		Phone.choose(1);
		Phone.waitFor(() -> Phone.get(canvas, "gameScreen") != null);
		// With the prompt declined, currentClip stays at -1 even once a game is running.
		assertEquals(-1, Phone.get(SoundPlayer.class, "currentClip"));
		canvas.returnToMenu(true);
	}

	@Test
	public void exitAsksAndYesQuits() throws Exception {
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
