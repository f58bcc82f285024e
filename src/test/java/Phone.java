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
	static synchronized GameCanvas start() throws Exception {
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
				return canvas.currentMenu != null;
			});
			started += canvas.currentMenu.kind == 1 ? "prompt" : "";
			key(LEFT_SOFT);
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
