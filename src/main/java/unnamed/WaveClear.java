package unnamed;

/**
 * Challenge type 1: clear 8 + 4 * stage formations, sent by GameScene's plain generate and layout
 * into 2 to 4 lanes, against GameScene's clock. The result is the time left; the score is not
 * shown.
 */
public final class WaveClear extends GameScene {

    public WaveClear(BattleScreen engine, int level) {
        super(engine, level, 1);
    }

    protected final void init() {
        this.reset();
    }

    public final void reset() {
        super.laneCount = 2 + super.level / 2;
        super.spawnDelay = 2000 - super.level * 300;
        super.moveSpeed = 500 + super.level * 100;
        super.counter = 0;
        super.frameTime = 0;
    }

    public final void update(int delta) {
        super.frameTime += 70;
        if (this.engine.wave < 8 + 4 * super.level) {
            super.sendFormations();
        }
    }

    public final void draw(Graphics graphics) {
        super.drawScene(graphics, super.frameTime);
    }

    public final boolean isDone() {
        for (int i = 0; i < super.laneCount; ++i) {
            if (this.engine.formations[i].active != 0) {
                return false;
            }
        }
        return this.engine.wave >= 8 + 4 * super.level;
    }

    public final boolean isSet(int flag) {
        return flag != 2;
    }
}
