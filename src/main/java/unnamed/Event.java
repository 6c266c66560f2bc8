package unnamed;

public abstract class Event implements HitProbe {

    protected static final Point sharedHelper = new Point();
    protected BattleScreen game;
    public static final LcgRandom random = new LcgRandom();

    /**
     * Any mode other than 0, 1 or 2 gives null.
     */
    public static final Event create(int mode, BattleScreen engine) {
      switch (mode) {
        case 0:
          return new StartScene(engine);
        case 1:
        	return new MainScene(engine);
        case 2:
          return new EndScene(engine);
      }
      return null;
    }

    /**
     * Reseeds the shared random with a fixed seed, so each new event sees the same sequence. Init()
     * runs before the subclass field initializers.
     */
    public Event(BattleScreen game) {
        this.game = game;
        sharedHelper.set(0, 0);
        random.setSeed(12345L);
        init();
    }

    public abstract boolean hitBy(Point point);

    public abstract boolean follow(Point point);

    public abstract boolean catches(Point point);

    /**
     * Final and always false, so no subclass can handle presses.
     */
    public final boolean reaches(Point point) { return false; }

    public boolean collidesWith(Point point) { return false; }

    public void setMode(int mode) {
        phase = mode;
        timer = 0;
    }

    public abstract void draw(Graphics graphics);

    public boolean isComplete() {
        return phase == 3;
    }

    /** Holds still while the player is not in play (coming back or hit). */
    public boolean isPaused() {
        return game.screenMode != 1;
    }

    /** Coming in or dying: the player cannot be hit meanwhile. */
    public boolean isActive() {
        return phase == 0 || phase == 2;
    }

    protected abstract void init();

    /** One battle frame of step ticks (GameCanvas, while the event is the battle's). */
    public abstract void advance(int step);

    /**
     * What the three bosses share: pos is the bottom centre of the boss in battle units, hits what
     * it can still take, phase its setMode (0 coming in, 1 fighting, 2 dying, 3 dead) and timer
     * the ticks spent in the phase.
     */
    protected final Point pos = new Point();
    protected int hits;
    protected int phase;
    protected int timer;

    /**
     * A hit of the given strength, taken only while fighting and only from an attack in flight
     * (the battle also asks while a blast fades). The last one scores 50000 and starts the death.
     */
    protected final boolean hit(int strength) {
        if (phase != 1 || !game.modeActive)
            return false;
        if ((hits -= strength) <= 0) {
            hits = 0;
            setMode(2);
            game.score += 50000;
            game.spawnPiece(pos, 50000);
        }
        return true;
    }

    /** True when p lies within w either side of c and from 300 below to h above it. */
    protected static boolean inside(Point p, Point c, int w, int h) {
        return Math.abs(p.x - c.x) < w && p.y > c.y - 300 && p.y < c.y + h;
    }

    /** Dying: puffs burst around the boss for 1500 ticks, then it is dead. */
    protected final void advanceDeath(int step) {
        timer += step;
        if (timer > 1500) {
            setMode(3);
        } else if (timer / 210 != (timer - step) / 210) {
            game.addPuff(pos.x + random.nextInt() % 2400 - 1200, pos.y + random.nextInt() % 1200, false);
        }
    }

    /** Draws frame f of sprite id at p and, below it, a bar of the hits left out of max. */
    protected final void drawAt(Graphics g, int id, int f, Point p, int max) {
        game.toScreen(p, sharedHelper);
        GameCanvas.drawFrame(g, id, f, sharedHelper);
        if (max > 0) {
            GameCanvas.clipReset(g);
            g.setColor(0xFF4020);
            g.fillRect(sharedHelper.x - 25, sharedHelper.y + 2, 50 * hits / max, 3);
        }
    }
}
