package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.util.Vector;

/**
 * The "more games" list (GameCanvas state 3): a heading, one row a game (its image and title)
 * over the subclass's background, and two soft keys, select and back. Leaving it (back) ends
 * isRunning, and GameCanvas goes back to the hud. The list is resource 5, Latin-1 text, one line
 * each, '#' lines skipped: the heading, then the two soft key labels split by '|', then one line a
 * game, NAME|link|title (NAME is what findGame knows; choosing a game opens its link, if any,
 * as the phone opens links).
 * Fonts: 0 the rows, 1 the soft keys, 3 the heading, 4 the chosen row.
 */
public abstract class MenuBase {
    private int width;
    private int height;
    private Object[] fonts;
    private TextBuffer heading;
    private TextBuffer[] softKeys;
    private String[] names;
    private String[] links;
    private TextBuffer[] titles;
    private GameImage[] images;
    private int count;
    private int selected;
    private boolean running;
    // Layout from the last paint: list top and height, row height; scroll in pixels eases to
    // the row chosen.
    private int listTop;
    private int listHeight;
    private int rowHeight = 1;
    private int softHeight;
    private int scroll;

    public MenuBase(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract GameImage findGame(String name);

    public abstract void draw(Graphics graphics);

    public final void load(byte[] data) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        for(int i = 0; i <= data.length; ++i) {
            int c = i < data.length ? data[i] & 255 : '\n';
            if(c == '\n') {
                if(line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line.toString());
                }

                line.setLength(0);
            } else if(c != '\r') {
                line.append((char)c);
            }
        }

        this.count = Math.max(0, lines.size() - 2);
        this.names = new String[this.count];
        this.links = new String[this.count];
        this.titles = new TextBuffer[this.count];
        this.images = new GameImage[this.count];
        this.softKeys = new TextBuffer[2];
        if(lines.size() < 2) {
            this.count = 0;
            return;
        }

        this.heading = new TextBuffer((String)lines.elementAt(0));
        String keys = (String)lines.elementAt(1);
        int bar = keys.indexOf('|');
        this.softKeys[0] = new TextBuffer(keys.substring(0, bar));
        this.softKeys[1] = new TextBuffer(keys.substring(bar + 1));

        for(int i = 0; i < this.count; ++i) {
            String entry = (String)lines.elementAt(i + 2);
            int first = entry.indexOf('|');
            int second = entry.indexOf('|', first + 1);
            this.names[i] = entry.substring(0, first);
            this.links[i] = entry.substring(first + 1, second).trim();
            this.titles[i] = new TextBuffer(entry.substring(second + 1));
        }
    }

    public final void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    /** There are games to list. */
    public final boolean hasGames() {
        return this.count > 0;
    }

    public final void start() {
        for(int i = 0; i < this.count; ++i) {
            this.images[i] = this.findGame(this.names[i]);
        }

        this.selected = 0;
        this.scroll = 0;
        this.running = true;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /** Eases the scroll toward the chosen row, centred in the list where the list allows. */
    public final void update() {
        int target = this.selected * this.rowHeight - (this.listHeight - this.rowHeight) / 2;
        target = Math.max(0, Math.min(target, this.count * this.rowHeight - this.listHeight));
        this.scroll = target + (this.scroll - target) / 2;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
        this.draw(g);
        g.setClip(0, 0, this.width, this.height);
        Resources.setFont(this.fonts[3]);
        int top = Resources.getFontHeight() + 8;
        g.setColor(0);
        g.fillRect(0, 0, this.width, top);
        Resources.drawText(this.heading, this.width >> 1, 4, 17);
        Resources.setFont(this.fonts[1]);
        this.softHeight = Resources.getFontHeight() + 4;
        int bottom = this.height - this.softHeight;
        g.fillRect(0, bottom, this.width, this.softHeight);
        Resources.drawText(this.softKeys[0], 2, bottom + 2, 20);
        Resources.drawText(this.softKeys[1], this.width - 2 - Resources.getTextWidth(this.softKeys[1]), bottom + 2, 20);
        Resources.setFont(this.fonts[4]);
        int rowH = Resources.getFontHeight();

        for(int i = 0; i < this.count; ++i) {
            if(this.images[i] != null) {
                rowH = Math.max(rowH, this.images[i].image.getHeight());
            }
        }

        this.rowHeight = rowH + 8;
        this.listTop = top + 4;
        this.listHeight = bottom - 4 - this.listTop;
        g.setClip(0, this.listTop, this.width, this.listHeight);

        for(int i = 0; i < this.count; ++i) {
            int y = this.listTop + i * this.rowHeight - this.scroll;
            int cy = y + (this.rowHeight >> 1);
            if(i == this.selected) {
                g.setColor(3368652);
                g.fillRect(0, y, this.width, this.rowHeight);
            }

            int x = 8;
            if(this.images[i] != null) {
                g.drawImage(this.images[i], x, cy, 6);
                x += this.images[i].image.getWidth() + 8;
            }

            Resources.setFont(this.fonts[i == this.selected ? 4 : 0]);
            Resources.drawText(this.titles[i], x, cy - (Resources.getFontHeight() >> 1), 20);
        }

        g.setClip(0, 0, this.width, this.height);
    }

    public final void keyPressed(int keys) {
        if(!this.running) {
            return;
        }

        if((keys & 524352) != 0) {
            this.running = false;
        } else if((keys & 4144) != 0) {
            this.choose();
        } else if((keys & 513) != 0) {
            this.selected = (this.selected + this.count - 1) % this.count;
        } else if((keys & 32770) != 0) {
            this.selected = (this.selected + 1) % this.count;
        }
    }

    /** A tap on a row chooses it (opening it when it was chosen already); on a soft key, acts. */
    public final void pointerPressed(int x, int y) {
        if(!this.running) {
            return;
        }

        if(y >= this.height - this.softHeight) {
            if(x < this.width >> 1) {
                this.choose();
            } else {
                this.running = false;
            }
        } else if(y >= this.listTop && y < this.listTop + this.listHeight) {
            int row = (y - this.listTop + this.scroll) / this.rowHeight;
            if(row < this.count) {
                if(row == this.selected) {
                    this.choose();
                }

                this.selected = row;
            }
        }
    }

    /** Opens the chosen game's link as the phone opens links; an empty link does nothing. */
    private void choose() {
        if(this.count == 0 || this.links[this.selected].length() == 0) {
            return;
        }

        try {
            SDKMIDlet.a.platformRequest(this.links[this.selected]);
        } catch (Exception e) {
        }
    }
}
