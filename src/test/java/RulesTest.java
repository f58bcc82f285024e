/*
 * Drives a GameScreen on the shipped levels by ticking it and by pressing fire or a button slot
 * through Phone, and checks its rules by reading private fields through Phone.get. Each test opens
 * a level with playing(), finds triggers by kind, and puts the player on them with on(). Actor
 * keeps static state (frozen, timeStopped, movers, platforms) that a new level replaces. The lift
 * test clears the flags it sets so later tests start unfrozen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play that the jobs rest on, on the shipped levels. */
public class RulesTest {

	/**
	 * Runs once for the class; Phone.canvas must exist before any GameScreen is built on it.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** The level in play, right after its ready prompt. */
	static GameScreen playing(int level) throws Exception {
		// Ticks to state 1 within 3 ticks, fires, ticks to state 15 within 200 ticks, fires again,
		// then runs one tick so play has begun.
		GameScreen screen = new GameScreen(Phone.canvas);
		screen.setLevel(level, true);
		Phone.tickUntil(screen, 1, 3);
		Phone.fire(screen);
		Phone.tickUntil(screen, 15, 200);
		Phone.fire(screen);
		screen.tick();
		return screen;
	}

	/** The n-th trigger of a kind. */
	static Trigger trigger(GameScreen screen, int kind, int n) {
		// n counts down only on matching kinds, so n = 1 returns the second match in array order:
		// the first match tests 1 == 0 and leaves n at 0, and the second tests 0 == 0.
		for (Trigger trigger : (Trigger[]) Phone.get(screen, "triggers")) {
			if (trigger.getKind() == kind && n-- == 0) {
				return trigger;
			}
		}
		// Fails the test when the level has fewer than n + 1 triggers of that kind.
		throw new AssertionError("no trigger " + kind);
	}

	static Player player(GameScreen screen) {
		return (Player) Phone.get(screen, "player");
	}

	/** Puts the player on the trigger and runs a tick. */
	static void on(GameScreen screen, Trigger trigger) {
		// The tick after the move is where the screen reacts to the trigger.
		player(screen).setPosition(trigger.getX(), trigger.getY());
		screen.tick();
	}

	/** @return how far the player walks right in ticks */
	static int walk(GameScreen screen, int ticks) {
		// Measured at the anchor, so a negative result means the player walked left.
		int x = player(screen).getAnchor().getX();
		for (int i = 0; i < ticks; i++) {
			screen.tick();
		}
		return player(screen).getAnchor().getX() - x;
	}

	static int timeLeft(GameScreen screen) {
		return (Integer) Phone.get(screen, "timeLeft");
	}

	@Test
	public void checkpointsCountOnlyInRouteOrderTheEdgeArrowPointsAtTheNextAndTheFinishOnlyAsTheLastEntry() throws Exception {
		// Kind 11 is a checkpoint and kind 1 the finish; the second checkpoint taken first leaves
		// the index at 0, and the finish taken too early does not complete the level.
		GameScreen screen = playing(1);
		on(screen, trigger(screen, 11, 1));
		assertEquals(0, Phone.get(screen, "currentIndex"));
		on(screen, trigger(screen, 1, 0));
		assertFalse((Boolean) Phone.get(screen, "levelComplete"));
		on(screen, trigger(screen, 11, 0));
		assertEquals(2, Phone.get(screen, "currentIndex"));
		on(screen, trigger(screen, 11, 1));
		assertEquals(3, Phone.get(screen, "currentIndex"));
		// Rendering updates the edge arrow, whose animation is then expected to be 3.
		screen.render(Image.createImage(240, 320).getGraphics(), 240, 320);
		assertEquals(3, ((Sprite) Phone.get(screen, "edgeArrow")).animation);
		on(screen, trigger(screen, 1, 0));
		// subState 0 in state 7 is the finish, while running out of time gives 1.
		Phone.tickUntil(screen, 7, 20);
		assertEquals(0, Phone.get(screen, "subState"));
	}

	@Test
	public void aTeleporterCarriesThePlayerToItsExit() throws Exception {
		GameScreen screen = playing(5);
		Trigger entrance = trigger(screen, 8, 0);
		Trigger exit = trigger(screen, 8, 1);
		assertEquals(2, entrance.sprite.animation);
		on(screen, entrance);
		// Ticks at most 300 times while the teleport is in progress.
		for (int i = 0; i < 300 && Phone.get(screen, "teleportEntrance") != null; i++) {
			screen.tick();
		}
		assertNull(Phone.get(screen, "teleportEntrance"));
		assertTrue(player(screen).controllable);
		assertEquals(exit.getX(), player(screen).getAnchor().getX(), 2);
	}

	@Test
	public void powerUpsSpeedHighJumpMagnetHoppingAndShield() throws Exception {
		GameScreen screen = playing(11);
		// The plain walk is 2 px per tick, and after kind 12 it is 4 px per tick: 20 and 40 px
		// over 10 ticks.
		assertEquals(20, walk(screen, 10));
		on(screen, trigger(screen, 12, 0));
		assertEquals(40, walk(screen, 10));
		on(screen, trigger(screen, 14, 0));
		assertTrue(player(screen).boosted);
		screen = playing(12);
		on(screen, trigger(screen, 16, 0));
		assertTrue(player(screen).magnetic);
		// 60 * 18 ticks are 60 units of the time limit, at 18 ticks per unit as
		// runningOutOfTimeFails uses.
		Phone.tickUntil(screen, 7, 60 * 18);
		assertEquals(3, Phone.get(screen, "bonusesTaken"));
		screen = playing(12);
		on(screen, trigger(screen, 18, 0));
		screen.tick();
		assertTrue(player(screen).jumping);
		assertFalse(player(screen).landed);
		screen = playing(13);
		on(screen, trigger(screen, 9, 0));
		// Kind 9 turns the player left, and it still does so after kind 21.
		assertTrue(walk(screen, 5) < 0);
		on(screen, trigger(screen, 21, 0));
		on(screen, trigger(screen, 9, 0));
		assertTrue(walk(screen, 5) < 0);
	}

	@Test
	public void trapsFreezeSlowTimeStopAndTheClocks() throws Exception {
		GameScreen screen = playing(14);
		on(screen, trigger(screen, 10, 0));
		assertTrue(Actor.frozen);
		assertTrue((Boolean) Phone.get(FreezeOverlay.class, "enabled"));
		// The freeze must end within 8 * 18 ticks, plus 2 ticks of margin.
		walk(screen, 8 * 18 + 2);
		assertFalse(Actor.frozen);
		assertFalse((Boolean) Phone.get(FreezeOverlay.class, "enabled"));
		screen = playing(14);
		on(screen, trigger(screen, 17, 0));
		Phone.slot(screen, 4);
		screen.tick();
		assertTrue(((boolean[]) Phone.get(screen, "buttonEnabled"))[4]);
		on(screen, trigger(screen, 13, 0));
		assertTrue(Actor.timeStopped);
		for (int kind : new int[] { 15, 19 }) {
			screen = playing(14);
			int time = timeLeft(screen);
			on(screen, trigger(screen, kind, 0));
			walk(screen, 20);
			// Kind 15 leaves 19 more than the starting time, and kind 19 leaves 21 less, each to
			// within 1.
			assertEquals(kind == 15 ? time + 19 : time - 21, timeLeft(screen), 1);
		}
	}

	@Test
	public void aBonusIsTakenOnceWithItsEffect() throws Exception {
		GameScreen screen = playing(0);
		Trigger bonus = trigger(screen, 20, 0);
		on(screen, bonus);
		assertFalse(bonus.active);
		assertTrue(Effects.effects[0].isRunning());
		// Standing on the spent bonus again does not raise the count.
		on(screen, bonus);
		assertEquals(1, Phone.get(screen, "bonusesTaken"));
	}

	@Test
	public void runningOutOfTimeFails() throws Exception {
		GameScreen screen = playing(0);
		// Setting the frame count to the level's limit in ticks makes the next tick fail the
		// level.
		Phone.set(screen, "frameCount", LevelData.TIME_LIMITS[0] * 18);
		screen.tick();
		assertEquals(7, Phone.state(screen));
		assertEquals(1, Phone.get(screen, "subState"));
	}

	@Test
	public void liftsRideBetweenTheirEndsWhileOnAndStandStillWhenOffFrozenOrTimeStopped() throws Exception {
		playing(1);
		Actor lift = Actor.movers[0];
		boolean[] buttons = { true, true, true, true, true };
		int top = 1000, bottom = 0;
		// In 40 updates the lift reaches both ends: 228 and 252, one 24 px tile apart.
		for (int i = 0; i < 40; i++) {
			Actor.updateAll(buttons);
			top = Math.min(top, (Integer) Phone.get(lift, "y"));
			bottom = Math.max(bottom, (Integer) Phone.get(lift, "y"));
		}
		assertEquals(9 * 24 + 12, top);
		assertEquals(10 * 24 + 12, bottom);
		// Button 1 runs the lift; with it off the lift holds its place.
		buttons[1] = false;
		assertStill(lift, buttons);
		buttons[1] = true;
		Actor.frozen = true;
		assertStill(lift, buttons);
		Actor.frozen = false;
		Actor.timeStopped = true;
		assertStill(lift, buttons);
		Actor.timeStopped = false;
	}

	static void assertStill(Actor lift, boolean[] buttons) {
		// Two updates, so a move in either would show; the boxed values compare with equals.
		Object y = Phone.get(lift, "y");
		Actor.updateAll(buttons);
		Actor.updateAll(buttons);
		assertEquals(y, Phone.get(lift, "y"));
	}

	@Test
	public void blocksAreSolidWhileOutInvertedOnesTheOtherWayAndLimitedOnesSwitchOnce() throws Exception {
		boolean[] on = { true, true, true, true, true };
		// Only button 4 differs, and it switches the blocks.
		boolean[] off = { true, true, true, true, false };
		for (int level : new int[] { 3, 4 }) {
			playing(level);
			for (Actor block : Actor.platforms) {
				// On level 3 only limited blocks start out; on level 4 every block does.
				boolean startsOut = level == 3 ? block.limited : true;
				assertEquals(startsOut, solid(block, on));
				assertEquals(!startsOut, solid(block, off));
				// A limited block keeps its switched state after the button comes back on.
				assertEquals(block.limited ? !startsOut : startsOut, solid(block, on));
			}
		}
	}

	static boolean solid(Actor block, boolean[] buttons) {
		int x = block.getAnchor().getX(), y = block.getAnchor().getY();
		// Probes a box 1 to 2 px inside the anchor, so only the block's own area counts.
		return block.blocks(x + 1, y + 1, x + 2, y + 2, buttons);
	}

	@Test
	public void arrowsTurnAndPadsJumpOnlyWhileOnInvertedOnesTheOtherWay() throws Exception {
		GameScreen screen = playing(2);
		for (int i = 0; i < 200; i++) {
			screen.tick();
			// The arrows must turn the player back before x reaches 180.
			assertTrue(player(screen).getAnchor().getX() < 7 * 24 + 12);
		}
		Phone.slot(screen, 2);
		int highest = 1000;
		for (int i = 0; i < 200; i++) {
			screen.tick();
			highest = Math.min(highest, player(screen).getAnchor().getY());
		}
		// With slot 2 pressed the pads lift the player to y 216 at the highest.
		assertEquals(9 * 24, highest);
		Phone.slot(screen, 0);
		Phone.tickUntil(screen, 7, 400);
		assertEquals(0, Phone.get(screen, "subState"));
	}

	@Test
	public void thePlayerTurnsAtTheWorldsEdge() throws Exception {
		GameScreen screen = playing(0);
		// 10 px short of the right edge, the player must turn within 6 ticks.
		player(screen).setPosition(WorldBounds.right - 10, 9 * 24);
		assertTrue(walk(screen, 6) < 0);
	}

	@Test
	public void textWrapsAtWordsAndBreaksAtBars() {
		// A double bar gives an empty line, and a width of 1 puts each word on its own line
		// without splitting it.
		assertArrayEquals(new String[] { "one two", "", "three" }, TextRenderer.wrap("one two||three", 1000, 1));
		assertArrayEquals(new String[] { "one", "two" }, TextRenderer.wrap("one two", 1, 1));
	}
}
