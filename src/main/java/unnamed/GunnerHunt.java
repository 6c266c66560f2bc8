package unnamed;

/**
 * Challenge type 3: shoot down 5 + 2 * stage lone gunners, sent by GameLevel one at a time right
 * above the player; each leaves unharmed after a while, sooner at higher stages. The result is the
 * time left on GameLevel's clock, which runs while the player is in play; the score is not shown.
 */
public final class GunnerHunt extends GameLevel {

    public GunnerHunt(BattleScreen engine, int levelIndex) {
        super(engine, levelIndex, 3);
    }

    protected final void init() {
        this.reset();
    }

    public final void reset() {
        this.stage = 5 + 2 * this.levelIndex;
        this.primaryInterval = 1500;
        this.secondaryInterval = 6000 - 800 * this.levelIndex;
        this.shortInterval = 500;
        this.mediumInterval = 1000;
        this.longInterval = 2000;
        this.elapsed = 0;
        this.finished = false;
    }

    public final void update(int delta) {
        if (this.engine.screenMode == 1) {
            this.elapsed += 70;
        }
        this.finishUpdate();
    }

    public final void draw(Graphics graphics) {
        this.render(graphics, this.elapsed);
    }

    public final boolean isSet(int flag) {
        return flag != 2;
    }
}
