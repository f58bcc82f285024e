import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/** Screen width. */
	public static int screenWidth;
	/** Screen height. */
	public static int screenHeight;
	/** Half the screen height. */
	public static int halfHeight;
	/** Game screen images. */
	public static Image[] images = new Image[25];
	/** Static reference to the MIDlet object. */
	private static Main midlet;
	/** Static reference to the current GameCanvas. */
	private static GameCanvas current;
	/** Static reference to the graphics object. */
	static Graphics graphics;
	/** Current game state. */
	private byte state = -1;
	/** Counts the logo screens shown. */
	private static byte loadStep = -1;
	/** Used to capture keys pressed for the cheat function. */
	private StringBuffer inputBuffer = new StringBuffer(10);
	/**
	 * True between # and * while cheat keys are being captured.
	 */
	private boolean codeEntry;
	/** True if the cheat code was entered. */
	private static boolean cheatEnabled = false;
	/** The game's frame rate (per second). */
	private static int frameRate = 17;
	/** True if sound is turned on. */
	static boolean soundOn;
	/** True if vibration is turned on. */
	protected static boolean vibrationOn;
	/** The current menu. */
	ListMenu currentMenu;
	/** Flag and game action of the last pressed key. */
	private int pressedKey;
	private int keyAction;
	/**
	 * Set by keyPressed and cleared by gameLoop once the key is handled.
	 */
	private boolean keyPending = false;
	/** True from a key's press until its release. */
	private boolean keyHeld;
	/**
	 * The menu restored when the interrupt screen is closed.
	 */
	private ListMenu previousMenu;
	/** Menu screens. */
	private ListMenu mainMenu;

	/** The menu displayed when the game is paused. */
	private ListMenu gameMenu;
	/**
	 * Sound and vibration settings.
	 */
	private ListMenu settingsMenu;
	/** Screen shown after the game was hidden. */
	private ListMenu interruptMenu;
	/** Menu items */
	private MenuItem exitItem;
	private MenuItem newGameItem;
	private MenuItem loadGameItem;
	private MenuItem settingsItem;
	private MenuItem helpItem;
	private MenuItem aboutItem;
	private MenuItem highScoresItem;
	private MenuItem continueItem;
	private MenuItem soundItem;
	private MenuItem vibrateItem;
	private MenuItem prevArrow;
	private MenuItem nextArrow;
	/** The running game, or null. */
	private GameScreen gameScreen;
	/** The current language (numeric id). */
	private static byte language = 0;
	/** The previous language id. */
	private byte languageTemp = 0;
	/** Localized strings. */
	public static String[] strings;
	/** The tutorial pages, in the order of GameScreen's slotLayout. */
	static String[] tutorialTexts;
	/** The credits shown after the ending. */
	static String creditsText;
	/** True while the canvas is hidden. */
	static boolean suspended;
	/** False while the game switches state; paint then draws nothing. */
	private static boolean paintEnabled = true;
	/** The one random generator of the game. */
	private static final Random randomGenerator = new Random();
	/** Saved clip rectangles, four ints each, and their count. */
	private static int[] clipStack = new int[16];
	private static int clipDepth;
	/** x of the cloud that drifts over the menu background. */
	private int backgroundX;
	/** The frost drawn over the game view while a freeze runs. */
	FreezeOverlay overlay = new FreezeOverlay();
	/** The HUD's button icons: 5 buttons x 3 frames (usable, off, blocked). */
	Sprite buttonIcons;
	/** True once the last level was won: the next showMainMenu shows the total score. */
	private boolean gameFinished;
	/** The help text, and the game's name with its version. */
	private static String helpText;
	private static String appTitle;
	/** Progress bar: show progress or not? */
	private static boolean showProgress = false;
	/** Progress bar: length of the progress bar. */
	private static short progressWidth;
	/** Progress bar: maximum length of the progress bar. */
	private static short progressMaxWidth;
	/** Start time of the current logo screen. */
	private long frameStart;
	/** High scores for each level. */
	private static int[] highScores;
	/** Highest finished level, -1 if none. */
	private static int highestLevel;
	/** Build and owner tag appended to the about text when the cheat is enabled. */
	private static final String ownerTag = "~||"+"SE_K300 26-07-2010 16:18".toUpperCase()+"|Owner".toUpperCase()+"|SAMPLESOFT";
	/** Names of the record stores; the first one holds the saved data. */
	private static final String[] recordStoreNames = { "COMMON", "SLOT_1", "SLOT_2", "SLOT_3"};

	public GameCanvas(Main main) {
		midlet = main;
		Main.instance = main;
		highestLevel = -1;
		highScores = new int[LevelData.LEVEL_COUNT];
	}

	/** Game's main function. */
	public final void run() {
		setFullScreenMode(true);
		try {
			// getHeight() is read only after this pause, which follows the switch to full-screen
			// mode.
			Thread.sleep(250);
		} catch (Exception e) {
		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfHeight = (screenHeight >> 1);

		current = this;
		progressMaxWidth = 88;
		/** Load strings for that language. */
		try {
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/l" + language));
			// The title carries the MIDlet-Version property; the strings come from the resource
			// for the current language id.
			appTitle = dataInputStream.readUTF() + " " + midlet.getAppProperty("MIDlet-Version");
			helpText = dataInputStream.readUTF();
			strings = readStrings(dataInputStream);
			tutorialTexts = readStrings(dataInputStream);
			creditsText = dataInputStream.readUTF();
			dataInputStream.close();
		} catch (Exception e) {
		}
		TextRenderer.init();

		try {
			DataInputStream dataInputStream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/i"));
			// Entries 0 to 2 are logos. Entry 3 is read into images[1] for the combined screen of
			// state 4.
			skipImages(dataInputStream, 3);
			images[1] = readImage(dataInputStream, 0, false);
			dataInputStream.close();
		} catch (IOException ex) {
		}
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/i"));
		/** Game logo. */
		images[0] = readImage(dataInputStream, 0, false);
		try {
			dataInputStream.close();
		} catch (IOException ex) {
		}
		/** Show logo screen! */
		state = -1;
		// Stream entries 1 and 2 are the later logos, taken in turn through offset. Each is loaded
		// into images[0] only after the previous logo was painted. States 1 and 3 paint nothing,
		// load nothing and do not wait.
		int offset = 1;
		for (int i = 0; i < 5; i++) {
			state += 1;
			repaintNow();
			frameStart = (int) System.currentTimeMillis();
			if ((state != 1) && (state != 3)) {
				/** Load the next logo image! */
				if (state < 3) {
					dataInputStream = new DataInputStream(getClass().getResourceAsStream("/i"));
					skipImages(dataInputStream, offset++);
					images[0] = readImage(dataInputStream, 0, false);
					try {
						dataInputStream.close();
					} catch (IOException ex) {
					}
				}
				// The last step (state 4, the logo over images[1]) has no wait, so loading goes on
				// while it is shown.
				if (i != (5 - 1)) {
					// A key press during the second logo sets frameStart to Long.MAX_VALUE, and
					// adding 2500 then wraps to a negative long, so this test fails at once and
					// the wait ends early. Both sides are cut to int, so the 2500 ms delay is
					// measured on the same clock.
					while ((int) System.currentTimeMillis() < frameStart + 2500L) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
				}
				loadStep += 1;
			}
		}

		/** Load menu data. */
		setProgress(0);
		dataInputStream = new DataInputStream(getClass().getResourceAsStream("/i"));
		/** Skip past the first three images and the one loaded into images[1]. */
		skipImages(dataInputStream, 3);
		skipImages(dataInputStream, 1);
		/**
		 * Load the game's remaining images.
		 */

		for (int i = 2; i < 25; i++) {
			images[i] = readImage(dataInputStream, 0, false);
			// i*3<<10 runs from 6144 to 73728, so the images take the bar from 6% to 72% before
			// sound loading moves it to 90%.
			setProgress(i * 3 << 10);
		}
		try {
			dataInputStream.close();
		} catch (Exception e) {
		}
		/** Load game data. */
		if (!hasSaveRecord()) {
			saveGame(0);
		} else {
			loadGame(0);
		}
		LevelState.reset();
		buttonIcons = new Sprite(3, '\0');
		/** Load sound clips: images have finished loading. */
		setProgress(90 * 1024);
		SoundPlayer.loadClips();

		/** Arrow branded menu items. */
		prevArrow = new MenuItem((byte) 3, images[4]);
		nextArrow = new MenuItem((byte) 3, images[6]);

		/** Create menus and menu items. */
		settingsMenu = new ListMenu(0, 0, 128, screenHeight, 1);
		String[] soundLabels = MenuItem.soundLabels;
		soundLabels[0] = strings[22];
		soundItem = new MenuItem((byte) 4, soundLabels);
		soundItem.setId(17);
		settingsMenu.addItem(soundItem);
		vibrateItem = new MenuItem((byte) 4, new int[] { 22, 21 });
		vibrateItem.setId(18);
		vibrateItem.value = (byte) (vibrationOn ? 1 : 0);
		settingsMenu.addItem(vibrateItem);
		settingsMenu.leftCommand = prevArrow;
		settingsMenu.rightCommand = nextArrow;
		settingsMenu.kind = 6;
		settingsMenu.listener = this;
		settingsMenu.refresh();

		newGameItem = new MenuItem(1);
		loadGameItem = new MenuItem(2);
		settingsItem = new MenuItem(3);
		helpItem = new MenuItem(4);
		aboutItem = new MenuItem(5);
		highScoresItem = new MenuItem(23);
		loadGameItem.setEnabled(highestLevel != -1);

		mainMenu = new ListMenu(0, 0, 128, screenHeight, 1);
		mainMenu.addItem(loadGameItem);
		mainMenu.addItem(newGameItem);
		// The settings entry appears only when settingsMenu holds items.
		if (settingsMenu.items.size() > 0) {
			mainMenu.addItem(settingsItem);
		}
		mainMenu.addItem(highScoresItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(aboutItem);

		exitItem = new MenuItem(6);
		exitItem.submenu = createOptionMenu(0, 0, 128, screenHeight, 1, 15, mainMenu, mainMenu);
		// Id 1 makes this prompt's left command quit.
		exitItem.submenu.leftCommand.id = 1;
		mainMenu.addItem(exitItem);

		mainMenu.leftCommand = prevArrow;
		mainMenu.kind = 2;
		mainMenu.listener = this;
		mainMenu.refresh();

		continueItem = new MenuItem(12);
		gameMenu = new ListMenu(0, 0, 128, screenHeight, 1);
		gameMenu.addItem(continueItem);
		if (settingsMenu.items.size() > 0) {
			gameMenu.addItem(settingsItem);
		}
		gameMenu.addItem(helpItem);
		MenuItem endGameItem = new MenuItem(29);
		endGameItem.submenu = createOptionMenu(0, 0, 128, screenHeight, 1, 16, mainMenu, gameMenu);
		// Id 3 makes this prompt's left command end the game.
		endGameItem.submenu.leftCommand.id = 3;
		gameMenu.addItem(endGameItem);

		gameExitItem = new MenuItem(6);
		gameExitItem.submenu = createOptionMenu(0, 0, 128, screenHeight, 1, 15, gameMenu, gameMenu);
		gameExitItem.submenu.leftCommand.id = 1;
		gameMenu.addItem(gameExitItem);

		gameMenu.leftCommand = prevArrow;
		gameMenu.rightCommand = nextArrow;
		gameMenu.kind = 5;
		gameMenu.listener = this;
		gameMenu.refresh();

		interruptMenu = new ListMenu(0, 0, 128, screenHeight, 1);
		// A wrap width of 118 leaves a 10 px margin in the 128 px layout.
		String[] lines = TextRenderer.wrap(strings[30], 128 - 10, 1);
		interruptMenu.addItem((byte) 2, lines);
		interruptMenu.kind = 31;
		interruptMenu.listener = this;
		interruptMenu.autoCenter = true;
		interruptMenu.refresh();
		interruptMenu.center();

		setProgress(100 * 1024);
		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}
		setProgress(-1);

		/** Unload the logo image to free memory. */
		images[0] = null;

		state = 6;

		/** Start menu: the left command turns sound on, the right one off. */
		currentMenu = new ListMenu(0, halfHeight, 128, halfHeight, -1);
		currentMenu.addItem(new MenuItem(7));
		currentMenu.leftCommand = new MenuItem((byte) 3, images[4]);
		currentMenu.rightCommand = new MenuItem((byte) 3, images[5]);
		currentMenu.leftCommand.submenu = mainMenu;
		currentMenu.rightCommand.submenu = mainMenu;
		currentMenu.kind = 1;
		currentMenu.listener = this;
		currentMenu.refresh();

		/** Main loop! */
		gameLoop();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private static String[] readStrings(DataInputStream stream) {
		short stringCount;
		String[] texts = null;
		try {
			texts = new String[stringCount = stream.readShort()];
			short checksum = 0;
			for (int i = 0; i < stringCount; i++) {
				texts[i] = stream.readUTF();
				if (texts[i].length() > 0) {
					checksum = (short) (checksum + texts[i].charAt(0));
				}
			}
			// The resource ends with a short checksum: the wrapping sum of the first char of each
			// non-empty string. A mismatch returns null. A read error part way through leaves
			// trailing nulls in the array.
			if (checksum != stream.readShort()) {
				texts = null;
			}
		} catch (Exception exception) {
		}
		return texts;
	}

	/**
	 * Creates a text menu whose two image commands lead to the given menus.
	 */
	private ListMenu createOptionMenu(int x, int y, int menuWidth, int menuHeight, int id, int textId,
			ListMenu leftMenu, ListMenu rightMenu) {
		/** Create menu layout. */
		ListMenu menu = new ListMenu(0, 0, 128, menuHeight, id);
		String[] lines = TextRenderer.wrap(strings[textId], 128 - 10, 1);
		MenuItem item = new MenuItem((byte) 2, lines);
		item.mode = 1;
		menu.addItem(item);
		MenuItem leftItem = new MenuItem((byte) 3, images[4]);
		MenuItem rightItem = new MenuItem((byte) 3, images[5]);
		leftItem.submenu = leftMenu;
		rightItem.submenu = rightMenu;
		menu.leftCommand = leftItem;
		menu.rightCommand = rightItem;
		menu.listener = this;
		menu.kind = -1;
		menu.refresh();
		menu.autoCenter = true;
		menu.center();
		return menu;
	}

	private ListMenu createInfoMenu(ListMenu returnMenu, byte infoKind) {
		String text = null;

		ListMenu menu = new ListMenu(0, 10, 128, screenHeight - 10, -1);
		TextRenderer.clear();
		// 3 shows helpText and 4 shows appTitle, plus ownerTag when cheatEnabled; anything else
		// shows strings[53].
		if (infoKind == 3) {
			text = helpText;
		} else if (infoKind == 4) {
			text = appTitle;
			if (cheatEnabled) {
				text = text + ownerTag;
			}
		} else {
			text = strings[53];
		}
		String[] lines = TextRenderer.wrap(text, 128 - 10, 1);
		menu.addItem((byte) 2, lines);
		menu.wrap = false;
		menu.rightCommand = new MenuItem((byte) 3, images[6]);
		menu.rightCommand.submenu = returnMenu;
		menu.listener = this;
		menu.refresh();

		return menu;
	}

	/**
	 * Reads an image from the stream.
	 * 
	 * @return the image, or null if the entry holds none or reading fails
	 */
	private static Image readImage(DataInputStream stream, int colourBlock, boolean debug) {
		byte[] data;
		byte blockCount = 0;
		try {
			byte flags = stream.readByte();
			// Entry layout: a flag byte comes first. 0x80 marks an empty entry that is only this
			// byte. 0x02 adds a count byte of extra colour blocks. 0x01 marks an entry that is
			// skipped whole. After the flags come an image body and the colour blocks, each
			// prefixed by its length.
			if ((flags & 0x80) != 0) {
				return null;
			}
			if ((flags & 0x02) != 0) {
				blockCount = stream.readByte();
			}
			if ((flags & 0x01) != 0) {
				stream.skipBytes(stream.readUnsignedShort());
				for (int i = 0; i < blockCount; i++) {
					stream.skipBytes(stream.readUnsignedShort());
				}
				return null;
			}
			data = new byte[stream.readShort()];
			stream.readFully(data);
			// Colour block number colourBlock, counted from 1, is read over the image body starting
			// at byte 41, and 0 keeps the body as it is. The body must hold at least 41 plus the
			// block length, or the read fails and null is returned.
			for (int i = 0; i < blockCount; i++) {
				if ((i + 1) == colourBlock) {

					stream.readFully(data, 41, stream.readUnsignedShort());
				} else {
					stream.skipBytes(stream.readUnsignedShort());
				}
			}
			return Image.createImage(data, 0, data.length);
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * Skips images in the stream.
	 * 
	 * @param stream
	 *            the stream to read from
	 * @param imagesToSkip
	 *            the number of images to skip in the stream
	 */
	private static void skipImages(DataInputStream stream, int imagesToSkip) {
		if (imagesToSkip <= 0) {
			return;
		}
		for (int i = 0; i < imagesToSkip; i++) {
			int blockCount = 0;
			try {
				byte flags = stream.readByte();
				// This must walk the same layout as readImage, or every later index in the stream
				// shifts. An empty entry uses only its flag byte. Errors are swallowed, so
				// skipping past the end leaves the stream wherever it stopped.
				if ((flags & 0x80) == 0) {
					if ((flags & 0x02) != 0) {
						blockCount = stream.readByte();
					}
					stream.skipBytes(stream.readUnsignedShort());
					for (int j = 0; j < blockCount; j++) {
						stream.skipBytes(stream.readUnsignedShort());
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Game loop.
	 */
	private void gameLoop() {
		for (;;) {
			long startTime = System.currentTimeMillis();

			if (keyPending) {
				if (currentMenu != null) {
					// On the interrupt screen, fire or key 5 goes back to previousMenu. A null
					// previous menu resumes the game.
					if ((currentMenu.kind == 31)
							&& ((keyAction == 8) || (pressedKey == 8192))) {
						if ((soundOn) && (previousMenu == mainMenu)) {
							SoundPlayer.playClip(0, -1);
						}
						currentMenu = previousMenu;
						if (previousMenu == null) {
							state = 7;
							SoundPlayer.playClip(1, -1);
						}
					} else {
						currentMenu.handleKey(pressedKey, keyAction);
					}
				} else if (state == 7) {
					// Flag 4 (key code -7) opens the pause menu, but only while the game reports
					// isActive().
					if ((pressedKey == 4) && (gameScreen.isActive())) {
						gameMenu.refresh();
						currentMenu = gameMenu;
						state = 6;
						SoundPlayer.stopClip();
					} else {
						gameScreen.keyPressed(pressedKey, keyAction);
						if (!keyHeld) {
							gameScreen.keyReleased(pressedKey, keyAction);
						}
					}
				}
				/** Held up/down keys repeat only in vertical menus, until they are released. */
				if ((keyAction != 16) && (keyAction != 32) && (pressedKey != 1024) && (pressedKey != 65536)) {
					keyPending = false;
				} else if ((currentMenu == null) || (currentMenu.layoutMode != 2) || !keyHeld) {
					keyPending = false;
				}
			}
			switch (state) {
			case 7:
				gameScreen.tick();
				break;
			default:
				break;
			}

			repaintNow();

			long endTime = System.currentTimeMillis();

			if (frameRate > 0) {
				// At 17 fps the frame budget is 1000/17 = 58 ms. A frame that took 20 ms sleeps 38
				// ms, and one over 58 ms does not sleep at all. A frameRate of 0 removes the
				// throttle.
				int waitTime = (int) (1000 / frameRate - (endTime - startTime));
				if (waitTime > 0) {
					try {
						Thread.sleep(waitTime);
					} catch (Exception e) {
					}
				}
			}

			// Visibility is also polled each frame. Once interruptMenu is current, this stops firing
			// on later frames.
			if ((state > 4) && (!current.isShown()) && (currentMenu != interruptMenu)) {
				hideNotify();
			}
		}
	}

	@Override
	protected final void showNotify() {
		suspended = false;
	}

	@Override
	protected final void hideNotify() {
		suspended = true;
		// Ignored during the logo screens.
		if (state < 4) {
			return;
		}
		if (currentMenu == interruptMenu) {
			return;
		}
		if (soundOn) {
			SoundPlayer.stopClip();
		}

		// A running game is parked on gameMenu, so closing the interrupt screen returns to the pause
		// menu. With no menu, or a kind-0 menu, the main menu becomes the return target.
		if ((gameScreen != null)) {
			currentMenu = gameMenu;
			state = 6;
		}
		if ((currentMenu != null) && (currentMenu.kind != 0)) {
			if (currentMenu == interruptMenu) {
				return;
			}
			previousMenu = currentMenu;
			currentMenu = interruptMenu;
		} else {
			currentMenu = interruptMenu;
			previousMenu = mainMenu;
			state = 6;
		}
	}

	static void repaintNow() {
		current.repaint();
		current.serviceRepaints();
	}

	public final void paint(Graphics offscreenGraphics) {
		GameCanvas.graphics = offscreenGraphics;
		TextRenderer.graphics = offscreenGraphics;
		if (!paintEnabled) {
			return;
		}
		switch (state) {
		case 0:
			graphics.setColor(0x00ffffff);
			graphics.fillRect(0, 0, 128, screenHeight);
			/** Logo. */
			graphics.drawImage(images[0], 64, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 2:
			graphics.setColor(0x00ffffff);
			graphics.fillRect(0, 0, 128, screenHeight);
			graphics.drawImage(images[0], 64, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 4: {
			graphics.setColor(0x004498DF);
			graphics.fillRect(0, 0, 128, screenHeight);
			// The two images are stacked and centred vertically, with images[0] overlapping the
			// bottom 15 px of images[1]. For example, heights 40 and 30 on a 160 px screen give a
			// total of 55, images[1] at y 52 and images[0] at 67. images[1] is drawn last, so it
			// covers the overlap.
			int totalHeight = (images[0].getHeight() + images[1].getHeight() - 15);
			int baseY = ((screenHeight - totalHeight) / 2);
			graphics.drawImage(images[0], 64, baseY + images[1].getHeight() - 15,
					Graphics.HCENTER | Graphics.TOP);
			graphics.drawImage(images[1], 64, baseY, Graphics.HCENTER | Graphics.TOP);
			break;
		}
		case 5:
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			break;
		case 6:
			graphics.setColor(0x004498DF);
			graphics.fillRect(0, 0, 128, screenHeight);
			currentMenu.paint(graphics);
			break;
		case 7:
			gameScreen.render(graphics, screenWidth, screenHeight);
			break;

		default:
			break;
		}

		if (showProgress) {
			int height = 7;
			int barHeight = 5;
			// Screens taller than 132 px get a 9 px bar 15 px from the bottom; others get a 5 px
			// bar 7 px up. The 88 px bar starts at x 20, which centres it in the 128 px layout.
			if (screenHeight > 132) {
				height = height + 8;
				barHeight = barHeight + 4;
			}
			int progressY = (screenHeight - height);
			short progressX = 20;
			short width = progressMaxWidth;
			graphics.setColor(0);
			graphics.fillRect(progressX, progressY, width, barHeight);
			graphics.setColor(0x008ABAFA);
			graphics.fillRect(progressX, progressY, progressWidth, barHeight);
		}
	}

	/**
	 * Show progress bar.
	 * 
	 * @param percent
	 *            -1 to hide progress bar, else 0-102400 for an empty to a
	 *            full bar.
	 */
	private static void setProgress(int percent) {
		if (percent >= 0) {
			showProgress = true;
			// The input is a percentage scaled by 1024. For example, 90*1024 gives
			// 88*92160/100/1024 = 79 px, and 102400 fills all 88 px. Multiplying first keeps the
			// precision.
			progressWidth = (short) (progressMaxWidth * percent / 100 / 1024);
		} else {
			showProgress = false;
		}
		repaintNow();
	}

	/** Keyboard triggers. */
	public final void keyPressed(int eventKey) {
		// During the second logo, a key only cuts that logo's wait short.
		if (state == 2) {
			frameStart = Long.MAX_VALUE;
			return;
		}

		// # starts capturing key codes and * ends the capture. If the captured characters equal
		// the stored code, cheatEnabled flips, which adds ownerTag to the about text. Digit key
		// codes are the digit characters themselves. The # and * presses still go on to normal key
		// handling below.
		if ((eventKey == KEY_STAR) && (codeEntry)) {
			if (inputBuffer.toString().equals("28453")) {
				cheatEnabled = !cheatEnabled;
			}
			codeEntry = false;
			inputBuffer.setLength(0); 
		} else if (codeEntry) {
			inputBuffer.append((char) eventKey);
		} else if ((eventKey == KEY_POUND) && (codeEntry == false)) {
			codeEntry = true;
		}
		pressedKey = keyToFlag(eventKey);
		keyAction = gameActionFor(eventKey);
		keyHeld = true;
		keyPending = true;
	}

	public final void keyReleased(int eventKey) {
		keyHeld = false;
		if (state == 7) {
			// Releases reach the game only while it is running. The stored key stays, so a press
			// that gameLoop has not handled yet is still handled, and then released.
			gameScreen.keyReleased(keyToFlag(eventKey), gameActionFor(eventKey));
		}
	}

	public final void onItemSelected(ListMenu menu, MenuItem item) {
		if (item == highScoresItem) {
			String scoreFormat = strings[36] + " ";
			ListMenu highScoreMenu = new ListMenu(0, 10, 128, screenHeight - 10, -1);
			for (int i = 0; i < highScores.length; i++) {
				String[] highscoreData = new String[2];
				// Numbers under 10 get an extra space so two-digit rows line up: row 1 ends "  1 "
				// and row 10 ends " 10 ".
				highscoreData[0] = scoreFormat + ((i + 1) < 10 ? " " : "") + Integer.toString(i + 1) + " ";
				highscoreData[1] = Integer.toString(highScores[i]);
				highScoreMenu.addItem(new MenuItem(highscoreData));
			}
			highScoreMenu.rightCommand = new MenuItem((byte) 3, images[6]);
			highScoreMenu.rightCommand.submenu = mainMenu;
			highScoreMenu.kind = 7;
			highScoreMenu.listener = this;
			highScoreMenu.layoutMode = 2;
			highScoreMenu.refresh();
			highScoreMenu.autoCenter = true;
			currentMenu = highScoreMenu;
		}
		switch (menu.kind) {
		case 1:
			if (item.equals(menu.leftCommand)) {
				menu.dismiss();
				soundOn = true;
				SoundPlayer.playClip(0, -1);
				// Volume maps to steps of 25: 100 gives value 4 and 50 gives 2. onToggleChanged
				// multiplies back.
				soundItem.value = (byte) (SoundPlayer.getVolume() / 25);
			} else if (item.equals(menu.rightCommand)) {
				menu.dismiss();
				soundOn = false;
			}
			break;
		case 2: {
			if (item.equals(newGameItem)) {
				if (highestLevel != -1) {
					// With saved progress, a new game first asks for confirmation (kind 9).
					currentMenu = createOptionMenu(0, 0, 128, screenHeight, -1, 48, null,
							mainMenu);
					currentMenu.refresh();
					currentMenu.kind = 9;
					// Centres the prompt vertically by placing it at half the space left over.
					currentMenu.scrollY = ((screenHeight - currentMenu.contentHeight) >> 1);
				} else {
					SoundPlayer.stopClip();
					gameScreen = new GameScreen(this);
					gameScreen.setLevel(0, false);
					state = 7;
					currentMenu = null;
					if (soundOn) {
						SoundPlayer.playClip(1, -1);
					}
				}
			} else if (item.equals(loadGameItem)) {
				SoundPlayer.stopClip();
				// Continues at the level after the highest finished one.
				gameScreen = new GameScreen(this);
				gameScreen.setLevel(highestLevel + 1, false);
				state = 7;
				currentMenu = null;
				if (soundOn) {
					SoundPlayer.playClip(1, -1);
				}
			} else if (item.equals(helpItem)) {
				currentMenu = createInfoMenu(mainMenu, (byte) 3);
			} else if (item.equals(aboutItem)) {
				currentMenu = createInfoMenu(mainMenu, (byte) 4);
			} else if (item.equals(settingsItem)) {
				languageTemp = language;
				settingsMenu.refresh();
				currentMenu = settingsMenu;
			}
			break;
		}
		case 5: {
			if ((item.equals(continueItem)) || (item == nextArrow)) {
				state = 7;
				currentMenu = null;
				if (soundOn) {
					SoundPlayer.playClip(1, -1);
				}
			} else if (item.equals(helpItem)) {
				currentMenu = createInfoMenu(gameMenu, (byte) 3);
			} else if (item.equals(settingsItem)) {
				settingsMenu.refresh();
				currentMenu = settingsMenu;
			}
			break;
		}
		case 6: {
			if (item.equals(nextArrow)) {
				// Leaving the settings saves them. After a language change, the exit prompts are
				// rebuilt with the current strings.
				saveGame(0);
				if (language != languageTemp) {
					exitItem.submenu = createOptionMenu(0, 0, 128, screenHeight, 1, 15, mainMenu, mainMenu);
					gameExitItem.submenu = createOptionMenu(0, 0, 128, screenHeight, 1, 15, gameMenu,
							gameMenu);
				}
				if (gameScreen != null) {
					currentMenu = gameMenu;
				} else {
					currentMenu = mainMenu;
				}
			} else {
				// Any other selection toggles the focused item as if key 6 (flag 16384) were
				// pressed, then applies its new value.
				MenuItem focusedItem = (MenuItem) menu.items.elementAt(menu.focusIndex);
				focusedItem.handleKey(16384);
				onToggleChanged(focusedItem, focusedItem.value);
			}

			break;
		}
		case 9: {
			// Any choice other than the right command wipes all progress, saves it and starts
			// level 0.
			if (item != currentMenu.rightCommand) {
				highestLevel = -1;
				highScores = new int[LevelData.LEVEL_COUNT];
				loadGameItem.setEnabled(false);
				mainMenu.refresh();
				saveGame(0);
				SoundPlayer.stopClip();
				gameScreen = new GameScreen(this);
				gameScreen.setLevel(0, false);
				state = 7;
				currentMenu = null;
				if (soundOn) {
					SoundPlayer.playClip(1, -1);
				}
			}
			break;
		}
		default:
			break;
		}
		// These ids are set on the prompt commands in run(): 1 quits the MIDlet, and 3 ends the
		// game and returns to the main menu.
		switch (item.id) {
		case 1:
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			return;
		case 2:
			return;
		case 3:
			returnToMenu(true);
			break;
		default:
			break;
		}
	}

	public final void onToggleChanged(MenuItem item, int value) {
		if (item.equals(soundItem)) {
			boolean wasSoundOn = soundOn;
			// A value of 0 means off; otherwise the volume is value*25, so 3 gives 75. Turning
			// sound on plays the menu clip only while no game exists.
			if (value > 0) {
				SoundPlayer.setVolume(value * 25);
				soundOn = true;
			} else {
				soundOn = false;
			}
			if ((soundOn) && ((!wasSoundOn))) {
				if (gameScreen == null) {
					SoundPlayer.playClip(0, -1);
				}
			} else if (((!soundOn) && (wasSoundOn))) {
				SoundPlayer.stopClip();
			}
		} else if (item.equals(vibrateItem)) {
			// Enabling vibrates for 500 ms as feedback; 0 stops any vibration.
			vibrationOn = value != 0;
			if (vibrationOn) {
				Main.vibrate(500);
			} else {
				Main.vibrate(0);
			}
		}
	}

	static int totalScore() {
		int total = 0;
		for (int i = 0; i < LevelData.LEVEL_COUNT; i++) {
			total += highScores[i];
		}
		return total;
	}

	private static boolean hasSaveRecord() {
		boolean result = false;
		try {
			// Opening with create set makes the store exist afterwards. Any error reports no
			// record, so defaults get written.
			RecordStore store = RecordStore.openRecordStore(recordStoreNames[0], true);
			if (store.getNumRecords() > 0) {
				result = true;
			}
			store.closeRecordStore();
			return result;
		} catch (Exception ex) {
			return false;
		}
	}

	/** Saves game data to the record store. */
	static void saveGame(int gameSlot) {
		byte[] data = null;
		try {
			{
				ByteArrayOutputStream stream = new ByteArrayOutputStream(150);
				DataOutputStream dataOutputStream = new DataOutputStream(stream);
				// Record layout: language, volume and channel bytes, the vibration boolean, the
				// highestLevel int and 15 score ints, 68 bytes in all.
				dataOutputStream.writeByte(language);
				dataOutputStream.writeByte(SoundPlayer.getVolume());
				dataOutputStream.writeByte(SoundPlayer.channel);
				dataOutputStream.writeBoolean(vibrationOn);
				dataOutputStream.writeInt(highestLevel);
				for (int i = 0; i < highScores.length; i++) {
					dataOutputStream.writeInt(highScores[i]);
				}
				dataOutputStream.close();
				stream.close();
				data = stream.toByteArray();
			}
		} catch (Exception exception) {
		}
		if (data != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(recordStoreNames[0], true);
				// The first save adds record 1 of the store, and later saves overwrite it. On any
				// error the stored data stays as it was.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
	}

	/** Loads game data from the record store. */
	private static void loadGame(int gameSlot) {
		// The buffer is large enough for the 68-byte record. If reading fails, the buffer stays
		// zeroed, so every field, highestLevel included, loads as 0.
		byte[] data = new byte[150];
		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreNames[0], true);
			store.getRecord(1, data, 0);
			store.closeRecordStore();
		} catch (Exception exception) {
		}
		try {
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			language = dataInputStream.readByte();
			SoundPlayer.setVolume(dataInputStream.readByte());
			SoundPlayer.channel = dataInputStream.readByte();
			vibrationOn = dataInputStream.readBoolean();
			highestLevel = dataInputStream.readInt();
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = dataInputStream.readInt();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Converts a key code to the game's action flags; the soft keys have none.
	 */
	private int gameActionFor(int keyCode) {
		// Soft keys are filtered before getGameAction, and codes it rejects also map to 0. Results
		// are bit flags: fire 8, up 16, down 32, left 64, right 128.
		if ((keyCode == -6) || (keyCode == -7)) {
			return 0;
		}
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}

		switch (action) {
		case UP:
			return 16;
		case LEFT:
			return 64;
		case RIGHT:
			return 128;
		case DOWN:
			return 32;
		case FIRE:
			return 8;
		default:
			return 0;
		}
	}

	/** Converts key codes to the game's key flags. */
	private static int keyToFlag(int eventKey) {
		// Digits 0 to 9 map to 256 << digit, so 5 gives 8192; # and * take the next two bits. Each
		// key has its own bit, so flags can be combined.
		switch (eventKey) {
		case -7:
			return 4;
		case -6:
			return 2;
		case 35:
			return 262144;
		case 42:
			return 524288;
		case 48:
			return 256;
		case 49:
			return 512;
		case 50:
			return 1024;
		case 51:
			return 2048;
		case 52:
			return 4096;
		case 53:
			return 8192;
		case 54:
			return 16384;
		case 55:
			return 32768;
		case 56:
			return 65536;
		case 57:
			return 131072;
		default:
			return 0;
		}
	}

	/** Reads data from the stream to the byte array. */
	public static final void readFully(DataInputStream dataInputStream, byte[] data) {
		try {
			int remaining = data.length;
			int pos = 0;
			// Loops because read may return fewer bytes than asked. Errors leave as unchecked
			// throwables.
			while (remaining > 0) {
				int read = dataInputStream.read(data, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Update high score
	 */
	public static void updateHighScore(byte levelNumber, int newScore) {
		// The stored score is 1000*newScore + 5000, so 3 gives 8000, and it is kept only if
		// higher. levelNumber must be 0 to 14. Every call saves.
		if (1000 * newScore + 5000 > highScores[levelNumber]) {
			highScores[levelNumber] = 1000 * newScore + 5000;
		}
		if (highestLevel < levelNumber) {
			highestLevel = levelNumber;
		}
		saveGame(0);
	}

	/** Returns to the main menu and ends the running game. */
	public final void returnToMenu(boolean playSound) {
		// Needs a running game, since gameScreen is disposed and cleared below.
		loadGameItem.setEnabled(highestLevel != -1);
		mainMenu.refresh();
		currentMenu = mainMenu;
		state = 6;
		gameScreen.dispose();
		gameScreen = null;
		if (playSound) {
			try {
				SoundPlayer.stopClip();
			} catch (Exception e) {
			}
			if (soundOn) {
				SoundPlayer.playClip(0, -1);
			}
		}
	}

	private MenuItem gameExitItem;

	public void showTotalScore() {
		String text = strings[53] + "||" + strings[54] + " " + totalScore();
		ListMenu totalMenu = new ListMenu(0, 10, 128, screenHeight - 10, -1);
		TextRenderer.clear();
		String[] lines = TextRenderer.wrap(text, 128 - 10, 1);
		totalMenu.addItem((byte) 2, lines);
		totalMenu.wrap = false;
		totalMenu.rightCommand = new MenuItem((byte) 3, images[6]);
		totalMenu.rightCommand.submenu = mainMenu;
		totalMenu.listener = this;
		totalMenu.refresh();
		currentMenu = totalMenu;
		currentMenu.autoCenter = true;
		currentMenu.center();

		// The total is shown first; only then is all progress wiped and saved.
		highestLevel = -1;
		highScores = new int[LevelData.LEVEL_COUNT];
		loadGameItem.setEnabled(false);
		mainMenu.refresh();
		saveGame(0);
	}

	/**
	 * Keeps the points of a won level when they beat its best.
	 * 
	 * @return true when they are a new best
	 */
	boolean recordScore(int level, int points) {
		if (points <= highScores[level]) {
			return false;
		}
		highScores[level] = points;
		return true;
	}

	/** Lets Continue start at the given level: every level before it is finished. */
	void unlockLevel(int level, int total) {
		if (highestLevel < level - 1) {
			highestLevel = level - 1;
		}
	}

	/** The last level is won: the next showMainMenu shows the total score. */
	void setGameFinished(boolean quick, int levelCount) {
		gameFinished = true;
	}

	/** Ends the game and shows the main menu, or the total score once the game was finished. */
	void showMainMenu() {
		returnToMenu(true);
		if (gameFinished) {
			gameFinished = false;
			showTotalScore();
		}
	}

	/** Turns painting off while the game switches state, and on again. */
	static void setPaintEnabled(boolean enabled) {
		paintEnabled = enabled;
	}

	/** @return a random int from 0 to n - 1 */
	static int random(int n) {
		return randomGenerator.nextInt(n);
	}

	/** @return the given number of random bits; with 32 any int */
	static int randomBits(int bits) {
		return randomGenerator.nextInt() >>> (32 - bits);
	}

	/** @return a random int from low to high, both included */
	static int randomRange(int low, int high) {
		return low + random(high - low + 1);
	}

	/** Sleeps on the calling thread. */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Sets the clip to the whole screen. */
	static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Saves the clip, for popClip to restore. */
	static void pushClip(Graphics g) {
		clipStack[clipDepth++] = g.getClipX();
		clipStack[clipDepth++] = g.getClipY();
		clipStack[clipDepth++] = g.getClipWidth();
		clipStack[clipDepth++] = g.getClipHeight();
	}

	/** Restores the clip pushClip saved last. */
	static void popClip(Graphics g) {
		clipDepth -= 4;
		g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2],
				clipStack[clipDepth + 3]);
	}

	/** Moves the cloud of the menu background one step. */
	void updateBackground() {
		backgroundX++;
		if (backgroundX > screenWidth) {
			backgroundX = -60;
		}
	}

	/** Draws the menu background with its drifting cloud. */
	void drawBackground(Graphics g) {
		g.setColor(0x004498DF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x0070B4EA);
		g.fillRoundRect(backgroundX, halfHeight >> 1, 60, 20, 20, 20);
	}

	/** Draws the 46 px bar at the bottom of the screen. */
	void drawBottomBar(Graphics g) {
		g.setColor(0x00203050);
		g.fillRect(0, screenHeight - 46, screenWidth, 46);
		g.setColor(0x008ABAFA);
		g.drawLine(0, screenHeight - 46, screenWidth, screenHeight - 46);
	}

	/** Draws the bar under the game view, where GameScreen puts the button icons and clock. */
	void drawHudBar(Graphics g) {
		drawBottomBar(g);
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Never returns normally; the throw in readFully only satisfies the compiler.
		throw (T) thrown;
	}
}
