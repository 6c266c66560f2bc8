/*
 * Runs a single battle level. init sizes the layout from the screen and the HUD images and
 * allocates fixed-size pools. reset, restart and startLevel prepare a life or a level.
 * loadLevelData decodes level bytes into triggers, and runTriggers executes them to place, move
 * and arm formations, start events and queue sweeps. Each frame the update methods move the
 * cursor, the player's shot, enemy shots, pickups, puffs and debris in game units (x about ±5000,
 * y 0 to 10000 upward), test them against one another, and call setMode(2) when the player is hit.
 * render maps everything to pixels through toScreen and draws the HUD, score, combo and lives,
 * plus the level summary in mode 4. init must run before the other methods because it computes the
 * scales and creates the arrays they all share.
 */
package unnamed;

import java.util.Vector;

public final class BattleScreen extends GameCore {
 public GameCanvas game;

 public int screenWidth;
 private int screenHeight;
 /**
  * Widest the playfield may be in pixels: the screen width, or playHeight times 1200/1024 if that
  * is narrower.
  */
 private int maxScale;
 /**
  * sceneScale is the pixel width of the 10000-unit field, which is 29 cursor steps. trackBottom is
  * the lowest row the summary screen lays text out against. Example: 240 px wide with playHeight
  * 260 gives maxScale 240, unitSize 7 and sceneScale 203.
  */
 private int sceneScale, playHeight, topBarHeight, hudHeight, trackBottom;
 /**
  * Pixel position of game point (0,0): centred horizontally and at the foot of the play area
  * vertically. toScreen and toWorld measure from it.
  */
 private Point radarOrigin;
 /**
  * Game clock that firing delays (+200), score piece lifetimes (+600) and movement deadlines
  * compare against. reset and startLevel zero it.
  */
 public int elapsedTicks = 0;
 public int frameStep;
 // formations a challenge has sent so far (GameScene.sendFormations)
 int wave;
 /**
  * Cursor step in pixels per move, maxScale*90/2900. The scroll bounds and sceneScale are whole
  * multiples of it.
  */
 private int unitSize = 0;

 /**
  * Puffs are parallel arrays of up to 20 entries. The age doubles as the animation frame, and the
  * flag marks a puff that can kill the player once, in checkPuffs.
  */
 private Point[] puffPositions;
 private boolean[] puffFlags;
 private int[] puffAges;
 private int puffCount = 0;

 /**
  * Enemy shots, up to 60. The type (0 to 2) indexes GameCore's size and fall-speed tables and
  * picks the sprite.
  */
 private Point[] shotPositions;
 private int[] shotTypes;

 /**
  * Short-lived debris left by enemy shots that the player's fire destroyed, up to 5 entries,
  * removed once their age reaches 3.
  */
 private Point[] debrisPositions;
 private int debrisCount;
 private int[] debrisAges;

 public int shotCount;

 // sweep
 private int sweepState;
 /**
  * The sweep is a bonus target crossing at y 9000. sweepState is 0 when idle, 1 while entering
  * fast, 2 while crossing slowly and open to hits, and 3 while leaving fast.
  */
 private Point sweepPos;
 private int sweepCount;
 /**
  * One entry per bit set in the queued sweep value: the bit number, drawn as the frame, and its
  * mask, passed as the pickup type when the sweep is hit.
  */
 private int[] sweepBits;
 private int[] sweepMasks;
 /**
  * Which of the sweepSpan entries is shown; updateSweep picks it from the sweep's position.
  */
 private int sweepIndex;
 /**
  * Direction of the next sweep. It is flipped before each sweep starts and seeded from the level's
  * parity in startLevel.
  */
 private boolean facingLeft;
 /**
  * Bitmask set by trigger opcode 9 and consumed once the sweep is idle; 0 means nothing is queued.
  */
 int pendingSweep;
 private int sweepSpan;

 /**
  * Falling pickups, up to 5. The type decides the reward in updateEnemies and the id is the sprite
  * frame.
  */
 private Point[] enemyPositions;
 private int[] enemyTypes;
 private int[] enemyIds;
 int enemyCount;

 // target system
 boolean modeActive;
 /**
  * Position of the player's current shot in game units, set to the player's position when firing.
  */
 Point targetPos;
 /**
  * Weapon type captured when the shot started: 0 single shot, 1 column that follows the player, 2
  * shot that bursts into a blast, 3 five parallel beams.
  */
 int modeKind;
 /**
  * One bit per beam of kind 3. Firing sets it to 31 (all five), and tryHit clears bits as beams
  * are spent.
  */
 private int beamMask;
 private int lastFireTick;
 private int weaponType = 0;
 /**
  * ammo counts down from ammoMax. ammoRate is a factor over 1024, applied per shot, or per update
  * for the column.
  */
 private int ammo;
 private int ammoMax;
 private int ammoRate;

 int laserTicks;
 boolean paused;
 /**
  * The blast grows by 400 units per tickExplosion up to 2000. explosionStage selects the ring
  * render draws. explosionPos is the blast centre in game units, and flashPos is its screen spot,
  * fixed when the blast starts.
  */
 private boolean explosionActive;
 private int explosionRadius;
 private int explosionStage;
 private Point explosionPos;
 private Point flashPos;
 /**
  * True for the player's own death blast, so that render skips the rings it draws for a weapon
  * blast.
  */
 private boolean playerDead;
 /**
  * Player position in game units, derived from cursorPos in moveCursor.
  */
 Point playerPos;
 public Point cursorPos;
 /**
  * Pixel limits for the cursor, 14 steps either side of radarOrigin.
  */
 private int scrollMin, scrollMax;
 // touch handling
 boolean touchActive;
 boolean touchSeen;
 private int touchDirection;
 private long lastTouchTime;
 private int touchX;
 private int halfPixel;
 // formations (up to 5 at once)
 public Formation[] formations;
 /**
  * Decoded level records still to run. runTriggers moves the ones that must wait into
  * pendingTriggers and then swaps the two lists.
  */
 private Vector triggers;
 private Vector pendingTriggers;

 /**
  * Starts at 3 so that init's setMode(0) is not skipped as a repeat of the current mode.
  */
 int screenMode = 3;
 /**
  * Per-mode counter read by render. In mode 0 it picks the cursor frame counting from 2000; in
  * mode 2 it steps the death sequence through 1 to 9.
  */
 int timer;
 /**
  * Capped at 9 by setLives, since the HUD shows the count as one digit frame.
  */
 int lifeCount;
 /**
  * setLives sets it to 400, and while it is positive render zooms and fades the new life digit.
  */
 int bannerTimer;
 private int[] lifeDigits;

 /**
  * Formation most recently placed by opcode 2; opcodes 3 and 4 act on it.
  */
 private Formation activeFormation;
 // set while a formation is close to the player
 private boolean warningActive;

 private GameImage lifeIcon;
 private GameImage titleImage;
 /**
  * Raw bytes of the current level, which loadLevelData reads as records starting at dataPos.
  * levelIndex -1 means no level has been read yet.
  */
 private byte[] levelBytes;
 int levelIndex;
 private int dataPos;

 public int blinkTick = 0;
 /**
  * displayedScore rolls toward score in render. distanceBonus and comboScore are shown on the
  * summary screen.
  */
 int score;
 private int displayedScore;
 private int distanceBonus;
 int comboScore;
 /**
  * Incremented for every score piece laid out, and persisted as four bytes in options 3 to 6.
  */
 private int targetsHit;
 private int[] scoreDigits;
 private GameImage hudImage;
 public int scoreLineY;
 private GameImage topBarImage;
 int tickCounter;
 int tickLimit;
 int pieceTicks;
 int pieceCursor;
 public int comboOpen;
 // floating score numbers
 private Point[] piecePos;
 /**
  * Three floating score numbers, used round-robin. For each: screen position, expiry time, digits
  * least significant first, digit count and a variant value.
  */
 private int[] pieceExpiry;
 private int[][] pieceDigits;
 private int[] pieceLens;
 private int[] pieceTimes;
 private int[] segmentMasks;
 private int pieceIndex;
 private TextBuffer levelLabel;
 // level summary screen (screen mode 4)
 private TextBuffer labelD, labelA, scoreDigitsA, labelB, scoreDigitsB,
   labelC, timeText, remarkText;
 /**
  * Summary animation state. bonusPhase 0 grows two lines and scrolls the remark in; phase 1 fades
  * the lines. bonusTicks counts frames within the phase.
  */
 private int bonusTicks, bonusPhase;
 private TextBuffer levelText;
 private int labelWidth, widthA, widthB, widthC, widthD;
 /**
  * Frames since the summary began; clampSpan turns it into how many characters of each text to
  * reveal.
  */
 int levelTick;
 Event activeEvent;
 /**
  * When null, every HUD part is drawn. Otherwise each part needs its bit: 1 combo, 2 score, 4
  * warning, 8 score pieces, 16 ammo gauge and ammo drain.
  */
 HudFlags hudFlags;
 /**
  * Frames left for the level-name banner set up by startLevel; the banner slides out during the
  * last 390.
  */
 int flashTimer;
 /**
  * comboTimer and comboLimit drive the combo counter's zoom and slide; comboCount is the number
  * shown.
  */
 int comboCount;
 int[] comboDigits;
 int comboDigitLen;
 int comboTimer;
 private int comboLimit;
 private TextBuffer bannerText;
 /**
  * fireHeld selects the pressed half of the fire button image and counts as fire input.
  * fireCooldown spaces automatic shots in updateWeapon.
  */
 boolean fireHeld;
 private int fireCooldown;

 /**
  * Warning stripe animation. tickerPos bounces between 0 and 3, and the ticker array holds the
  * frame for each of the four stripe rows.
  */
 private int tickerPos = 0;
 private int tickerDir = 1;
 private int[] ticker = { 0, 0, 0, 0 };

 /**
  * Registers itself in the inherited screen field. Nothing is sized or allocated until init runs.
  */
 public BattleScreen(GameCanvas game) {
  this.game = game;
  screen = this;
 }

 public final void init() {
  clearFrame();
  GameImage hud = ImageBank.getImage(63);
  // The HUD sheet is 11 rows tall, and the HUD strip is two of those rows high.
  int rowH = hud.image.getHeight() / 11;
  hudHeight = rowH * 2;
  ImageBank.getImage(67).image.getWidth();
  ImageBank.getImage(67).image.getHeight();
  screenWidth = game.getWidth();
  screenHeight = game.getHeight();
  // Height left for play after the HUD and after margins of 5 and 10 pixels.
  playHeight = screenHeight - 5 - hudHeight - 10;
  maxScale = Math.min(screenWidth, playHeight * 1200 >>> 10);
  unitSize = maxScale * 90 / 2900;
  sceneScale = unitSize * 29;
  trackBottom = screenHeight - hudHeight;

  hudImage = Resources.createImage(screenWidth, hudHeight);

  // The bar drawn along the bottom of the screen takes 18% of the height out of the play area. Its
  // grid and arrow frames are painted once, here.
  topBarHeight = screenHeight * 18 / 100;
  playHeight -= topBarHeight;
  trackBottom -= topBarHeight;
  topBarImage = Resources.createImage(screenWidth, topBarHeight);
  Graphics bg = topBarImage.graphics();

  drawGrid(bg, topBarHeight, true);
  GameImage arrows = ImageBank.getImage(77);
  int aw = arrows.image.getWidth();
  int ah = arrows.image.getHeight() / 3;
  // Margin that centres one arrow frame vertically in the bar; the subtraction binds before the
  // shift. Example: a 57 px bar and a 15 px frame give 21.
  int inset = topBarHeight - ah >> 1;

  // The arrow image holds three frames stacked vertically and each clip exposes one. Drawing at
  // inset-ah shows the second frame on the left, and drawing at inset-2ah shows the third on the
  // right.
  bg.clipRect(inset, inset, aw, ah);
  bg.drawImage(arrows, inset, inset - ah, 20);
  bg.setClip(screenWidth - inset - aw, inset, aw, ah);
  bg.drawImage(arrows, screenWidth - inset, inset - (ah << 1), 24);

  // Game y 0 sits at the foot of the play area, below the HUD strip drawn at the top. So game y
  // 10000 lands hudHeight+10 pixels from the top of the screen.
  radarOrigin = new Point();
  radarOrigin.x = screenWidth / 2;
  radarOrigin.y = playHeight + 10;
  // Score baseline, half a HUD row above the strip's bottom edge.
  scoreLineY = hudHeight - rowH / 2;
  radarOrigin.y += hudHeight;
  trackBottom += hudHeight;

  // Half a pixel expressed in game units. toScreen and the world-to-screen helpers add it to round
  // rather than truncate.
  halfPixel = 10000 / (2 * sceneScale);
  // These array sizes set the caps that addShot (60), addPuff (20), and addDebris and addEnemy (5)
  // enforce.
  playerPos = new Point();
  cursorPos = new Point();
  explosionPos = new Point();
  flashPos = new Point();
  shotPositions = new Point[60];
  shotTypes = new int[60];
  puffPositions = new Point[20];
  puffAges = new int[20];
  puffFlags = new boolean[20];
  debrisPositions = new Point[5];
  debrisAges = new int[5];
  enemyPositions = new Point[5];
  enemyTypes = new int[5];
  enemyIds = new int[5];
  sweepBits = new int[5];
  sweepMasks = new int[5];
  // updateSweep changes only the x of this point, so the sweep travels along y 9000.
  sweepPos = new Point(0, 9000);
  targetPos = new Point();

  // Each slot's index equals its position, which is what formationById matches level ids against.
  formations = new Formation[5];
  for (int i = 0; i < formations.length; i++) {
   formations[i] = new Formation();
   formations[i].index = i;
  }

  triggers = new Vector(12);
  pendingTriggers = new Vector(12);
  ImageBank.getImage(61);
  lifeIcon = ImageBank.getImage(67);
  titleImage = ImageBank.getImage(62);
  scoreDigits = new int[10];
  pieceDigits = new int[3][6];
  pieceLens = new int[3];
  pieceTimes = new int[3];
  pieceExpiry = new int[3];
  piecePos = new Point[3];
  for (int i = 0; i < piecePos.length; i++)
   piecePos[i] = new Point();
  // One bit per segment of a seven-segment digit, indexed by digit: bit 0 top, 1 upper left, 2
  // upper right, 3 middle, 4 lower left, 5 lower right, 6 bottom, as drawSegmentDigit reads them.
  segmentMasks = new int[]{119, 36, 93, 109, 46, 107, 123, 37, 127, 111};
  lifeDigits = new int[1];
  comboDigits = new int[5];
  Resources.useBank(3);
  scoreDigitsA = new TextBuffer(8, 1);
  scoreDigitsB = new TextBuffer(8, 1);
  levelText = new TextBuffer(8, 1);
  bannerText = new TextBuffer(25, 0);
  fireHeld = true;
  levelBytes = new byte[3500];
  // -1 makes the first loadLevel call read data whichever level is asked for.
  levelIndex = -1;
  setMode(0);
 }

 /**
  * Returns the screen to the start of a life or game: clears moving objects, shots, triggers and
  * modes, and recentres the cursor. Score and lives are kept when keepScore is true.
  */
 public final void reset(boolean keepScore, boolean clearHudFlags) {
  paused = false;
  elapsedTicks = 0;
  blinkTick = 0;
  frameStep = 70;
  Point.usedCount = 0;
  enemyCount = 0;
  sweepCount = 0;
  pendingSweep = 0;
  sweepState = 0;
  puffCount = 0;
  debrisCount = 0;
  shotCount = 0;
  lastFireTick = 0;
  modeActive = false;
  explosionActive = false;
  ammoRate = 0;
  // Cursor range is 14 steps each side of centre, for example 98 px with 7-px steps.
  cursorPos.set(radarOrigin);
  scrollMin = radarOrigin.x - 14 * unitSize;
  scrollMax = radarOrigin.x + 14 * unitSize;
  setWeapon(0);
  triggers.removeAllElements();
  if (clearHudFlags)
   hudFlags = null;
  activeEvent = null;

  System.gc();

  scrollCount = 0;
  setMode(0);

  // When keepScore is false, a new game starts and score and lives are reset as well.
  if (!keepScore) {
   score = 0;
   lifeCount = 3;
  }

  bannerTimer = 0;
  for (int i = 0; i < formations.length; i++)
   formations[i].active = 0;
  for (int i = 0; i < pieceExpiry.length; i++)
   pieceExpiry[i] = 0;
  // Scroll speed rises by max(scrollSpeed/2, 1) for each group of five levels. Example:
  // scrollSpeed 6 at levelIndex 7 gives 6 + 3*1 = 9.
  int i = levelIndex / 5;
  int max = Math.max(scrollSpeed / 2, 1);
  setScroll(scrollSpeed + max * i, true);
  warningActive = false;
  // Snaps the displayed score so render does not roll it up from an old value.
  displayedScore = score;
 }

 public final void restart(boolean keepScore) {
  reset(keepScore, true);
  // The count is read low byte first from options 3 to 6, the same order loadLevelData stores it
  // in.
  targetsHit = game.getOption(3) | (game.getOption(4) << 8) | (game.getOption(5) << 16) | (game.getOption(6) << 24);
  startLevel();
 }

 /**
  * Runs the level from its first record. loadLevelData queues triggers up to the first stop
  * record; then per-level counters, the cursor and the banner are reset and the level state is
  * saved.
  */
 final void startLevel() {
  dataPos = 0;
  loadLevelData();
  distanceBonus = 0;
  comboScore = 0;
  blinkTick = 0;
  elapsedTicks = 0;
  playerPos.set(0, 0);
  cursorPos.set(radarOrigin);
  // facingLeft flips before each sweep, so even levels send the first sweep in from the right and
  // odd levels from the left.
  facingLeft = levelIndex % 2 == 0;
  pieceIndex = 0;

  for (int i = 0; i < 3; i++)
   pieceExpiry[i] = 0;

  // Shows text 34 + levelIndex as the level banner while flashTimer is positive.
  flashTimer = 2000;
  bannerText.setLength(0);
  bannerText.appendText(Resources.loadText(34 + levelIndex, null));
  comboCount = 0;
  activeEvent = null;
  hudFlags = null;
  debrisCount = 0;
  shotCount = 0;
  lastFireTick = 0;
  modeActive = false;
  setWeapon(0);
  setMode(0);
  game.saveLevelState();
 }

 /**
  * Draws one frame back to front: world objects and formations, the player's shot, the cursor for
  * the current mode, score pieces, lives, combo, banner, warning, the bottom bar, the HUD and
  * score, then the summary screen in mode 4.
  */
 public final void render(Graphics g) {
  clipToPlayArea(g);
  drawLayers(g);

  if (activeEvent != null)
   activeEvent.draw(g);

  // Warning stripes: the row at tickerPos gets frame 2 and its neighbours get frame 1. Example:
  // tickerPos 2 gives frames {0, 1, 2, 1}.
  if (warningActive) {
   tickerPos += tickerDir;

   if (tickerPos == 3 || tickerPos == 0)
    tickerDir = -tickerDir;

   for (int i = 0; i < ticker.length; i++)
    ticker[i] = 0;

   ticker[tickerPos] = 2;
   if (tickerPos > 0)
    ticker[tickerPos - 1] = 1;

   if (tickerPos < 3)
    ticker[tickerPos + 1] = 1;

   int u = GameCanvas.getSpriteHeight(52) + 2;
   int y = cursorPos.y - GameCanvas.getSpriteHeight(24) / 2 + u * 3 / 2;
   int x = game.getWidth() >> 1;
   int w = GameCanvas.getSpriteWidth(52);

   // The first tile column is aligned to the screen centre and starts left of the edge. Example:
   // centre 120 and tile width 16 give 120 - 8*16 = -8.
   int start = x - (x / w + 1) * w;

   for (x = start; x < game.getWidth() + (w >> 1); x += w) {
    int yy = y;
    for (int i = 0; i < ticker.length; i++) {
     GameCanvas.drawFrame(g, 52, ticker[i], x, yy, 33);
     yy -= u;
    }
   }
  }

  // Beam lines are drawn under the sprites; the beam heads are drawn later by drawSweep(g, true).
  if (modeActive && modeKind == 3)
   drawSweep(g, false);

  Point ep = Point.obtain();
  // A puff's frame is its age (0 to 7), and it is drawn half a sprite-4 height lower.
  for (int it = puffCount - 1; it >= 0; it--) {
   toScreen(puffPositions[it], ep);
   GameCanvas.drawFrame(g, 36, puffAges[it], ep.x, ep.y + GameCanvas.getSpriteHeight(4) / 2);
  }
  ep.recycle();

  ep = Point.obtain();

  // The sweep's sprite frame is the bit number of the entry that sweepIndex selects.
  if (sweepState != 0) {
   toScreen(sweepPos, ep);
   GameCanvas.drawFrame(g, 35, sweepBits[sweepIndex], ep);
  }

  for (int it = 0; it < enemyCount; it++) {
   int ee = enemyIds[it];
   toScreen(enemyPositions[it], ep);
   GameCanvas.drawFrame(g, 34, ee, ep);
  }

  ep.recycle();
  ep = Point.obtain();
  for (int it = 0; it < shotCount; it++) {
   toScreen(shotPositions[it], ep);
   // Shot types 0 and 2 cycle their frame by screen row, so they animate as they fall.
   switch(shotTypes[it]) {
    case 0:
     GameCanvas.drawFrame(g, 21, ep.y % 3, ep);
     break;
    case 1:
     GameCanvas.drawFrame(g, 23, 0, ep);
     break;
    case 2:
     GameCanvas.drawFrame(g, 22, ep.y % 3, ep);
     break;
   }
  }
  ep.recycle();
  ep = Point.obtain();
  for (int it = 0; it < debrisCount; it++) {
   toScreen(debrisPositions[it], ep);
   GameCanvas.drawFrame(g, 37, debrisAges[it], ep);
  }
  ep.recycle();

  for (int idx = 0; idx < 5; idx++) {
   Formation fm = formations[idx];
   // Formations are hidden entirely under cheat 10. Each cell's low byte is its sprite, and all
   // cells share the formation's two-state frame.
   if (fm.active != 0 && !GameCanvas.instance.hasCheat(10)) {
    Point ct = Point.obtain();
    for (int cc = 0; cc < fm.cols; cc++)
     for (int rr = 0; rr < fm.rows; rr++) {
      int sprite;
      if ((sprite = fm.spriteAt(rr, cc)) == -1)
       continue;

      Point world = fm.positions[cc + rr * fm.cols];
      fm.battle.toScreen(world, ct);
      GameCanvas.drawFrame(g, sprite & 0xFF, fm.frame, ct);
     }
    ct.recycle();
   }
  }

  // Rings are drawn only for a weapon blast. The stage counts up in tickExplosion, and stage 3 and
  // stages past 5 draw nothing. t is the pixel height of 2000 units.
  if (!playerDead && explosionActive) {
   int t = worldToScreenY(2000);
   GameCanvas.clipReset(g);
   switch(explosionStage) {
    case 1:
     g.setColor(16776582);
     int r = t * 2 / 3;
     GameCanvas.fillArc(g, flashPos.x - r, flashPos.y - r, r * 2, r * 2, 0, 360);
     break;

    case 2:
     g.setColor(14839808);
     GameCanvas.fillArc(g, flashPos.x - t, flashPos.y - t, t * 2, t * 2, 0, 360);
     break;

    case 4:
     g.setColor(15138816);
     int d = t * 5 / 3;
     GameCanvas.drawArc(g, flashPos.x - d, flashPos.y - d, d * 2, d * 2, 0, 360);
     break;

    case 5:
     g.setColor(9764864);
     int d2 = t * 2;
     GameCanvas.drawArc(g, flashPos.x - d2, flashPos.y - d2, d2 * 2, d2 * 2, 0, 360);
     break;
   }

  }

  if (modeActive)
   switch(modeKind) {
    case 0:
     drawTarget(g, 29);
     break;

    case 1:
     // Column shot: a head sprite above the player, then repeated body frames up to the top edge,
     // all animated by laserTicks % 4.
     int fr = laserTicks % 4;
     Point ep2 = Point.obtain();
     toScreen(playerPos, ep2);
     ep2.y -= GameCanvas.getSpriteHeight(25);
     GameCanvas.drawFrame(g, 31, fr, ep2);

     for (ep2.y -= GameCanvas.getSpriteHeight(31); ep2.y > 0; ep2.y -= GameCanvas.getSpriteHeight(30))
      GameCanvas.drawFrame(g, 30, fr, ep2);
     ep2.recycle();
     break;

    case 2:
     drawTarget(g, 32);
     GameCanvas.clipReset(g);
     Point ep3 = Point.obtain();
     toScreen(targetPos, ep3);

     // rings of fading colour from the target down the screen
     for (int step = 6; step >= 0; step--) {
      // Rings sit on a grid of screenHeight/16 below the target; each ring's width is 40% of its
      // distance and its high colour byte falls off over six grid steps. Example: height 320,
      // target at 105, step 6 gives y 200, width 38, colour bytes 54 and 27.
      int bp1 = screenHeight / 16;
      int bp2 = bp1 * ((ep3.y + step * bp1) / bp1) - bp1;
      int bp3 = (bp2 - ep3.y) * 40 / 100;
      int gr = 255 - 255 * (bp2 - ep3.y) / (bp1 * 6);
      if (gr > 255)
       gr = 255;
      int bl = Math.max(gr / 2, gr - 48);
      if (bl < 0)
       bl = 0;
      g.setColor(gr << 16 | bl << 8);
      GameCanvas.drawArc(g, ep3.x - bp3 / 2, bp2 - bp3 / 4, bp3, bp3 / 2, 0, 360);
     }

     ep3.recycle();
     break;

    case 3:
     drawSweep(g, true);
     break;
   }

  int screenW = screenWidth;
  int screenH = screenHeight;

  // Cursor by mode: 0 blinks with frame 4*timer/2000 capped at 3 (timer 900 gives 1); 1 shows the
  // weapon sprite; 2 plays the death sequence; 4 lifts the cursor off the screen.
  switch(screenMode) {
   case 0:
    if (blinkTick / 2 % 2 == 0) {
     int frame;
     if ((frame = 4 * timer / 2000) > 3)
      frame = 3;
     GameCanvas.drawFrame(g, 24, frame, cursorPos);
    }
    break;

   case 1:
    int spr = 24;
    int com = 0;

    switch(weaponType) {
     case 1:
      spr = 25;
      break;

     case 2:
      spr = 26;
      break;

     case 3:
      spr = 27;
      break;
    }

    // Ammo gauge: above a fifth of ammoMax the frame is 4 - ammo/(ammoMax/5), so 5000 of 8000
    // gives 1. At or below a fifth the frame is 0 and the sprite blinks back to the plain cursor
    // every other pair of ticks.
    if (weaponType != 0 && (hudFlags == null || hudFlags.isSet(16))) {
     int seg = ammoMax / 5;
     if (ammo > seg) {
      com = Math.max(0, 4 - ammo / seg);
     } else {
      com = 0;
      if ((game.getTick() >> 1 & 0x1) != 0)
       spr = 24;
     }
    }

    GameCanvas.drawFrame(g, spr, com, cursorPos);
    break;

   case 2:
    int smin = (screenW < screenH) ? screenW : screenH;
    int smax = (screenW > screenH) ? screenW : screenH;
    clipToPlayArea(g);

    // timer steps the death sequence. Steps 1 and 2 show the rising sprite, with 2 also filling
    // the screen with one colour. Later steps draw filled and outlined circles around the cursor
    // that grow from smin/30 to the screen's larger side.
    switch(timer) {
     case 1:
      GameCanvas.drawFrame(g, 28, 0, cursorPos.x, screenH - hudHeight);
      break;

     case 2:
      g.setColor(16777215);
      g.fillRect(0, 0, screenW, screenH);
      GameCanvas.drawFrame(g, 28, 1, cursorPos.x, screenH - hudHeight);
      break;

     case 3:
      fillCircle(g, smin / 30, 9425919);
      drawCircle(g, smin, 3112833);
      break;

     case 4:
      fillCircle(g, smin / 6, 5242877);
      drawCircle(g, smin, 936046);
      break;

     case 5:
      fillCircle(g, smin / 2, 7339980);
      drawCircle(g, smin, 669009);
      break;

     case 6:
      fillCircle(g, smin * 5 / 6, 5872499);
      drawCircle(g, smin, 468281);
      break;

     case 7:
      fillCircle(g, smin, 1520955);
      drawCircle(g, smin, 468281);
      break;

     case 8:
      drawCircle(g, smin, 468281);
      drawCircle(g, (smin + smax) / 2, 2841982);
      break;

     case 9:
      drawCircle(g, smax, 3959946);
      break;
    }

    break;

   case 4:
    int iv = 1;

    // The lift doubles each frame (2, 4, 8 ...) and stops at 1024 pixels after 10 frames.
    for (int i = 0; i < levelTick && i < 10; i++)
     iv <<= 1;

    GameCanvas.drawFrame(g, 24, 0, cursorPos.x, cursorPos.y - iv);
    break;
  }

  // Each live score piece grows from 5 px to a tenth of the short screen side and fades over 600
  // ticks. Example: size 24 at age 300 gives 12 px and brightness 128.
  if (hudFlags == null || hudFlags.isSet(8)) {
   int sz = (screenWidth < screenHeight ? screenWidth : screenHeight) / 10;

   for (int i = 0; i < 3; i++)
    if (pieceExpiry[i] > elapsedTicks) {
     int len = pieceLens[i];
     int yy = piecePos[i].y;
     int xx = piecePos[i].x;
     int[] d = pieceDigits[i];
     int age = 600 - (pieceExpiry[i] - elapsedTicks);
     int bsz = Math.max(5, sz * age / 600);
     int br = 255 - age * 255 / 600;
     drawSegmentDigit(g, d, len, yy, xx, bsz, br << 16 | br << 8 | br, 1);
    }

  }

  int dw = GameCanvas.getSpriteWidth(39);
  int dh = GameCanvas.getSpriteHeight(39);
  int banner = hudHeight;

  if (screenMode != 4) {
   // After a life change, the digit zooms from the sprite height to three times it and dims to 0
   // as bannerTimer goes from 400 to 0.
   if (bannerTimer > 0) {
    int sz = dh + ((400 - bannerTimer) * 2 * dh / 400);
    int brt = 0 + bannerTimer * 153 / 400;
    drawSegmentDigit(g, lifeDigits, 1, banner + 3 + dh / 2, screenWidth - 3 - dw / 2, sz, brt << 16 | brt << 8 | brt, 3);
   }

   GameCanvas.drawFrame(g, 39, lifeCount, screenWidth - 3, banner + 3, 24);
   GameCanvas.clipReset(g);
   g.drawImage(lifeIcon, screenWidth - 3 - dw - 2, banner + 3, 24);
  }

  int comboColor = 39;
  // Once comboTimer is under slideTime (200/1024 of comboLimit), the counter slides up by as much
  // as dh+3. For the first 400 after an extension, a zoomed copy fades behind it. Example: limit
  // 2000 gives slideTime 390.
  if (comboTimer > 0 && comboCount > 1 && (hudFlags == null || hudFlags.isSet(1))) {
   int comboY = banner + 3;
   int slideTime = comboLimit * 200 >> 10;
   if (comboTimer < slideTime)
    comboY += ((comboTimer << 10) / slideTime * (dh + 3) >> 10) - (dh + 3);

   int left = comboLimit - comboTimer;

   if (left <= 400) {
    GameCanvas.drawFrame(g, 39, 10, 3, comboY, 20);
    int comboSize = dh + left * 2 * dh / 400;
    int comboBrt = 0 + (400 - left) * (136 + 3 * comboCount) / 400;
    if (comboBrt > 153)
     comboBrt = 153;

    drawSegmentDigit(g, comboDigits, comboDigitLen, comboY + dh / 2, 6 + (comboDigitLen + 2) * dw / 2, comboSize, comboBrt << 16 | comboBrt << 8 | comboBrt, 3);
   }

   // The digit sprite steps up one every 5 combo hits, at most 3 above sprite 39. Counts of 1000
   // or more show only the label frame.
   comboColor += Math.min(3, comboCount / 5);
   GameCanvas.drawFrame(g, comboColor, 10, 3, comboY, 20);
   if (comboCount < 10) {
    GameCanvas.drawFrame(g, comboColor, comboCount, dw + 6, comboY, 20);
   } else if (comboCount < 100) {
    GameCanvas.drawFrame(g, comboColor, comboCount / 10, dw + 6, comboY, 20);
    GameCanvas.drawFrame(g, comboColor, comboCount % 10, 6 + (dw << 1), comboY, 20);
   } else if (comboCount < 1000) {
    GameCanvas.drawFrame(g, comboColor, comboCount / 100, dw + 6, comboY, 20);
    GameCanvas.drawFrame(g, comboColor, comboCount / 10 % 10, 6 + (dw << 1), comboY, 20);
    GameCanvas.drawFrame(g, comboColor, comboCount % 10, 6 + dw * 3, comboY, 20);
   }
  }

  // The banner slides upward by up to one text height over its last 390 frames.
  if (flashTimer > 0) {
   int yy = banner;
   int fontH = Resources.textHeight();

   if (flashTimer < 390)
    yy += ((flashTimer << 10) / 390 * fontH >> 10) - fontH;

   game.setFont(0);
   GameCanvas.drawText(bannerText, game.getWidth() >> 1, yy, 17);
  }

  // The warning text blinks with a period of 16 ticks.
  if (warningActive && (hudFlags == null || hudFlags.isSet(4)) && (game.getTick() >> 3 & 0x1) == 0) {
   game.setFont(0);
   game.drawTextIdAnchored(97, game.getWidth() >> 1, banner, 17);
  }

  GameCanvas.clipReset(g);
  g.drawImage(topBarImage, 0, screenHeight, 36);

  GameImage arrows = ImageBank.getImage(77);
  int aw = arrows.image.getWidth();
  int ah = arrows.image.getHeight() / 3;
  int inset = topBarHeight - ah >> 1;
  int bar;

  // While a touch walk is in progress, the position marker follows the touch point, clamped to the
  // cursor range.
  if (touchActive) {
   bar = touchX;
   if (bar < scrollMin) {
    bar = scrollMin;
   } else if (bar > scrollMax) {
    bar = scrollMax;
   }
  } else {
   bar = cursorPos.x;
  }

  int hy = screenHeight - inset - ah;
  g.clipRect(bar - aw / 2, hy, aw, ah);
  g.drawImage(arrows, bar, hy, 17);

  // The HUD grid is redrawn into its image only when blinkTick is 0.
  if (blinkTick == 0)
   drawGrid(hudImage.graphics(), hudHeight, false);

  GameCanvas.clipReset(g);
  g.drawImage(hudImage, 0, 0, 20);

  int bottom = screenHeight;
  g.drawImage(titleImage, screenWidth + 2, bottom, 40);

  GameImage btn = ImageBank.getImage(79);
  // The button image holds two states stacked. The clip shows one half, and fireHeld shifts the
  // image so the other half shows.
  g.clipRect(2, bottom - 2 - (btn.image.getHeight() >> 1), btn.image.getWidth(), btn.image.getHeight() >> 1);
  g.drawImage(btn, 2, bottom - 2 + (fireHeld ? (btn.image.getHeight() >> 1) : 0), 36);

  // The displayed score closes half the gap per frame while it trails by more than 2, then snaps
  // to the score; a drop in score snaps at once. Example: going from 0 to 1000 shows 500, 750, 875
  // and so on.
  if (hudFlags == null || hudFlags.isSet(2)) {
   int target = score;
   int spriteIdx = comboColor;
   int digitW = GameCanvas.getSpriteWidth(spriteIdx);
   int lead = target - displayedScore;
   if (lead > 2) {
    displayedScore += (target - displayedScore) / 2;
   } else {
    displayedScore = target;
   }
   int value = displayedScore;
   int k = 10;
   int px = screenWidth / 2 + digitW * 10 / 2;
   // Digits come off least significant first, drawn from the right edge of a ten-place field
   // centred on the screen; the second loop pads the remaining places with zeros.
   while (value > 0) {
    int next = value / 10;
    int digit = value - next * 10;
    value = next;
    scoreDigits[--k] = digit;
    GameCanvas.drawFrame(g, spriteIdx, digit, px, scoreLineY, 40);
    px -= digitW;
   }
   while (--k >= 0) {
    GameCanvas.drawFrame(g, spriteIdx, 0, px, scoreLineY, 40);
    px -= digitW;
   }
  }

  GameCanvas.clipReset(g);

  // Each summary text types on one character per frame, starting 0, 3, 6, 9 and 15 frames in, and
  // each value starts once its label is complete. The height left after seven text lines is split
  // into a top gap and three bands.
  if (screenMode == 4) {
   levelTick++;
   Resources.setGraphics(g);
   game.setFont(0);
   int fontH = Resources.textHeight();
   int pad = 2;
   int wideA = Math.max(widthA, Math.max(widthB, widthC)) + pad + 4;
   int centre = screenWidth >> 1;
   int labelRight = Math.max(wideA, centre);
   int usable = trackBottom - (fontH * 7);
   int topGap = Math.max(pad, usable / 20);
   int seg = (usable - (topGap << 1)) / 3;
   int y1 = topGap;
   Resources.drawTextRange(levelLabel, 0, clampSpan(levelLabel.length(), 0), centre - (labelWidth >> 1), y1 + fontH, 20);
   y1 += fontH << 1;
   y1 += seg;
   Resources.drawTextRange(labelA, 0, clampSpan(labelA.length(), 3), labelRight - pad - widthA, y1, 20);
   Resources.drawTextRange(scoreDigitsA, 0, clampSpan(scoreDigitsA.length(), labelA.length() + 3), labelRight + pad, y1, 20);
   y1 += fontH;
   Resources.drawTextRange(labelB, 0, clampSpan(labelB.length(), 6), labelRight - pad - widthB, y1, 20);
   Resources.drawTextRange(scoreDigitsB, 0, clampSpan(scoreDigitsB.length(), labelB.length() + 6), labelRight + pad, y1, 20);
   y1 += fontH;
   Resources.drawTextRange(labelC, 0, clampSpan(labelC.length(), 9), labelRight - pad - widthC, y1, 20);
   Resources.drawTextRange(timeText, 0, clampSpan(timeText.length(), labelC.length() + 9), labelRight + pad, y1, 20);
   bonusTicks++;
   int iconY = trackBottom - topGap - fontH - seg;

   // Phase 0: two lines grow across in 8 frames while the remark scrolls in from the right at
   // max(2, width/50) px per frame. Once the remark has left the screen, phase 1 fades the lines
   // over 16 frames.
   if (bonusPhase == 0) {
    int brt = Math.min(255, bonusTicks * 255 / 6);
    g.setColor(brt | brt << 8 | brt << 16);
    g.drawLine(0, iconY, bonusTicks * screenWidth >> 3, iconY);
    g.drawLine(screenWidth, iconY - fontH, screenWidth - (bonusTicks * screenWidth >> 3), iconY - fontH);

    int ix = screenWidth - bonusTicks * Math.max(2, screenWidth / 50);
    Resources.drawText(remarkText, ix, iconY, 36);
    if (ix + Resources.textWidth(remarkText) < 0) {
     bonusPhase = 1;
     bonusTicks = 0;
    }
   } else {
    int brt = Math.max(0, 255 - bonusTicks * 255 / 16);
    g.setColor(brt | brt << 8 | brt << 16);
    g.drawLine(screenWidth, iconY, bonusTicks * screenWidth >> 4, iconY);
    g.drawLine(0, iconY - fontH, screenWidth - (bonusTicks * screenWidth >> 4), iconY - fontH);
   }

   y1 = trackBottom - topGap;
   Resources.drawTextRange(labelD, 0, clampSpan(labelD.length(), 15), centre - (widthD >> 1), y1, 36);
  }

  if (hudFlags != null)
   hudFlags.draw(g);

  GameCanvas.clipReset(g);
 }

 /**
  * Characters of a text to reveal: frames since offset, clamped to 0..total. Example: levelTick 5,
  * offset 3, total 10 gives 2.
  */
 private int clampSpan(int total, int offset) {
  int age = levelTick - offset;
  if (age < 1)
   return 0;
  if (age > total)
   return total;
  return age;
 }

 /**
  * Draws digits, least significant first, as line segments from right to left. Anchor bits: 0x10
  * puts dy at the top, 2 centres vertically, otherwise dy is the bottom; 0x4 puts anchorX at the
  * left, 0x1 centres, otherwise anchorX is the right edge. Over 7 px wide, every line is doubled.
  * Example: size 18 gives spanW 22, half 9 and a gap of 5.
  */
 private void drawSegmentDigit(Graphics g, int[] digits, int count, int dy, int anchorX, int size, int color, int anchor) {
  int spanW = size * 11 / 9;
  int half = size >> 1;
  boolean bold = spanW > 7;
  int thick = Math.max(bold ? 3 : 2, spanW >> 2);

  int baseY = dy + ((anchor & 0x10) != 0 ? 0 : ((anchor & 2) != 0 ? -half : (half * -2)));
  int top = baseY - 1;
  // the upper vertical segments stop one pixel above the middle bar
  int upperEnd = baseY + half - 1;
  int middle = baseY + half;
  int bottom = middle + half;

  GameCanvas.clipReset(g);
  g.setColor(color);
  for (int i = 0; i < count; i++) {
   // Slots count from the left, so digit 0, the ones, lands in the rightmost slot.
   int slot = (count - i - 1) * (spanW + thick);
   int wholeWidth;
   int adjust = (wholeWidth = (spanW + thick) * count - thick) / 2;
   int x = anchorX + slot + ((anchor & 0x4) != 0 ? 0 : ((anchor & 0x1) != 0 ? -adjust : -wholeWidth));
   int x2 = x + spanW - 1;

   int value = digits[i];
   int bits = segmentMasks[value];

   // Digit 1 is drawn as a stroke with a top flag and a base rather than from its mask.
   if (value == 1) {
    int d = x2 + x >> 1;
    g.drawLine(x, top, d, top);
    g.drawLine(d, top, d, bottom);
    g.drawLine(x, bottom, x2, bottom);

    if (bold) {
     g.drawLine(x, top - 1, d, top - 1);
     g.drawLine(d + 1, top, d + 1, bottom);
     g.drawLine(x, bottom + 1, x2, bottom + 1);
    }
   } else {
    if ((bits & 1) != 0)
     g.drawLine(x, top, x2, top);

    if ((bits >> 1 & 1) != 0)
     g.drawLine(x, top, x, upperEnd);

    if ((bits >> 2 & 1) != 0)
     g.drawLine(x2, top, x2, upperEnd);

    if ((bits >> 3 & 1) != 0)
     g.drawLine(x, middle, x2, middle);

    if ((bits >> 4 & 1) != 0)
     g.drawLine(x, middle, x, bottom);

    if ((bits >> 5 & 1) != 0)
     g.drawLine(x2, middle, x2, bottom);

    if ((bits >> 6 & 1) != 0)
     g.drawLine(x, bottom, x2, bottom);

    if (bold) {
     if ((bits & 1) != 0)
      g.drawLine(x, top - 1, x2, top - 1);

     if ((bits >> 1 & 1) != 0)
      g.drawLine(x - 1, top, x - 1, upperEnd);

     if ((bits >> 2 & 1) != 0)
      g.drawLine(x2 + 1, top, x2 + 1, upperEnd);

     if ((bits >> 3 & 1) != 0)
      g.drawLine(x, middle - 1, x2, middle - 1);

     if ((bits >> 4 & 1) != 0)
      g.drawLine(x - 1, middle, x - 1, bottom);

     if ((bits >> 5 & 1) != 0)
      g.drawLine(x2 + 1, middle, x2 + 1, bottom);

     if ((bits >> 6 & 1) != 0)
      g.drawLine(x, bottom + 1, x2, bottom + 1);
    }
   }
  }
 }

 /**
  * Fills with the base colour, then draws grid lines every hudHeight/6 px in both directions, then
  * a 2-px stripe along the top edge when shader is true, else along the bottom. Example: hudHeight
  * 30 puts lines at 4, 9, 14 and so on.
  */
 private void drawGrid(Graphics g, int top, boolean shader) {
  g.setColor(2056);
  g.fillRect(0, 0, screenWidth, top);
  g.setColor(857112);
  int x, y;
  for (x = hudHeight / 6 - 1; x < screenWidth; x += hudHeight / 6)
   g.drawLine(x, 0, x, top);
  for (y = hudHeight / 6 - 1; y < top; y += hudHeight / 6)
   g.drawLine(0, y, screenWidth, y);

  g.setColor(3488574);
  if (shader) {
   g.fillRect(0, 0, screenWidth, 2);
  } else {
   g.fillRect(0, top - 2, screenWidth, 2);
  }
 }

 /**
  * Clips to everything above the last hudHeight - 1 rows.
  */
 private void clipToPlayArea(Graphics g) {
  g.clipRect(0, 0, screenWidth, screenHeight - hudHeight + 1);
 }

 /**
  * Fills, or in drawCircle outlines, a circle of the given diameter centred on the cursor.
  */
 private void fillCircle(Graphics g, int diameter, int color) {
  g.setColor(color);
  GameCanvas.fillArc(g, cursorPos.x - diameter / 2, cursorPos.y - diameter / 2, diameter, diameter, 0, 360);
 }

 private void drawCircle(Graphics g, int diameter, int color) {
  g.setColor(color);
  GameCanvas.drawArc(g, cursorPos.x - diameter / 2, cursorPos.y - diameter / 2, diameter, diameter, 0, 360);
 }

 private void drawTarget(Graphics g, int sprite) {
  Point sp = Point.obtain();
  toScreen(targetPos, sp);
  GameCanvas.drawFrame(g, sprite, 0, sp);
  sp.recycle();

 }

 /**
  * Five beams 600 units apart, centred on targetPos, each drawn only while its bit in beamMask is
  * set. With highlight false, a two-pixel line runs from each beam to the screen bottom in a shade
  * that weakens as the target rises; it is skipped once the shade is 30 or less, that is above y
  * 5450. With highlight true, only the beam sprite is drawn.
  */
 private void drawSweep(Graphics g, boolean highlight) {
  Point p = Point.obtain();
  toScreen(targetPos, p);
  int span = worldToScreenX(600);
  p.x -= span << 1;

  for (int i = 0; i < 5; i++) {
   if (!highlight)
    GameCanvas.clipReset(g);

   if ((beamMask & 1 << i) != 0) {
    int bx = p.x;

    if (!highlight) {
     int fade;
     if ((fade = 255 * (6666 - targetPos.y) / 10000) > 30) {
      g.setColor(fade << 8);
      g.drawLine(bx, p.y, bx, screenHeight);
      g.drawLine(bx + 1, p.y, bx + 1, screenHeight);
     }
    } else {
     GameCanvas.drawFrame(g, 33, 0, p);
    }
   }

   p.x += span;
  }

  p.recycle();
 }

 /**
  * A formation whose lowest edge (origin.y + depth) is under 1350 raises the warning. Under 675 it
  * has reached the player, so it steps and setMode(2) is requested.
  */
 final void updateFormations() {
  warningActive = false;

  for (int k = 0; k < 5; k++) {
   Formation f;
   if ((f = formations[k]).hasMembers()) {
    int y;
    if ((y = f.origin.y + f.depth) < 1350)
     warningActive = true;

    if (y < 675) {
     f.step();
     setMode(2);

     if (!f.hasMembers())
      warningActive = false;
    }
   }
  }
 }

 /**
  * Runs every queued trigger once. Waiting opcodes (5, 7, 13) whose condition fails go to
  * pendingTriggers, and every other trigger is dropped after running. The loop re-reads
  * triggers.size(), so records that loadLevelData appends during the pass run in the same pass.
  */
 final void runTriggers() {
  for (int ti = 0; ti < triggers.size(); ti++) {
   Trigger t = (Trigger) triggers.elementAt(ti);
   boolean retain = false;

   try {
    // Opcode 0 sets a formation's movement, 2 places one and makes it current, 6 sets its firing,
    // 10 to 12 start events, and 9 queues a sweep. Opcodes 5, 7 and 13 wait and, once satisfied,
    // read further records.
    switch(t.data[0]) {
     case 0:
      Formation f = t.battle.formationById(t.data[1]);
      f.setMovement(t.data, 2, t.length - 2);
      break;

     case 2:
      Formation f2 = t.battle.formations[t.data[1]];
      f2.moveTo(t.data[2], t.data[3]);
      t.battle.activeFormation = f2;
      break;

     case 3:
      // Opcodes 3 and 4 act on whichever formation the latest opcode 2 placed, so the level data
      // must place one before it can be sized (cols, rows) or have a row filled (row, code).
      t.battle.activeFormation.resize(t.data[1], t.data[2]);
      break;

     case 4:
      t.battle.activeFormation.setValue(t.data[1], t.data[2]);
      break;

     case 5:
      Formation f3 = t.battle.formationById(t.data[1]);
      if (f3.movement.finished || f3.active == 0) {
       t.battle.loadLevelData();
      } else {
       retain = true;
      }
      break;

     case 6:
      Formation f4 = t.battle.formationById(t.data[1]);
      f4.setFiring(t.data, 2, t.length - 2);
      break;

     case 7:
      Formation f5 = t.battle.formationById(t.data[1]);
      if (f5.active == 0) {
       t.battle.loadLevelData();
      } else {
       retain = true;
      }
      break;

     case 10:
      t.battle.startEvent(0);
      break;

     case 11:
      t.battle.startEvent(1);
      break;

     case 12:
      t.battle.startEvent(2);
      break;

     case 13:
      if (t.battle.activeEvent.isComplete()) {
       t.battle.loadLevelData();
       setScroll(scrollSpeed, false);
      } else {
       retain = true;
      }
      break;

     case 9:
      t.battle.pendingSweep = t.data[1];
      break;
    }

   } catch (Exception e1) {
    System.out.println("Blam! Trigger #" + ti + " - " + t);
    e1.printStackTrace();
   }

   if (retain)
    pendingTriggers.addElement(t);
  }

  // Clears the list just run and swaps it with pendingTriggers, so the retained triggers become
  // the next list and the emptied one collects retained triggers next time.
  Vector swap = triggers;
  triggers.removeAllElements();
  triggers = pendingTriggers;
  pendingTriggers = swap;
 }

 /**
  * Switches screenMode and runs the new mode's entry actions. A repeat of the current mode does
  * nothing. Death (2) is refused under cheat 4 or while an event is active or complete.
  */
 public final void setMode(int newMode) {
  boolean block = activeEvent != null && (activeEvent.isActive() || activeEvent.isComplete());
  if ((game.hasCheat(4) || block) && newMode == 2)
   return;

  if (screenMode == newMode)
   return;

  switch(newMode) {
   // Death: the blast starts 337 units above the player, a life is lost unless cheat 6 is on, and
   // the weapon, pieces, blink and combo are reset.
   case 2:
    explosionRadius = 0;
    explosionActive = true;
    explosionPos.set(playerPos);
    explosionPos.y += 337;
    playerDead = true;

    timer = 0;

    if (!game.hasCheat(6))
     setLives(--lifeCount);

    setWeapon(0);
    resetPieces();
    resetBlink();
    resetCombo();
    break;

   // Mode 3 deactivates all five formations after sending command 12.
   case 3:
    game.handleCommand(12);
    for (int i = 0; i < 5; i++)
     formations[i].active = 0;
    break;

   case 0:
    timer = 2000;
    setWeapon(0);
    resetPieces();
    resetBlink();
    resetCombo();
    break;

   case 4:
    warningActive = false;
    game.queueSound(13);
    flashTimer = 0;
    break;
  }

  screenMode = newMode;
 }

 /**
  * Advances the sweep's state machine by speed. reach is half the screen plus the sprite width, in
  * game units, so the sweep starts and ends fully off screen. States 1 and 3 move by (reach -
  * 5000)*speed/500; state 2 moves 2*speed per call.
  */
 final void updateSweep(int speed) {
  int reach = screenToWorldX(screenWidth + GameCanvas.getSpriteWidth(35)) / 2;

  if (sweepState == 1 || sweepState == 3) {
   int d = (reach - 5000) * speed / 500;
   sweepPos.x += (facingLeft ? 1 : -1) * d;
   if (sweepState == 1 && (sweepPos.x > -5000 && sweepPos.x < 5000)) {
    sweepState = 2;
   } else if (sweepState == 3 && (sweepPos.x > reach || sweepPos.x < -reach)) {
    sweepState = 0;
    sweepCount = 0;
   }
  } else if (sweepState == 2) {
   boolean hit = false;

   if (modeActive) {
    // the weapon check decides alone; only otherwise does the blast count
    boolean decided = false;
    // The weapon tests apply when a column is up or the shot has passed y 9000, where the sweep
    // flies. Types 0 and 2 test the shot's x (2 with a wider half width), 1 tests the player's x,
    // and 3 spends beams.
    if (modeKind == 1 || targetPos.y > 9000) {
     decided = true;
     switch(weaponType) {
      case 0:
       hit = GameCore.overlaps(targetPos.x, sweepPos.x, 160, 800);
       break;

      case 1:
       hit = GameCore.overlaps(playerPos.x, sweepPos.x, 160, 800);
       break;

      case 2:
       hit = GameCore.overlaps(targetPos.x, sweepPos.x, 260, 800);
       break;

      case 3:
       hit = tryHit(sweepPos.x, 800);
       break;

      default:
       decided = false;
       break;
     }
    }

    if (!decided && explosionActive) {
     int rd = 800 + explosionRadius;
     hit = Point.distSq(explosionPos, sweepPos) < rd * rd;
    }
   }

   // A hit drops a pickup whose type is the entry's mask and ends the sweep. It also scores 10000,
   // shows a floating piece and extends the combo by 2000.
   if (hit) {
    addEnemy(Point.obtain(sweepPos.x, sweepPos.y), sweepMasks[sweepIndex], sweepBits[sweepIndex]);
    sweepIndex = 0;
    sweepCount = 0;
    sweepState = 0;
    addPuff(sweepPos.x, sweepPos.y, false);
    layoutPiece(sweepPos, 10000, 0);
    extendCombo(2000);
    score += 10000;
   } else {
    int bracket2 = speed * 10000 / 5000;

    if (facingLeft) {
     sweepPos.x += bracket2;

     if (sweepPos.x > 5000)
      sweepState = 3;
    } else {
     sweepPos.x -= bracket2;
     if (sweepPos.x < -5000)
      sweepState = 3;
    }

    // The shown entry changes every 1428 units across the 10000-wide field, cycling through
    // sweepSpan entries. Example: x 2000 with two entries gives 7000/1428 = 4, and 4 % 2 = 0.
    sweepIndex = ((sweepPos.x + 5000) / 1428) % sweepSpan;
    if (sweepIndex < 0)
     sweepIndex = -sweepIndex;

   }
  } else if (sweepState == 0) {
   // Starts a queued sweep: flip direction, enter from off screen, and split the queued bits into
   // entries. Example: 10 (binary 1010) gives bits {1, 3}, masks {2, 8} and sweepSpan 2.
   if (pendingSweep != 0) {
    facingLeft = !facingLeft;
    sweepPos.x = facingLeft ? -reach : reach;
    sweepCount = pendingSweep;
    pendingSweep = 0;
    sweepSpan = 0;

    int bit = 0;

    for (int tmp = sweepCount; tmp > 0; tmp >>= 1) {
     if ((tmp & 1) > 0) {
      sweepBits[sweepSpan] = bit;
      sweepMasks[sweepSpan++] = 1 << bit;
     }

     bit++;
    }

    sweepState = 1;
   }
  }
 }

 /**
  * Pickups fall 245 units per call. The loop runs backwards because removeEnemy moves the last
  * entry into the freed slot.
  */
 final void updateEnemies(int step) {
  for (int i = enemyCount - 1; i >= 0; i--) {
   Point ec = enemyPositions[i];
   ec.y -= 245;
   // A pickup is collected when below 675 and within 700 + 433 units of the player horizontally.
   // Types 4, 1 and 2 give weapons 1, 2 and 3, and 16 adds a life; any other type is just removed.
   if (ec.y < 675 && ec.x + 700 > playerPos.x - 433 && ec.x - 700 < playerPos.x + 433) {
    switch(enemyTypes[i]) {
     case 4:
      setWeapon(1);
      break;

     case 1:
      setWeapon(2);
      break;

     case 2:
      setWeapon(3);
      break;

     case 16:
      setLives(++lifeCount);
      break;
    }

    removeEnemy(i);
   } else if (ec.y < -1000) {
    removeEnemy(i);
   }
  }

 }

 /**
  * Takes ownership of the point: it is kept, or recycled when all 5 slots are full. x is clamped
  * to the field.
  */
 public final void addEnemy(Point at, int type, int frame) {
  if (enemyCount >= 5) {
   at.recycle();
   return;
  }

  at.x = GameCanvas.clamp(at.x, -5000, 5000);
  enemyPositions[enemyCount] = at;
  enemyTypes[enemyCount] = type;
  enemyIds[enemyCount] = frame;
  enemyCount++;
 }

 /**
  * Reads records from dataPos: a count byte, then that many big-endian signed 16-bit fields.
  * Opcode 1 stops reading until a waiting trigger resumes it, 8 builds the summary and stops, and
  * any other record becomes a trigger. Example: bytes 03 00 02 00 01 FF 38 give fields {2, 1,
  * -200}.
  */
 private void loadLevelData() {
  while (dataPos < levelBytes.length) {
   int[] fields = new int[levelBytes[dataPos++]];

   for (int k = 0; k < fields.length; k++) {
    int a = dataPos + (k << 1);
    int b = levelBytes[a] & 0xFF;
    int c = levelBytes[a + 1] & 0xFF;
    short e = (short) ((b << 8) | c);
    fields[k] = e;
   }

   dataPos += fields.length << 1;

   if (fields[0] == 1)
    break;

   if (fields[0] == 8) {
    levelTick = 0;
    labelA = Resources.loadText(95, labelA);
    labelB = Resources.loadText(96, labelB);
    labelC = Resources.loadText(94, labelC);
    labelD = Resources.loadText(92, labelD);
    game.setFont(0);
    widthA = Resources.textWidth(labelA);
    levelText.setLength(0);
    // Levels below 14 show stage.level, with five levels per stage. Example: levelIndex 7 gives
    // 2.3.
    if (levelIndex < 14) {
     int stage = levelIndex / 5;
     levelText.appendInt(stage + 1);
     levelText.appendString(".");
     levelText.appendInt(levelIndex - stage * 5 + 1);
     levelLabel = Resources.loadText(93, levelLabel);
     levelLabel = levelLabel.plus(levelText);
    } else {
     levelLabel = Resources.loadText(59, levelLabel);
    }

    labelWidth = Resources.textWidth(levelLabel);
    scoreDigitsA.setLength(0);
    scoreDigitsA.appendInt(distanceBonus);
    widthA = Resources.textWidth(labelA);
    scoreDigitsB.setLength(0);
    scoreDigitsB.appendInt(comboScore);
    widthB = Resources.textWidth(labelB);
    timeText = EnemyFactory.formatTime(elapsedTicks);
    widthC = Resources.textWidth(labelC);
    int icon = LevelTable.closingLines[levelIndex];
    int maxKnown;
    int chosen;
    // A level not cleared before gets its own closing line. A replay instead gets a random remark
    // offset from text 98.
    if ((maxKnown = game.getOption(2)) <= levelIndex) {
     chosen = icon;
    } else {
     chosen = 98 + GameCore.random.nextInt() % (icon - 98);
    }

    remarkText = Resources.loadText(chosen, remarkText);

    // Text 120 has the running targetsHit count appended.
    if (chosen == 120)
     remarkText = remarkText.plusInt(targetsHit);

    bonusTicks = 0;
    bonusPhase = 0;
    widthD = Resources.textWidth(labelD);
    setMode(4);
    modeActive = false;
    explosionActive = false;

    // Saves progress: option 2 holds the highest level reached plus one, and options 3 to 6 hold
    // targetsHit, low byte first.
    if (maxKnown < levelIndex + 1)
     game.setOption(2, (byte) (levelIndex + 1));
    game.setOption(3, (byte) targetsHit);
    game.setOption(4, (byte) (targetsHit >> 8));
    game.setOption(5, (byte) (targetsHit >> 16));
    game.setOption(6, (byte) (targetsHit >> 24));
    game.saveOptions();
    resetCombo();
    break;
   }

   Trigger t = new Trigger();
   System.arraycopy(fields, 0, t.data, 0, fields.length);
   t.length = fields.length;
   triggers.addElement(t);
  }
 }

 /**
  * Kills the player when an enemy shot is below playerPos.y + 675 and within its half width plus
  * 433 horizontally, or when the active event touches the player.
  */
 final void updateShots() {
  int i;

  for (i = 0; i < shotCount; i++) {
   Point sp = shotPositions[i];
   int ty = shotTypes[i];
   int hw = GameCore.halfWidths[ty];
   if (sp.y < playerPos.y + 675 && sp.x > playerPos.x - (hw + 433) && sp.x < playerPos.x + (hw + 433))
    setMode(2);
  }

  if (activeEvent != null && activeEvent.collidesWith(playerPos)) {
   setMode(2);
  }
 }

 /**
  * Ages puffs and removes them after frame 7. Survivors move down by scrollSpeed pixels, which
  * goes through screen coordinates and back so the shift is in pixels.
  */
 final void updatePuffs() {
  Point tmp = Point.obtain();

  for (int k = puffCount - 1; k >= 0; k--) {
   if (++puffAges[k] > 7) {
    puffCount = GameCanvas.removeAtSwapAll(k, puffCount, puffPositions, puffAges, puffFlags);
   } else {
    Point pp = puffPositions[k];
    toScreen(pp, tmp);
    tmp.y += scrollSpeed;
    toWorld(tmp, pp);
   }
  }

  tmp.recycle();
 }

 /**
  * Movement type 1 glides a formation to (data[1], data[2]) by time data[3]. Type 2 marches it one
  * row at a time from side to side, descending at each bound.
  */
 final void moveFormations(int inc) {
  for (int idx = 0; idx < 5; idx++) {
   Formation f = formations[idx];
   if (f.active != 0 && !GameCanvas.instance.hasCheat(10)) {
    Movement move = f.movement;
    switch(((TriggerData) move).data[0]) {
     case 1:
      int now;
      if ((now = move.formation.battle.elapsedTicks) < ((TriggerData) move).data[3] && now > ((TriggerData) move).data[3] - 500) {
       // Within the last 500 ticks, the gap shrinks by steps/(1+2+...+steps) per call and closes
       // exactly on the last step. Example: 4000 to 3000 with 210 left and inc 70 gives 3500,
       // 3167, 3000.
       int time = ((TriggerData) move).data[3] - now;
       int steps = time / inc;

       if (steps > 0) {
        // ease towards the target height over the remaining steps
        int total = (steps + 1) * steps / 2;
        int delta = (move.formation.origin.y - ((TriggerData) move).data[2]) * steps / total;
        int y = move.formation.origin.y - delta;
        move.formation.setOrigin(move.formation.origin.x, y);
       } else {
        move.formation.setOrigin(move.formation.origin.x, (move.formation.origin.y + ((TriggerData) move).data[2]) >> 1);
       }
      } else if (((TriggerData) move).data[3] < now - inc) {
       move.formation.setOrigin(((TriggerData) move).data[1], ((TriggerData) move).data[2]);
       move.finished = true;
      }
      break;

     case 2:
      // Type 2: data[4] is the direction (0 left, 1 down, 2 right) and data[6] the step distance.
      // data[1] and data[2] are the left and right bounds, and data[5] is the height at which a
      // descent ends. One row moves each time the timer runs out.
      move.timer -= inc;
      if (move.timer <= 0) {
       int dx = 0;
       int dy = 0;
       switch(((TriggerData) move).data[4]) {
        case 0:
         dx = -((TriggerData) move).data[6];
         break;

        case 1:
         dy = -((TriggerData) move).data[6] * 700 >> 10;
         break;

        case 2:
         dx = ((TriggerData) move).data[6];
         break;
       }

       int row = move.step++;
       for (int c = 0; c < move.formation.cols; c++) {
        Point p = move.formation.positionAt(row, c);
        p.x += dx;
        p.y += dy;
       }

       move.timer += move.formation.stepSize * 70;
       // After the last row, the whole formation has moved: flip the frame, update the origin,
       // recompute the step distance, and turn. At a side bound it starts descending by data[3];
       // after descending it goes right if at the left bound, otherwise left.
       if (row == move.formation.rows - 1) {
        move.step = 0;
        Formation f2 = move.formation;
        f2.frame = (f2.frame == 0) ? 1 : 0;
        move.formation.origin.x += dx;
        move.formation.origin.y += dy;
        ((TriggerData) move).data[6] = move.formation.cellSize * move.formation.rows * move.formation.stepSize * 70 / 1000;
        switch(((TriggerData) move).data[4]) {
         case 0:
          if (move.formation.origin.x + move.formation.leftEdge <= ((TriggerData) move).data[1]) {
           ((TriggerData) move).data[4] = 1;
           ((TriggerData) move).data[5] = move.formation.origin.y - ((TriggerData) move).data[3];
          }
          break;

         case 1:
          if (move.formation.origin.y < ((TriggerData) move).data[5]) {
           if (move.formation.origin.x + move.formation.leftEdge <= ((TriggerData) move).data[1]) {
            ((TriggerData) move).data[4] = 2;
            break;
           }
           ((TriggerData) move).data[4] = 0;
          }
          break;

         case 2:
          if (move.formation.origin.x + move.formation.rightEdge >= ((TriggerData) move).data[2]) {
           ((TriggerData) move).data[4] = 1;
           ((TriggerData) move).data[5] = move.formation.origin.y - ((TriggerData) move).data[3];
          }
          break;
        }
       }
      }
      break;
    }
   }
  }
 }

 /**
  * data[0] picks the pattern (0 means none), data[1] counts the delay down by elapsed, data[2] is
  * the column cursor, and data[3] is the bounce direction.
  */
 final void fireFormations(int elapsed) {
  int idx;

  for (idx = 0; idx < 5; idx++) {
   Formation f = formations[idx];
   if (f.active != 0 && !GameCanvas.instance.hasCheat(10) && ((TriggerData) f.firing).data[0] != 0) {
    FiringPattern fp = f.firing;
    if (((TriggerData) fp).data[1] > 0) {
     ((TriggerData) fp).data[1] -= elapsed;
    } else {
     Formation a1 = fp.formation;

     // A single-column formation always fires column 0, and the delay then in data[1] is scaled by
     // 1500/1024.
     if (a1.cols == 1) {
      fp.select(0);
      ((TriggerData) fp).data[1] = ((TriggerData) fp).data[1] * 1500 >> 10;
     } else {
      // Patterns 1 and 2 step the column right or left, wrapping around at the ends.
      switch(((TriggerData) fp).data[0]) {
       case 1:
       case 2:
        FiringPattern p = fp;
        fp.select(((TriggerData) fp).data[2]);
        if (((TriggerData) p).data[0] == 1) {
         ((TriggerData) p).data[2]++;
         if (((TriggerData) p).data[2] >= p.formation.cols) {
          ((TriggerData) p).data[2] = 0;
         }
        } else {
         ((TriggerData) p).data[2]--;
         if (((TriggerData) p).data[2] < 0) {
          ((TriggerData) p).data[2] = p.formation.cols - 1;
         }
        }
        break;

       // Patterns 3 and 4 bounce between the ends without repeating them. Example: 4 columns
       // starting at 3 going left fire 3, 2, 1, 0, 1, 2, 3.
       case 3:
       case 4:
        FiringPattern p2 = fp;
        fp.select(((TriggerData) fp).data[2]);
        if (((TriggerData) p2).data[3] == 2) {
         ((TriggerData) p2).data[2]++;
         if (((TriggerData) p2).data[2] >= p2.formation.cols) {
          ((TriggerData) p2).data[2] = p2.formation.cols - 2;
          ((TriggerData) p2).data[3] = 0;
         }
        } else {
         ((TriggerData) p2).data[2]--;
         if (((TriggerData) p2).data[2] < 0) {
          ((TriggerData) p2).data[2] = 1;
          ((TriggerData) p2).data[3] = 2;
         }
        }
        break;

       case 5:
        // every second column fires from its first occupied row
        int soonest = 1500;
        // The delay becomes the shortest fire delay among the sprites that fired, at most 1500,
        // scaled by 1500/1024. data[2] then alternates between even and odd columns.
        for (int i = ((TriggerData) fp).data[2]; i < fp.formation.cols; i += 2) {
         for (int row = 0; row < fp.formation.rows; row++) {
          int sprite;
          if ((sprite = fp.formation.spriteAt(row, i)) != -1) {
           Point shot;
           (shot = Point.obtain()).set(fp.formation.positionAt(row, i));
           fp.battle.addShot(shot, Formation.shotTypeOf(sprite));
           soonest = Math.min(soonest, Formation.fireDelayOf(sprite));
           break;
          }
         }
         ((TriggerData) fp).data[1] = soonest;
        }
        ((TriggerData) fp).data[2] = ((TriggerData) fp).data[2] == 0 ? 1 : 0;
        ((TriggerData) fp).data[1] = ((TriggerData) fp).data[1] * 1500 >> 10;
        break;
      }

     }
    }
   }
  }
 }

 /**
  * Tests the player's shot against one probe (a formation or the event) and returns false once the
  * shot is spent, so updateHits stops. Kind 0 ends on a hit; kind 1 only calls follow with the
  * player's position; kind 2 bursts into a blast 1000 units above the target; kind 3 stops once
  * all beams are gone.
  */
 private boolean updateTarget(HitProbe probe) {
  boolean stillActive = true;

  switch(modeKind) {
   case 0:
    if (probe.hitBy(targetPos)) {
     modeActive = false;
     stillActive = false;
    }

    break;

   case 1:
    probe.follow(playerPos);
    break;

   case 2:
    if (probe.catches(targetPos)) {
     // Weapon blast: playerDead false lets render draw the rings at flashPos, fixed now from the
     // blast's position.
     explosionRadius = 0;
     explosionStage = 0;
     explosionActive = true;
     explosionPos.set(targetPos);
     explosionPos.y += 1000;
     toScreen(explosionPos, flashPos);
     playerDead = false;
     modeActive = false;
     stillActive = false;
    }

    break;

   case 3:
    if (probe.reaches(targetPos) && beamMask == 0)
     stillActive = false;

    break;
  }

  return stillActive;
 }

 /**
  * Beams sit 600 units apart from targetPos.x - 1200 to targetPos.x + 1200, each with half width
  * 160. Every live beam that GameCore.overlaps with cx and hw is spent. Returns whether any was,
  * and ends the shot when none remain.
  */
 public final boolean tryHit(int cx, int hw) {
  int bandX = targetPos.x - 1200;
  int hits = 0;
  int left = beamMask;

  for (int bit = 0; bit < 5; bit++) {
   int flag = 1 << bit;
   if ((left & flag) != 0)
    if (GameCore.overlaps(bandX, cx, 160, hw))
     hits |= flag;
   bandX += 600;
  }

  if (hits != 0) {
   beamMask &= ~hits;
   if (beamMask == 0)
    modeActive = false;
   return true;
  }

  return false;
 }

 /**
  * While a blast is active, clears every formation cell whose centre lies strictly inside
  * explosionRadius of the blast, leaving a harmless puff for each.
  */
 final void updateBeams() {
  if (!explosionActive || GameCanvas.instance.hasCheat(10)) {
   return;
  }

  for (int idx = 0; idx < 5; idx++) {
   Formation f = formations[idx];
   if (!f.hasMembers())
    continue;

   Point center = explosionPos;
   int radius = explosionRadius;

   for (int r = 0; r < f.rows; r++) {
    for (int c = 0; c < f.cols; c++) {
     boolean inside;
     int icon = f.spriteAt(r, c);
     Point cellP = f.positionAt(r, c);

     if (icon == -1) {
      inside = false;
     } else {
      int dd = Point.distSq(center, cellP);
      int rr = radius * radius;
      inside = dd < rr;
     }

     if (inside) {
      f.clearSlot(r, c);
      Point sp = f.positionAt(r, c);
      f.battle.addPuff(sp.x, sp.y, false);
     }
    }
   }
  }
 }

 /**
  * First the player's shot meets enemy shots, which must lie between hh below and 1000 above the
  * target (a column shot always qualifies). Beams spend themselves per shot; any other kind
  * destroys one shot and, for kinds 0 and 2, ends.
  */
 final void updateHits() {
  if (modeActive) {
   for (int i = shotCount - 1; i >= 0; i--) {
    Point sh = shotPositions[i];
    int ty = shotTypes[i];
    int hw = GameCore.halfWidths[ty];
    int hh = GameCore.halfHeights[ty];
    boolean col = (modeKind == 1 || !(sh.y >= targetPos.y + 1000 || sh.y + hh <= targetPos.y));

    if (col) {
     if (modeKind == 3) {
      if (tryHit(sh.x, hw)) {
       // The shot's Point moves to the debris list, so it is removed with false here, where the
       // removals in updateDebris pass true.
       addDebris(sh);
       removeShot(i, false);
      }
     } else {
      int ty2 = modeKind == 1 ? playerPos.x : targetPos.x;
      if (GameCore.overlaps(sh.x, ty2, hw, 160)) {
       addDebris(sh);
       removeShot(i, false);
       if (modeKind == 0 || modeKind == 2)
        modeActive = false;

       break;
      }
     }
    }
   }
  }

  // Next the shot tests formations until one reports it spent, and a blast clears cells. The event
  // is tested even under cheat 10.
  if (modeActive || explosionActive) {
   if (!GameCanvas.instance.hasCheat(10)) {
    if (modeActive) {
     boolean cont = true;

     for (int i = 0; i < 5 && cont; i++) {
      Formation f;
      if ((f = formations[i]).hasMembers())
       cont = updateTarget(f);

     }
    }

    updateBeams();
   }

   if (activeEvent != null)
    updateTarget(activeEvent);
  }
 }

 /**
  * Weapons 1 to 3 drain 70 ammo per call unless cheat 5 is on or the HUD lacks bit 16; the column
  * drains 70*1700/1024 = 116 while firing. Running empty falls back to weapon 0.
  */
 final void updateWeapon() {
  if (weaponType != 0 && !game.hasCheat(5) && (hudFlags == null || hudFlags.isSet(16))) {
   int amount = 70;

   if (weaponType == 1 && modeActive)
    amount = 70 * ammoRate >> 10;

   ammo -= amount;
   if (ammo <= 0) {
    ammo = 0;
    setWeapon(0);
    frameStep = 70;
   }
  }

  // A new shot needs no shot in flight and 200 ticks since the last one.
  boolean fireReady = !modeActive && (lastFireTick + 200 <= elapsedTicks);
  boolean fireInput = (fireHeld || touchSeen);

  switch(weaponType) {
   case 1:
    if (game.isKeyPressed(4112) || fireHeld) {
     modeKind = weaponType;
     modeActive = true;
    }

    break;

   case 2:
   case 3:
   case 0:
    // Held fire auto-fires: over ready frames fireCooldown goes 0, -1, 1, then fires at 0, then
    // repeats -1, 1, 0. So after the first shot it fires every second ready frame, while a key
    // press fires at once.
    if (fireInput && fireReady)
     if (fireCooldown < 0) {
      fireCooldown = 1;
     } else {
      fireCooldown--;
     }

    if ((game.isKeyPressed(4112) || (fireInput && fireCooldown == 0)) && fireReady) {
     fireCooldown--;
     modeKind = weaponType;
     lastFireTick = elapsedTicks;
     targetPos.set(playerPos);
     modeActive = true;
     beamMask = 31;
     // Weapons 2 and 3 pay an extra 70*8192/1024 = 560 per shot.
     ammo -= 70 * ammoRate >> 10;
    }

    break;
  }

  tickExplosion();
 }

 /**
  * Keys move the cursor one step per call inside the cursor range. Without a key, a touch walks
  * the cursor toward touchX and ends when within one step. The column weapon slows movement to
  * 2/3. playerPos is then derived from the cursor.
  */
 final void moveCursor() {
  boolean leftHeld = game.isKeyHeld(2052);
  boolean rightHeld = game.isKeyHeld(8200);
  int delta = 0;
  boolean moved = false;

  if (leftHeld && !rightHeld && cursorPos.x > scrollMin) {
   delta = -unitSize;
   moved = true;
  } else if (rightHeld && !leftHeld && cursorPos.x < scrollMax) {
   delta = unitSize;
   moved = true;
  }

  if (!moved && touchActive) {
   if (touchX <= cursorPos.x - unitSize && cursorPos.x > scrollMin) {
    delta = -unitSize;
   } else if (touchX >= cursorPos.x + unitSize && cursorPos.x < scrollMax) {
    delta = unitSize;
   } else if (Math.abs(touchX - cursorPos.x) < unitSize) {
    touchActive = false;
   }
  }

  if (weaponType == 1 && modeActive)
   delta = (delta << 1) / 3;

  cursorPos.x += delta;
  toWorld(cursorPos, playerPos);
 }

 /**
  * Moves enemy shots down by fallSpeed*70/1000 units per call. Types 0 and 1 vanish below the
  * bottom edge; type 2 bursts into a harmful puff within its half height of the ground. Debris
  * then ages and is removed after 3 calls.
  */
 final void updateDebris(int step) {
  for (int k = shotCount - 1; k >= 0; k--) {
   Point dp = shotPositions[k];
   int ty = shotTypes[k];
   int hh = GameCore.halfHeights[ty];
   int spd = GameCore.fallSpeeds[ty];
   dp.y -= spd * 70 / 1000;

   switch(shotTypes[k]) {
    case 0:
    case 1:
     if (dp.y < -hh)
      removeShot(k, true);

     break;

    case 2:
     if (dp.y < hh) {
      addPuff(dp.x, dp.y, true);
      removeShot(k, true);
     }

     break;
   }

  }

  for (int k = debrisCount - 1; k >= 0; k--)
   if (++debrisAges[k] >= 3) {
    debrisCount = GameCanvas.removeAtSwapInts(k, debrisCount, true, debrisPositions, debrisAges);
   }


 }

 /**
  * removeAtSwap returns the new count and moves the last position into slot i, and the type and id
  * follow it. When the list becomes empty nothing is copied.
  */
 private void removeEnemy(int i) {
  int nw;
  if ((nw = GameCanvas.removeAtSwap(i, enemyCount, true, enemyPositions)) > 0) {
   enemyTypes[i] = enemyTypes[nw];
   enemyIds[i] = enemyIds[nw];
  }

  enemyCount = nw;
 }

 /**
  * Takes ownership of pos. At the cap of 60 the point is recycled and the shot dropped.
  */
 public final void addShot(Point pos, int type) {
  if (shotCount == 60) {
   pos.recycle();
   return;
  }

  shotPositions[shotCount] = pos;
  shotTypes[shotCount] = type;
  shotCount++;
 }

 /**
  * Same ownership rule as addShot, with a cap of 5.
  */
 public final void addDebris(Point p) {
  if (debrisCount >= 5) {
   p.recycle();
   return;
  }

  debrisPositions[debrisCount] = p;
  debrisAges[debrisCount] = 0;
  debrisCount++;
 }

 private void removeShot(int i, boolean noReuse) {
  shotCount = GameCanvas.removeAtSwapInts(i, shotCount, noReuse, shotPositions, shotTypes);
 }

 final void checkPuffs() {
  for (int i = 0; i < puffCount; i++) {
   // harmful marks puffs from shots that reached the ground. They harm the player within 1433 only
   // on the first check, since the flag is then cleared.
   if (puffFlags[i] && Math.abs(puffPositions[i].x - playerPos.x) < 1433)
    setMode(2);

   puffFlags[i] = false;
  }

 }

 /**
  * At 20 puffs the new one is dropped; otherwise it takes a pooled Point.
  */
 public final void addPuff(int x, int y, boolean harmful) {
  if (puffCount == 20)
   return;

  puffFlags[puffCount] = harmful;
  puffPositions[puffCount] = Point.obtain(x, y);
  puffAges[puffCount] = 0;
  puffCount++;
 }

 public final void toScreen(Point p, Point out) {
  toScreen(p.x, p.y, out);
 }

 /**
  * Maps game coordinates (x about ±5000 from the centre, y from 0 to 10000 upward) to pixels
  * around radarOrigin. Adding halfPixel away from zero rounds to nearest instead of toward zero.
  * Example: with sceneScale 203 and halfPixel 24, x = 30 gives 54*203/10000 = 1 px, not 0.
  */
 public final void toScreen(int x, int y, Point out) {
  int dx = x;
  if (x < 0) {
   dx -= halfPixel;
  } else if (dx > 0) {
   dx += halfPixel;
  }

  out.x = radarOrigin.x + dx * sceneScale / 10000;
  // y is scaled without the half-pixel rounding that x gets.
  out.y = radarOrigin.y - y * playHeight / 10000;
 }

 /**
  * Inverse of toScreen, truncating toward zero. Example: with sceneScale 203, 10 px right of the
  * origin gives 492 units.
  */
 private void toWorld(Point p, Point out) {
  out.x = (p.x - radarOrigin.x) * 10000 / sceneScale;
  out.y = -(p.y - radarOrigin.y) * 10000 / playHeight;
 }

 /**
  * Length conversions: the two world-to-screen ones round like toScreen, and the screen-to-world
  * ones truncate.
  */
 public final int worldToScreenX(int dwi) {
  if (dwi < 0) {
   dwi -= halfPixel;
  } else if (dwi > 0) {
   dwi += halfPixel;
  }

  return dwi * sceneScale / 10000;
 }

 public final int screenToWorldX(int x) {
  return x * 10000 / sceneScale;
 }

 public final int screenToWorldY(int y) {
  return y * 10000 / playHeight;
 }

 public final int worldToScreenY(int sxi) {
  if (sxi < 0) {
   sxi -= halfPixel;
  } else if (sxi > 0) {
   sxi += halfPixel;
  }

  return sxi * playHeight / 10000;
 }

 /**
  * Ids match slot indexes 0 to 4; any other id returns null.
  */
 private Formation formationById(int id) {
  for (int i = 0; i < 5; i++) {
   Formation f;
   if ((f = formations[i]).index == id)
    return f;
  }

  return null;
 }

 /**
  * Leaving the column weapon stops its shot. Weapons 1 to 3 refill ammo to 8000, the column with
  * rate 1700 and the others with 8192; weapon 0 keeps ammo and rate. ammoMax becomes the current
  * ammo for the gauge.
  */
 public final void setWeapon(int stage) {
  if (weaponType == 1)
   modeActive = false;
  weaponType = stage;

  switch(stage) {
   case 1:
    ammo = 8000;
    ammoRate = 1700;
    break;

   case 2:
   case 3:
    ammo = 8000;
    ammoRate = 8192;
    break;
  }

  ammoMax = ammo;
 }

 /**
  * The radius grows 400 per call and the blast ends at 2000, five calls from 0. The stage keeps
  * counting until it passes 4, even without a blast.
  */
 final void tickExplosion() {
  boolean active = (explosionActive || explosionStage < 5);

  if (active) {
   explosionStage++;
   explosionRadius += 400;
   if (explosionRadius >= 2000)
    explosionActive = false;
  }
 }

 /**
  * Speeds scrolling to 4, 3 or 2 times for events 0, 1 and 2; opcode 13 restores the speed when
  * the event completes.
  */
 public final void startEvent(int n) {
  activeEvent = Event.create(n, this);

  switch(n) {
   case 0:
    setScroll(4 * scrollSpeed, false);
    break;

   case 1:
    setScroll(3 * scrollSpeed, false);
    break;

   case 2:
    setScroll(2 * scrollSpeed, false);
    break;
  }
 }

 /**
  * Raises the timer to amount if that is longer, then measures the limit from the new timer, which
  * restarts the zoom.
  */
 final void extendCombo(int amount) {
  comboTimer = (amount < comboTimer) ? comboTimer : amount;
  comboLimit = comboTimer;
 }

 public final void addDistance(int amount) {
  score += amount;
  distanceBonus += amount;
 }

 public final void spawnPiece(Point p, int fill) {
  layoutPiece(p, fill, 0);
  pieceExpiry[pieceIndex] = elapsedTicks + 600;
 }

 /**
  * Counts a hit, takes the next of three slots round-robin, and stores the value's digits least
  * significant first, at most six. Example: 10000 gives {0,0,0,0,1} with length 5; 0 gives length
  * 0 and draws nothing.
  */
 final void layoutPiece(Point at, int digits, int variant) {
  targetsHit++;
  pieceIndex = (pieceIndex + 1) % 3;
  toScreen(at, piecePos[pieceIndex]);
  pieceExpiry[pieceIndex] = elapsedTicks + 600;
  int[] d = pieceDigits[pieceIndex];
  int i = 0;

  while (digits > 0 && i < 6) {
   int lo = digits;
   int hi = lo / 10;
   d[i++] = lo - hi * 10;
   digits = hi;
  }

  pieceLens[pieceIndex] = i;
  pieceTimes[pieceIndex] = variant;
 }

 final void resetPieces() {
  tickLimit = -1;
  tickCounter = 0;
 }

 final void resetBlink() {
  pieceCursor = -1;
  pieceTicks = 0;
 }

 /**
  * Quarters the combo and caps the timer at the slide threshold so the counter starts leaving.
  * Example: limit 2000 and timer 1500 become 500 and min(375, 97) = 97.
  */
 final void resetCombo() {
  comboOpen = 0;
  comboLimit >>= 2;
  comboTimer >>= 2;
  comboTimer = Math.min(comboTimer, comboLimit * 200 >> 10);
 }

 /**
  * Caps at 9, updates the shown digit and restarts the 400-frame zoom.
  */
 public final void setLives(int n) {
  if (n > 9)
   n = 9;
  lifeCount = n;
  lifeDigits[0] = n;
  bannerTimer = 400;
 }

 /**
  * Reads level bytes only when the level changes; the stage (five levels each) is set on every
  * call.
  */
 public final void loadLevel(int n) {
  if (n != levelIndex) {
   PackedResourceStream.readInto(LevelTable.levelData[n], levelBytes);
   levelIndex = n;
  }
  setStage(n / 5);
 }

 /**
  * Records a touch at x. Within 500 of the last direction change, a move back against that
  * direction is ignored completely, touchX included; otherwise a new direction is recorded with
  * its time. After a gap of 500 or more, the direction resets to 0.
  */
 public final void onTouch(int x, long when) {
  touchActive = true;
  touchSeen = true;

  if (when < lastTouchTime + 500L) {
   if ((x < touchX && touchDirection == 1) || (x > touchX && touchDirection == -1))
    return;

   if (x < touchX) {
    if (touchDirection != -1) {
     touchDirection = -1;
     lastTouchTime = when;
    }
   } else if (x > touchX && touchDirection != 1) {
    touchDirection = 1;
    lastTouchTime = when;
   }
  } else {
   touchDirection = 0;
   lastTouchTime = when;
  }

  touchX = x;
 }
}
