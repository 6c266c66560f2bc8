/*
 * Maps four fixed game names to images from ImageBank and returns null for any other name; drawing
 * is handed straight to GameCore.paint.
 */
package unnamed;

public final class GameMenu extends MenuBase {

	public GameMenu(int width, int height) {
		super(width, height);
	}

	public final GameImage findGame(String name) {
		if(name.equals("ARKNOD")) {
			return ImageBank.getImage(110);
		} else if(name.equals("TETRIS")) {
			return ImageBank.getImage(111);
		} else if(name.equals("PUZBOB")) {
			return ImageBank.getImage(113);
		} else {
			return name.equals("LOG")?ImageBank.getImage(112):null;
		}
	}

	public final void draw(Graphics graphics) {
		GameCore.paint(graphics);
	}
}
