package unnamed;

/**
 * A grid of enemies that marches and fires: cols x rows cells, each holding an enemy code or -1.
 * A code's low byte is the sprite (0 to 20), bits 8 and 9 the shot type (0 to 2) and the bits
 * above the fire delay class (delay 400 + 250 * class ms). Row 0 is the front row, at origin.y;
 * each further row sits cellSize higher, and the columns are centred on origin.x. The challenge
 * levels drive the same class.
 */
public final class Formation implements HitProbe {
 private static final int MAX_CELLS = 40;

 public BattleScreen battle;
 public int index;
 public int cols;
 public int rows;
 /** Live cells; 0 means the formation is gone. */
 public int active;
 public int[] cells = new int[MAX_CELLS];
 /** The position of each cell, at cols * row + col, in game units. */
 public Point[] positions = new Point[MAX_CELLS];
 public Point origin = new Point();
 /** Height of the lowest live row above origin.y. */
 public int depth;
 /** Offsets from origin.x of the outer sides of the outermost live columns. */
 public int leftEdge;
 public int rightEdge;
 public int cellSize = 900;
 /** Frames between two row steps of a march. */
 public int stepSize = 1;
 /** Sprite frame, toggled each full step of a march. */
 public int frame;
 public Movement movement;
 public FiringPattern firing;

 public Formation() {
  battle = GameCore.screen;
  for (int i = 0; i < MAX_CELLS; i++) {
   positions[i] = new Point();
   cells[i] = -1;
  }
  movement = new Movement(this);
  firing = new FiringPattern(this);
 }

 public static int shotTypeOf(int code) {
  return code >> 8 & 3;
 }

 public static int fireDelayOf(int code) {
  return 400 + 250 * (code >> 10);
 }

 /** Starts a new, empty grid of cols x rows that neither moves nor fires. */
 public final void resize(int cols, int rows) {
  this.cols = cols;
  this.rows = rows;
  for (int i = 0; i < MAX_CELLS; i++)
   cells[i] = -1;
  active = 0;
  frame = 0;
  movement.data[0] = 0;
  firing.data[0] = 0;
  setOrigin(origin.x, origin.y);
 }

 /** Fills a row with one enemy code. */
 public final void setValue(int row, int code) {
  for (int c = 0; c < cols; c++)
   put(row, c, code);
  measure();
 }

 /** Fills a column with one enemy code. */
 public final void setSideValue(int col, int code) {
  for (int r = 0; r < rows; r++)
   put(r, col, code);
  measure();
 }

 private void put(int row, int col, int code) {
  int i = col + row * cols;
  if (cells[i] == -1)
   active++;
  cells[i] = code;
 }

 /** Places the formation (opcode 2); the cells line up on the new origin. */
 public final void moveTo(int x, int y) {
  setOrigin(x, y);
  frame = 0;
 }

 /** Sets the origin and puts every cell back in its place around it. */
 public final void setOrigin(int x, int y) {
  origin.set(x, y);
  for (int r = 0; r < rows; r++)
   for (int c = 0; c < cols; c++)
    positions[c + r * cols].set(x + offsetX(c), y + r * cellSize);
 }

 private int offsetX(int col) {
  return col * cellSize - (cols - 1) * cellSize / 2;
 }

 /**
  * Kind 1 {1, x, y, ticks}: glides to (x, y), arriving ticks from now. Kind 2 {2, left, right,
  * drop}: marches between the limits, dropping by drop at each; limits given right to left start
  * it leftwards. Kind 2 may also give the heading, the y that ends a drop and the step.
  */
 public final void setMovement(int[] source, int offset, int length) {
  Movement m = movement;
  m.copyValues(source, offset, length);
  m.timer = 0;
  m.step = 0;
  m.finished = false;
  setOrigin(origin.x, origin.y);
  int[] d = m.data;
  if (d[0] == 1) {
   d[3] += battle.elapsedTicks;
  } else if (d[0] == 2 && length < 7) {
   d[4] = 2;
   if (d[1] > d[2]) {
    int t = d[1];
    d[1] = d[2];
    d[2] = t;
    d[4] = 0;
   }
   d[5] = origin.y;
   d[6] = cellSize * rows * stepSize * 70 / 1000;
  }
 }

 /**
  * {kind, delay, column, direction}: kinds 1 and 2 walk the columns right and left, 3 and 4
  * bounce starting rightwards and leftwards, 5 fires every second column at once. Left out, the
  * first shot comes after 1000 ticks from the column the kind starts at.
  */
 public final void setFiring(int[] source, int offset, int length) {
  FiringPattern p = firing;
  p.copyValues(source, offset, length);
  int[] d = p.data;
  boolean fromRight = d[0] == 2 || d[0] == 4;
  if (length < 2)
   d[1] = 1000;
  if (length < 3)
   d[2] = fromRight ? cols - 1 : 0;
  if (length < 4)
   d[3] = fromRight ? 0 : 2;
 }

 public final int spriteAt(int row, int col) {
  return cells[col + row * cols];
 }

 public final Point positionAt(int row, int col) {
  return positions[col + row * cols];
 }

 public final boolean hasMembers() {
  return active > 0;
 }

 /** Updates depth and the edges from the live cells. */
 private void measure() {
  int low = rows;
  int left = cols;
  int right = -1;
  for (int r = 0; r < rows; r++)
   for (int c = 0; c < cols; c++)
    if (cells[c + r * cols] != -1) {
     low = Math.min(low, r);
     left = Math.min(left, c);
     right = Math.max(right, c);
    }
  depth = low * cellSize;
  leftEdge = offsetX(left) - cellSize / 2;
  rightEdge = offsetX(right) + cellSize / 2;
 }

 /**
  * The kill: empties the cell and scores it. A kill worth 100, 200 or 300 (sprites 0-6, 7-13,
  * 14-20) opens or extends the combo; its bonus is 10 per earlier kill of the combo, 10 per
  * earlier kill of the same sprite in a row, and, when it empties the formation, 50 per kill
  * the combo made in it.
  */
 public final void clearSlot(int row, int col) {
  int i = col + row * cols;
  int code = cells[i];
  if (code == -1)
   return;
  cells[i] = -1;
  active--;
  measure();

  BattleScreen b = battle;
  int sprite = code & 0xFF;
  // comboOpen marks an open combo; the canvas closes it when the combo timer runs out
  if (b.comboOpen == 0)
   b.comboCount = 0;
  b.comboOpen = 1;
  b.comboCount++;
  // pieceCursor is the sprite of the run of kills, pieceTicks its length
  if (b.pieceCursor != sprite) {
   b.pieceCursor = sprite;
   b.pieceTicks = 0;
  }
  b.pieceTicks++;
  // tickLimit is the formation the combo kills in, tickCounter its kills there
  if (b.tickLimit != index) {
   b.tickLimit = index;
   b.tickCounter = 0;
  }
  b.tickCounter++;

  int worth = 100 * (1 + sprite / 7);
  int bonus = 10 * (b.comboCount - 1) + 10 * (b.pieceTicks - 1);
  if (active == 0)
   bonus += 50 * b.tickCounter;
  b.score += worth + bonus;
  b.comboScore += bonus;
  int n = 0;
  for (int v = bonus; v > 0 && n < b.comboDigits.length; v /= 10)
   b.comboDigits[n++] = v % 10;
  b.comboDigitLen = n;
  b.spawnPiece(positions[i], worth);
  b.extendCombo(2000);
 }

 /** Kills a cell by a weapon, leaving a puff. */
 private void kill(int i) {
  Point p = positions[i];
  clearSlot(i / cols, i % cols);
  battle.addPuff(p.x, p.y, false);
 }

 /**
  * The formation has reached the player: it is gone without score, so the crash costs one life.
  */
 public final void step() {
  for (int i = 0; i < MAX_CELLS; i++)
   cells[i] = -1;
  active = 0;
 }

 /** The lowest live cell met by something at x (half width hw) reaching from y up to y + reach, or -1. */
 private int lowestAt(int x, int y, int hw, int reach) {
  int half = cellSize * 2 / 5;
  int found = -1;
  for (int i = cols * rows - 1; i >= 0; i--) {
   Point p = positions[i];
   if (cells[i] != -1 && GameCore.overlaps(x, p.x, hw, half) && p.y + half > y && p.y - half < y + reach
     && (found == -1 || p.y < positions[found].y))
    found = i;
  }
  return found;
 }

 /** The shot kills the first enemy on its way. */
 public final boolean hitBy(Point point) {
  int i = lowestAt(point.x, point.y, 160, 1050);
  if (i == -1)
   return false;
  kill(i);
  return true;
 }

 /** The laser, reaching up from the point, kills the lowest enemy in its way every third frame. */
 public final boolean follow(Point point) {
  int i = lowestAt(point.x, point.y, 160, 10000 - point.y);
  if (i == -1 || battle.laserTicks % 3 != 0)
   return false;
  kill(i);
  return true;
 }

 /** The bomb is caught by any enemy on its way; its blast does the killing. */
 public final boolean catches(Point point) {
  return lowestAt(point.x, point.y, 160, 1050) != -1;
 }

 /** Each of the broad beams kills the first enemy it meets. */
 public final boolean reaches(Point point) {
  int half = cellSize * 2 / 5;
  boolean hit = false;
  for (int i = 0; i < cols * rows; i++) {
   Point p = positions[i];
   if (cells[i] != -1 && p.y + half > point.y && p.y - half < point.y + 1050 && battle.tryHit(p.x, half)) {
    kill(i);
    hit = true;
   }
  }
  return hit;
 }
}
