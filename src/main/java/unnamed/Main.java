/*
 * The phone's lifecycle calls drive the game: startApp builds and shows one canvas, destroyApp
 * stops it.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/** The MIDlet the phone starts: shows the game's canvas. */
public final class Main extends SDKMIDlet {
    private GameMidlet canvas;

    protected final void startApp() {
        // startApp runs again after a pause; this keeps the existing canvas.
        if(this.canvas == null) {
            this.canvas = new GameMidlet();
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if(this.canvas != null) {
            this.canvas.stop();
        }
    }
}
