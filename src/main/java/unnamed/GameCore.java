package unnamed;

/**
 * Base of the battle: the scrolling background the battle and the menus share (a flat sky, a
 * grid of lines and two layers of stars, one look per stage of five levels), the shared random
 * sequence and the sizes of the enemy shots.
 */
public abstract class GameCore {
 public static BattleScreen screen;
 public static final LcgRandom random = new LcgRandom();

 // Enemy shot types 0 to 2: half width and half height in game units, fall speed in units a second.
 public static final int[] halfWidths = { 100, 150, 200 };
 public static final int[] halfHeights = { 250, 350, 250 };
 public static final int[] fallSpeeds = { 3500, 5000, 2500 };

 private static final int[] SKY = { 0x000818, 0x100018, 0x180600 };
 private static final int[] LINES = { 0x001430, 0x280830, 0x341000 };
 private static final int[] STARS = { 0xC0D8FF, 0xFFC0F0, 0xFFD090 };
 private static final int STAR_COUNT = 24;

 private static int stage;
 // pixels a frame now and the speed it eases towards
 private static int speed = 1;
 private static int targetSpeed = 1;
 private static int offset;
 private static int twinkle;

 /** Base scroll speed in pixels a frame; reset() adds to it per five levels. */
 public int scrollSpeed = 3;
 /** Pixels scrolled while the player is in play, not yet paid out as distance bonus. */
 public int scrollCount;

 /** Starts the background with stage n's look at the slow menu speed. */
 public static void init(int n) {
  stage = n;
  offset = 0;
  speed = targetSpeed = 1;
 }

 /**
  * One battle frame (also the result panel): the speed moves one step towards its target, the
  * layers scroll, and while the player is in play every 64 pixels pay 50 distance points.
  */
 public static void tick() {
  if (speed < targetSpeed) {
   speed++;
  } else if (speed > targetSpeed) {
   speed--;
  }

  offset += speed;
  twinkle++;
  BattleScreen b = screen;
  if (b != null && (b.screenMode == 0 || b.screenMode == 1)) {
   b.scrollCount += speed;
   while (b.scrollCount >= 64) {
    b.scrollCount -= 64;
    b.addDistance(50);
   }
  }
 }

 /** One menu frame: the layers drift by a pixel when moving is set. */
 public static void animate(boolean moving) {
  if (moving)
   offset++;
  twinkle++;
 }

 /** Draws the background over the whole screen. */
 public static void paint(Graphics g) {
  GameCanvas c = GameCanvas.instance;
  g.setClip(0, 0, c.getWidth(), c.getHeight());
  draw(g);
 }

 /** True when [a - w1, a + w1] and [b - w2, b + w2] overlap. */
 public static boolean overlaps(int a, int b, int w1, int w2) {
  return a - w1 < b + w2 && b - w2 < a + w1;
 }

 private static void draw(Graphics g) {
  GameCanvas c = GameCanvas.instance;
  int w = c.getWidth();
  int h = c.getHeight();
  g.setColor(SKY[stage]);
  g.fillRect(0, 0, w, h);

  // Lines every 32 pixels move at half speed: stage 0 none, stage 1 rows, stage 2 rows and columns.
  g.setColor(LINES[stage]);
  if (stage > 0)
   for (int y = (offset >> 1) % 32; y < h; y += 32)
    g.drawLine(0, y, w, y);
  if (stage > 1)
   for (int x = 16; x < w; x += 32)
    g.drawLine(x, 0, x, h);

  // Star i sits at a fixed fraction of the screen; odd stars are far (dim, half speed), even
  // ones near. Every eighth star blinks.
  for (int i = 0; i < STAR_COUNT; i++) {
   boolean near = (i & 1) == 0;
   int x = (i * 379 + 57) % 1024 * w >> 10;
   int y = ((i * 631 + 211) % 1024 * h >> 10) + (near ? offset : offset >> 1);
   y %= h;
   if (i % 8 == 3 && (twinkle >> 2 & 1) != 0)
    continue;
   g.setColor(near ? STARS[stage] : (STARS[stage] >> 1 & 0x7F7F7F));
   g.fillRect(x, y, near ? 2 : 1, near ? 2 : 1);
  }
 }

 /** Empties the scroll: back to the top at the base speed, no distance counted. */
 public final void clearFrame() {
  offset = 0;
  scrollCount = 0;
  speed = targetSpeed = scrollSpeed;
 }

 /** Sets the scroll speed; with reset the speed applies at once, otherwise it eases there. */
 public final void setScroll(int newSpeed, boolean reset) {
  targetSpeed = newSpeed;
  if (reset)
   speed = newSpeed;
 }

 /** Chooses the look of stage n (levels 5n to 5n + 4). */
 public final void setStage(int n) {
  stage = n;
 }

 /** Draws the background inside the battle's clip. */
 public final void drawLayers(Graphics g) {
  draw(g);
 }
}
