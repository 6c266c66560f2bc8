package unnamed;

public abstract class Event implements HitProbe {

    protected static final Point sharedHelper = new Point();
    protected GameEngine game;
    public static final LcgRandom clock = new LcgRandom();

    /**
     * Any mode other than 0, 1 or 2 gives null.
     */
    public static final Event create(int mode, GameEngine engine) {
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
     * Reseeds the shared clock with a fixed seed, so each new scene sees the same sequence. Init()
     * runs before the subclass field initializers.
     */
    public Event(GameEngine game) {
        this.game = game;
        sharedHelper.set(0, 0);
        clock.setSeed(12345L);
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

    public abstract void setMode(int mode);

    public abstract void draw(Graphics graphics);

    public abstract boolean isDone();

    public abstract boolean isPaused();

    public abstract boolean isActive();

    protected abstract void init();
}
