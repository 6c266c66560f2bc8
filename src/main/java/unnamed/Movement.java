package unnamed;

/**
 * How a formation moves (BattleScreen.moveFormations runs it): kind 0 stays, kind 1
 * {1, x, y, arrival tick} glides in, kind 2 {2, left, right, drop, heading, drop end y, step}
 * marches row by row.
 */
public final class Movement extends TriggerData {
 public Formation formation;
 /** Ticks until the next row steps. */
 public int timer;
 /** The row that steps next. */
 public int step;
 public boolean finished;

 public Movement(Formation formation) {
  this.formation = formation;
  this.data = new int[8];
 }
}
