/*
 * Runs one level of a tile-map game as a state machine that tick, render and the key callbacks all
 * branch on. States 5 and 6 show tutorial panels, 10 and 11 load a map, 1 and 2 tour the route
 * with the camera, 15 waits at a start prompt, and 3 and 4 are play and scripted demo play. States
 * 7 and 8 end a run, 9 shows the score, and 12 and 13 show a closing text and the credits. Loading
 * builds the level through loadLevel, then links movers, teleporters and the player's route from
 * PathNode.nodes; beginRun restarts a run on the loaded map. Key handlers only set flags, which
 * the next tick consumes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements LevelData {

  /**
   * Set from outside the class. In state 3 either flag ends the run through state 7 with subState
   * 0, the same path as a finished route. retryRequested is cleared there, while skipRequested is
   * kept until scoring, where it makes the run count as the last level.
   */
  public boolean retryRequested;
  public boolean skipRequested;

  private GameCanvas display;

  /**
   * The screen state that every tick, key and render call branches on. It is -1 until the
   * constructor runs, 0 makes the next tick choose tutorial, demo or loading for levelIndex, 14 is
   * set by dispose and matches no tick branch, and 16 is only drawn, as a loading screen.
   */
  private int state = -1;
  /**
   * Only read in state 7: 0 after the route was finished or a retry or skip request, 1 after a
   * fall below the map or a timeout.
   */
  private int subState = -1;

  /**
   * Set by handleKey and read by tick on its next call; clearInput drops both before a state
   * change reads them again.
   */
  private boolean actionPressed;
  private boolean backPressed;

  /**
   * Loading bar value from 0 to 100.
   */
  private int progress;

  /**
   * Ticks advanced in this run. Power-up deadlines are compared with it, and since pausing stops
   * it, a pause also stops deadlines from running out.
   */
  private int elapsedTicks;
  /**
   * Ticks played in this run; timeLeft is the limit minus frameCount / 18. Spin and reverse shift
   * it while elapsedTicks is untouched, and state 13 reuses it as its own tick counter for the
   * credits.
   */
  private int frameCount;
  /**
   * Whole seconds left, shown as m:ss on the HUD and turned into points when the run is scored.
   */
  private int timeLeft;

  /**
   * viewport is the level map and sets the camera; backgroundView is moved by scrollBackground at
   * a smaller rate than the level.
   */
  private TileMap viewport;
  private TileMap backgroundView;

  /**
   * Toggled by the pause key in state 3 on levels other than 0; while it is set, the clock, the
   * actors and the player stand still.
   */
  private boolean paused;
  private boolean pauseKeyPressed;

  /**
   * Static, so both outlive this screen object. quickMode skips tutorial and demo, leaves out
   * unlocking and the best score, and returns to the main menu after the score screen.
   */
  private static boolean quickMode;
  private static int levelIndex;

  /**
   * Filled by loadLevel. actors[0] is the ground actor, and beginRun replaces the player with a
   * new one on each restart.
   */
  private Player player;
  private Actor[] actors;
  private Trigger[] triggers;

  // Path waypoints from the start: the trigger lying on a node, else a plain point.
  private Object[] route;

  /**
   * bonusCount counts the kind-20 records loaded and bonusesTaken the ones picked up this run;
   * both feed the score and the icon rows of state 9.
   */
  private int bonusesTaken;
  private int bonusCount;

  /**
   * Score screen strings, built once when state 7 moves on to 9; bestText and bonusTimeText stay
   * null when their line is not drawn.
   */
  private String scoreText;
  private String timeText;
  private String totalText;
  private String bestText;
  private String bonusTimeText;

  /**
   * A teleport is running while teleportEntrance is set. teleportExit is filled once the player
   * reaches the entrance centre, and both go back to null when the exit animation reaches frame 8.
   * grabOrigin is where the player lands, and grabCursor is the camera target.
   */
  private Trigger teleportEntrance;
  private Trigger teleportExit;
  private Vec2 grabOrigin;
  private Vec2 grabCursor;

  /**
   * currentIndex is the route position of the next trigger to touch. routeIndex is the position
   * the preview camera is heading for: -1 means back to the player, and -2 means a fast return
   * after the action key.
   */
  private int currentIndex;
  private int routeIndex;

  /**
   * Set on the first preview tick, which puts the camera cursor on the player's clamped centre.
   */
  private boolean routeStarted;

  /**
   * Camera glide points: cursor is the current position, cursorTarget the start of the current leg
   * and movePoint its end, while delta is scratch for stepCursor. The preview code assigns their
   * fields with values shifted left by 10.
   */
  private Vec2 cursor = new Vec2();
  private Vec2 cursorTarget = new Vec2();
  private Vec2 delta = new Vec2();
  private Vec2 movePoint = new Vec2();

  /**
   * Preview ticks spent at the current waypoint; the camera waits for 18 of them before it moves
   * on.
   */
  private int waitTicks;
  /**
   * -1 until the state-1 preview has returned to the player. Any other value sends the next
   * preview tick to state 15.
   */
  private int pendingState;
  /**
   * Set when the last route trigger is touched; the run only ends once player.hasFinished() also
   * holds.
   */
  private boolean levelComplete;
  /**
   * While false, the back key at the start prompt replays the route preview once.
   */
  private boolean hintShown;

  /**
   * Blink counter for the state-15 text, cycling from 0 to 8.
   */
  private int animFrame;

  // Power-up expiry ticks, 0 while inactive.
  private int freezeTimer;
  private int speedTimer;
  private int slowTimer;
  private int boostTimer;
  private int shieldTimer;
  private int jumpTimer;
  private int magnetTimer;
  private int timeTimer;
  /**
   * spinTimer and reverseTimer are not deadlines: they hold the frames still to be taken off or
   * added to frameCount, at up to 18 per tick.
   */
  private int spinTimer;
  private int reverseTimer;

  /**
   * edgeArrow points at an off-screen checkpoint, moveIcon draws the demo marks, and clockIcon and
   * bonusIcon draw the rows of the score screen.
   */
  private Sprite edgeArrow;
  /**
   * One sprite per slot kind for the tutorial panels; selectLevel makes them on demand and
   * releaseResources frees them.
   */
  private Sprite[] buttonSprites = new Sprite[3];
  private Sprite moveIcon;
  private Sprite clockIcon;
  private Sprite bonusIcon;

  /**
   * Per button slot, indexed by actor type: pressed is a queued toggle, enabled is the current on
   * or off state handed to actors and player, and available tells whether the level has an actor
   * of that type.
   */
  private boolean[] buttonPressed = new boolean[5];

  private boolean[] buttonEnabled = new boolean[5];
  private boolean[] buttonAvailable = new boolean[5];

  /**
   * Tutorial input: menuPressed skips the remaining panels, and fireHeld moves on by one panel.
   */
  private boolean menuPressed;
  private boolean fireHeld;

  /**
   * menuList is the panel on screen, worldIndex selects the slotLayout row and slotIndex the panel
   * in it, and demoIndex picks both the demo map and its script.
   */
  private TextBox menuList;
  private int slotIndex;
  private int worldIndex;
  private int demoIndex;

  /**
   * Read position in scripts[demoIndex].
   */
  private int scriptPos;

  /**
   * Demo waits: delayTicks counts down on each advancing tick, while pauseTicks holds the clock,
   * the actors and the player until it reaches 0.
   */
  private int delayTicks;
  private int pauseTicks;
  /**
   * Blink counter for the HUD hint image, cycling from 0 to 8.
   */
  private int blinkTick;

  /**
   * Counts of the map markers and HUD marks the demo script has placed; the H op resets both.
   */
  private int spawnCount;
  private int trackCount;

  /**
   * holdStart is the tick of the last credits scroll step. fadeTimer counts ticks between
   * score-screen effects.
   */
  private int holdStart;
  private int fadeTimer;

  /**
   * Map markers placed by U and D, at most two at a time; spawnReversed selects the marker's other
   * animation.
   */
  private int[] spawnX = new int[2];
  private int[] spawnY = new int[2];
  private boolean[] spawnReversed = new boolean[2];

  /**
   * HUD marks placed by B and T: a button slot, or -1 for the clock.
   */
  private int[] trackSlots = new int[5];

  /**
   * Reused on each frame to build the m:ss clock text.
   */
  private StringBuffer timeBuilder = new StringBuffer();
  private TextBox creditsBox;
  private boolean fastForward;

  /**
   * Levels that open with tutorial panels, one entry per slotLayout row. The -1 entry is the
   * closing row, shown after the last level.
   */
  private static int[] levelIds = new int[]{
      0, 1, 2, 3, 5,
      11, 14, 16, 17, 19,
      21, 22, 23, 25, 26,
      27, 29, -1};

  /**
   * For each tutorial row, the slot kind of each panel. Kinds 0 and 2 draw the button sprite at
   * the right edge and kind 1 at the left edge, and the panel texts follow one another in
   * GameCanvas.tutorialTexts in this order.
   */
  private static int[][] slotLayout = new int[][]{
      {0, 2, 1, 0, 2, 1},
      {0, 1, 2},
      {2, 1, 2},
      {1, 2, 1},
      {0, 2},
      {0},
      {0, 1, 2},
      {2, 1},
      {2, 2, 1},
      {2, 1, 2, 1},
      {1, 2},
      {1, 2},
      {2, 1, 2, 1},
      {2, 1, 2, 1, 2, 2, 2},
      {2},
      {2, 1, 2, 1, 2, 2},
      {2},
      {2, 1, 2, 1, 2, 0, 0, 2, 1}
      };

  /**
   * Levels that show a demo before play. The position of an entry, not its value, picks the demo
   * map and the script.
   */
  private static int[] demoLevels = new int[]{
      0, 1, 3, 5, 9,
      11, 14, 15, 16, 17,
      18, 19, 21, 22, 23,
      25, 26, 27};

  // Demo scripts: F/P wait, C toggles a button, B/T mark HUD spots,
  // U/D place map markers, H clears the markers.
  private static String[] scripts = new String[]{
      "F43-B1-U290,187-P1000-C1-P1000-H-" + "F22-C1-B1-F25-H-" + "F2-B2-U204,262-P2000-C2-P1000-H-",
      "F12-C1-D96,168-P1000-H-F10-C1-F21-C1-D168,240-P1000-H-" + "F10-C1-F27-C1-F7-C1-",
      "F11-C1-F56-C1-F55-B3-U324,252-P1000-C3-P1000-H-F11-C1-F10-C1-",
      "",
      "F16-C1-F10-U168,240-P1000-H-F3-T-P1000-H-C1-",
      "F8-B1-U108,180-D156,252-P1000-C1-P1000-H-F53-C1-",
      "F10-C1-F24-C1-F33-B4-U204,252-P1000-C4-P1000-H-",
      "",
      "",
      "",
      "",
      "F16-C1-F10-U168,240-P1000-H-F3-T-P1000-H-C1-",
      "",
      "F16-B5-U204,252-P1000-C50-P1000-H-F60-B5-U372,252-F10-C5-F10-H-",
      "",
      "",
      "F16-D168,192-B1-B2-B3-B4-B5-P1000-H-B1-B2-B3-B4-B5-F10-P1000-H-",
      ""};

  /**
   * The repeating tune last asked for, or -1; setSoundState and restoreSound read it.
   */
  private static int lastSound = -1;

  /**
   * Creates the HUD and score sprites, which live until dispose; the level itself arrives later
   * through the loading states.
   */
  public GameScreen(GameCanvas display) {
    this.display = display;

    edgeArrow = new Sprite(0x16, '\0');
    moveIcon = new Sprite(4, '\0');
    moveIcon.setAnimation(0);
    clockIcon = new Sprite(15, '\0');
    clockIcon.setAnimation(1);
    bonusIcon = new Sprite(20, '\0');
    state = 0;
  }

  /**
   * True while a map is shown for the previews, play, demo play or the demo's end.
   */
  public final boolean isActive() {
    return state == 3 || state == 4 || state == 1 || state == 2 || state == 8;
  }

  /**
   * Repaints only when the value changes, so repeated calls with the same value cost nothing.
   */
  private void setProgress(int value) {
    if (value != progress) {
      progress = value;
      GameCanvas.repaintNow();
    }
  }

  /**
   * Each record is 8 bytes: kind, sub, x and y as shorts, flag, param. Kind 0 is the player, kinds
   * 1 and 8 to 21 are triggers, 4 to 7 are platforms, and 2 and 3 are actors whose button slot
   * comes from sub. Records of any other kind are read and dropped.
   */
  public final void loadLevel(DataInputStream stream) throws IOException {
    // The count is a single unsigned byte, so a level holds at most 255 records.
    int count = stream.readUnsignedByte();
    Vector actorList = new Vector();
    Vector triggerList = new Vector();
    int platformCount = 0;
    int typeOneCount = 0;

    // Index 0 always holds the level's ground, an actor of type -1.
    actorList.addElement(new Actor(-1, -1));

    for (int i = 0; i < count; i++) {
      byte kind = stream.readByte();
      byte sub = stream.readByte();
      short x = stream.readShort();
      short y = stream.readShort();
      byte flag = stream.readByte();
      byte param = stream.readByte();

      if (kind == 0) {
        player = new Player();
        player.init(x, y, flag == 4);
      } else if (kind == 1 || (kind >= 8 && kind <= 21)) {
        // Kind 11 always gets param 2 whatever the record holds. bonusCount is not cleared here;
        // the loading tick zeroes it before the map is built.
        if (kind == 11) {
          param = 2;
        } else if (kind == 20) {
          bonusCount++;
        }
        triggerList.addElement(new Trigger(kind, x, y, flag, param));
      } else if (kind == 4 || kind == 5 || kind == 6 || kind == 7) {
        Actor actor = new Actor(4, param);
        actor.setPosition(x, y);

        // Kinds 4 and 6 pick a range from six pairs by param, and kinds 5 and 7 from three pairs
        // and are marked limited. Kinds 6 and 7 are the inverted forms, and startOn comes from
        // flag 4 in the first group and flag 2 in the second. Example: kind 6 with param 3 gets
        // range (3, 4), inverted. param must fit the table size.
        if (kind == 4 || kind == 6) {
          actor.startOn = flag == 4;
          actor.inverted = kind == 6;
          int[] xs = new int[]{2, 2, 2, 3, 3, 4};
          int[] ys = new int[]{3, 4, 5, 4, 5, 5};
          actor.setRange(xs[param], ys[param]);
        } else {
          actor.limited = true;
          actor.startOn = flag == 2;
          actor.inverted = kind == 7;
          int[] xs = new int[]{2, 2, 3};
          int[] ys = new int[]{3, 4, 4};
          actor.setRange(xs[param], ys[param]);
        }

        actorList.addElement(actor);
        // Every platform uses button slot 4, so one platform is enough to make that button usable.
        buttonAvailable[4] = true;
        platformCount++;
      } else if (kind == 2 || kind == 3) {
        // sub gives the actor type and button slot: 0 maps to 3, 1 to 0, 2 to 2 and 3 to 1. sub
        // must be 0 to 3 so that dir is a valid slot. Type 1 actors are counted so that
        // Actor.movers can be sized.
        int dir = -1;
        switch (sub) {
          case 0: dir = 3; break;
          case 1: dir = 0; break;
          case 2: dir = 2; break;
          case 3: dir = 1; typeOneCount++; break;
        }
        Actor actor = new Actor(dir, param);
        actor.inverted = kind == 3;
        actor.setPosition(x, y);
        actorList.addElement(actor);
        buttonAvailable[dir] = true;
      }
    }

    // copyInto keeps the Vector order, so actors[0] stays the ground.
    actors = new Actor[actorList.size()];
    actorList.copyInto(actors);
    triggers = new Trigger[triggerList.size()];
    triggerList.copyInto(triggers);
    // The static lists are sized from the counts above and filled from the end of actors
    // backwards, so they hold movers and platforms in reverse record order.
    Actor.movers = new Actor[typeOneCount];
    Actor.platforms = new Actor[platformCount];

    int typeOneIndex = 0;
    int typeFourIndex = 0;
    for (int i = actors.length - 1; i >= 0; i--) {
      int type = actors[i].getType();
      if (type == 1) Actor.movers[typeOneIndex++] = actors[i];
      else if (type == 4) Actor.platforms[typeFourIndex++] = actors[i];
    }
  }

  /**
   * Clears the per-run timers, flags and demo state, but leaves the map, actors, triggers and
   * bonusCount alone; both the loading tick and beginRun call it.
   */
  private void resetState() {
    Effects.clear();
    paused = false;
    routeIndex = 0;
    routeStarted = false;
    frameCount = 0;
    elapsedTicks = 0;
    freezeTimer = 0;
    speedTimer = 0;
    Actor.timeStopped = false;
    Actor.frozen = false;
    FreezeOverlay.setEnabled(false);
    teleportEntrance = null;
    teleportExit = null;
    slowTimer = 0;
    boostTimer = 0;
    jumpTimer = 0;
    shieldTimer = 0;
    magnetTimer = 0;
    timeTimer = 0;
    spinTimer = 0;
    reverseTimer = 0;
    pauseTicks = 0;
    delayTicks = 0;
    scriptPos = 0;
    bonusesTaken = 0;
    spawnCount = 0;
    trackCount = 0;
    levelComplete = false;
  }

  /**
   * Places the background for the level camera position. Within a half-screen margin of the start
   * it follows one to one. Between the margins it moves by scale / 1024 of the level movement,
   * where scale is the ratio of the two maps' inner widths, capped at 0x2AA. Near the far end it
   * follows one to one again, offset from the scaled end. Example: level width 1000, background
   * 500, margin 120 give scale = 260 * 1024 / 760 = 350.
   */
  private void scrollBackground() {
    long scaleX;
    long scaleY;

    int targetX = viewport.clampScrollX(viewport.scrollX);
    int margin = TileMap.halfWidth;

    // When the level is no wider than two margins, scale stays 1024 and the division by a zero or
    // negative width is never made.
    if (viewport.getWidth() - (margin << 1) <= 0) {
      scaleX = 1024L;
    } else {
      scaleX = ((long)(backgroundView.getWidth() - (margin * 2)) << 10)
          / (viewport.getWidth() - (margin * 2));
      if (scaleX > 0x2AAL) scaleX = 0x2AAL;
    }

    if (targetX >= margin) {
      if (targetX >= viewport.getWidth() - margin)
        targetX = Vec2.toInt((viewport.getWidth() - (margin << 1)) * scaleX) + (margin << 1) - (viewport.getWidth() - targetX);
      else
        targetX = Vec2.toInt((targetX - margin) * scaleX) + margin;
    }

    int targetY = viewport.clampScrollY(viewport.scrollY);
    int marginY = TileMap.halfHeight;

    if (viewport.getHeight() - (marginY << 1) <= 0) {
      scaleY = 1024L;
    } else {
      scaleY = ((long)(backgroundView.getHeight() - (marginY * 2)) << 10)
          / (viewport.getHeight() - (marginY * 2));
      if (scaleY > 0x2AAL) scaleY = 0x2AAL;
    }

    if (targetY >= marginY) {
      if (targetY >= viewport.getHeight() - marginY)
        targetY = Vec2.toInt((viewport.getHeight() - (marginY << 1)) * scaleY) + (marginY << 1) - (viewport.getHeight() - targetY);
      else
        targetY = Vec2.toInt((targetY - marginY) * scaleY) + marginY;
    }

    backgroundView.scrollTo(targetX, targetY);
    backgroundView.refresh(true);
  }

  /**
   * Sets state 14, which no tick branch matches, and drops the shared tile cache together with the
   * per-level resources.
   */
  public final void dispose() {
    state = 0xE;
    edgeArrow.release();
    moveIcon.release();
    clockIcon.release();
    bonusIcon.release();
    TileMap.tileCache = null;
    releaseResources();
  }

  /**
   * Frees what a level load creates, each part behind a null check, so it can also run before any
   * level was loaded; System.gc asks the VM to reclaim the memory before the next load.
   */
  private void releaseResources() {
    Actor.movers = null;
    Actor.platforms = null;

    for (int i = 0; i < buttonSprites.length; i++) {
      if (buttonSprites[i] != null) {
        buttonSprites[i].release();
        buttonSprites[i] = null;
      }
    }

    if (viewport != null) {
      TileMap.release();
      TileMap.release();
      viewport = null;
      backgroundView = null;
    }

    if (player != null) {
      player.release();
      player = null;
      actors = null;
    }

    if (triggers != null) {
      for (int i = 0; i < triggers.length; i++) {
        triggers[i].sprite.release();
      }
      triggers = null;
    }

    SpriteCache.clear();
    FreezeOverlay.release();
    Effects.clear();
    System.gc();
  }

  /**
   * Stores the choice in the statics; the next tick, in state 0, picks the tutorial, demo or
   * loading for it.
   */
  public final void setLevel(int level, boolean quick) {
    levelIndex = level;
    quickMode = quick;
    state = 0;
  }

  /**
   * Restarts a run on the loaded map without reloading it: buttons on, timers cleared, triggers
   * and actors reset, the checkpoint back at the first route trigger, and a new player settled on
   * the ground with the camera on it.
   */
  public final void beginRun() {
    for (int i = 0; i < buttonEnabled.length; i++) {
      buttonPressed[i] = false;
      buttonEnabled[i] = true;
    }

    resetState();

    // Every kind-11 trigger is set to animation 2 first, so only the route's first trigger, picked
    // below, shows animation 1.
    for (int i = 0; i < triggers.length; i++) {
      triggers[i].reset();
      if (triggers[i].getKind() == 11) {
        triggers[i].sprite.setAnimation(2);
      }
    }

    // Only the first Trigger in route is wanted, hence the break; currentIndex stays -1 when the
    // route holds none.
    currentIndex = -1;
    for (int i = 0; i < route.length; i++) {
      if (route[i] instanceof Trigger) {
        Trigger trigger = (Trigger) route[i];
        if (currentIndex == -1) {
          currentIndex = i;
        }
        if (trigger.getKind() == 11) {
          trigger.sprite.setAnimation(1);
        }
        break;
      }
    }

    for (int i = 0; i < actors.length; i++) {
      int type = actors[i].getType();
      if (type == 1) {
        actors[i].resetPath();
      } else if (type == 4) {
        actors[i].resetPlatform();
      }
    }

    if (player != null) {
      player.release();
    }
    player = new Player();
    player.reset();
    player.spawn();

    viewport.scrollTo(player.getCenter().getX(), player.getCenter().getY());
    viewport.refresh(false);
    scrollBackground();
    backgroundView.invalidate();

    // Steps the player with tick 0 until it reports landed, so the run starts with it standing;
    // this relies on the update setting landed at some point.
    while (!player.landed) {
      player.update(0, actors, buttonEnabled);
    }
    player.animate(0);

    clearInput();
    // Called from state 7, this takes the else branch: the start prompt with the level's own time
    // limit, and hintShown cleared so the preview can be replayed once more.
    if (state == 4 || state == 2) {
      state = 2;
      timeLeft = 60;
    } else {
      hintShown = false;
      state = 15;
      timeLeft = LevelData.TIME_LIMITS[levelIndex];
    }

    lastSound = -1;
    // Picks tune 1 or 2 by the sign of a random 32-bit value. lastSound was cleared just before,
    // so the equality check in setSoundState cannot skip it.
    setSoundState(GameCanvas.randomBits(32) < 0 ? 1 : 2, -1);
    pendingState = -1;
  }

  /**
   * Builds the text box for the current tutorial panel, sized to its text and placed so that it
   * clears the button sprite that render draws.
   */
  private TextBox buildMenuList() {
    int wideFlag = GameCanvas.screenWidth > GameCanvas.screenHeight ? 1 : 0;
    // The text index adds up the panel counts of all earlier rows. Example: worldIndex 2 and
    // slotIndex 1 give 6 + 3 + 1 = 10.
    int index = slotIndex;
    for (int i = 0; i < worldIndex; i++) {
      index += slotLayout[i].length;
    }

    int leftMargin;
    int rightMargin;
    int centerWidth;
    // On a landscape screen the box leaves room on the side where render draws the button: kinds 0
    // and 2 draw it at the right, so the right margin becomes 160; kind 1 draws it at the left, so
    // the left margin becomes 140.
    if (wideFlag != 0) {
      int slotKind = slotLayout[worldIndex][slotIndex];
      int flag = (slotKind == 0 || slotKind == 2) ? 1 : 0;
      leftMargin = flag != 0 ? 16 : 140;
      rightMargin = flag != 0 ? 160 : 16;
    } else {
      leftMargin = 16;
      rightMargin = 16;
    }
    centerWidth = GameCanvas.screenWidth - leftMargin - rightMargin - 24;

    // offset is the most text height shown, 8 lines of font 2 in landscape or 5 in portrait, and
    // is adjusted below for the screen height.
    int offset = (wideFlag != 0 ? 8 : 5) * TextRenderer.lineHeight(2);

    String[] lines = TextRenderer.wrap(GameCanvas.tutorialTexts[index], centerWidth - 1, 2);
    TextBox menu = new TextBox(leftMargin + 12, 0, rightMargin + 12, 190, -1);

    // In portrait the height difference from 320 is added to the visible height. Beyond 20 extra
    // pixels, 20 go to the bottom margin instead, and below 320, 20 are given back. Example:
    // height 400 gives shift 80, so the margin grows by 20 and offset by 60; height 300 gives -20
    // + 20 = 0.
    if (wideFlag == 0) {
      int shift = GameCanvas.screenHeight - 320;
      if (shift > 20) {
        shift -= 20;
        menu.bottomMargin += 20;
      } else if (shift < 0) {
        shift += 20;
      }
      offset += shift;
    } else if (wideFlag != 0 && GameCanvas.screenHeight < 240) {
      offset += GameCanvas.screenHeight - 240;
    }

    for (int li = 0; li < lines.length; li++) {
      menu.addLine((byte) 1, lines[li]);
    }

    menu.font = 2;
    menu.wrap = false;
    menu.layout();
    // The box is never taller than its content. In landscape it is centred in the area above the
    // 46-pixel bar; in portrait it rests on its bottom margin.
    int min = Math.min(offset, menu.contentHeight);

    if (wideFlag != 0) {
      menu.y = (GameCanvas.screenHeight - 46 - min) / 2;
      menu.bottomMargin = GameCanvas.screenHeight - (menu.y + min);
    } else {
      menu.y = GameCanvas.screenHeight - menu.bottomMargin - min;
    }

    return menu;
  }

  /**
   * Builds the credits box fitted to its content, with its scroll offset starting 10 pixels past
   * its own height; state 13 lowers the offset until it falls below minus the content height.
   */
  private static TextBox createCreditsBox() {
    TextBox help = new TextBox(28, 28, 28, 72, -1);
    help.addLines((byte) 2, TextRenderer.wrap(GameCanvas.creditsText, help.getWidth(), 2));
    help.font = 2;
    help.wrap = false;
    help.layout();
    help.fitHeight();
    help.scrolling = true;
    help.scrollOffset = help.getHeight() + 10;
    return help;
  }

  /**
   * Finds the tutorial row for levelIndex, or the -1 row when last is set. On a match it builds
   * the first panel, frees the previous level, creates the button sprites the row uses and enters
   * state 5, or 6 for the closing row. Returns false when the level has no tutorial.
   */
  private boolean selectLevel(boolean last) {
    int target = last ? -1 : levelIndex;
    for (int i = 0; i < levelIds.length; i++) {
      if (levelIds[i] == target) {
        worldIndex = i;
        slotIndex = 0;
        menuList = buildMenuList();
        // releaseResources also frees buttonSprites, so the loop below recreates the sprites after
        // it.
        releaseResources();
        for (int j = 0; j < slotLayout[worldIndex].length; j++) {
          int sprite = slotLayout[worldIndex][j];
          if (buttonSprites[sprite] == null) {
            buttonSprites[sprite] = new Sprite(sprite + 5, '\0');
            buttonSprites[sprite].setAnimation(0);
          }
        }
        SpriteCache.clear();
        // Painting is switched off around the state change, except on the first call from state 0,
        // so render does not run while the state is half set.
        if (state != 0) {
          GameCanvas.setPaintEnabled(false);
        }
        state = last ? 6 : 5;
        GameCanvas.setPaintEnabled(true);
        return true;
      }
    }
    return false;
  }

  /**
   * demoIndex picks both the demo map and its script.
   */
  private boolean selectDemo() {
    // Enters state 10 only when levelIndex appears in demoLevels; the demo map is loaded on the
    // next tick.
    for (int i = 0; i < demoLevels.length; i++) {
      if (demoLevels[i] == levelIndex) {
        demoIndex = i;
        if (state != 0) {
          GameCanvas.setPaintEnabled(false);
        }
        progress = 0;
        state = 10;
        GameCanvas.setPaintEnabled(true);
        return true;
      }
    }
    return false;
  }

  /**
   * Enters state 11, whose next tick loads levelIndex for normal play.
   */
  private void startLoading() {
    if (state != 0) {
      GameCanvas.setPaintEnabled(false);
    }
    progress = 0;
    state = 11;
    GameCanvas.setPaintEnabled(true);
  }

  /**
   * Rebuilds the on-screen text boxes after a screen-size change; the credits keep their scroll
   * position.
   */
  public final void refreshLayout() {
    if (state == 5 || state == 6) {
      menuList = buildMenuList();
    } else if (state == 13) {
      int creditsY = creditsBox.scrollOffset;
      creditsBox = createCreditsBox();
      creditsBox.scrollOffset = creditsY;
    }
  }

  /**
   * Advances the current state by one tick; the game clock counts 18 ticks per second. Each branch
   * returns, except state 15, which falls through into the checks below without matching any of
   * them.
   */
  public final void tick() {
    // A screen-size change resets the map view to the screen minus the 46-pixel bar. In states 1
    // to 4, 7 and 8 the background is also marked for a full redraw.
    if (TileMap.viewWidth != GameCanvas.screenWidth || TileMap.viewHeight != GameCanvas.screenHeight - 46) {
      int viewW = GameCanvas.screenWidth;
      int viewH = GameCanvas.screenHeight - 46;
      int copyW = viewW;
      TileMap.viewWidth = viewW;
      TileMap.viewHeight = viewH;
      TileMap.halfWidth = copyW >> 1;
      TileMap.halfHeight = viewH >> 1;
      if (state != 1 && state != 2 && state != 3 && state != 4 && state != 7 && state != 8) {
      } else {
        backgroundView.invalidate();
      }
    }

    // Outside quick mode the tutorial comes first, then the demo, then loading; quick mode goes
    // straight to loading.
    if (state == 0) {
      if (!quickMode) {
        if (selectLevel(false)) return;
        if (selectDemo()) return;
      }
      startLoading();
      return;
    }

    // Tutorial panels: the back value skips to the end, action moves one panel on, and after the
    // last panel the closing row goes to state 12 while the others go to the demo or loading.
    if (state == 5 || state == 6) {
      if (menuPressed) {
        menuPressed = false;
        if (state == 6) {
          GameCanvas.setPaintEnabled(false);
          state = 12;
          GameCanvas.setPaintEnabled(true);
        } else {
          if (selectDemo()) return;
          startLoading();
        }
      } else if (fireHeld) {
        fireHeld = false;
        int slotCount = slotLayout[worldIndex].length;
        if (slotIndex + 1 < slotCount) {
          slotIndex++;
          menuList = buildMenuList();
        } else if (state == 6) {
          GameCanvas.setPaintEnabled(false);
          state = 12;
          GameCanvas.setPaintEnabled(true);
        } else {
          if (selectDemo()) return;
          startLoading();
        }
      } else {
        display.updateBackground();
        menuList.update();
      }
      return;
    }

    // State 10 builds the demo map for demoIndex and state 11 the level map for levelIndex, and
    // both then link the same data.
    if (state == 11 || state == 10) {
      try {
        setProgress(0);
        releaseResources();
        setProgress(10);
        int side = 320;
        TileMap.setViewSize(GameCanvas.screenWidth, GameCanvas.screenHeight - 46, side, side - 46);
        setProgress(20);
        resetState();
        bonusCount = 0;
        // Buttons start enabled and unavailable; loadLevel marks the slots its actors use.
        for (int i = 0; i < buttonEnabled.length; i++) {
          buttonPressed[i] = false;
          buttonEnabled[i] = true;
          buttonAvailable[i] = false;
        }

        if (state == 10) {
          // Demo maps follow the LEVEL_COUNT level maps, one per demoLevels entry.
          viewport = new TileMap(this, LevelData.LEVEL_COUNT + demoIndex, false, true);
        } else {
          viewport = new TileMap(this, levelIndex, false, true);
        }
        setProgress(30);
        // The background is one of three maps placed after the LEVEL_COUNT level maps and the 18
        // demo maps, picked by GameCanvas.random(3).
        backgroundView = new TileMap(this, LevelData.LEVEL_COUNT + 18 + GameCanvas.random(3), true, false);
        setProgress(40);

        // The steps from here need actors, player, triggers and PathNode.nodes to be filled once
        // the level map has been built.
        PathNode[] slots = PathNode.nodes;

        // Each type-1 actor on a path node gets the two nodes linked to that node as the ends of
        // its path, so such a node needs at least two links.
        for (int i = 0; i < actors.length; i++) {
          if (actors[i].getType() == 1) {
            Vec2 anchor = actors[i].getAnchor();
            int px = anchor.getX();
            int py = anchor.getY();
            for (int j = 0; j < slots.length; j++) {
              if (slots[j].x == px && slots[j].y == py) {
                byte[] next = slots[j].links;
                actors[i].setPath(slots[next[0]].x, slots[next[0]].y,
                    slots[next[1]].x, slots[next[1]].y);
                break;
              }
            }
          }
        }

        // The route starts at the node under the player's anchor. The first loop counts nodes up
        // to the first node with a single link. The second walks the same way, storing each node
        // after the start as the kind 1 or 11 trigger on it, or else as its point. Example: A
        // links B, B links A and C, C links only B gives a count of 2 and a route of [B, C].
        Vec2 playerAnchor = player.getAnchor();
        int playerPx = playerAnchor.getX();
        int playerPy = playerAnchor.getY();
        int waypointCount = 0;
        int last = -1;
        for (int i = 0; i < slots.length; i++) {
          if (slots[i].x == playerPx && slots[i].y == playerPy) {
            // Count nodes along the path until a node with a single link ends it.
            int walk = i;
            int prev = -1;
            while (prev == -1 || slots[walk].links.length > 1) {
              waypointCount++;
              int next = slots[walk].links[0];
              // The neighbour just left is skipped, so the walk keeps going away from the previous
              // node.
              if (next == prev) next = slots[walk].links[1];
              prev = walk;
              walk = next;
            }
            route = new Object[waypointCount];
            int cur = i;
            last = -1;
            currentIndex = -1;
            for (int step = 0; step < waypointCount; step++) {
              int nextStep = slots[cur].links[0];
              if (nextStep == last) nextStep = slots[cur].links[1];
              last = cur;
              cur = nextStep;
              short sx = slots[cur].x;
              short sy = slots[cur].y;
              for (int t = 0; t < triggers.length; t++) {
                if (triggers[t].getKind() == 1 || triggers[t].getKind() == 11) {
                  int tCheckX = triggers[t].getX();
                  int tCheckY = triggers[t].getY();
                  if (tCheckX == sx && tCheckY == sy) {
                    route[step] = triggers[t];
                    break;
                  }
                }
              }
              // The first trigger found becomes the current checkpoint, and a kind-11 one is shown
              // with animation 1.
              if (route[step] == null) {
                route[step] = new Vec2(sx, sy);
              } else if (currentIndex == -1) {
                currentIndex = step;
                Trigger lead = (Trigger) route[step];
                if (lead.getKind() == 11) {
                  lead.sprite.setAnimation(1);
                }
              }
            }
            break;
          }
        }

        // Link each teleporter entrance to the exit at its neighbouring node.
        for (int i = 0; i < triggers.length; i++) {
          // An entrance is a kind-8 trigger with animation 2 and an exit is one with animation 1;
          // the exit must sit on the node named by the first link of the entrance's node.
          if (triggers[i].getKind() == 8 && triggers[i].sprite.animation == 2) {
            int tx = triggers[i].getX();
            int ty = triggers[i].getY();
            for (int j = 0; j < slots.length; j++) {
              if (slots[j].x == tx && slots[j].y == ty) {
                PathNode linked = slots[slots[j].links[0]];
                for (int n = 0; n < triggers.length; n++) {
                  if (triggers[n].getKind() == 8 && triggers[n].sprite.animation == 1
                      && triggers[n].getX() == linked.x
                      && triggers[n].getY() == linked.y) {
                    triggers[i].linked = triggers[n];
                    break;
                  }
                }
                break;
              }
            }
          }
        }
        setProgress(50);

        WorldBounds.setup(0, viewport.getWidth(), viewport.getHeight());

        // The camera goes to the player and the background follows it, then the background is
        // marked for a full redraw.
        viewport.scrollTo(player.getCenter().getX(), player.getCenter().getY());
        viewport.refresh(false);
        scrollBackground();
        backgroundView.invalidate();
        setProgress(60);
        SpriteCache.clear();
        setProgress(80);
        FreezeOverlay.release();
        setProgress(90);

        // Trigger sprites load after the caches are cleared, then the player is reset and settled
        // on the ground as in beginRun.
        for (int i = 0; i < triggers.length; i++) {
          triggers[i].load();
        }
        player.reset();
        while (!player.landed) {
          player.update(0, actors, buttonEnabled);
        }
        player.animate(0);
        setProgress(100);
      } catch (Exception e) {
      }
      // The state changes with painting off: a demo goes to the state-2 preview with 60 seconds,
      // and a level goes to the state-1 preview with its own limit.
      clearInput();
      GameCanvas.setPaintEnabled(false);
      lastSound = -1;
      setSoundState(GameCanvas.randomBits(32) < 0 ? 1 : 2, -1);
      pendingState = -1;
      if (state == 10) {
        state = 2;
        timeLeft = 60;
      } else {
        state = 1;
        timeLeft = LevelData.TIME_LIMITS[levelIndex];
      }
      GameCanvas.setPaintEnabled(true);
      return;
    }

    // Start prompt: the world animates with the player idle. Action starts play, and back replays
    // the preview once.
    if (state == 15) {
      updateWorld();
      player.animate(0);
      if (actionPressed) {
        clearInput();
        state = 3;
        return;
      } else if (backPressed) {
        clearInput();
        if (!hintShown) {
          pendingState = -1;
          hintShown = true;
          state = 1;
        }
        return;
      }
    }

    // Play in state 3 and scripted demo play in state 4.
    if (state == 3 || state == 4) {
      updateWorld();
      // A retry or skip request ends a normal run on the same path as a finished route.
      if (state == 3 && (retryRequested || skipRequested)) {
        subState = 0;
        state = 7;
        retryRequested = false;
      }

      // Spin and reverse move frameCount, and with it timeLeft, by up to 18 frames a tick, or half
      // that in the demo. Example: 360 is spent over 20 ticks in play and moves the clock by 360
      // frames, 20 seconds, back for spin and forward for reverse.
      if (spinTimer != 0) {
        int min = Math.min(spinTimer, 18);
        if (state == 4 && min > 1) min /= 2;
        frameCount -= min;
        spinTimer -= min;
      }
      if (reverseTimer != 0) {
        int min = Math.min(reverseTimer, 18);
        if (state == 4 && min > 1) min /= 2;
        frameCount += min;
        reverseTimer -= min;
      }

      // The clock advances unless paused. In the demo a P wait holds the clock while timeLeft is
      // recomputed; otherwise the F wait counts down.
      boolean advance = true;
      if (state == 4) {
        if (pauseTicks > 0) {
          pauseTicks--;
          timeLeft = 60 - frameCount / 18;
          advance = false;
        } else {
          delayTicks--;
        }
      } else if (paused) {
        advance = false;
      }

      // timeLeft is kept at 0 or above for display; the timeout check further down compares
      // frameCount with the limit directly.
      if (advance) {
        frameCount++;
        elapsedTicks++;
        // The game runs at 18 ticks per second.
        if (state == 3) {
          timeLeft = LevelData.TIME_LIMITS[levelIndex] - frameCount / 18;
        } else {
          timeLeft = 60 - frameCount / 18;
        }
        if (timeLeft < 0) timeLeft = 0;
        if (paused) {
          if (freezeTimer != 0) freezeTimer++;
          if (speedTimer != 0) speedTimer++;
          if (slowTimer != 0) slowTimer++;
          if (jumpTimer != 0) jumpTimer++;
          if (magnetTimer != 0) magnetTimer++;
          if (shieldTimer != 0) shieldTimer++;
          if (boostTimer != 0) boostTimer++;
          if (timeTimer != 0) timeTimer++;
        } else {
          // A deadline has passed once elapsedTicks is beyond it; the effect is then switched off
          // and its timer set back to 0, the value for inactive.
          if (freezeTimer != 0 && elapsedTicks > freezeTimer) {
            Actor.frozen = false; FreezeOverlay.setEnabled(false); freezeTimer = 0;
          }
          if (speedTimer != 0 && elapsedTicks > speedTimer) {
            player.speedUp = false; speedTimer = 0;
          }
          if (slowTimer != 0 && elapsedTicks > slowTimer) slowTimer = 0;
          if (jumpTimer != 0 && elapsedTicks > jumpTimer) {
            player.jumping = false; jumpTimer = 0;
          }
          if (magnetTimer != 0 && elapsedTicks > magnetTimer) {
            player.magnetic = false; magnetTimer = 0;
          }
          if (shieldTimer != 0 && elapsedTicks > shieldTimer) {
            player.shielded = false; shieldTimer = 0;
          }
          if (boostTimer != 0 && elapsedTicks > boostTimer) {
            player.boosted = false; boostTimer = 0;
          }
          if (timeTimer != 0 && elapsedTicks > timeTimer) {
            Actor.timeStopped = false; timeTimer = 0;
          }
        }
      }

      // When no wait is running, ops run until a P or F sets a new wait or the script ends. A
      // number is read up to the first non-digit, which is consumed, and the other ops consume one
      // character after them. F counts ticks and P milliseconds, so P1000 is 1000 * 18 / 1000 = 18
      // ticks. A character that matches no op is skipped.
      if (state == 4) {
        String script = scripts[demoIndex];
        if (pauseTicks <= 0 && delayTicks <= 0 && scriptPos < script.length()) {
          boolean done = false;
          while (!done) {
            char op = script.charAt(scriptPos++);
            if (op == 'P' || op == 'F') {
              int num = 0;
              char digit = script.charAt(scriptPos++);
              while (digit >= '0' && digit <= '9') {
                num = num * 10 + (digit - '0');
                digit = script.charAt(scriptPos++);
              }
              if (op == 'P') pauseTicks = num * 18 / 1000;
              else delayTicks = num;
              done = true;
            } else if (op == 'H') {
              spawnCount = 0;
              trackCount = 0;
              script.charAt(scriptPos++);
            } else if (op == 'C') {
              // C queues a toggle of button slot digit minus 1, which the button loop below takes
              // just like a key press.
              int arg = script.charAt(scriptPos++) - '1';
              buttonPressed[arg] = true;
              script.charAt(scriptPos++);
            } else if (op == 'B') {
              int arg = script.charAt(scriptPos++) - '1';
              trackSlots[trackCount++] = arg;
              script.charAt(scriptPos++);
            } else if (op == 'T') {
              trackSlots[trackCount++] = -1;
              script.charAt(scriptPos++);
            } else if (op == 'U' || op == 'D') {
              int num = 0;
              char digit = script.charAt(scriptPos++);
              while (digit >= '0' && digit <= '9') {
                num = num * 10 + (digit - '0');
                digit = script.charAt(scriptPos++);
              }
              int num2 = 0;
              digit = script.charAt(scriptPos++);
              while (digit >= '0' && digit <= '9') {
                num2 = num2 * 10 + (digit - '0');
                digit = script.charAt(scriptPos++);
              }
              // A script may place at most two U or D markers between H ops and at most five B or
              // T marks, the sizes of the arrays.
              spawnX[spawnCount] = num;
              spawnY[spawnCount] = num2;
              spawnReversed[spawnCount] = (op == 'D');
              spawnCount++;
            }
            if (scriptPos >= script.length()) done = true;
          }
        }
      }

      // Queued presses toggle only the buttons this level uses, and the toggle sound plays once
      // however many buttons changed.
      boolean toggled = false;
      for (int i = 0; i < buttonEnabled.length; i++) {
        if (buttonPressed[i] && buttonAvailable[i]) {
          buttonPressed[i] = false;
          buttonEnabled[i] = !buttonEnabled[i];
          toggled = true;
        }
      }
      if (toggled) {
        setSoundState(7, 1);
      }

      // Pause works only in normal play, and never on level 0.
      if (pauseKeyPressed && state == 3 && levelIndex != 0) {
        pauseKeyPressed = false;
        paused = !paused;
      }

      // The teleport sequence replaces the normal update while it runs. The first tick halts the
      // player and starts animation 7. Then the player moves toward the entrance centre 4 pixels
      // per axis each tick, with the camera following. On arrival the exit comes from the
      // entrance's link, control is taken away, and the camera glides toward the exit at speed 24.
      if (teleportEntrance != null) {
        if (teleportExit == null) {
          player.halt();
          if (player.sprite.animation != 7) {
            player.sprite.setAnimation(7);
            return;
          }
          int targetX = teleportEntrance.getX();
          int targetY = teleportEntrance.getY() - teleportEntrance.height / 2;
          int playerX = player.getOrigin().getX();
          int playerY = player.getOrigin().getY();
          if ((targetX == playerX && targetY == playerY) || paused) {
            if (!paused) {
              teleportExit = teleportEntrance.linked;
              player.controllable = false;
              cursor.set(viewport.scrollX, viewport.scrollY);
              cursorTarget.copy(cursor);
              grabOrigin = new Vec2(teleportExit.getX(), teleportExit.getY() - teleportExit.height / 2);
              grabCursor = new Vec2(grabOrigin);
              setSoundState(9, 1);
            }
          } else {
            // Each axis moves by 4 and snaps to the target when it would pass it. Example: x from
            // 10 toward 3 goes to 6, then to 3.
            if (targetX < playerX) {
              playerX -= 4;
              if (targetX >= playerX) playerX = targetX;
            } else if (targetX > playerX) {
              playerX += 4;
              if (targetX < playerX) playerX = targetX;
            }
            if (targetY < playerY) {
              playerY -= 4;
              if (targetY >= playerY) playerY = targetY;
            } else if (targetY > playerY) {
              playerY += 4;
              if (targetY < playerY) playerY = targetY;
            }
            player.setPosition(playerX, playerY);
            moveCursorTo(player.getCenter().getX(), player.getCenter().getY());
          }
          return;
        }
        // When the camera reaches the exit, the player is put there. The exit animation is
        // restarted at 0 once, and control comes back when it reaches frame 8.
        movePoint.set(viewport.clampScrollX(grabCursor.getX()), viewport.clampScrollY(grabCursor.getY()));

        if (cursor.equals(movePoint)) {
          player.setPosition(grabOrigin.getX(), grabOrigin.getY());
          if (teleportExit.sprite.playing) {
            if (teleportExit.sprite.animation != 0) {
              teleportExit.sprite.setAnimation(0);
              return;
            }
            if (teleportExit.sprite.frame == 8) {
              player.controllable = true;
              teleportEntrance = null;
              teleportExit = null;
              return;
            }
          }
        } else if (!paused) {
          stepCursor(cursor, cursorTarget, movePoint, 24);
          moveCursorTo(cursor.getX(), cursor.getY());
        }
        return;
      }

      // pauseTicks holds the player during a demo P wait, while the trigger checks still run.
      if (!paused) {
        if (pauseTicks == 0) {
          player.update(elapsedTicks, actors, buttonEnabled);
        }

        int px = player.getAnchor().getX();
        int py = player.getAnchor().getY();
        player.prepareContacts();
        // Touched active triggers act by their sprite id. A checkpoint only counts when it is
        // route[currentIndex], so checkpoints must be touched in route order.
        for (int t = 0; t < triggers.length; t++) {
          if (triggers[t].active) {
            if (triggers[t].hits(player, px, py)) {
              switch (triggers[t].sprite.id) {
                case 11:
                  // Moves currentIndex past plain points to the next trigger. This relies on the
                  // route ending in a trigger that id 11 does not advance past.
                  if (triggers[t] == route[currentIndex]) {
                    triggers[t].sprite.setAnimation(0);
                    currentIndex++;
                    while (route[currentIndex] instanceof Vec2) {
                      currentIndex++;
                    }
                    Trigger lead = (Trigger) route[currentIndex];
                    if (lead.getKind() == 11) {
                      lead.sprite.setAnimation(1);
                    }
                  }
                  break;
                case 1:
                  // In the demo, touching the current checkpoint moves to state 8 wherever it
                  // lies; in play it counts only when it is the last route entry.
                  if (triggers[t] == route[currentIndex]) {
                    if (state == 4) {
                      state = 8;
                    } else if (currentIndex == route.length - 1) {
                      levelComplete = true;
                    }
                  }
                  break;
                // An entrance starts the teleport sequence on the next tick.
                case 8:
                  if (triggers[t].sprite.animation == 2) {
                    teleportEntrance = triggers[t];
                  }
                  break;
                case 12:
                  triggers[t].active = false;
                  player.speedUp = true;
                  // The deadline is the current time in milliseconds plus the duration, turned
                  // back into ticks. Example: at tick 180 it is (10000 + 8000) * 18 / 1000 = 324,
                  // 144 ticks or 8 seconds later.
                  speedTimer = (elapsedTicks * 1000 / 18 + 8000) * 18 / 1000;
                  break;
                case 13:
                  Actor.timeStopped = true;
                  triggers[t].active = false;
                  timeTimer = (elapsedTicks * 1000 / 18 + 10000) * 18 / 1000;
                  break;
                case 14:
                  triggers[t].active = false;
                  player.boosted = true;
                  boostTimer = (elapsedTicks * 1000 / 18 + 10000) * 18 / 1000;
                  break;
                case 15:
                  triggers[t].active = false;
                  // Spin and reverse are one-off clock shifts, spent above, not deadlines.
                  spinTimer = 360;
                  break;
                case 21:
                  triggers[t].active = false;
                  player.shielded = true;
                  shieldTimer = (elapsedTicks * 1000 / 18 + 10000) * 18 / 1000;
                  break;
                case 16:
                  triggers[t].active = false;
                  player.magnetic = true;
                  magnetTimer = (elapsedTicks * 1000 / 18 + 10000) * 18 / 1000;
                  break;
                case 17:
                  triggers[t].active = false;
                  slowTimer = (elapsedTicks * 1000 / 18 + 10000) * 18 / 1000;
                  break;
                case 18:
                  triggers[t].active = false;
                  player.jumping = true;
                  jumpTimer = (elapsedTicks * 1000 / 18 + 5000) * 18 / 1000;
                  break;
                case 19:
                  triggers[t].active = false;
                  reverseTimer = 360;
                  break;
                case 9:
                  player.touch(triggers[t]);
                  break;
                case 10:
                  // A freeze that is already running is not extended by touching another.
                  if (freezeTimer == 0) {
                    Actor.frozen = true;
                    FreezeOverlay.setEnabled(true);
                    freezeTimer = (elapsedTicks * 1000 / 18 + 8000) * 18 / 1000;
                    setSoundState(8, 1);
                  }
                  break;
                case 20:
                  // The pickup effect uses Effects.effects[0], placed at the trigger centre raised
                  // by half the bonus icon height.
                  Effect fx = Effects.effects[0];
                  fx.setPosition(triggers[t].getCenterX(), triggers[t].getCenterY() - bonusIcon.frameHeight(0, 0) / 2);
                  fx.start();
                  triggers[t].active = false;
                  bonusesTaken++;
                  setSoundState(6, 1);
                  break;
              }
            }
          }
        }

        // Falling below the map or passing the limit fails the run into state 7 with subState 1.
        // Example: a 90-second limit fails once frameCount passes 1620.
        if (player.getFeet().getY() >= viewport.getHeight() || frameCount > LevelData.TIME_LIMITS[levelIndex] * 18) {
          paused = false;
          subState = 1;
          state = 7;
          setSoundState(3, 1);
        }
      }

      // levelComplete only ends the run once player.hasFinished() also reports true.
      if (levelComplete && player.hasFinished()) {
        subState = 0;
        state = 7;
        setSoundState(0xA, 1);
      }

      // The camera follows the player. In the demo the action key drops the marks and loads the
      // real level.
      moveCursorTo(player.getCenter().getX(), player.getCenter().getY());
      if (state == 4) {
        moveIcon.update();
        if (actionPressed) {
          clearInput();
          spawnCount = 0;
          trackCount = 0;
          GameCanvas.setPaintEnabled(false);
          progress = 0;
          state = 11;
          GameCanvas.setPaintEnabled(true);
        }
      }
      return;
    }

    // Route preview. Action in the demo preview loads the level; in the normal preview it sends
    // the camera straight back to the player at speed 24, skipping the wait.
    if (state == 1 || state == 2) {
      updateWorld();
      player.animate(0);

      if (pendingState != -1) {
        hintShown = true;
        state = 15;
        return;
      }

      if (actionPressed) {
        clearInput();
        if (state == 2) {
          GameCanvas.setPaintEnabled(false);
          progress = 0;
          state = 11;
          GameCanvas.setPaintEnabled(true);
          return;
        }
        routeIndex = -2;
        waitTicks = Integer.MAX_VALUE;
        cursorTarget.set(viewport.scrollX, viewport.scrollY);
      }

      // Each waypoint holds the camera for 18 ticks, one second.
      if (waitTicks < 18) {
        waitTicks++;
        return;
      }

      if (!routeStarted) {
        routeStarted = true;
        cursorTarget.x = viewport.clampScrollX(player.getCenter().getX()) << 10;
        cursorTarget.y = viewport.clampScrollY(player.getCenter().getY()) << 10;
        cursor.copy(cursorTarget);
      }

      // The target is the player for a negative routeIndex, else the trigger centre or the point,
      // each clamped to the scrollable range.
      if (routeIndex < 0) {
        movePoint.x = viewport.clampScrollX(player.getCenter().getX()) << 10;
        movePoint.y = viewport.clampScrollY(player.getCenter().getY()) << 10;
      } else if (route[routeIndex] instanceof Trigger) {
        Trigger lead = (Trigger) route[routeIndex];
        movePoint.set(viewport.clampScrollX(lead.getCenterX()), viewport.clampScrollY(lead.getCenterY()));
      } else {
        Vec2 point = (Vec2) route[routeIndex];
        movePoint.set(viewport.clampScrollX(point.getX()), viewport.clampScrollY(point.getY()));
      }

      int stepSize = routeIndex == -2 ? 24 : 10;
      stepCursor(cursor, cursorTarget, movePoint, stepSize);

      // Reaching the player ends the preview: the demo starts play, and a normal level sets
      // pendingState so that the next tick shows the prompt. Otherwise the reached point becomes
      // the start of the next leg, and after the last entry the camera heads back to the player.
      if (cursor.equals(movePoint)) {
        clearInput();
        if (routeIndex < 0) {
          if (state == 2) {
            state = 4;
          } else {
            pendingState = 0;
          }
        } else {
          waitTicks = 0;
          cursorTarget.copy(movePoint);
          routeIndex++;
          if (routeIndex >= route.length) {
            routeIndex = -1;
          }
        }
      }
      moveCursorTo(cursor.getX(), cursor.getY());
      return;
    }

    if (state == 7 || state == 8) {
      updateWorld();

      // After a failure, action restarts on the same map and returns to the start prompt through
      // beginRun, and back opens the main menu.
      if (state == 7 && subState == 1) {
        if (actionPressed) {
          clearInput();
          GameCanvas.setPaintEnabled(false);
          beginRun();
          GameCanvas.setPaintEnabled(true);
        } else if (backPressed) {
          clearInput();
          GameCanvas.setPaintEnabled(false);
          display.showMainMenu();
          GameCanvas.setPaintEnabled(true);
        }
        return;
      }

      // After success, action computes the score, records it and moves to the score screen.
      if (state == 7 && actionPressed) {
        clearInput();
        // A skip is scored as the last level, so no unlock happens and the game is marked
        // finished.
        if (skipRequested) {
          skipRequested = false;
          levelIndex = LevelData.LEVEL_COUNT - 1;
        }
        // Points are 1000 per second left, 1000 per bonus, and 10000 when every bonus is taken.
        // A level without bonuses therefore also gets the 10000. Example: 35 s left with 3 of 3
        // bonuses gives 35000 + 3000 + 10000 = 48000, shown as "48.000".
        int timeMs = timeLeft * 1000;
        int scoreMs = bonusesTaken * 1000;
        int bonusMs = (bonusesTaken == bonusCount) ? 10000 : 0;
        int totalMs = timeMs + scoreMs + bonusMs;
        timeText = formatTime(timeMs);
        scoreText = formatTime(scoreMs);
        bonusTimeText = bonusMs > 0 ? formatTime(10000) : null;
        totalText = formatTime(totalMs);
        boolean newBest = display.recordScore(levelIndex, totalMs);
        if (!quickMode) {
          // Outside quick mode the best shown is GameCanvas.totalScore, which already holds this
          // run once recordScore kept it. Unlocking the next level passes that on and always
          // forces a save.
          int bestMs = GameCanvas.totalScore();
          bestText = formatTime(bestMs);
          if (levelIndex + 1 < LevelData.LEVEL_COUNT) {
            display.unlockLevel(levelIndex + 1, bestMs);
            newBest = true;
          } else {
            display.setGameFinished(false, LevelData.LEVEL_COUNT);
          }
        } else {
          bestText = null;
        }
        // Saves when the record was a new best or a level was unlocked.
        if (newBest) GameCanvas.saveGame(0);
        fadeTimer = 0;
        Effects.clear();
        GameCanvas.setPaintEnabled(false);
        state = 9;
        GameCanvas.setPaintEnabled(true);
        setSoundState(0, -1);
      }

      // The demo's end goes straight to loading the real level.
      if (state == 8) {
        startLoading();
        return;
      }

      // The player plays animation 11 while the success screen waits for action.
      player.animate(11);
      return;
    }

    // The closing text drawn for state 12 stays on screen while this tick sleeps for 7000 ms; then
    // the credits start.
    if (state == 12) {
      GameCanvas.sleep(7000L);
      creditsBox = createCreditsBox();
      fastForward = false;
      holdStart = 0;
      frameCount = 0;
      GameCanvas.setPaintEnabled(false);
      state = 13;
      GameCanvas.setPaintEnabled(true);
      return;
    }

    // Credits: the first tick sleeps 250 ms and sets the reference tick. Once the offset falls
    // below minus the content height, the scroll ends in the main menu.
    if (state == 13) {
      frameCount++;
      if (holdStart == 0) {
        GameCanvas.sleep(250L);
        holdStart = frameCount;
        return;
      }
      // held is the milliseconds since the last scroll step, capped at 2000 and tripled while
      // fast-forwarding; drop is 32 pixels per second of it, rounded. Example: one tick is 55 ms,
      // giving (1760 + 500) / 1000 = 2 pixels; fast-forward gives 165 ms and 5 pixels.
      long held = (frameCount - holdStart) * 1000L / 18L;
      held = Math.min(held, 2000L);
      if (fastForward) held *= 3L;
      int drop = (int)((32L * held + 500L) / 1000L);
      if (drop > 0) {
        holdStart = frameCount;
        creditsBox.scrollOffset -= drop;
        if (creditsBox.scrollOffset < -creditsBox.contentHeight) {
          GameCanvas.sleep(500L);
          GameCanvas.setPaintEnabled(false);
          display.showMainMenu();
          GameCanvas.setPaintEnabled(true);
        }
      }
      return;
    }

    // Score screen: Effects.effects[7] is restarted at a random spot 10 ticks after it stops.
    if (state == 9) {
      display.updateBackground();
      if (!Effects.effects[7].isRunning()) {
        if (fadeTimer == 0) {
          int iconX = GameCanvas.randomRange(0x10, 0xE0);
          int iconY = GameCanvas.randomRange(0x10, 0x10E);
          Effects.effects[7].setPosition(iconX, iconY);
          Effects.effects[7].start();
          fadeTimer = 10;
        } else {
          fadeTimer--;
        }
      }
      Effects.update();
      // Action returns to the menu in quick mode. Otherwise the next level starts through its
      // tutorial, demo or loading, and after the last level the closing tutorial row opens.
      if (actionPressed) {
        clearInput();
        Effects.effects[7].stop();
        if (quickMode) {
          GameCanvas.setPaintEnabled(false);
          display.showMainMenu();
          GameCanvas.setPaintEnabled(true);
          return;
        }
        if (levelIndex + 1 < LevelData.LEVEL_COUNT) {
          clearInput();
          levelIndex++;
          if (selectLevel(false)) return;
          if (selectDemo()) return;
          startLoading();
        } else {
          selectLevel(true);
        }
      }
      return;
    }
  }

  /**
   * Advances the active trigger sprites and turns a finished id-8 animation into animation 1. The
   * actors move unless paused or in a P wait, and never in state 2 or 7; the effects always
   * advance.
   */
  private void updateWorld() {
    for (int i = 0; i < triggers.length; i++) {
      if (triggers[i].active) {
        Sprite button = triggers[i].sprite;
        button.update();
        if (!button.playing && button.id == 8) {
          button.setAnimation(1);
        }
      }
    }
    if (pauseTicks == 0 && !paused) {
      if (state != 2 && state != 7) {
        Actor.updateAll(buttonEnabled);
      }
    }
    Effects.update();
  }

  /**
   * Moves pos by speed along the direction from from to to, scaled by 1024, clamping each axis at
   * to. The leg length from to, not from pos, decides the jump: a leg shorter than speed lands at
   * once. Example: delta (30720, 40960), length 51200, speed 10 steps by (614 * 10, 819 * 10),
   * about 10240.
   */
  private final void stepCursor(Vec2 pos, Vec2 from, Vec2 to, int speed) {
    delta.sub(to, from);
    long dist = delta.length();
    if (dist < speed << 10) {
      pos.copy(to);
    } else {
      pos.add((long)((int)(((long)delta.x << 10) / dist) * speed),
          (long)((int)(((long)delta.y << 10) / dist) * speed));
      if (delta.x > 0 && pos.x > to.x || delta.x < 0 && pos.x < to.x) {
        pos.x = to.x;
      }
      if (delta.y > 0 && pos.y > to.y || delta.y < 0 && pos.y < to.y) {
        pos.y = to.y;
      }
    }
  }

  /**
   * Scrolls the level in steps of at most 24 pixels per axis until the clamped target is reached,
   * all within this call, refreshing the map and the background after each step. Example: x from 0
   * to 60 goes 24, 48, 60.
   */
  private void moveCursorTo(int x, int y) {
    int tx = viewport.clampScrollX(x);
    int ty = viewport.clampScrollY(y);
    while (viewport.scrollX != tx || viewport.scrollY != ty) {
      int dx = tx - viewport.scrollX;
      int dy = ty - viewport.scrollY;
      int sx;
      int sy;

      if (Math.abs(dx) >= 0x18) {
        sx = dx > 0 ? viewport.scrollX + 0x18 : viewport.scrollX - 0x18;
      } else {
        sx = tx;
      }

      if (Math.abs(dy) >= 0x18) {
        sy = dy > 0 ? viewport.scrollY + 0x18 : viewport.scrollY - 0x18;
      } else {
        sy = ty;
      }

      viewport.scrollTo(sx, sy);
      viewport.refresh(false);
      scrollBackground();
    }
  }

  /**
   * Receives the value from mapKey as key and the raw key as code, and only sets flags that tick
   * reads. Input is ignored while suspended or loading.
   */
  private void handleKey(int key, int code, boolean pressed) {
    if (GameCanvas.suspended) return;
    if (state == 11 || state == 10) return;

    // Holding the mapped value 0x10, 1 or 2 speeds up the credits scroll, and releasing it slows
    // the scroll again.
    if (state == 13) {
      if (key == 0x10 || key == 1 || key == 2) {
        fastForward = pressed;
      }
      return;
    }

    if (state == 9) {
      if (key == 0x10 && pressed) {
        actionPressed = true;
      }
      return;
    }

    // Tutorial: 0x10 moves on, 0x0400 skips, and the mapped values 1 and 2 scroll the text while
    // held.
    if (state == 5 || state == 6) {
      if (key == 0x10 && pressed) {
        fireHeld = true;
      } else if (key == 0x0400 && pressed) {
        menuPressed = true;
      } else if (key == 1) {
        menuList.scrollUp = pressed;
      } else if (key == 2) {
        menuList.scrollDown = pressed;
      }
      return;
    }

    // At the start prompt 0x0400 means back, and any other press means action.
    if (state == 15) {
      if (key == 0x0400 && pressed) {
        backPressed = true;
      } else if (pressed) {
        actionPressed = true;
      }
      return;
    }

    // The failure screen takes action and back; the success screen and the previews take only
    // action.
    if (state == 7 && subState == 1) {
      if (key == 0x10 && pressed) {
        actionPressed = true;
      } else if (key == 0x0400 && pressed) {
        backPressed = true;
      }
      return;
    }

    if (state == 7 && subState == 0) {
      if (key == 0x10 && pressed) {
        actionPressed = true;
      }
      return;
    }

    if (state == 4 || state == 2) {
      if (key == 0x10 && pressed) {
        actionPressed = true;
      }
      return;
    }

    if (state == 1) {
      if (key == 0x10 && pressed) {
        actionPressed = true;
      }
      return;
    }

    // Raw code 2 toggles pause. Raw codes 0x0200 to 0x2000 press button slots 0 to 4, but not
    // while the slow effect runs; pause still registers then.
    if (state == 3) {
      if (code == 2 && pressed) {
        pauseKeyPressed = true;
      }
      if (slowTimer != 0) return;
      if (!pressed || code < 0x0200 || code > 0x2000) return;
      int slot;
      switch (code) {
        case 0x0200: slot = 0; break;
        case 0x0400: slot = 1; break;
        case 0x0800: slot = 2; break;
        case 0x1000: slot = 3; break;
        case 0x2000: slot = 4; break;
        default: return;
      }
      buttonPressed[slot] = true;
    }
  }

  /**
   * The raw key goes in as the code too, so handleKey sees both the mapped value and the raw key.
   */
  public final void keyPressed(int key, int code) {
    handleKey(mapKey(key, code), key, true);
  }

  public final void keyReleased(int key, int code) {
    handleKey(mapKey(key, code), key, false);
  }

  /**
   * Drops the one-shot flags and the held scroll keys; queued button presses and the tutorial
   * flags are kept.
   */
  public final void clearInput() {
    pauseKeyPressed = false;
    actionPressed = false;
    backPressed = false;
    fastForward = false;
    if (menuList != null) {
      menuList.scrollDown = false;
      menuList.scrollUp = false;
    }
  }

  /**
   * The raw key is matched first, with code as the fallback, and 0 is returned when neither
   * matches. Keys 2 and 8192 both give 0x10, the value tick treats as action.
   */
  private static int mapKey(int key, int code) {
    switch (key) {
      case 2:
        return 0x10;
      case 4:
        return 0x0400;
      case 256:
        return 0x20;
      case 512:
        return 0x40;
      case 1024:
        return 1;
      case 2048:
        return 0x80;
      case 4096:
        return 4;
      case 8192:
        return 0x10;
      case 16384:
        return 8;
      case 32768:
        return 0x100;
      case 65536:
        return 2;
      case 131072:
        return 0x200;
      default:
        break;
    }
    switch (code) {
      case 8:
        return 0x10;
      case 16:
        return 1;
      case 32:
        return 2;
      case 64:
        return 4;
      case 128:
        return 8;
    }
    return 0;
  }

  /**
   * Draws the current state. States with a map go through drawWorld, and the others draw their own
   * screen plus the bottom bar; the bottom icons are drawn last.
   */
  public final void render(Graphics graphics, int viewWidth, int viewHeight) {
    boolean drawn = false;
    Image leftIcon = null;
    Image rightIcon = null;

    // In play and the normal preview the right icon is images[6], and the left one depends on the
    // state.
    if (state == 3 || state == 1) {
      drawWorld(graphics, viewWidth, viewHeight);
      drawn = true;
      if (state == 1) {
        leftIcon = GameCanvas.images[4];
      } else if (levelIndex != 0) {
        leftIcon = GameCanvas.images[paused ? 8 : 9];
      }
      rightIcon = GameCanvas.images[6];
    } else if (state == 2 || state == 4 || state == 8) {
      drawWorld(graphics, viewWidth, viewHeight);
      drawn = true;
      leftIcon = GameCanvas.images[4];
      rightIcon = GameCanvas.images[6];
    } else if (state == 15) {
      drawWorld(graphics, viewWidth, viewHeight);
      drawn = true;
      leftIcon = GameCanvas.images[8];
      if (!hintShown) rightIcon = GameCanvas.images[10];
    } else if (state == 7 && subState == 0) {
      drawWorld(graphics, viewWidth, viewHeight);
      drawn = true;
      leftIcon = GameCanvas.images[3];
    } else if (state == 7 && subState == 1) {
      drawWorld(graphics, viewWidth, viewHeight);
      drawn = true;
      leftIcon = GameCanvas.images[3];
      rightIcon = GameCanvas.images[4];
    } else if (state == 9) {
      display.drawBackground(graphics);
      Effects.draw(graphics, 0, 0, false);
      // Spare height beyond 320 is spread over 9 gaps of rowH. Portrait draws a title first, while
      // landscape adds the title line to the spare height.
      int landscape = viewWidth > viewHeight ? 1 : 0;
      int extra = viewHeight - 320;
      int rowH;
      int top;
      if (landscape == 0) {
        rowH = extra / 9;
        top = 16 + rowH;
        TextRenderer.drawString(0, GameCanvas.strings[0x30], viewWidth / 2, top, 17);
        top += TextRenderer.defaultLineHeight() + 1;
      } else {
        extra += TextRenderer.defaultLineHeight() + 1;
        rowH = extra / 9;
        top = 16 + rowH;
      }
      // The frame has 3-pixel white edges and corner images, and sits 20 pixels in from each side.
      int panelH = 165 + rowH * 6;
      int panelW = viewWidth - 40;
      int panelY = top;
      int cornerW = GameCanvas.images[21].getWidth();
      int cornerH = GameCanvas.images[21].getHeight();
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(20 + cornerW, panelY, panelW - (cornerW << 1), 3);
      graphics.fillRect(20 + cornerW, panelY + panelH - 3, panelW - (cornerW << 1), 3);
      graphics.fillRect(20, panelY + cornerH, 3, panelH - (cornerH << 1));
      graphics.fillRect(20 + panelW - 3, panelY + cornerH, 3, panelH - (cornerH << 1));
      graphics.drawImage(GameCanvas.images[21], 20, panelY, 20);
      graphics.drawImage(GameCanvas.images[22], 20 + panelW - cornerW, panelY, 20);
      graphics.drawImage(GameCanvas.images[24], 20, panelY + panelH - cornerH, 20);
      graphics.drawImage(GameCanvas.images[23], 20 + panelW - cornerW, panelY + panelH - cornerH, 20);
      int listY = top + 5 + rowH;
      int itemX = 45;
      // Taken bonuses come first with animation 1, then the missing ones with animation 2, each
      // overlapping the last by 14 pixels.
      int spacing = bonusIcon.frameWidth(1, 0);
      bonusIcon.setAnimation(1);
      for (int i = 0; i < bonusesTaken; i++) {
        bonusIcon.draw(graphics, itemX, listY + 5 - bonusIcon.getOffsetY());
        itemX += spacing - 14;
      }
      bonusIcon.setAnimation(2);
      for (int i = bonusesTaken; i < bonusCount; i++) {
        bonusIcon.draw(graphics, itemX, listY + 5 - bonusIcon.getOffsetY());
        itemX += spacing - 14;
      }
      TextRenderer.drawString(1, scoreText, viewWidth - 36, listY + 15, 24);
      listY += 5 + (rowH + 35);
      clockIcon.draw(graphics, 45, listY + 5 - clockIcon.getOffsetY());
      TextRenderer.drawString(1, timeText, viewWidth - 36, listY + 15, 24);
      listY += 5 + (35 + (rowH << 1));
      if (bonusTimeText != null) {
        TextRenderer.drawString(0, GameCanvas.strings[49], 36, listY + 15, 20);
        TextRenderer.drawString(1, bonusTimeText, viewWidth - 36, listY + 15, 24);
      }
      listY += 5 + (35 + (rowH << 1));
      TextRenderer.drawString(0, GameCanvas.strings[35], 36, listY + 15, 20);
      TextRenderer.drawString(0, totalText, viewWidth - 36, listY + 15, 24);
      listY += 5 + (rowH + 35);
      listY += 10;
      // The remainder of extra / 9, not used by the nine gaps, pushes the best-score lines down.
      if (extra > 0) {
        listY += extra - rowH * 9;
      }
      if (bestText != null) {
        TextRenderer.drawString(0, GameCanvas.strings[37], viewWidth / 2, listY, 17);
        listY += TextRenderer.defaultLineHeight() + 3 + rowH;
        TextRenderer.drawString(4, bestText, viewWidth / 2, listY, 17);
      }
      leftIcon = GameCanvas.images[7];
    } else if (state == 5 || state == 6) {
      display.drawBackground(graphics);
      // The button sprite sits in a bottom corner chosen by the slot kind. In portrait the panel
      // marker points down at the sprite's x; in landscape it points out of the panel's side at
      // mid height.
      int slotKind = slotLayout[worldIndex][slotIndex];
      int menuMidY = (viewHeight - 46) / 2;
      int menuX;
      boolean alignRight;
      if (slotKind == 0 || slotKind == 2) {
        Sprite sprite = buttonSprites[slotKind];
        menuX = viewWidth - 10 - sprite.getWidth() - sprite.getOffsetX();
        sprite.draw(graphics, menuX, viewHeight - 45 - sprite.getOffsetY() - sprite.getHeight());
        alignRight = true;
      } else {
        Sprite sprite = buttonSprites[slotKind];
        menuX = 10 - sprite.getOffsetX();
        sprite.draw(graphics, menuX, viewHeight - 45 - sprite.getOffsetY() - sprite.getHeight());
        alignRight = false;
      }
      if (viewWidth <= viewHeight) {
        drawPanel(graphics, menuList.x, menuList.y, menuList.getWidth(), menuList.getHeight(), menuX, -1, alignRight);
      } else {
        drawPanel(graphics, menuList.x, menuList.y, menuList.getWidth(), menuList.getHeight(), -1, menuMidY, alignRight);
      }
      menuList.paint(graphics);
      leftIcon = GameCanvas.images[7];
      rightIcon = GameCanvas.images[4];
    } else if (state == 13) {
      display.drawBackground(graphics);
      drawPanel(graphics, creditsBox.x, creditsBox.y, creditsBox.getWidth(), creditsBox.getHeight(), -1, -1, false);
      creditsBox.paint(graphics);
    } else if (state == 12) {
      // The closing text uses font 0x20 when it fits the height, else font 2 inside a panel 24
      // pixels narrower.
      display.drawBackground(graphics);
      String text = GameCanvas.strings[40];
      int maxH = viewHeight - 16 - 50;
      int maxW = viewWidth - 16 - 16;
      boolean centered = false;
      int fontSize = 0x20;
      String[] lines = TextRenderer.wrap(text, maxW, fontSize);
      int lineH = TextRenderer.lineHeight(fontSize);
      // Fall back to the smaller font inside a panel when the text is too tall.
      if (lines.length * lineH > maxH) {
        maxW -= 24;
        fontSize = 2;
        lines = TextRenderer.wrap(text, maxW, fontSize);
        lineH = TextRenderer.lineHeight(fontSize);
        centered = true;
      }
      int centerX = viewWidth / 2;
      maxH = viewHeight - 50;
      int startY = (16 + maxH - lines.length * lineH) / 2;
      if (centered) {
        drawPanel(graphics, 28, startY, maxW, lines.length * lineH, -1, -1, false);
      }
      for (int li = 0; li < lines.length; li++) {
        TextRenderer.drawString(fontSize, lines[li], centerX, startY, 17);
        startY += lineH;
      }
    } else if (state == 11 || state == 10 || state == 16) {
      // The bar is half the screen wide and centred. Example: width 240 gives left 60 and right
      // 179, and at 50 percent a fill of 50 * 117 / 100 = 58 pixels.
      display.drawBackground(graphics);
      int top = (viewHeight - 50 + 16) / 2;
      TextRenderer.drawString(0, GameCanvas.strings[0x21], viewWidth / 2, top, 33);
      int mid = viewWidth / 2;
      int left = (viewWidth - mid) / 2;
      int right = left + mid - 1;
      int bottom = top + 7 - 1;
      int filled = progress * (right - left - 2) / 100;
      if (filled > 0) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(left + 1, top + 1, filled, 4);
      }
      graphics.setColor(0x6799A9);
      graphics.drawLine(left, top, right, top);
      graphics.drawLine(left, bottom, right, bottom);
      graphics.setColor(0);
      graphics.drawLine(left + 1, top, right - 1, top);
      graphics.drawLine(left + 1, bottom, right - 1, bottom);
      graphics.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
      graphics.drawLine(left, top + 1, left, bottom - 1);
      graphics.drawLine(right, top + 1, right, bottom - 1);
      if (progress > 0 && progress < 100) {
        graphics.drawLine(left + 1 + filled, top + 1, left + 1 + filled, bottom - 2);
      }
    }

    // Screens without the map draw the bottom bar and overlay here; drawWorld draws its own.
    if (!drawn) {
      GameCanvas.resetClip(graphics);
      display.drawBottomBar(graphics);
      display.overlay.draw(graphics, 0, 0);
      if (state == 5 || state == 6) {
        menuList.paintScrollbar(graphics);
      }
    }

    // Each icon's top is (18 + height) / 2 above the bottom, which puts its centre 9 pixels above
    // the bottom edge.
    if (leftIcon != null) {
      graphics.drawImage(leftIcon, 16, viewHeight - (18 + leftIcon.getHeight()) / 2, 20);
    }
    if (rightIcon != null) {
      graphics.drawImage(rightIcon, viewWidth - 16 - rightIcon.getWidth(),
          viewHeight - (18 + rightIcon.getHeight()) / 2, 20);
    }
  }

  // Formats with a dot between groups of three digits.
  private final static String formatTime(int value) {
    // Zero returns early, since the loop would add no digit. Example: 1234567 takes 7, 6 and 5,
    // then puts a dot before the fourth digit and restarts the group count at 1, giving 1.234.567.
    if (value == 0) return "0";
    StringBuffer buffer = new StringBuffer();
    int digitsInGroup = 0;
    while (value > 0) {
      int digit = value % 10;
      if (digitsInGroup == 3) {
        buffer.insert(0, '.');
        digitsInGroup = 1;
      } else {
        digitsInGroup++;
      }
      buffer.insert(0, digit);
      value /= 10;
    }
    return buffer.toString();
  }

  /**
   * Draws a panel 12 pixels larger on each side than the given rectangle, from border images tiled
   * over a white fill. markerX other than -1 adds a pointer on the bottom edge at that x, and
   * markerY other than -1 adds one on the right or left edge as alignRight says; both are clamped
   * to the panel.
   */
  public static void drawPanel(Graphics graphics, int x, int y, int w, int h,
      int markerX, int markerY, boolean alignRight) {
    graphics.setColor(0xFFFFFF);
    int origX = x;
    int origY = y;
    y -= 12;
    h += 24;
    x -= 12;
    w += 24;
    Image left = GameCanvas.images[12];
    Image middle = GameCanvas.images[17];
    Image right = GameCanvas.images[13];
    Image fill = GameCanvas.images[16];
    int innerRight = x + w - 12;
    int frameRight = x + w - 3;
    int midW = middle.getWidth();
    int fillH = fill.getHeight();
    graphics.drawImage(left, x, y, 20);
    GameCanvas.pushClip(graphics);
    int innerLeft = x + 3 + 9;
    int innerW = innerRight - innerLeft;
    // The clip keeps the tiled top images from drawing over the corner caps.
    graphics.setClip(innerLeft, 0, innerW, graphics.getClipHeight());
    graphics.fillRect(innerLeft, y + middle.getHeight(), innerW,
        left.getHeight() - middle.getHeight());
    for (int col = x + left.getWidth(); col < innerRight; col += midW) {
      graphics.drawImage(middle, col, y, 20);
    }
    GameCanvas.popClip(graphics);
    graphics.drawImage(right, innerRight, y, 20);
    int bodyTop = y + left.getHeight();
    GameCanvas.pushClip(graphics);
    graphics.setClip(x, bodyTop, w, h - 24);
    graphics.fillRect(x, bodyTop, w, h - 24);
    int bodyBottom = bodyTop + h - 24;
    for (int row = bodyTop; row < bodyBottom; row += fillH) {
      graphics.drawImage(fill, x, row, 20);
      graphics.drawImage(fill, frameRight, row, 20);
    }
    GameCanvas.popClip(graphics);
    Image bottomLeft = GameCanvas.images[15];
    Image bottomRight = GameCanvas.images[14];
    GameCanvas.pushClip(graphics);
    graphics.drawImage(bottomLeft, x, bodyBottom, 20);
    int footY = bodyBottom + 9;
    graphics.setClip(innerLeft, 0, innerW, graphics.getClipHeight());
    graphics.fillRect(innerLeft, bodyBottom, innerW, footY - bodyBottom);
    for (int fx = x; fx < innerRight; fx += midW) {
      graphics.drawImage(middle, fx, footY, 20);
    }
    GameCanvas.popClip(graphics);
    graphics.drawImage(bottomRight, innerRight, bodyBottom, 20);
    // The marker is kept between the panel's inner left edge and 24 pixels short of its right
    // edge.
    if (markerX != -1) {
      int limitX = x + w - 24;
      Image marker = GameCanvas.images[18];
      int mx = markerX - marker.getWidth() / 2;
      if (mx < origX) mx = origX;
      else if (mx + marker.getWidth() / 2 > limitX) mx = limitX - marker.getWidth() / 2;
      graphics.drawImage(marker, mx, footY, 20);
    }
    if (markerY != -1) {
      int limitY = footY + h - 24;
      Image marker = GameCanvas.images[alignRight ? 19 : 20];
      int my = markerY - marker.getHeight() / 2;
      if (my < origY) my = origY;
      else if (my + marker.getHeight() / 2 > limitY) my = limitY - marker.getHeight() / 2;
      if (alignRight) {
        graphics.drawImage(marker, frameRight, my, 20);
      } else {
        graphics.drawImage(marker, x + 3 - marker.getWidth(), my, 20);
      }
    }
  }

  /**
   * Draws the map scene, the state texts, the demo marks, the checkpoint arrow and the HUD in that
   * order, so the HUD lies on top.
   */
  private void drawWorld(Graphics graphics, int viewWidth, int viewHeight) {
    backgroundView.paint(graphics);
    int camX = -viewport.offsetX;
    int camY = -viewport.offsetY;
    int offX = -camX;
    int offY = -camY;
    int maxX = offX + viewWidth;
    int maxY = offY + viewHeight - 46;
    // camX and camY shift world positions into the view, and offX to maxY give the actors the
    // visible world rectangle above the bar.
    for (int i = 0; i < actors.length; i++) {
      actors[i].draw(graphics, camX, camY, buttonEnabled, offX, offY, maxX, maxY);
    }
    for (int i = 0; i < triggers.length; i++) {
      if (triggers[i].active) {
        triggers[i].draw(graphics, camX, camY);
      }
    }
    player.draw(graphics, camX, camY);
    Effects.draw(graphics, camX, camY, false);

    if (state == 7) {
      if (subState == 0) {
        String[] lines = TextRenderer.wrap(GameCanvas.strings[36], viewWidth - 16 - 16, 0);
        int y = 50;
        for (int li = 0; li < lines.length; li++) {
          TextRenderer.drawString(0, lines[li], viewWidth / 2, y, 17);
          y += TextRenderer.defaultLineHeight();
        }
      } else {
        String textA = GameCanvas.strings[41];
        String textB = GameCanvas.strings[42];
        String[] linesA = TextRenderer.wrap(textA, viewWidth - 16 - 16, 0);
        String[] linesB = TextRenderer.wrap(textB, viewWidth - 16 - 16, 0);
        int y = (viewHeight + 16 - 50 - (linesA.length + linesB.length) * TextRenderer.defaultLineHeight()) / 2;
        for (int li = 0; li < linesA.length; li++) {
          TextRenderer.drawString(0, linesA[li], viewWidth / 2, y, 17);
          y += TextRenderer.defaultLineHeight();
        }
        for (int li = 0; li < linesB.length; li++) {
          TextRenderer.drawString(0, linesB[li], viewWidth / 2, y, 17);
          y += TextRenderer.defaultLineHeight();
        }
      }
    } else if (state == 15) {
      // Counts 0 to 8 on each frame and shows the text on 4 to 8, five frames out of nine.
      if (animFrame < 8) animFrame++;
      else animFrame = 0;
      if (animFrame >= 4) {
        String[] lines = TextRenderer.wrap(GameCanvas.strings[50], viewWidth - 16 - 16, 0);
        int y = viewHeight / 2;
        for (int li = 0; li < lines.length; li++) {
          TextRenderer.drawString(0, lines[li], viewWidth / 2, y, 17);
          y += TextRenderer.defaultLineHeight();
        }
      }
    }

    GameCanvas.resetClip(graphics);
    display.drawHudBar(graphics);

    if (state == 4) {
      for (int i = spawnCount - 1; i >= 0; i--) {
        moveIcon.animation = spawnReversed[i] ? 1 : 0;
        moveIcon.draw(graphics, spawnX[i] + camX, spawnY[i] + camY);
      }
    }

    // Edge arrow pointing at the next checkpoint when it is off screen.
    if (!GameCanvas.suspended && state != 1 && state != 2 && !levelComplete) {
      // The arrow is held 21 pixels from the sides, 17 from the top and above the bottom bar. dir
      // names the edge it was held at: 0 top, 1 bottom, 2 left, 3 right, 4 top-right, 5 top-left,
      // 6 bottom-left, 7 bottom-right. dir stays -1 while the checkpoint is in view, so no arrow
      // is drawn.
      int shiftX = -viewport.offsetX;
      int shiftY = -viewport.offsetY;
      int hx = ((Trigger) route[currentIndex]).getCenterX() + shiftX;
      int hy = ((Trigger) route[currentIndex]).getCenterY() + shiftY;
      final int hoverMargin = 21;
      int dir = -1;
      if (hx < hoverMargin) {
        hx = hoverMargin;
        dir = 2;
      } else if (hx >= viewWidth - hoverMargin) {
        hx = viewWidth - hoverMargin - 1;
        dir = 3;
      }
      final int hoverMarginY = 17;
      final int hoverTop = 46;
      if (hy < hoverMarginY) {
        hy = hoverMarginY;
        if (dir == 2) dir = 5;
        else if (dir == 3) dir = 4;
        else dir = 0;
      } else if (hy >= viewHeight - hoverTop - 8) {
        hy = viewHeight - hoverTop - 8 - 1;
        if (dir == 2) dir = 6;
        else if (dir == 3) dir = 7;
        else dir = 1;
      }
      if (dir != -1) {
        // The same direction advances the animation, and a new direction restarts it.
        if (edgeArrow.animation == dir) {
          edgeArrow.update();
        } else {
          edgeArrow.setAnimation(dir);
        }
        edgeArrow.draw(graphics, hx, hy);
      }
    }

    // Five button icons with three frames each: base i * 3 when usable and on, +1 when toggled
    // off, +2 when unusable or while slow runs. The spacing grows by a quarter of the width beyond
    // 240: at 320 it is 32 + 20 = 52.
    int hudX = 43;
    int hudY = viewHeight - 22;
    for (int i = 0; i < 5; i++) {
      int frame = i * 3;
      if (!buttonAvailable[i] || slowTimer != 0) {
        frame += 2;
      } else if (!buttonEnabled[i]) {
        frame++;
      }
      display.buttonIcons.setFrame(frame, 0);
      display.buttonIcons.draw(graphics, hudX, hudY);
      hudX += 32 + (viewWidth - 240) / 4;
    }

    // Example: 95 seconds shows 1:35, and 65 shows 1:05.
    int minutes = timeLeft / 60;
    int seconds = timeLeft % 60;
    timeBuilder.setLength(0);
    timeBuilder.append(minutes).append(':');
    if (seconds < 10) timeBuilder.append('0');
    timeBuilder.append(seconds);
    TextRenderer.drawString(0, timeBuilder.toString(), viewWidth / 2, viewHeight + 3, 33);

    // Demo HUD marks: -1 goes above the clock, and a slot goes above its button using the icon
    // spacing, 15 pixels in.
    if (state == 4) {
      moveIcon.animation = 1;
      for (int i = trackCount - 1; i >= 0; i--) {
        int slot = trackSlots[i];
        int px;
        int py;
        if (slot == -1) {
          px = viewWidth / 2;
          py = viewHeight + 3 - TextRenderer.defaultLineHeight();
        } else {
          px = 43 + slot * (32 + (viewWidth - 240) / 4) + 15;
          py = hudY - 0x14;
        }
        moveIcon.draw(graphics, px, py);
      }
    }

    // The hint image blinks on a 9-frame cycle during the previews and the demo, with images[10]
    // in the normal preview and images[8] otherwise.
    if (!GameCanvas.suspended && (state == 4 || state == 2 || state == 8 || state == 1)) {
      if (blinkTick < 8) blinkTick++;
      else blinkTick = 0;
      if (blinkTick >= 4) {
        int hint = state == 1 ? 10 : 8;
        graphics.drawImage(GameCanvas.images[hint], 18, 15, 20);
      }
    }
    display.overlay.draw(graphics, 0, 0);
  }

  /**
   * loops -1 marks a repeating tune that lastSound remembers, so setting the same tune again does
   * nothing and restoreSound can bring it back. lastSound is kept even with sound off. Sounds 0 to
   * 2 are tunes and 3 up are effects; SoundPlayer.channel 1 blocks tunes and 0 blocks effects.
   */
  public final static void setSoundState(int sound, int loops) {
    // A repeat request of the remembered tune returns early, even with sound off. A one-shot tune
    // on a channel that allows tunes clears the memory, while effects leave it alone.
    if (loops == -1) {
      if (lastSound == sound) return;
      lastSound = sound;
    } else if (sound < 3 && SoundPlayer.channel != 1) {
      lastSound = -1;
    }
    if (!GameCanvas.soundOn) return;
    if (sound >= 3 && SoundPlayer.channel != 0) SoundPlayer.playClip(sound, loops);
    else if (sound < 3 && SoundPlayer.channel != 1) SoundPlayer.playClip(sound, loops);
  }

  /**
   * Forgets the remembered tune without stopping playback, so the next request for it plays again.
   */
  public final static void stopSound() {
    lastSound = -1;
  }

  /**
   * Stops playback and forgets the tune, so restoreSound cannot bring it back.
   */
  public final static void pauseSound() {
    SoundPlayer.stopClip();
    lastSound = -1;
  }

  /**
   * Stops the clip but keeps lastSound, so a later restoreSound can start the tune again.
   */
  public final static void resumeSound() {
    SoundPlayer.stopClip();
  }

  /**
   * lastSound is cleared first so that setSoundState does not take the tune as already playing.
   */
  public final static void restoreSound() {
    if (lastSound != -1) {
      int sound = lastSound;
      lastSound = -1;
      setSoundState(sound, -1);
    }
  }
}
