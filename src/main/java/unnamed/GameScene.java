package unnamed;

/**
 * Base of the challenges fought against formations (Level, WaveClear) and of the boss run
 * (ModeScene). sendFormations sends a new formation into each free lane among the first laneCount,
 * spawnDelay apart: generate fills it and sets spawnX, layout makes it move and fire.
 */
public abstract class GameScene extends HudFlags {
    /**
     * The 21 enemies are 3 shapes of 7 colours. The shape (mask 0, 8 or 16) is also the shot type;
     * the colour (0 to 6) quickens the fire, from 1900 ticks for colour 0 down to 400 for colour 6.
     */
    protected static final int[] shapeMasks = {0, 8, 16};
    protected static final int[] colorMasks = {0, 1, 2, 3, 4, 5, 6};

    protected int level;
    protected int baseDelay;
    /** Ticks until the next formation may be sent. */
    protected int counter;
    protected int elapsed;
    protected boolean flip;
    protected int laneCount;
    protected int margin;
    protected int moveSpeed;
    protected int spawnDelay;
    protected int spawnX;
    /** The clock of the timed challenges, which have 60000 ticks a stage, 60000 to 300000. */
    protected int frameTime;

    protected GameScene(BattleScreen engine, int level, int type) {
        super(engine, level, type);
        this.level = level;
        engine.wave = 0;
        init();
    }

    /** A shape mask or'ed with a colour mask, as the enemy code Formation reads. */
    public static int encode(int mask) {
        int shape = mask >> 3;
        int color = mask & 7;
        return (shape * 7 + color) | shape << 8 | (6 - color) << 10;
    }

    /** Won after two minutes unless a challenge says otherwise. */
    public boolean isDone() {
        return elapsed >= 120000;
    }

    public final boolean isWon() {
        return isDone();
    }

    public final int getResult() {
        return !isWon() ? -1 : RECORD_FORMATS[getType()] == 0 ? engine.score : timeLeft(frameTime);
    }

    private int timeLeft(int time) {
        return Math.max(0, 60000 * (level + 1) - time);
    }

    public void restart() {
        engine.wave = 0;
        reset();
    }

    /** Called once a second of elapsed. */
    public void tick(int delta) {
    }

    /** Two rows of three, each row one random enemy, in one of three columns. */
    protected void generate(Formation formation) {
        int r = GameCore.random.nextInt();
        formation.resize(3, 2);
        formation.setValue(0, encode(shapeMasks[r % 3] | colorMasks[r % 7]));
        formation.setValue(1, encode(shapeMasks[r / 3 % 3] | colorMasks[r / 7 % 7]));
        spawnX = r / 49 % 3 * 3000 - 3000;
    }

    /** Marches across the field, dropping moveSpeed at each side, firing every second column. */
    protected void layout(Formation formation) {
        formation.setFiring(new int[]{5}, 0, 1);
        formation.setMovement(new int[]{2, -5000, 5000, moveSpeed}, 0, 4);
    }

    protected final void sendFormations() {
        if (elapsed % 1000 < 70)
            tick(1000);
        if ((counter -= 70) > 0)
            return;
        for (int i = 0; i < laneCount; i++) {
            Formation formation = engine.formations[i];
            if (formation.active == 0) {
                generate(formation);
                formation.moveTo(spawnX, 10000);
                layout(formation);
                engine.wave++;
                counter = spawnDelay;
                return;
            }
        }
    }

    protected final void drawScene(Graphics graphics, int time) {
        drawTime(graphics, timeLeft(time));
    }
}
