import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the packaged game once in the emulator without a window, with the jar's manifest as its
 * descriptor, and drives it as a user would: keys go to the canvas, the game loop handles them.
 */
final class Phone {
	/** Key codes of the emulator: soft keys, fire and digits. */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static GameCanvas canvas;
	/** What the start showed: the logo states, "bar" for the loading bar, "prompt" for the sound prompt. */
	static String started = "";

	/** Starts the game on the first call, records what it shows and turns the sound on. */
	static GameCanvas start() throws Exception {
		return start(LEFT_SOFT);
	}

	/** Starts the game on the first call, records what it shows and answers the sound prompt. */
	static synchronized GameCanvas start(int answer) throws Exception {
		if (canvas == null) {
			File jad = File.createTempFile("game", ".jad");
			try (JarFile jar = new JarFile("target/game.jar"); OutputStream out = new FileOutputStream(jad)) {
				jar.getManifest().write(out);
			}
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
					"--propertiesjad", jad.getPath(), "Main" });
			waitFor(() -> Main.instance != null && Display.getDisplay(Main.instance).getCurrent() != null);
			canvas = (GameCanvas) Display.getDisplay(Main.instance).getCurrent();
			waitFor(() -> {
				String state = String.valueOf(get(canvas, "state"));
				started += started.contains(state) ? "" : state + " ";
				started += (Boolean) get(GameCanvas.class, "showProgress") && !started.contains("bar") ? "bar " : "";
				return canvas.currentMenu != null && canvas.currentMenu.kind == 1;
			});
			started += "prompt";
			key(answer);
			started += " tune" + get(SoundPlayer.class, "currentClip");
		}
		return canvas;
	}

	/** Presses and releases a key once the game loop has taken it. */
	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		waitFor(() -> !(Boolean) get(canvas, "keyPending"));
		canvas.keyReleased(code);
	}

	/**
	 * A game at the given level, run by the test: the canvas holds it as its game, as New game and
	 * Continue do, but stays on its menu, so its loop leaves the ticks to the test.
	 */
	static GameScreen game(int level) throws Exception {
		GameScreen screen = new GameScreen(canvas);
		screen.setLevel(level, false);
		set(canvas, "gameScreen", screen);
		return screen;
	}

	static int state(GameScreen screen) {
		return (Integer) get(screen, "state");
	}

	/** Ticks until the game reaches the state; at most max ticks. */
	static void tickUntil(GameScreen screen, int state, int max) {
		for (int i = 0; state(screen) != state; i++) {
			if (i == max) {
				throw new AssertionError("state " + state(screen) + " after " + max + " ticks, not " + state);
			}
			screen.tick();
		}
	}

	/** The level on its ready prompt: its pages and demo skipped, its fly-over skipped. */
	static GameScreen ready(int level) throws Exception {
		GameScreen screen = Phone.game(level);
		screen.tick();
		while (Phone.state(screen) == 5) {
			Phone.back(screen);
			screen.tick();
		}
		if (Phone.state(screen) == 10) {
			Phone.tickUntil(screen, 2, 2);
			Phone.fire(screen);
		}
		Phone.tickUntil(screen, 1, 3);
		Phone.fire(screen);
		Phone.tickUntil(screen, 15, 200);
		return screen;
	}

	/** Plays the level from its ready prompt with the given slots switched at the start. */
	static int play(GameScreen screen, String slots) {
		Phone.fire(screen);
		screen.tick();
		for (char slot : slots.toCharArray()) {
			Phone.slot(screen, slot - '0');
		}
		Phone.tickUntil(screen, 7, LevelData.TIME_LIMITS[(Integer) Phone.get(GameScreen.class, "levelIndex")] * 18 + 2);
		return (Integer) Phone.get(screen, "subState");
	}

	/** A key press and release on the game: flag as GameCanvas maps the key, and its game action. */
	static void press(GameScreen screen, int flag, int action) {
		screen.keyPressed(flag, action);
		screen.keyReleased(flag, action);
	}

	/** Presses fire, or back, or the digit key of a button slot (0 to 4). */
	static void fire(GameScreen screen) {
		press(screen, 0, 8);
	}

	static void back(GameScreen screen) {
		press(screen, 4, 0);
	}

	static void slot(GameScreen screen, int slot) {
		press(screen, 512 << slot, 0);
	}

	/** Moves the focus of the current menu down onto the item with the given text id and selects it. */
	static void choose(int textId) throws Exception {
		for (int i = 0; i < 10 && !GameCanvas.strings[textId].equals(focusedText()); i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	static String focusedText() {
		ListMenu menu = canvas.currentMenu;
		return (String) get(menu.items.elementAt(menu.focusIndex), "text");
	}

	/** Waits up to 20 s for the condition. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(5);
		}
	}

	/** Reads a field, static when target is a Class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Writes a field, static when target is a Class. */
	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	/** Calls a static method by name. */
	static Object call(Class<?> type, String name, Object... arguments) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, arguments);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Object target, String name) throws Exception {
		Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
