package unnamed;

/** Per level: the resource id of its trigger script and the text id of its closing line. */
public final class LevelTable {
    public static final int[] levelData = {91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105};
    /** Each above 98: a level passed before gets a random line from 98 up to its own. 120 takes the seed. */
    public static final int[] closingLines = {99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 120};
}
