package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The phone's full-screen canvas: runs the 70 ms frame loop of the game controller and hands it
 * keys (as the bit masks of the game: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 and 64 the soft
 * keys, 128 << n digit n, 131072 '*', 262144 '#', 524288 clear), pointer, size and pause.
 */
public final class GameMidlet extends Canvas implements Runnable {
    private static GameMidlet instance;
    private GameListener game;
    /** Keys down now. */
    private static int keysDown;
    /** Keys that went down since the last frame began, and those of the frame running. */
    private static int keysNew;
    private static int keysFrame;
    private volatile boolean running;

    public GameMidlet() {
        instance = this;
        this.setFullScreenMode(true);
        this.game = new GameCanvas(this);
        this.running = true;
        new Thread(this).start();
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /** A key of mask went down this frame. */
    public static boolean isKeyPressed(int mask) {
        return (keysFrame & mask) != 0;
    }

    /** A key of mask is held. */
    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /** Ends the frame loop. */
    public final void stop() {
        this.running = false;
    }

    public final void run() {
        while(this.running) {
            long start = System.currentTimeMillis();
            this.frame(start);
            this.repaint();
            this.serviceRepaints();
            long wait = 70L - (System.currentTimeMillis() - start);

            try {
                Thread.sleep(wait > 0L ? wait : 1L);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the keys that went down since the last one, then the game's update. */
    final synchronized void frame(long now) {
        keysFrame = keysNew;
        keysNew = 0;
        this.game.update(now);
    }

    protected final void paint(javax.microedition.lcdui.Graphics g) {
        synchronized(this) {
            this.game.paint(new Graphics(g));
        }
    }

    private int toMask(int keyCode) {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 128 << keyCode - KEY_NUM0;
        }

        switch(keyCode) {
        case KEY_STAR:
            return 131072;
        case KEY_POUND:
            return 262144;
        case -6:
            return 32;
        case -7:
            return 64;
        case -8:
            return 524288;
        }

        int action;
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }

        switch(action) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        }

        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int mask = this.toMask(keyCode);
        keysDown |= mask;
        keysNew |= mask;
        this.game.keyPressed(mask);
    }

    protected final synchronized void keyReleased(int keyCode) {
        keysDown &= ~this.toMask(keyCode);
    }

    protected final synchronized void pointerPressed(int x, int y) {
        this.game.onPointerPressed(x, y, System.currentTimeMillis());
    }

    protected final synchronized void pointerReleased(int x, int y) {
        this.game.onPointerReleased(x, y);
    }

    protected final synchronized void pointerDragged(int x, int y) {
        this.game.onPointerDragged(x, y, System.currentTimeMillis());
    }

    protected final synchronized void sizeChanged(int w, int h) {
        if(this.game != null) {
            this.game.setSize(w, h);
        }
    }

    protected final synchronized void hideNotify() {
        keysDown = 0;
        if(this.game != null) {
            this.game.pause();
        }
    }
}
