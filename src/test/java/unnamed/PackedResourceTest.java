/*
 * Checks that PackedResourceStream returns each packed entry byte for byte as its source file
 * under src/main/data. It also checks the stream kept after close: a later id reuses it, and an
 * earlier id makes a new one. Each test first calls closeCached, so no stream left by earlier
 * reads is reused.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PackedResourceTest {
    static byte[] source(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/main/data", name));
    }

    static byte[] rest(PackedResourceStream in) throws Exception {
        // Asking for 10 bytes more than available checks that readBytes stops at the entry's end
        // and reports only what it read, and that read then gives -1.
        byte[] data = new byte[in.available()];
        assertEquals(data.length, ResourceUtil.readBytes(in, data, 0, data.length + 10));
        assertEquals(-1, in.read());
        return data;
    }

    @Test
    public void entriesHoldExactlyTheirSourceBytes() throws Exception {
        game();
        PackedResourceStream.closeCached();
        // first and last entries of the three groups (40 ids each)
        byte[] metrics = PackedResourceStream.readAll(0);
        // Entry 0 is the 226-byte char metrics table, not a file copy.
        assertEquals(226, metrics.length);
        assertEquals(0x13, metrics[0]);
        assertEquals(0x14, metrics[1]);
        for (int id : new int[] {39, 40, 79, 87}) {
            assertArrayEquals("id " + id, source(id + ".png"), PackedResourceStream.readAll(id));
        }
        assertArrayEquals(source("115.txt"), PackedResourceStream.readAll(115));
        // Ids 80 and 119 are empty entries.
        assertEquals(0, PackedResourceStream.readAll(80).length);
        assertEquals(0, PackedResourceStream.readAll(119).length);
        // records: a length byte, then big-endian shorts ("2 0 0 13500" first, "8" last)
        byte[] level = PackedResourceStream.readAll(91);
        // The first record is a count of 4, then four shorts: 0 2 is 2, and 0x34 0xbc is 13500;
        // the 3 starts the next record.
        assertArrayEquals(new byte[] {4, 0, 2, 0, 0, 0, 0, 0x34, (byte) 0xbc, 3}, java.util.Arrays.copyOf(level, 10));
        level = PackedResourceStream.readAll(105);
        assertArrayEquals(new byte[] {1, 0, 8}, java.util.Arrays.copyOfRange(level, level.length - 3, level.length));
        byte[] buffer = {7, 7, 7, 7, 7, 7};
        // The first four bytes take the entry's zeros and the last two keep 7.
        PackedResourceStream.readInto(4, buffer);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 7, 7}, buffer);
    }

    @Test
    public void keptStreamContinuesForwardAndReopensBackward() throws Exception {
        game();
        PackedResourceStream.closeCached();
        byte[] png40 = source("40.png"), png41 = source("41.png");
        PackedResourceStream first = new PackedResourceStream(40);
        assertEquals(10, first.read(new byte[10]));
        assertEquals(5, first.skip(5));
        // After reading 10 and skipping 5, the position is 15, so available is the length minus 15
        // and the next byte is png40[15].
        assertEquals(png40.length - 15, first.available());
        assertEquals(png40[15], (byte) first.read());
        first.close();
        // Closing keeps the underlying stream in the static cachedStream.
        InputStream kept = (InputStream) get(PackedResourceStream.class, "cachedStream");
        PackedResourceStream next = new PackedResourceStream(41);
        // Id 41 follows 40, so the kept stream goes on forward instead of reopening.
        assertSame(kept, get(next, "stream"));
        assertArrayEquals(png41, rest(next));
        next.close();
        PackedResourceStream back = new PackedResourceStream(40);
        // Going back to an earlier id can't reuse the kept stream, so a new one is opened.
        assertNotSame(kept, get(back, "stream"));
        assertArrayEquals(png40, rest(back));
        back.close();
        assertArrayEquals(png41, PackedResourceStream.readAll(41));
        assertArrayEquals(source("42.png"), PackedResourceStream.readAll(42));
    }
}
