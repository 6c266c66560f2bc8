package unnamed;

/**
 * Boss 2, FOT (cheat row 7): a heavy one that creeps down towards the player and kills on touch
 * once low enough. Every 1600 ticks it glows, drops a bomb that bursts on the ground and two shots
 * beside it, then glides over the player. Each hit pushes it back up a little. It takes 400: 10 a
 * shot, 3 a laser frame, 40 a bomb.
 */
public final class EndScene extends Event {
    private int targetX;
    private int fireTimer;

    public EndScene(BattleScreen game) {
        super(game);
    }

    protected final void init() {
        pos.set(0, 11000);
        hits = 400;
        targetX = 0;
        fireTimer = 1600;
        setMode(0);
    }

    public final void advance(int step) {
        switch (phase) {
        case 0:
            pos.y -= step * 2;
            if (pos.y <= 8000)
                setMode(1);
            break;
        case 1:
            timer += step;
            if (isPaused())
                break;
            pos.x += GameCanvas.clamp(targetX - pos.x, -120, 120) * step / 70;
            pos.y = Math.max(500, pos.y - step / 7);
            if ((fireTimer -= step) <= 0) {
                fireTimer += 1600;
                game.addShot(Point.obtain(pos.x, pos.y - 300), 2);
                game.addShot(Point.obtain(pos.x - 1000, pos.y), 1);
                game.addShot(Point.obtain(pos.x + 1000, pos.y), 1);
                targetX = game.playerPos.x;
            }
            break;
        case 2:
            advanceDeath(step);
            break;
        }
    }

    public final void draw(Graphics graphics) {
        if (phase == 3)
            return;
        drawAt(graphics, 48, timer / 70 % 22, pos, 400);
        if (phase == 1 && fireTimer < 400)
            drawAt(graphics, 53, fireTimer / 100, pos, 0);
    }

    public final boolean collidesWith(Point point) {
        return phase == 1 && pos.y < point.y + 1200 && Math.abs(pos.x - point.x) < 1500;
    }

    public final boolean hitBy(Point point) {
        return inside(point, pos, 1500, 1600) && pushed(10);
    }

    public final boolean follow(Point point) {
        return Math.abs(point.x - pos.x) < 1500 && pushed(3);
    }

    public final boolean catches(Point point) {
        return inside(point, pos, 1500, 1600) && pushed(40);
    }

    private boolean pushed(int strength) {
        if (!hit(strength))
            return false;
        pos.y = Math.min(8000, pos.y + strength * 10);
        return true;
    }
}
