import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, makes it current and runs it on its own thread.
 */
public final class Main extends MIDlet {

	/** The running MIDlet, read by GameCanvas and SoundPlayer. */
	static Main instance;
	/** The canvas, created on the first start. */
	private GameCanvas canvas;

	public Main() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			// Full screen before it is shown, so the phone lays it out without a title area.
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	/** Stops the sound; the caller then calls notifyDestroyed. */
	protected void destroyApp(boolean unconditional) {
		SoundPlayer.stopClip();
	}

	/**
	 * Vibrates the phone through the Display.
	 * 
	 * @param ms
	 *            the duration in milliseconds, 0 stops the vibration
	 */
	static void vibrate(int ms) {
		Display.getDisplay(instance).vibrate(ms);
	}
}
