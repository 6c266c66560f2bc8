package unnamed;

public final class ModeScene extends GameScene {

	public ModeScene(BattleScreen engine, int level) {
		super(engine, level, 4);
	}

	public final void draw(Graphics graphics) {
		super.drawScene(graphics, super.frameTime);
	}

	protected final void init() {
		this.reset();
	}

	public final boolean isDone() {
		return this.done == 1;
	}

	/**
	 * Each beaten boss steps mode 2 to 1 when level is above 0, then 1 to 0 when level is above 1.
	 * A boss beaten with no step left ends the scene.
	 */
	public final void update(int delta) {
		if(!super.engine.activeEvent.isComplete()) {
			super.frameTime += 70;
		}

		if(super.engine.activeEvent.isComplete()) {
			int next = -1;
			switch(this.mode) {
			case 1:
				if(super.level > 1) {
					next = 0;
				}
				break;
			case 2:
				if(super.level > 0) {
					next = 1;
				}
			}

			if(next >= 0) {
				this.mode = next;
				this.engine.startEvent(this.mode);
			} else {
				this.done = 1;
			}
		}
	}

	/**
	 * Always restarts at mode 2; levels 3 and 4 also set the lives to 2 and 1.
	 */
	public final void reset() {
		this.mode = 2;
		super.engine.startEvent(this.mode);
		super.frameTime = 0;
		this.done = 0;
		if(super.level == 3) {
			super.engine.setLives(2);
		} else if(super.level == 4) {
			super.engine.setLives(1);
		}
	}

	public final boolean isSet(int key) {
		return key != 2;
	}

	private int mode;
	private int done;

}
