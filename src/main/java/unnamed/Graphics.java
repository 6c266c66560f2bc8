/*
 * Forwards each drawing call unchanged to the lcdui Graphics it holds, so colour and clip state
 * live only there.
 */
package unnamed;

/** The game's wrapper of the lcdui Graphics it draws on. */
public final class Graphics {
    /**
     * Public because Resources.drawTextRange reaches past this wrapper to call drawRegion on it
     * for font glyphs.
     */
    public javax.microedition.lcdui.Graphics graphics;

    public Graphics(javax.microedition.lcdui.Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    /**
     * Unlike setClip, intersects with the current clip, so it can only shrink the drawable area.
     */
    public final void clipRect(int x, int y, int width, int height) {
        this.graphics.clipRect(x, y, width, height);
    }

    /**
     * Anchors are lcdui's; MenuBase passes 6 (VCENTER|LEFT) to centre row images vertically.
     */
    public final void drawImage(GameImage image, int x, int y, int anchor) {
        this.graphics.drawImage(image.image, x, y, anchor);
    }
}
