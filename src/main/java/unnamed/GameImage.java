package unnamed;

import javax.microedition.lcdui.Image;

/** An image of the game's, with a Graphics of its own when it is mutable. */
public final class GameImage {
    public Image image;

    public GameImage(Image image) {
        this.image = image;
    }

    public final Graphics graphics() {
        return new Graphics(this.image.getGraphics());
    }
}
