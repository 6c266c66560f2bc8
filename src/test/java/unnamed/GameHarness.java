package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Starts the game's MIDlet once in MicroEmulator's headless host, stops its frame loop and then
 * drives the game frame by frame as the loop would: keys and pointer through the canvas, then
 * GameCanvas.update and a paint into an off-screen image. Each test class runs in its own JVM.
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8, STAR = 42, POUND = 35;
    private static GameMidlet canvas;
    private static javax.microedition.lcdui.Graphics screen;
    private static long now = 1000000L;

    public static GameCanvas game() throws Exception {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "360", "640",
                    "--propertiesjad", "target/game.jad", "unnamed.Main"});
            while (GameMidlet.getInstance() == null) {
                Thread.sleep(20);
            }
            canvas = GameMidlet.getInstance();
            canvas.stop();
            Thread.sleep(300);
            screen = Image.createImage(360, 640).getGraphics();
        }
        return GameCanvas.instance;
    }

    /** Runs n frames of 70 ms. */
    public static void frames(int n) throws Exception {
        game();
        for (int i = 0; i < n; i++) {
            now += 70;
            canvas.frame(now);
            canvas.paint(screen);
        }
    }

    /** A key pressed for one frame, then released for one. */
    public static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            frames(1);
            canvas.keyReleased(keyCode);
            frames(1);
        }
    }

    public static void hold(int keyCode, int n) throws Exception {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    public static void tap(int x, int y) throws Exception {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    public static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = null;
        for (; field == null; type = type.getSuperclass()) {
            try {
                field = type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    public static int state() throws Exception {
        return ((Integer) get(game(), "state")).intValue();
    }

    public static int screen() throws Exception {
        return game().hud.getCurrentScreen();
    }

    /** Runs frames until the state is reached, at most n. */
    public static boolean untilState(int state, int n) throws Exception {
        for (int i = 0; i < n && (game().hud == null || state() != state); i++) {
            frames(1);
        }
        return state() == state;
    }

    /** Runs frames until the hud shows the screen, at most n, then lets its transition end. */
    public static boolean untilScreen(int screen, int n) throws Exception {
        for (int i = 0; i < n && (game().hud == null || state() != 2 || screen() != screen); i++) {
            frames(1);
        }
        frames(15);
        return state() == 2 && screen() == screen;
    }

    /** First start: English, no sound, the last splash closed: the main menu (screen 0). */
    public static void toMainMenu() throws Exception {
        if (!untilScreen(26, 600)) {
            throw new IllegalStateException("no language screen");
        }
        press(FIRE);
        untilScreen(27, 50);
        press(DOWN, FIRE);
        for (int i = 0; i < 40 && !(state() == 2 && screen() == 0); i++) {
            frames(20);
            press(FIRE);
        }
        untilScreen(0, 50);
    }

    /** From the main menu: Play, the first bank, the level n places down its list, OK on the hint: the battle. */
    public static BattleScreen toLevel(int n) throws Exception {
        press(FIRE);
        untilScreen(44, 50);
        press(FIRE);
        untilScreen(45, 50);
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
        untilScreen(48, 50);
        press(FIRE);
        untilState(1, 50);
        return (BattleScreen) get(game(), "level");
    }

    /** From a level: pause, quit, yes, then OK on the note over the main menu. */
    public static void quitLevel() throws Exception {
        press(SOFT_RIGHT);
        untilScreen(1, 30);
        press(DOWN, DOWN, DOWN, FIRE);
        untilScreen(3, 30);
        press(FIRE);
        untilScreen(40, 30);
        press(FIRE);
        untilScreen(0, 30);
    }
}
