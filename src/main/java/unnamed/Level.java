/*
 * Tunes and runs one difficulty level, 0 to 4, of a formation-spawning scene. reset loads the
 * level's speeds, delays and weight tables, and it relies on the pickers that init creates.
 * generate fills each new Formation with a size, values and a spawn column, and layout sets that
 * formation's firing and side-to-side movement. Each update raises the engine's frame step, spawns
 * groups of three enemies on a timer, caps the delays of active formations and sends them. tick
 * sets the engine's pendingSweep at growing intervals.
 */
package unnamed;

public final class Level extends GameScene {

	public Level(BattleScreen engine, int level) {
		super(engine, level, 2);
	}

	public final boolean isSet(int key) {
		switch(key) {
		case 16:
			return false;
		default:
			return true;
		}
	}

	public final void draw(Graphics graphics) {}

	/**
	 * lanePicker gets its three equal weights only here; the other pickers get theirs in reset.
	 * The start of the cycle comes from GameCore.random.
	 */
	protected final void init() {
		this.pickerA = new WeightedPicker();
		this.pickerB = new WeightedPicker();
		LcgRandom random = GameCore.random;
		int length = cycle.length;
		this.cycleIndex = random.nextInt() % length;
		this.spawnPicker = new WeightedPicker();
		this.lanePicker = new WeightedPicker();
		this.lanePicker.setWeights(spawnChoices, 0);
		this.pickerE = new WeightedPicker();
		this.reset();
	}

	public final void reset() {
		int savedLevel;
		switch(savedLevel = super.level) {
		case 0:
			super.margin = 2500;
			super.moveSpeed = 500;
			currentTable = sizeChoicesA;
			super.laneCount = 2;
			super.baseDelay = 6000;
			super.spawnDelay = 1000;
			this.tableU = shapeChoicesA;
			this.tableV = colorChoicesA;
			break;
		case 1:
			super.margin = 2000;
			super.moveSpeed = 600;
			currentTable = sizeChoicesB;
			super.laneCount = 2;
			super.baseDelay = 5500;
			super.spawnDelay = 800;
			this.tableU = shapeChoicesB;
			this.tableV = colorChoicesB;
			break;
		case 2:
			super.margin = 2000;
			super.moveSpeed = 700;
			currentTable = sizeChoicesC;
			super.laneCount = 3;
			super.baseDelay = 5000;
			super.spawnDelay = 600;
			this.tableU = shapeChoicesC;
			this.tableV = colorChoicesC;
			break;
		case 3:
			super.margin = 1850;
			super.moveSpeed = 850;
			currentTable = sizeChoicesD;
			super.laneCount = 3;
			super.baseDelay = 4500;
			super.spawnDelay = 400;
			this.tableU = shapeChoicesD;
			this.tableV = colorChoicesD;
			break;
		case 4:
			super.margin = 1700;
			super.moveSpeed = 1000;
			currentTable = sizeChoicesE;
			super.laneCount = 4;
			super.baseDelay = 4000;
			super.spawnDelay = 200;
			this.tableU = shapeChoicesE;
			this.tableV = colorChoicesE;
		}

		super.level = savedLevel;
		this.interval = 10000;
		this.step = 25;
		this.threshold = 50;
		this.timer = 0;
		this.countdown = this.threshold;
		// These are the three spawn columns. For example, level 0 with margin 2500 gives {-2500,
		// 0, 2500}, and level 4 with margin 1700 gives {-3300, 0, 3300}.
		this.offsets = new int[]{-5000 + super.margin, 0, 5000 - super.margin};
		this.pickerA.setWeights(this.tableU, 0);
		this.pickerB.setWeights(this.tableV, 0);
		this.pickerE.setWeights(currentTable, 0);

		// Skips cycle entries of 1, so the first formation after a reset uses a side column, not
		// the centre. The loop ends because cycle also holds 0 and 2.
		while(cycle[this.cycleIndex] == 1) {
			this.cycleIndex = (this.cycleIndex + 1) % cycle.length;
		}

		super.elapsed = 0;
		super.counter = 0;
	}

	/**
	 * Counts one per call whatever delta is. The threshold grows before it is added back, so
	 * pendingSweep is set after 50 calls, then 75 more, then 100 more.
	 */
	public final void tick(int delta) {
		--this.countdown;
		if(this.countdown <= 0) {
			this.engine.pendingSweep = 16;
			this.threshold += this.step;
			this.countdown += this.threshold;
		}

	}

	protected final void generate(Formation painter) {
		// Every size table has four weights, so next gives 0..3 and size is 1..4.
		int size = 1 + this.pickerE.next();
		int count = 1;
		switch(size) {
		case 2:
			LcgRandom random = GameCore.random;
			random.nextInt();
			count = 1;
			break;
		case 3:
			random = GameCore.random;
			count = 1 + random.nextInt() % 2;
			break;
		case 4:
			random = GameCore.random;
			count = 1 + (1 + random.nextInt() % 2);
		}

		// Keeps count within 1..size. A negative remainder, for example -1 at size 3, would give 0
		// and is raised to 1.
		if(count < 1) {
			count = 1;
		} else if(count > size) {
			count = size;
		}

		painter.resize(size, count);

		for(int index = 0; index < count; ++index) {
			painter.setValue(index, this.nextValue());
		}

		// sometimes one value is placed on both sides, mirrored
		if(size > 2 && GameCore.random.nextInt() % 2 == 0) {
			int value = this.nextValue();
			if(GameCore.random.nextInt() % 2 == 0) {
				painter.setSideValue(1, value);
				painter.setSideValue(size - 2, value);
			} else {
				painter.setSideValue(0, value);
				painter.setSideValue(size - 1, value);
			}
		}

		// Each formation takes the next column from the 14-entry cycle, wrapping at its end.
		super.spawnX = this.offsets[cycle[this.cycleIndex]];
		this.cycleIndex = (this.cycleIndex + 1) % cycle.length;
	}

	private int nextValue() {
		int shape = this.pickerA.next();
		int color = this.pickerB.next();
		return GameScene.encode(GameScene.shapeMasks[shape] | GameScene.colorMasks[color]);
	}

	protected final void layout(Formation painter) {
		painter.setFiring(new int[]{super.level < 2?(super.flip?3:4):5}, 0, 1);
		// For example, margin 2500 and 2 cols give 2500 - 2*1300/2 = 1200. The sign alternates, so
		// successive formations get their two bounds in opposite order, each clamped to
		// -5000..5000.
		int range = super.margin - (4 - painter.cols) * 1300 / 2;
		range = super.flip?range:-range;
		super.flip = !super.flip;
		painter.setMovement(new int[]{2, Math.max(-5000, painter.origin.x - range), Math.min(5000, painter.origin.x + range), super.moveSpeed}, 0, 4);
	}

	public final void update(int delta) {
		// elapsed grows by a fixed 70 per call, not by delta. frameStep gains 1 per 7500, so
		// elapsed 75000 gives 80.
		super.elapsed += 70;
		this.engine.frameStep = 70 + super.elapsed / 7500;
		this.timer -= delta;
		if(this.timer <= 0) {
			if(this.engine.enemyCount < 2) {
				// Reloading the weights starts a fresh round of five equal slots. The three
				// enemies therefore take distinct x values from -5000, -3000, -1000, 1000 and
				// 3000; x = -3000 gives y = 12000.
				this.spawnPicker.setWeights(spawnWeights, 0);

				for(int index = 0; index < 3; ++index) {
					int x = this.spawnPicker.next() * 10000 / spawnWeights.length - 5000;
					Point point = Point.obtain(x, 10000 + (Math.abs(x) << 1) / 3);
					// lanePicker's rounds of three match the three draws per group, so each group
					// uses lanes 0, 1 and 2 once each.
					int lane = this.lanePicker.next();
					this.engine.addEnemy(point, 1 << lane, lane);
				}

				this.timer += this.interval;
			}
		}

		// Finds the active formation lowest in y. Only y below 10000 counts, and first stays 0
		// when none qualifies.
		int nearest = 10000;
		int first = 0;

		Formation painter;
		int index;
		for(index = 0; index < super.laneCount; ++index) {
			if((painter = this.engine.formations[index]).active > 0 && painter.origin.y < nearest) {
				nearest = painter.origin.y;
				first = index;
			}
		}

		// Walks the lanes starting at that nearest one and caps only mode-2 formations. The
		// nearest gets at most baseDelay and each further lane 1500 more, for example 6000 then
		// 7500 at level 0; Math.min never lengthens a delay.
		for(index = 0; index < super.laneCount; ++index) {
			if((painter = this.engine.formations[(index + first) % super.laneCount]).active > 0 && painter.movement.data[0] == 2) {
				painter.movement.data[5] = Math.min(painter.movement.data[5], super.baseDelay + index * 1500);
			}
		}

		super.sendFormations();
	}

	public final int getWave() {
		return this.engine.wave;
	}

	/**
	 * Levels B, D and E share size arrays with A and C, so editing one array changes several
	 * levels.
	 */
	private static int[]     shapeChoicesA = new int[]{3, 1, 0};
	private static int[]     colorChoicesA = new int[]{2, 1, 1, 1, 0, 0, 0};
	private static int[]     sizeChoicesA  = new int[]{0, 2, 2, 1};
	private static int[]     shapeChoicesB = new int[]{4, 2, 1};
	private static int[]     colorChoicesB = new int[]{2, 1, 1, 1, 0, 0, 0};
	private static int[]	 sizeChoicesB  = sizeChoicesA;
	private static int[]     shapeChoicesC = new int[]{4, 2, 1};
	private static int[]     colorChoicesC = new int[]{1, 2, 2, 2, 1, 1, 0};
	private static int[]	 sizeChoicesC  = new int[]{1, 4, 5, 2};
	private static int[]	 shapeChoicesD = new int[]{3, 2, 1};
	private static int[]	 colorChoicesD = new int[]{2, 3, 3, 3, 2, 2, 1};
	private static int[]	 sizeChoicesD  = sizeChoicesC;
	private static int[]	 shapeChoicesE = new int[]{3, 2, 1};
	private static int[]	 colorChoicesE = new int[]{1, 2, 2, 2, 2, 2, 1};
	private static int[]	 sizeChoicesE  = sizeChoicesC;
	private WeightedPicker pickerA;
	private WeightedPicker pickerB;
	private static int[]	 cycle      = new int[]{0, 1, 2, 1, 0, 1, 2, 0, 1, 2, 1, 0, 2, 1};
	private int[] 			 offsets;
	private int     cycleIndex;
	private int[] 			 tableU;
	private int[] 			 tableV;
	private int 			 timer;
	private int 	 		 interval;
	private int		 		 countdown;
	private int     		 threshold;
	private int     		 step;
	private static final int[] spawnWeights = new int[]{1, 1, 1, 1, 1};
	private WeightedPicker spawnPicker;
	private static final int[] spawnChoices = new int[]{1, 1, 1};
	private WeightedPicker lanePicker;
	private static int[] 	 currentTable;
	private WeightedPicker pickerE;
}
