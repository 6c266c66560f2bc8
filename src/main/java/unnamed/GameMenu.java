package unnamed;

public final class GameMenu extends MenuBase {

	public GameMenu(int width, int height) {
		super(width, height);
	}

	/**
	 * Maps the four known names to their images; any other name gives null.
	 */
	public final ImageData findGame(String name) {
		if(name.equals("ARKNOD")) {
			return ResourceCache.loadImage(110);
		} else if(name.equals("TETRIS")) {
			return ResourceCache.loadImage(111);
		} else if(name.equals("PUZBOB")) {
			return ResourceCache.loadImage(113);
		} else {
			return name.equals("LOG")?ResourceCache.loadImage(112):null;
		}
	}

	public final void draw(Graphics graphics) {
		Registry.paint(graphics);
	}
}
