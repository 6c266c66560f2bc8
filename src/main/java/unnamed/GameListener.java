package unnamed;

/** The calls the hud, the canvas and the sound player make on the game controller (GameCanvas). */
public interface GameListener {
    // The canvas (GameMidlet): the frame, keys as bit masks, pointer, size and pause.
    void update(long now);

    void paint(Graphics gfx);

    void keyPressed(int keys);

    void onPointerPressed(int x, int y, long time);

    void onPointerReleased(int x, int y);

    void onPointerDragged(int x, int y, long time);

    void setSize(int w, int h);

    void pause();

    // The sound player (AudioBase): the data of sound id.
    byte[] getSoundBytes(int id);

    // The hud (EnemyFactory): commands, screens opening and drawn, texts, records, keys, touch.
    int handleCommand(int cmd);

    void updateMenuItems(int menu);

    void updateMenuFocus(int menu);

    void drawTitle(Graphics g, int id);

    void initVersion();

    void saveLanguage();

    void saveScores(int[] values);

    void saveModeScores(int[] values);

    boolean isKeyPressed(int mask);

    void addTouchRegion(int x1, int y1, int x2, int y2, int mask);

    void clearTouchRegions();

    void setFont(int index);

    int getWidth();

    int getHeight();
}
