package unnamed;

/**
 * Boss 0, QULOETUS (cheat row 9): sweeps from side to side high up, faster as it weakens, and
 * drops a fan of shots, three wide and five once half its hits are gone. It takes 250: 10 a shot,
 * 3 a laser frame, 40 a bomb.
 */
public final class StartScene extends Event {
    private int vx;
    private int fireTimer;

    public StartScene(BattleScreen game) {
        super(game);
    }

    protected final void init() {
        pos.set(0, 11000);
        hits = 250;
        vx = 80;
        fireTimer = 1500;
        setMode(0);
    }

    public final void advance(int step) {
        switch (phase) {
        case 0:
            pos.y -= step * 2;
            if (pos.y <= 7000)
                setMode(1);
            break;
        case 1:
            timer += step;
            if (isPaused())
                break;
            pos.x += (vx + (vx > 0 ? 1 : -1) * (250 - hits) / 4) * step / 70;
            if (pos.x > 4000 && vx > 0 || pos.x < -4000 && vx < 0)
                vx = -vx;
            if ((fireTimer -= step) <= 0) {
                fireTimer += 1200;
                int n = hits > 125 ? 1 : 2;
                for (int i = -n; i <= n; i++)
                    game.addShot(Point.obtain(pos.x + i * 700, pos.y - 300), 0);
            }
            break;
        case 2:
            advanceDeath(step);
            break;
        }
    }

    public final void draw(Graphics graphics) {
        if (phase != 3)
            drawAt(graphics, 43, timer / 140 % 10, pos, 250);
    }

    public final boolean hitBy(Point point) {
        return inside(point, pos, 1300, 1400) && hit(10);
    }

    public final boolean follow(Point point) {
        return Math.abs(point.x - pos.x) < 1300 && hit(3);
    }

    public final boolean catches(Point point) {
        return inside(point, pos, 1300, 1400) && hit(40);
    }
}
