package unnamed;

/**
 * Boss 1, PING PONG (cheat row 8): a paddle high up plays a ball down at the player; the ball
 * bounces off the ground and the sides, the paddle follows it and sends it back, each time a
 * little aside. The ball kills on touch; a shot that meets it sends it back up. The paddle takes
 * 150 (10 a shot, 3 a laser frame, 40 a bomb), and the ball speeds up as it weakens.
 */
public final class MainScene extends Event {
    private Point ball;
    private int vx;
    private int vy;

    public MainScene(BattleScreen game) {
        super(game);
    }

    protected final void init() {
        pos.set(0, 11000);
        ball = new Point();
        hits = 150;
        vx = 110;
        vy = -200;
        setMode(0);
    }

    public final void advance(int step) {
        switch (phase) {
        case 0:
            pos.y -= step * 2;
            ball.set(pos.x, pos.y - 400);
            if (pos.y <= 8500)
                setMode(1);
            break;
        case 1:
            timer += step;
            if (isPaused())
                break;
            int speed = step * (300 - hits) / 150;
            ball.x += vx * speed / 70;
            ball.y += vy * speed / 70;
            if (ball.x > 4800 && vx > 0 || ball.x < -4800 && vx < 0)
                vx = -vx;
            if (ball.y < 200 && vy < 0)
                vy = -vy;
            if (ball.y > pos.y - 400 && vy > 0) {
                vy = -vy;
                vx += random.nextInt() % 81 - 40;
            }
            pos.x += GameCanvas.clamp(ball.x - pos.x, -150, 150) * step / 70;
            break;
        case 2:
            advanceDeath(step);
            break;
        }
    }

    public final void draw(Graphics graphics) {
        if (phase == 3)
            return;
        drawAt(graphics, 47, 5 - 5 * hits / 150, pos, 150);
        if (phase != 2)
            drawAt(graphics, 49, timer / 70 % 3, ball, 0);
    }

    public final boolean collidesWith(Point point) {
        return phase == 1 && Math.abs(ball.x - point.x) < 800 && ball.y < point.y + 700;
    }

    public final boolean hitBy(Point point) {
        if (phase == 1 && game.modeActive && vy < 0 && inside(point, ball, 500, 800)) {
            vy = -vy;
            return true;
        }
        return inside(point, pos, 1200, 800) && hit(10);
    }

    public final boolean follow(Point point) {
        return Math.abs(point.x - pos.x) < 1200 && hit(3);
    }

    public final boolean catches(Point point) {
        return inside(point, pos, 1200, 800) && hit(40);
    }
}
