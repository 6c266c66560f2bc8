package unnamed;

/**
 * Base of the challenges against lone gunners (SpawnLevel, GunnerHunt), won by shooting down stage
 * of them. The clock (elapsed) has time for one gunner more than stage; the result is the time
 * left on it. finishUpdate, at the end of each update, sends a gunner into formation 0
 * primaryInterval after the last one: setupGunner fills it and picks its column
 * horizontalOffset, it glides in over mediumInterval, first fires after shortInterval and leaves
 * unharmed after secondaryInterval. The first comes longInterval after the start.
 */
public abstract class GameLevel extends HudFlags {
    protected int levelIndex;
    protected int stage;
    protected int elapsed;
    protected int primaryInterval;
    protected int secondaryInterval;
    protected int shortInterval;
    protected int mediumInterval;
    protected int longInterval;
    protected int horizontalOffset;
    protected boolean finished;
    private int kills;
    private int gunTimer;
    private boolean gunOut;

    protected GameLevel(BattleScreen engine, int levelIndex, int type) {
        super(engine, levelIndex, type);
        this.levelIndex = levelIndex;
        init();
        gunTimer = longInterval;
    }

    public final boolean isWon() {
        return finished;
    }

    public final int getResult() {
        return finished ? timeLeft(elapsed) : -1;
    }

    private int timeLeft(int time) {
        return Math.max(0, (stage + 1) * (primaryInterval + secondaryInterval) + longInterval - time);
    }

    public void restart() {
        kills = 0;
        gunOut = false;
        reset();
        gunTimer = longInterval;
    }

    /** A gunner right above the player, firing shot type 1 every 900 ticks (code 2316). */
    protected void setupGunner(Formation formation) {
        formation.resize(1, 1);
        formation.setValue(0, 2316);
        horizontalOffset = engine.playerPos.x;
    }

    protected final void finishUpdate() {
        Formation gunner = engine.formations[0];
        if (gunOut && (gunner.active == 0 || (gunTimer -= 70) <= 0)) {
            if (gunner.active == 0)
                finished = ++kills >= stage;
            gunner.active = 0;
            gunOut = false;
            gunTimer = primaryInterval;
        } else if (!gunOut && (gunTimer -= 70) <= 0) {
            setupGunner(gunner);
            gunner.moveTo(horizontalOffset, 10000);
            gunner.setMovement(new int[]{1, horizontalOffset, 6000, mediumInterval}, 0, 4);
            gunner.setFiring(new int[]{1, shortInterval}, 0, 2);
            gunTimer = secondaryInterval;
            gunOut = true;
        }
    }

    protected final void render(Graphics graphics, int time) {
        drawTime(graphics, timeLeft(time));
    }
}
