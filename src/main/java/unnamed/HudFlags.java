package unnamed;

/**
 * The challenge in play (GameCanvas.openHudLevel, commands 19..23 for types 0..4, with the
 * difficulty 0..4 picked in the hud as its stage). The battle asks isSet what its hud shows and
 * counts, GameCanvas updates it each frame and ends the run once it is won; losing all lives loses
 * it. The record tables keep getResult per type and stage.
 */
public abstract class HudFlags {
    /**
     * Record format of each type: 0 the score, 1 the time left on the challenge clock when it was
     * won (shown with EnemyFactory.formatTime); higher is better in both. A result of -1 is none.
     */
    public static final int[] RECORD_FORMATS = {1, 1, 0, 1, 1};

    protected BattleScreen engine;
    private int type;
    private int stage;

    /** Type 0 gunners in the rain, 1 clear the waves, 2 two minutes of waves, 3 gunner hunt, 4 bosses. */
    public static HudFlags create(int type, BattleScreen battle, int difficulty) {
        switch (type) {
        case 0:
            return new SpawnLevel(battle, difficulty);
        case 1:
            return new WaveClear(battle, difficulty);
        case 2:
            return new Level(battle, difficulty);
        case 3:
            return new GunnerHunt(battle, difficulty);
        case 4:
            return new ModeScene(battle, difficulty);
        }
        return null;
    }

    protected HudFlags(BattleScreen engine, int stage, int type) {
        this.engine = engine;
        this.stage = stage;
        this.type = type;
    }

    /** Flag 1 combo, 2 score, 4 warning, 8 floating numbers, 16 weapon ammo; all shown by default. */
    public boolean isSet(int flag) {
        return true;
    }

    public abstract void draw(Graphics graphics);

    public abstract void update(int delta);

    /** Sets the challenge up from its stage; the constructor runs it through init. */
    public abstract void reset();

    protected abstract void init();

    public abstract boolean isWon();

    /** The record: the score or the time left, by RECORD_FORMATS; -1 unless won. */
    public abstract int getResult();

    /** Won, or lost with the last life. */
    public boolean isFinished() {
        return isWon() || engine.lifeCount <= 0;
    }

    public final int getType() {
        return type;
    }

    public final int getStage() {
        return stage;
    }

    /** The same challenge again, after the battle's reset (GameCanvas command 15). */
    public void restart() {
        reset();
    }

    /** The time left on the challenge clock, where the score would be. */
    protected final void drawTime(Graphics graphics, int time) {
        GameCanvas.clipReset(graphics);
        engine.game.setFont(0);
        GameCanvas.drawText(EnemyFactory.formatTime(time), engine.screenWidth >> 1, engine.scoreLineY - Resources.getFontHeight(), 17);
    }
}
