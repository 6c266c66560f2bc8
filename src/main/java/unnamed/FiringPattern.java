package unnamed;

/**
 * How a formation fires (BattleScreen.fireFormations runs it): {kind, ticks to the next shot,
 * column, direction}; kind 0 holds fire.
 */
public final class FiringPattern extends TriggerData {
 public Formation formation;
 public BattleScreen battle;

 public FiringPattern(Formation formation) {
  this.formation = formation;
  this.battle = formation.battle;
  this.data = new int[4];
 }

 /**
  * The front enemy of the column fires its shot type, and the next shot waits its fire delay. An
  * empty column fires nothing, so the next column tries at once.
  */
 public final void select(int column) {
  Formation f = formation;
  for (int row = 0; row < f.rows; row++) {
   int code = f.spriteAt(row, column);
   if (code != -1) {
    Point shot = Point.obtain();
    shot.set(f.positionAt(row, column));
    battle.addShot(shot, Formation.shotTypeOf(code));
    data[1] = Formation.fireDelayOf(code);
    return;
   }
  }
 }
}
