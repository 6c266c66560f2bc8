package unnamed;

/** The calls the hud, the canvas and the sound player make on the game controller (GameCanvas). */
public interface GameListener {
}
