/*
 * Runs one level that keeps the engine supplied with shots: each update spawns shots in weighted
 * random lanes at rising heights until the engine holds the level's target count, raises the
 * engine's frame step with elapsed time, and triggers a sweep on a timer whose gap grows each
 * time. reset loads the stage, intervals, type weights and target for levelIndex 0 to 4, and must
 * run after init has built the pickers it fills.
 */
package unnamed;

public final class SpawnLevel extends GameLevel {
    private int targetCount;
    private int laneCount;
    private int auxWeightCount;
    private WeightedPicker lanePicker;
    private WeightedPicker typePicker;
    private WeightedPicker auxPicker;
    private int eventTimer;
    private int eventInterval;
    private int eventIncrement;
    private int[] typeWeights;

    public SpawnLevel(BattleScreen engine, int levelIndex) {
        super(engine, levelIndex, 0);
    }

    public final void draw(Graphics graphics) {
        this.render(graphics, this.elapsed);
    }

    protected final void init() {
        this.lanePicker = new WeightedPicker();
        this.auxPicker = new WeightedPicker();
        this.typePicker = new WeightedPicker();
        this.reset();
    }

    public final void reset() {
        // Any other levelIndex keeps the stage, intervals, type weights and target set before.
        switch(this.levelIndex) {
        case 0:
            this.stage = 1;
            this.primaryInterval = 8000;
            this.secondaryInterval = 10000;
            this.typeWeights = new int[]{3, 1, 0};
            this.targetCount = 8;
            break;
        case 1:
            this.stage = 2;
            this.primaryInterval = 7000;
            this.secondaryInterval = 8000;
            this.typeWeights = new int[]{4, 2, 1};
            this.targetCount = 10;
            break;
        case 2:
            this.stage = 3;
            this.primaryInterval = 6000;
            this.secondaryInterval = 6000;
            this.typeWeights = new int[]{3, 2, 1};
            this.targetCount = 12;
            break;
        case 3:
            this.stage = 4;
            this.primaryInterval = 5500;
            this.secondaryInterval = 5000;
            this.typeWeights = new int[]{2, 2, 1};
            this.targetCount = 15;
            break;
        case 4:
            this.stage = 5;
            this.primaryInterval = 5000;
            this.secondaryInterval = 4000;
            this.typeWeights = new int[]{2, 2, 2};
            this.targetCount = 20;
            break;
        default:
            break;
        }

        this.elapsed = 0;
        this.laneCount = 15;
        int[] laneWeights = new int[this.laneCount];

        for(int i = 0; i < this.laneCount; ++i) {
            laneWeights[i] = 1;
        }

        this.lanePicker.setWeights(laneWeights, 0);
        this.auxWeightCount = 5;
        int[] auxWeights = new int[this.auxWeightCount];

        for(int i = 0; i < this.auxWeightCount; ++i) {
            auxWeights[i] = 1;
        }

        this.auxPicker.setWeights(auxWeights, 0);
        this.typePicker.setWeights(this.typeWeights, 0);
        this.eventTimer = 20000;
        this.eventInterval = 15000;
        this.eventIncrement = 5000;
        this.finished = false;
        this.shortInterval = 500;
        this.mediumInterval = 1000;
        this.longInterval = 5000;
    }

    public final void update(int delta) {
        if(this.engine.screenMode == 1) {
            // Adds a fixed 70 per update while the player is in play, whatever delta is.
            this.elapsed += 70;
        }

        // Frame step rises by 1 for every 5000 of elapsed time: 10000 gives 72.
        this.engine.frameStep = 70 + this.elapsed / 5000;
        int y = 12000;

        // keep spawning ahead until the level's object count is reached
        while(this.engine.shotCount < this.targetCount) {
            // Lanes split the width 10000 into 15 steps from -5000; lane 7 gives -5000 + 70000 /
            // 15 = -334 with integer division.
            int x = -5000 + this.lanePicker.next() * 10000 / this.laneCount;
            Point point = Point.obtain(x, y);
            // Spacing is half the average gap plus a remainder of nextInt; with target 8 that is
            // 625 plus a value below 1250 in size, whose sign follows nextInt because Java's %
            // keeps the dividend's sign.
            y += 10000 / (2 * this.targetCount) + GameCore.random.nextInt() % (10000 / this.targetCount);
            int type = 0;
            // Picker results 1 and 2 select those shot types; any other result gives type 0.
            switch(this.typePicker.next()) {
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            default:
                break;
            }

            this.engine.addShot(point, type);
        }

        // The timer drops by 70 per update in every screen mode. From 20000 it first goes negative
        // on the 286th update, and the gaps that follow are 15000, 20000, 25000 and so on.
        this.eventTimer -= 70;
        if(this.eventTimer < 0) {
            this.eventTimer += this.eventInterval;
            this.eventInterval += this.eventIncrement;
            this.engine.pendingSweep = 16;
        }

        this.finishUpdate();
    }

    /**
     * Flags 1, 2 and 8 (combo, score, floating numbers) are hidden on this level.
     */
    public final boolean isSet(int flag) {
        switch(flag) {
        case 1:
        case 2:
        case 8:
            return false;
        default:
            return true;
        }
    }

    public final int getElapsed() {
        return this.elapsed;
    }

    protected final void setupGunner(Formation painter) {
        painter.resize(1, 1);
        painter.setValue(0, 5637);
        // With a non-negative nextInt the offset lies in -4000..3999.
        this.horizontalOffset = -4000 + GameCore.random.nextInt() % 8000;
    }
}
