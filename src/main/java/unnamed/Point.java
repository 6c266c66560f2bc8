/*
 * Integer x, y pairs with a fixed pool: initPool fills it, obtain hands out the next unused point,
 * and recycle returns one, keeping the points in use packed at the front.
 */
package unnamed;

public final class Point {
    public int x;
    public int y;
    /**
     * Slot of this point in the pool; -1 for points made with new.
     */
    private int poolIndex = -1;
    private static Point[] pool;
    static int usedCount;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static void initPool(int size) {
        pool = new Point[size];

        for(int i = 0; i < size; ++i) {
            Point point = new Point();
            point.poolIndex = i;
            pool[i] = point;
        }

        usedCount = 0;
    }

    public static Point obtain() {
        return pool[usedCount++];
    }

    public static Point obtain(int x, int y) {
        Point point = obtain();
        point.set(x, y);
        return point;
    }

    /** Returns this point to the pool by swapping it with the last one in use. */
    public final void recycle() {
        // With usedCount 3, recycling the point in slot 0 moves slot 2's point into slot 0 and
        // this one into slot 2.
        Point last = pool[--usedCount];
        pool[this.poolIndex] = last;
        pool[usedCount] = this;
        last.poolIndex = this.poolIndex;
        this.poolIndex = usedCount;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final String toString() {
        return "Point2D: " + this.x + " " + this.y;
    }

    /**
     * Squared distance, so no square root: (0,0) and (3,4) give 25.
     */
    public static int distSq(Point first, Point second) {
        int dx = first.x - second.x;
        int dy = first.y - second.y;
        return dx * dx + dy * dy;
    }
}
