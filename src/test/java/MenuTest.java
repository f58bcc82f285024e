/*
 * Drives the shared emulator session from Phone.start through the main menu, settings, high
 * scores, help, about, interrupts and the pause menu, with keys that the game loop takes. Before
 * each test, mainMenu drops any running game and sets no progress, so each test begins on the main
 * menu without a game. Checks read and write private fields by name through Phone, and read saved
 * settings from the COMMON record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of GameCanvas, driven by keys through the game loop (jobs 1 to 10 and 18). */
public class MenuTest {
	static GameCanvas canvas;
	ListMenu mainMenu;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Phone.start();
	}

	/** Back on the main menu, without a game, with the given highest finished level. */
	@Before
	public void mainMenu() throws Exception {
		// Read first because progress refreshes and shows this menu.
		mainMenu = (ListMenu) Phone.get(canvas, "mainMenu");
		if (Phone.get(canvas, "gameScreen") != null) {
			canvas.returnToMenu(false);
		}
		progress(-1);
	}

	/**
	 * Fakes saved progress: the load item is enabled only when highestLevel is not -1, the refresh
	 * makes the visible items match, and state 6 is written directly.
	 */
	void progress(int highestLevel) throws Exception {
		Phone.set(GameCanvas.class, "highestLevel", highestLevel);
		((MenuItem) Phone.get(canvas, "loadGameItem")).setEnabled(highestLevel != -1);
		mainMenu.refresh();
		canvas.currentMenu = mainMenu;
		Phone.set(canvas, "state", (byte) 6);
	}

	/** The lines of the current text screen, joined. */
	String screenText() {
		StringBuilder text = new StringBuilder();
		// Each item's text is followed by a space, so startsWith and contains can match across
		// items.
		for (int i = 0; i < canvas.currentMenu.items.size(); i++) {
			text.append(Phone.get(canvas.currentMenu.items.elementAt(i), "text")).append(' ');
		}
		return text.toString();
	}

	int levelStarted() throws Exception {
		// Waits up to 20 s for the game to exist, then reads the static level index.
		Phone.waitFor(() -> Phone.get(canvas, "gameScreen") != null);
		return (Integer) Phone.get(GameScreen.class, "levelIndex");
	}

	@Test
	public void startShowsLogosLoadingAndTheSoundPromptBeforeTheMainMenu() throws Exception {
		// Phone.started holds each distinct state once, in order; the pattern allows a leading -1,
		// then 0, 2 and 4, the loading bar, the prompt and clip 0 after the left soft key answered
		// it.
		assertTrue(Phone.started, Phone.started.matches("(-1 )?0 .*2 .*4 .*bar .*prompt tune0"));
	}

	@Test
	public void newGameStartsLevelZeroAndAsksFirstWhenThereIsProgress() throws Exception {
		Phone.choose(1);
		assertEquals(0, levelStarted());
		mainMenu();
		// With progress 4 a new game first asks (menu kind 9); right soft goes back keeping 4,
		// left soft starts level 0 and resets highestLevel to -1.
		progress(4);
		Phone.choose(1);
		assertEquals(9, canvas.currentMenu.kind);
		Phone.key(Phone.RIGHT_SOFT);
		assertSame(mainMenu, canvas.currentMenu);
		assertEquals(4, Phone.get(GameCanvas.class, "highestLevel"));
		Phone.choose(1);
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(0, levelStarted());
		assertEquals(-1, Phone.get(GameCanvas.class, "highestLevel"));
	}

	@Test
	public void continueIsHiddenWithoutProgressAndStartsAfterTheHighestFinishedLevel() throws Exception {
		// Without progress item 0 is hidden, so the focus sits on text 1; progress(2) shows item
		// 0, which takes the focus, and fire starts level 3, one past the highest finished level.
		assertFalse(((MenuItem) mainMenu.items.elementAt(0)).isVisible());
		assertEquals(GameCanvas.strings[1], Phone.focusedText());
		progress(2);
		assertEquals(GameCanvas.strings[2], Phone.focusedText());
		Phone.key(Phone.FIRE);
		assertEquals(3, levelStarted());
	}

	@Test
	public void settingsChangeVolumeAndVibrationAndLeavingSavesThem() throws Exception {
		Phone.choose(3);
		MenuItem sound = (MenuItem) canvas.currentMenu.items.elementAt(0);
		// From value 2 each step moves the volume by 25: right gives 75, then left gives 50 and
		// 25, and a further left turns sound off.
		sound.value = 2;
		Phone.key(Phone.RIGHT);
		assertEquals(75, SoundPlayer.getVolume());
		// A tap released before the game loop takes it still counts.
		canvas.keyPressed(Phone.LEFT);
		canvas.keyReleased(Phone.LEFT);
		// keyPending is cleared by the game loop once it has taken the key, so this proves the
		// early release was not lost.
		Phone.waitFor(() -> !(Boolean) Phone.get(canvas, "keyPending"));
		assertEquals(50, SoundPlayer.getVolume());
		Phone.key(Phone.LEFT);
		assertEquals(25, SoundPlayer.getVolume());
		Phone.key(Phone.LEFT);
		assertFalse(GameCanvas.soundOn);
		Phone.key(Phone.FIRE);
		assertTrue(GameCanvas.soundOn);
		Phone.key(Phone.DOWN);
		boolean vibration = GameCanvas.vibrationOn;
		Phone.key(Phone.FIRE);
		assertEquals(!vibration, GameCanvas.vibrationOn);
		Phone.key(Phone.RIGHT_SOFT);
		assertSame(mainMenu, canvas.currentMenu);
		// Record 1 of COMMON holds the volume at byte 1 and vibration at byte 3, as written when
		// the settings menu is left.
		byte[] saved = RecordStore.openRecordStore("COMMON", true).getRecord(1);
		assertEquals(25, saved[1]);
		assertEquals(!vibration, saved[3] != 0);
	}

	@Test(timeout = 20000)
	public void highScoresShowFifteenRowsScrolledByPixels() throws Exception {
		// The 12000 recorded for level 4 shows as the second line of row 4.
		canvas.recordScore(4, 12000);
		Phone.choose(23);
		ListMenu scores = canvas.currentMenu;
		assertEquals(15, scores.items.size());
		assertEquals("12000", ((String[]) Phone.get(scores.items.elementAt(4), "lines"))[1]);
		// All 15 rows fit a 320 px screen, so holding down scrolls no further than the last row.
		assertEquals(2, scores.layoutMode);
		canvas.keyPressed(Phone.DOWN);
		Thread.sleep(300);
		canvas.keyReleased(Phone.DOWN);
		assertEquals(0, scores.scrollY);
		Phone.key(Phone.RIGHT_SOFT);
		assertSame(mainMenu, canvas.currentMenu);
		// A page of one long item scrolls too, and down on a focused picture returns.
		ListMenu page = new ListMenu(0, 10, 128, 100, -1);
		// The help text is wrapped at 118 px in font 1, as one item of many lines.
		String help = (String) Phone.get(GameCanvas.class, "helpText");
		page.addItem(new MenuItem((byte) 2, TextRenderer.wrap(help, 118, 1)));
		page.layoutMode = 2;
		page.refresh();
		page.handleKey(65536, 0);
		assertEquals(-4, page.scrollY);
		page.items.insertElementAt(new MenuItem((byte) 3, GameCanvas.images[3]), 0);
		page.handleKey(65536, 0);
		assertEquals(-8, page.scrollY);
	}

	@Test
	public void helpAndAboutShowTheirTextsAndTheCodeAddsTheOwnerTag() throws Exception {
		Phone.choose(4);
		assertTrue(screenText().startsWith("The walker walks on his own."));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.choose(5);
		assertTrue(screenText().startsWith("Switch Walk 1.0.0"));
		assertFalse(screenText().contains("OWNER"));
		// Typed on the about screen, this sequence sets cheatEnabled; it is cleared at the end so
		// later about screens lack the tag.
		for (char c : "#28453*".toCharArray()) {
			Phone.key(c);
		}
		Phone.key(Phone.RIGHT_SOFT);
		Phone.choose(5);
		assertTrue(screenText().contains("OWNER"));
		Phone.set(GameCanvas.class, "cheatEnabled", false);
	}

	@Test
	public void aHiddenCanvasShowsTheInterruptScreenAndFireReturns() throws Exception {
		// hideNotify shows interruptMenu and sets suspended; fire then returns to the main menu
		// without a game, and to gameMenu with one.
		canvas.hideNotify();
		assertSame(Phone.get(canvas, "interruptMenu"), canvas.currentMenu);
		assertTrue(GameCanvas.suspended);
		canvas.showNotify();
		Phone.key(Phone.FIRE);
		assertSame(mainMenu, canvas.currentMenu);
		Phone.choose(1);
		levelStarted();
		canvas.hideNotify();
		Phone.key(Phone.FIRE);
		assertSame(Phone.get(canvas, "gameMenu"), canvas.currentMenu);
	}

	@Test
	public void theRightSoftKeyInPlayOpensThePauseMenu() throws Exception {
		progress(3);
		Phone.key(Phone.FIRE);
		levelStarted();
		GameScreen screen = (GameScreen) Phone.get(canvas, "gameScreen");
		// Waiting for isActive makes sure the right soft key reaches the running game.
		Phone.waitFor(() -> screen.isActive());
		Phone.key(Phone.RIGHT_SOFT);
		ListMenu gameMenu = (ListMenu) Phone.get(canvas, "gameMenu");
		assertSame(gameMenu, canvas.currentMenu);
		assertEquals(5, gameMenu.items.size());
		// Fire on the first of the five items resumes play, leaving no current menu; choosing text
		// 29 and left soft quits to the main menu and drops the game.
		Phone.key(Phone.FIRE);
		assertNull(canvas.currentMenu);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.choose(29);
		Phone.key(Phone.LEFT_SOFT);
		assertSame(mainMenu, canvas.currentMenu);
		assertNull(Phone.get(canvas, "gameScreen"));
	}

	@Test
	public void settingsAndProgressSurviveARestart() throws Exception {
		// Saves slot 0, clears the values in memory, then reloads them through the private
		// loadGame; after unlockLevel(3, 0) the reloaded highestLevel is 2.
		canvas.recordScore(2, 33000);
		canvas.unlockLevel(3, 0);
		SoundPlayer.setVolume(50);
		GameCanvas.saveGame(0);
		Phone.set(GameCanvas.class, "highestLevel", -1);
		Phone.set(GameCanvas.class, "highScores", new int[15]);
		SoundPlayer.setVolume(100);
		Phone.call(GameCanvas.class, "loadGame", 0);
		assertEquals(2, Phone.get(GameCanvas.class, "highestLevel"));
		assertEquals(33000, ((int[]) Phone.get(GameCanvas.class, "highScores"))[2]);
		assertEquals(50, SoundPlayer.getVolume());
		assertNotNull(RecordStore.openRecordStore("COMMON", false));
	}
}
