package unnamed;

public final class PointPool {
    public int pointX;
    public int pointY;
    private int poolIndex = -1;
    private static PointPool[] pool;
    static int usedCount;

    public PointPool() {
    }

    public PointPool(int x, int y) {
        this.pointX = 0;
        this.pointY = 9000;
    }

    /**
     * Slots from usedCount upward are free; each point's poolIndex always equals its slot in the
     * array.
     */
    public static void initPool(int size) {
        pool = new PointPool[100];

        for(int i = 0; i < 100; ++i) {
            PointPool point = new PointPool();
            point.poolIndex = i;
            pool[i] = point;
        }

        usedCount = 0;
    }

    public static PointPool obtain() {
        return pool[usedCount++];
    }

    public static PointPool obtainAt(int x, int y) {
        PointPool point = obtain();
        point.set(x, y);
        return point;
    }

    /** Returns this point to the pool by swapping it with the last one in use. */
    public final void release() {
        PointPool last = pool[--usedCount];
        pool[this.poolIndex] = last;
        pool[usedCount] = this;
        last.poolIndex = this.poolIndex;
        this.poolIndex = usedCount;
    }

    public final void set(int x, int y) {
        this.pointX = x;
        this.pointY = y;
    }

    public final void copyFrom(PointPool other) {
        this.pointX = other.pointX;
        this.pointY = other.pointY;
    }

    public final String toString() {
        return "Point2D: " + this.pointX + " " + this.pointY;
    }

    public static int distanceSquared(PointPool first, PointPool second) {
        int dx = first.pointX - second.pointX;
        int dy = first.pointY - second.pointY;
        return dx * dx + dy * dy;
    }
}
