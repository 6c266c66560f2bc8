import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Build step: packs the plain sources in a folder, one file per resource id named
 * "<id>.<ext>", into the "index" and "df<group>_0" files that PackedResourceStream reads.
 * ".rec" files hold one record per line (a length byte, then each number as a big-endian
 * short), ".hex" files hold bytes written in hex; every other file is copied as it is.
 * Text after '#' is a comment in both. Ids with no file get an empty entry.
 * Usage: java tools/Pack.java SOURCE_DIR TARGET_DIR
 */
public class Pack {
    static final int ENTRY_COUNT = 120;
    static final int GROUP_SIZE = 40;

    public static void main(String[] args) throws IOException {
        File source = new File(args[0]);
        File target = new File(args[1]);
        target.mkdirs();
        byte[][] entries = new byte[ENTRY_COUNT][];
        for (File file : source.listFiles()) {
            String name = file.getName();
            int dot = name.indexOf('.');
            int id = Integer.parseInt(name.substring(0, dot));
            String ext = name.substring(dot + 1);
            byte[] data = Files.readAllBytes(file.toPath());
            entries[id] = ext.equals("rec") ? records(data) : ext.equals("hex") ? hex(data) : data;
        }

        int groupCount = (ENTRY_COUNT + GROUP_SIZE - 1) / GROUP_SIZE;
        int[] offsets = new int[ENTRY_COUNT];
        int[] groupEnds = new int[groupCount];
        for (int group = 0; group < groupCount; group++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int id = group * GROUP_SIZE; id < Math.min(ENTRY_COUNT, (group + 1) * GROUP_SIZE); id++) {
                offsets[id] = out.size();
                if (entries[id] != null) {
                    out.write(entries[id]);
                }
            }
            groupEnds[group] = out.size();
            write(new File(target, "df" + group + "_0"), out.toByteArray());
        }

        // Header, then per group its last id, its end offset and one dropped offset, then per
        // entry its offset in the group's file; no variants, offsets four bytes wide.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        index.write(0);
        little(index, groupCount, 2);
        index.write(4);
        index.write(0);
        for (int group = 0; group < groupCount; group++) {
            little(index, Math.min(ENTRY_COUNT, (group + 1) * GROUP_SIZE) - 1, 2);
            little(index, groupEnds[group], 4);
            little(index, groupEnds[group], 4);
        }
        little(index, ENTRY_COUNT, 2);
        for (int id = 0; id < ENTRY_COUNT; id++) {
            little(index, offsets[id], 4);
        }
        write(new File(target, "index"), index.toByteArray());
    }

    static byte[] records(byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : new String(text).split("\n")) {
            String[] fields = stripComment(line).trim().split("\\s+");
            if (fields[0].isEmpty()) {
                continue;
            }
            out.write(fields.length);
            for (String field : fields) {
                int value = Integer.parseInt(field);
                out.write(value >> 8);
                out.write(value);
            }
        }
        return out.toByteArray();
    }

    static byte[] hex(byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder digits = new StringBuilder();
        for (String line : new String(text).split("\n")) {
            digits.append(stripComment(line).replaceAll("\\s+", ""));
        }
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            out.write(Integer.parseInt(digits.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }

    static String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    static void little(ByteArrayOutputStream out, int value, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            out.write(value >> (i * 8));
        }
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
