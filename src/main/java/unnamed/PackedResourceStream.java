/*
 * Reads one entry of the packed data files as a bounded InputStream, finding it through an index
 * that the first constructor call loads into static tables. locate turns an id into a group,
 * offset and length; the constructor opens the file named from the group and variant and skips to
 * the offset; read stops at the entry length. close leaves the stream open and parks it in a
 * one-slot static cache with its absolute position, so a later entry further along the same file
 * continues from there instead of reopening and skipping from the start.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a single entry out of the packed data files, using the layout read from the "index" resource.
 * The last stream is kept open on close so a following entry of the same file can continue from it.
 */
public final class PackedResourceStream extends InputStream {
    private static boolean indexLoaded = false;
    private static int groupCount;
    private static int offsetSize;
    private static int variantCount;
    private static int[] groupFirstIds;
    private static int[][] groupOffsets;
    private static int entryCount;
    private static boolean[][] entryVariants;
    private static int[] entryOffsets;
    private static int[][] entryVariantOffsets;
    /**
     * Parked stream, plus the group, variant and absolute byte position it stood at when close
     * parked it.
     */
    private static InputStream cachedStream = null;
    private static int cachedGroup = -1;
    private static int cachedPosition = -1;
    private static int cachedVariant = -1;
    private InputStream stream;
    /**
     * Bytes read or skipped within this entry; read reports end once it reaches length.
     */
    private int position = 0;
    private int offset;
    private int length;
    private int group;
    private int variant;
    private String path;
    private static final byte[] PALETTE_CHUNK = new byte[]{80, 76, 84, 69};

    /** Reads a little-endian unsigned value of the given number of bytes. */
    private static int readInt(InputStream in, int byteCount) throws IOException {
        int value = 0;

        // Bytes arrive low first: 0x34 then 0x12 with byteCount 2 give 0x1234. At end of stream
        // read returns -1, which & 255 turns into 255.
        for (int shift = 0; shift < byteCount << 3; shift += 8) {
            value |= (in.read() & 255) << shift;
        }

        return value;
    }

    private static void loadIndex() {
        InputStream in = SDKMIDlet.a.getClass().getResourceAsStream("/" + ResourceUtil.resourcePrefix + "index");

        try {
            // Index layout: one ignored byte, a 2-byte group count, the byte width of offsets and
            // the variant count; then per group a 2-byte id, variantCount + 1 offsets and one
            // offset that is read and dropped.
            readInt(in, 1);
            groupCount = readInt(in, 2);
            offsetSize = readInt(in, 1);
            variantCount = readInt(in, 1);
            groupFirstIds = new int[groupCount];
            groupOffsets = new int[groupCount][variantCount + 1];

            for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                groupFirstIds[groupIndex] = readInt(in, 2);

                for (int variantIndex = 0; variantIndex < variantCount + 1; ++variantIndex) {
                    groupOffsets[groupIndex][variantIndex] = readInt(in, offsetSize);
                }

                readInt(in, offsetSize);
            }

            // After the groups come a 2-byte entry count, then per entry a variant bit mask, its
            // offset and one offset for each variant present.
            entryCount = readInt(in, 2);
            // one bit per variant, rounded up to whole bytes
            int maskSize = variantCount / 8;
            if (variantCount % 8 > 0) {
                ++maskSize;
            }

            entryVariants = new boolean[entryCount][variantCount];
            entryOffsets = new int[entryCount];
            entryVariantOffsets = new int[entryCount][];

            for (int entry = 0; entry < entryCount; ++entry) {
                int mask = readInt(in, maskSize);
                int presentCount = 0;

                for (int variantIndex = 0; variantIndex < variantCount; ++variantIndex) {
                    // Bit i marks variant i; mask 5 marks variants 0 and 2, so presentCount is 2
                    // and two variant offsets follow.
                    entryVariants[entry][variantIndex] = (mask & 1 << variantIndex) != 0;
                    if (entryVariants[entry][variantIndex]) {
                        ++presentCount;
                    }
                }

                entryOffsets[entry] = readInt(in, offsetSize);
                entryVariantOffsets[entry] = new int[presentCount];

                int slot = 0;
                for (int variantIndex = 0; variantIndex < variantCount; ++variantIndex) {
                    if (entryVariants[entry][variantIndex]) {
                        entryVariantOffsets[entry][slot++] = readInt(in, offsetSize);
                    }
                }
            }
        } catch (IOException e) {
        }

        try {
            in.close();
        } catch (IOException e) {
        }

        // Set even when reading threw, so a failed index load is not retried.
        indexLoaded = true;
    }

    /** Returns the group, offset, length and variant of an entry. */
    private static int[] locate(int id) {
        int entryOffset = entryOffsets[id];
        int groupIndex = 0;

        // Picks the first group after group 0 whose stored id is at least id while the previous
        // stored id is below it; with stored ids {4, 9}, ids 7 and 9 land in group 1, while id 3
        // or any id above 9 falls back to group 0.
        for (int index = 0; index < groupCount; ++index) {
            if (groupFirstIds[index] >= id && index > 0 && groupFirstIds[index - 1] < id) {
                groupIndex = index;
                break;
            }
        }

        int entryLength;
        // The entry equal to its group's stored id ends where the group's first offset begins; any
        // other entry ends at the next entry's offset, and the last entry gets length 0.
        if (id == groupFirstIds[groupIndex]) {
            entryLength = groupOffsets[groupIndex][0] - entryOffset;
        } else {
            ++id;
            if (id < entryCount) {
                entryLength = entryOffsets[id] - entryOffset;
            } else {
                entryLength = 0;
            }
        }

        return new int[]{groupIndex, entryOffset, entryLength, 0};
    }

    /**
     * Closes the parked stream so the next constructor opens its file afresh.
     */
    public static void closeCached() {
        if (cachedStream != null) {
            try {
                cachedStream.close();
            } catch (IOException e) {
            }

            cachedStream = null;
        }
    }

    public static byte[] readAll(int id) {
        try {
            PackedResourceStream resource = new PackedResourceStream(id);
            byte[] data = new byte[resource.length];
            resource.read(data);
            resource.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public static void readInto(int id, byte[] buffer) {
        try {
            PackedResourceStream resource = new PackedResourceStream(id);
            // buffer must hold at least the entry length.
            resource.read(buffer, 0, resource.length);
            resource.close();
        } catch (IOException e) {
        }
    }

    public PackedResourceStream(int id) throws IOException {
        InputStream source;
        // The index must be in place before locate reads its tables.
        if (!indexLoaded) {
            loadIndex();
        }

        int[] location = locate(id);
        this.group = location[0];
        this.offset = location[1];
        this.length = location[2];
        this.variant = location[3];
        this.path = "/" + ResourceUtil.resourcePrefix + "df" + this.group + "_" + this.variant;
        // continue on the kept stream when it is positioned before this entry in the same file
        if (cachedStream != null && this.group == cachedGroup && cachedVariant == this.variant && cachedPosition <= this.offset) {
            source = cachedStream;
            // Taking the parked stream empties the slot, so closing another instance cannot close
            // the stream this one now reads.
            cachedStream = null;
            // Parked at 500 with offset 620, only 120 bytes are skipped.
            ResourceUtil.skipBytes(source, this.offset - cachedPosition);
        } else {
            source = SDKMIDlet.a.getClass().getResourceAsStream(this.path);
            if (this.offset > 0) {
                ResourceUtil.skipBytes(source, this.offset);
            }
        }

        this.stream = source;
        this.position = 0;
    }

    public final void close() throws IOException {
        // The slot holds one stream, so a different one parked earlier is closed here.
        if (cachedStream != null && cachedStream != this.stream) {
            cachedStream.close();
        }

        cachedStream = this.stream;
        cachedGroup = this.group;
        // Stored as an absolute file position so the next constructor can skip just the gap.
        cachedPosition = this.offset + this.position;
        cachedVariant = this.variant;
    }

    public final int read() throws IOException {
        if (this.position >= this.length) {
            return -1;
        } else {
            ++this.position;
            return this.stream.read();
        }
    }

    public final int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    public final int read(byte[] buffer, int off, int len) throws IOException {
        if (this.position >= this.length) {
            return -1;
        } else {
            // Clamps the request to what remains: length 100, position 90 and len 32 read 10
            // bytes.
            if (this.position + len > this.length) {
                len = this.length - this.position;
            }

            int count = ResourceUtil.readBytes(this.stream, buffer, off, len);
            if (count != -1) {
                this.position += count;
            }

            return count;
        }
    }

    public final GameImage toImage() {
        return ResourceUtil.loadImage(this);
    }

    public final int getLength() {
        return this.length;
    }

    public final int available() {
        return this.length - this.position;
    }

    public final long skip(long n) throws IOException {
        long skipped = ResourceUtil.skipBytes(this.stream, n);
        if (skipped > 0L) {
            this.position = (int) (this.position + skipped);
        }

        return skipped;
    }

    /**
     * Closes the stream, reopens the file and skips from its start to the entry offset.
     */
    public final void reset() throws IOException {
        this.stream.close();
        this.stream = SDKMIDlet.a.getClass().getResourceAsStream(this.path);
        ResourceUtil.skipBytes(this.stream, this.offset);
        // Counting restarts at zero, so the whole entry can be read again.
        this.position = 0;
    }
}
