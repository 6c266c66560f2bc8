package unnamed;

/** One record of a level script, waiting in BattleScreen's trigger list. */
public final class Trigger extends TriggerData {
 public BattleScreen battle = GameCore.screen;

 public Trigger() {
  // a record is at most 9 numbers (a full kind 2 movement); the rest is room to spare
  this.data = new int[16];
 }
}
