/*
 * Caches packed resources by id in 120 slots, each holding a decoded image or raw bytes, and reads
 * values from one fixed int table laid out in rows. release empties a slot so the next get reloads
 * it.
 */
package unnamed;

import java.io.IOException;

public final class ImageBank {
    private static final Object[] cache = new Object[120];
    private static final int[] table = new int[]{107, 3000, 0, 0, 0, 0, 106, 3000, 0, 0, 0, 0, 108, 3000, 0, 0, 0, 1, 109, 2000, 0, 0, 1, 0, 109, 0, 1, 0, 0, 0, 6};
    private static final int[][] tables = new int[][]{table};

    public static void release(int id) {
        cache[id] = null;
        System.gc();
    }

    public static GameImage getImage(int id) {
        // A length of 0 or 1 or a failed read leaves the slot empty, so null is returned and
        // loading is tried again on the next call.
        if(cache[id] == null) {
            try {
                PackedResourceStream resource = new PackedResourceStream(id);
                if(resource.getLength() > 1) {
                    cache[id] = resource.toImage();
                }

                resource.close();
            } catch (IOException e) {
            }
        }

        return (GameImage)cache[id];
    }

    public static byte[] getBytes(int id) {
        if(cache[id] == null) {
            cache[id] = PackedResourceStream.readAll(id);
        }

        return (byte[])cache[id];
    }

    // the last element of a table holds its row width
    public static int getRowCount(int id) {
        int[] values = tables[0];
        // 31 values ending in 6 give (31 - 1) / 6 = 5 rows.
        return (values.length - 1) / values[values.length - 1];
    }

    public static int getValue(int id, int row, int column) {
        int[] values = tables[0];
        return values[values[values.length - 1] * row + column];
    }
}
