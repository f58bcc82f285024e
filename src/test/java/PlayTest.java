/*
 * Builds games directly with Phone.game and calls tick itself, so the canvas loop leaves the game
 * alone while each test steps through its states by number. Tests cover tutorial pages, demos, the
 * fly-over and ready prompt, in-play keys and the clock, failing and retrying, winning levels with
 * the switches in SOLUTIONS, the ending and sound settings. noProgress clears highestLevel and
 * highScores before each test, so score and unlock checks start empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A game from its tutorial pages to the total score (jobs 11 to 18); the test runs its ticks. */
public class PlayTest {
	static GameCanvas canvas;
	/** The slots to switch as each level starts, to win it. */
	static final String[] SOLUTIONS = { "", "", "20", "4", "4", "", "4", "2", "4", "", "4", "", "", "", "4" };

	@BeforeClass
	public static void start() throws Exception {
		canvas = Phone.start();
	}

	@Before
	public void noProgress() throws Exception {
		Phone.set(GameCanvas.class, "highestLevel", -1);
		Phone.set(GameCanvas.class, "highScores", new int[15]);
	}

	@Test
	public void tutorialPagesComeBeforeLevelZeroWithTheirPicturesAndBackSkipsThem() throws Exception {
		GameScreen screen = Phone.game(0);
		// The first tick on level 0 shows a tutorial page (state 5) with button sprite 0 loaded;
		// fire turns to slotIndex 1.
		screen.tick();
		assertEquals(5, Phone.state(screen));
		assertNotNull(((Sprite[]) Phone.get(screen, "buttonSprites"))[0]);
		Phone.fire(screen);
		screen.tick();
		assertEquals(1, Phone.get(screen, "slotIndex"));
		TextBox page = (TextBox) Phone.get(screen, "menuList");
		// scrollDown holds only while action 32 is pressed; back then skips the remaining pages to
		// state 10.
		screen.keyPressed(0, 32);
		assertTrue(page.scrollDown);
		screen.keyReleased(0, 32);
		assertFalse(page.scrollDown);
		Phone.back(screen);
		screen.tick();
		assertEquals(10, Phone.state(screen));
	}

	@Test
	public void eachDemoFliesOverThenPlaysItsScriptToTheFinishWithinAMinute() throws Exception {
		for (int level : new int[] { 0, 1, 3, 5, 9, 11, 14 }) {
			GameScreen screen = Phone.game(level);
			screen.tick();
			// Back is pressed on every tutorial page until the level moves past state 5.
			while (Phone.state(screen) == 5) {
				Phone.back(screen);
				screen.tick();
			}
			Phone.tickUntil(screen, 2, 2);
			Phone.tickUntil(screen, 4, 1000);
			int markers = 0;
			// The bound counts 18 ticks a second, as Phone.play does with the time limits; markers
			// keeps the highest spawnCount seen, which stays 0 only for level 5.
			for (int tick = 0; Phone.state(screen) == 4; tick++) {
				assertTrue("demo of level " + level, tick < 60 * 18);
				screen.tick();
				markers = Math.max(markers, (Integer) Phone.get(screen, "spawnCount"));
			}
			assertEquals(8, Phone.state(screen));
			assertEquals(level != 5, markers > 0);
			screen.tick();
			assertEquals(11, Phone.state(screen));
		}
	}

	@Test
	public void aLevelLoadsFliesOverItsRouteUntilFireAndStartsOnAKeyAtTheReadyPrompt() throws Exception {
		GameScreen screen = Phone.game(4);
		// Level 4 has no pages: the first tick gives state 11, the second finishes loading
		// (progress 100) and starts the fly-over in state 1.
		screen.tick();
		assertEquals(11, Phone.state(screen));
		screen.tick();
		assertEquals(100, Phone.get(screen, "progress"));
		assertEquals(1, Phone.state(screen));
		TileMap view = (TileMap) Phone.get(screen, "viewport");
		int startX = view.scrollX;
		for (int i = 0; i < 40; i++) {
			screen.tick();
		}
		assertNotEquals(startX, view.scrollX);
		// Fire ends the fly-over, and the view returns to where it began by the time the ready
		// prompt (state 15) shows.
		Phone.fire(screen);
		Phone.tickUntil(screen, 15, 100);
		assertEquals(startX, view.scrollX);
		// Flag 2048 is 512 << 2, the key of slot 2 as Phone.slot builds it; any such key leaves
		// the prompt for state 3.
		Phone.press(screen, 2048, 0);
		screen.tick();
		assertEquals(3, Phone.state(screen));
	}

	@Test
	public void inPlayKeysSwitchTheirSlotsTheHudShowsThemTheLeftSoftKeyPausesAndTheClockRuns() throws Exception {
		GameScreen screen = Phone.ready(3);
		Phone.fire(screen);
		screen.tick();
		// Switching slots 4 and 0 leaves slot 4 disabled and slot 0 enabled; a render then sets
		// the HUD icon frame to 4 * 3 + 1 = 13.
		Phone.slot(screen, 4);
		Phone.slot(screen, 0);
		screen.tick();
		boolean[] enabled = (boolean[]) Phone.get(screen, "buttonEnabled");
		assertFalse(enabled[4]);
		assertTrue(enabled[0]);
		screen.render(Image.createImage(240, 320).getGraphics(), 240, 320);
		assertEquals(4 * 3 + 1, canvas.buttonIcons.frame);
		// Flag 2 pauses: 40 ticks leave timeLeft at 60, and after a second press 40 more ticks
		// take it to 58.
		Phone.press(screen, 2, 0);
		for (int i = 0; i < 40; i++) {
			screen.tick();
		}
		assertEquals(60, Phone.get(screen, "timeLeft"));
		Phone.press(screen, 2, 0);
		for (int i = 0; i < 40; i++) {
			screen.tick();
		}
		assertEquals(58, Phone.get(screen, "timeLeft"));
		screen = Phone.ready(0);
		Phone.fire(screen);
		// On level 0 the same key right after fire does not pause the game.
		Phone.press(screen, 2, 0);
		screen.tick();
		assertFalse((Boolean) Phone.get(screen, "paused"));
	}

	@Test
	public void aFailedLevelRetriesOnFireWithOneFlyOverReplayAndGoesBackToTheMainMenuOnBack() throws Exception {
		GameScreen screen = Phone.ready(3);
		// Playing with no switch fails (subState 1); fire retries straight to the ready prompt,
		// and back there replays the fly-over once, running on its own back to state 15.
		assertEquals(1, Phone.play(screen, ""));
		Phone.fire(screen);
		screen.tick();
		assertEquals(15, Phone.state(screen));
		Phone.back(screen);
		screen.tick();
		assertEquals(1, Phone.state(screen));
		Phone.tickUntil(screen, 15, 2000);
		// A second back at the prompt gives no further fly-over; after failing again, back leaves
		// to the main menu and drops the game.
		Phone.back(screen);
		screen.tick();
		assertEquals(15, Phone.state(screen));
		assertEquals(1, Phone.play(screen, ""));
		Phone.back(screen);
		screen.tick();
		assertSame(Phone.get(canvas, "mainMenu"), canvas.currentMenu);
		assertNull(Phone.get(canvas, "gameScreen"));
	}

	@Test
	public void eachWonLevelShowsItsScoreKeepsItUnlocksTheNextLevelAndSaves() throws Exception {
		for (int level = 0; level < 14; level++) {
			GameScreen screen = Phone.ready(level);
			// Each won run (subState 0) goes to state 9 on fire; the next tick runs effect 7 and
			// stores the score, the total, highestLevel and byte 7 of saved record 1.
			assertEquals("level " + level, 0, Phone.play(screen, SOLUTIONS[level]));
			Phone.fire(screen);
			screen.tick();
			assertEquals(9, Phone.state(screen));
			screen.tick();
			assertTrue(Effects.effects[7].isRunning());
			assertTrue(((int[]) Phone.get(GameCanvas.class, "highScores"))[level] > 10000);
			assertEquals(Phone.call(GameScreen.class, "formatTime", GameCanvas.totalScore()), Phone.get(screen, "bestText"));
			assertEquals(level, Phone.get(GameCanvas.class, "highestLevel"));
			assertEquals(level, RecordStore.openRecordStore("COMMON", false).getRecord(1)[7]);
			// Fire moves on to the next level; returnToMenu drops that game so the next loop pass
			// builds a fresh one.
			Phone.fire(screen);
			screen.tick();
			assertEquals(level + 1, Phone.get(GameScreen.class, "levelIndex"));
			canvas.returnToMenu(false);
		}
	}

	@Test
	public void aLiftLevelIsWonWhenTheReadyPromptIsLeftOnAnOddTick() throws Exception {
		GameScreen screen = Phone.ready(1);
		// The extra tick leaves the ready prompt one tick later than in the other tests.
		screen.tick();
		assertEquals(0, Phone.play(screen, SOLUTIONS[1]));
	}

	@Test
	public void afterTheLastLevelTheClosingPagesEndingAndCreditsLeadToTheTotalScore() throws Exception {
		GameScreen screen = Phone.ready(14);
		assertEquals(0, Phone.play(screen, SOLUTIONS[14]));
		// After the last win two fires lead to nine closing pages in state 6, then states 12 and
		// 13, and at most 5000 ticks until the canvas drops the game.
		Phone.fire(screen);
		screen.tick();
		Phone.fire(screen);
		screen.tick();
		for (int page = 0; page < 9; page++) {
			assertEquals(6, Phone.state(screen));
			Phone.fire(screen);
			screen.tick();
		}
		assertEquals(12, Phone.state(screen));
		screen.tick();
		assertEquals(13, Phone.state(screen));
		for (int i = 0; i < 5000 && Phone.get(canvas, "gameScreen") != null; i++) {
			screen.tick();
		}
		assertNull(Phone.get(canvas, "gameScreen"));
		assertTrue(((String) Phone.get(canvas.currentMenu.items.elementAt(0), "text")).startsWith("Congratulations"));
		// Finishing the last level resets highestLevel to -1.
		assertEquals(-1, Phone.get(GameCanvas.class, "highestLevel"));
	}

	@Test
	public void soundAndItsVolumeFollowTheSettings() throws Exception {
		// Starting a game from the main menu plays clip 1; returnToMenu(true) switches to clip 0.
		canvas.currentMenu = (ListMenu) Phone.get(canvas, "mainMenu");
		Phone.choose(1);
		Phone.waitFor(() -> Phone.get(canvas, "gameScreen") != null);
		assertEquals(1, Phone.get(SoundPlayer.class, "currentClip"));
		canvas.returnToMenu(true);
		assertEquals(0, Phone.get(SoundPlayer.class, "currentClip"));
		// Toggle value 2 gives volume 50, and value 0 stops the current clip.
		canvas.onToggleChanged((MenuItem) Phone.get(canvas, "soundItem"), 2);
		assertEquals(50, SoundPlayer.getVolume());
		canvas.onToggleChanged((MenuItem) Phone.get(canvas, "soundItem"), 0);
		assertEquals(-1, Phone.get(SoundPlayer.class, "currentClip"));
		// -1 stops a looping clip on channel 1 too.
		SoundPlayer.channel = 1;
		SoundPlayer.playClip(2, -1);
		int playing = (Integer) Phone.get(SoundPlayer.class, "currentClip");
		SoundPlayer.playClip(-1, -1);
		SoundPlayer.channel = 0;
		assertEquals(2, playing);
		assertEquals(-1, Phone.get(SoundPlayer.class, "currentClip"));
	}
}
