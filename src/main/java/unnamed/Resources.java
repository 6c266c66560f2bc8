package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Texts, bitmap fonts, mutable images and the records kept in RMS.
 *
 * Texts: one resource per language (114 + language), lines "<id> <text>" in Latin-1, '#' lines
 * are comments and "[bank N]" starts bank N. Ids are global; a text can be read once its bank is
 * loaded. Bank 1 holds the front end and hud texts, bank 2 the level names and the result panel,
 * bank 3 the battle (summary labels, warning, closing lines), bank 4 the "more games" menu.
 * Loaded texts are views (encoding 1) on the language resource's bytes.
 *
 * Fonts: a font image holds the glyphs of chars 32..255 in cells, 16 a row; its metrics are the
 * cell width, the cell (line) height, then the advance width of each char from 32 on.
 */
public final class Resources {
    private static final int LANGUAGES = 2;
    private static final int TEXT_IDS = 512;
    private static int language;
    private static boolean[] loaded = new boolean[5];
    private static byte[] texts;
    private static int[] textOffsets = new int[TEXT_IDS];
    private static short[] textLengths = new short[TEXT_IDS];
    private static Graphics graphics;
    private static GameImage fontImage;
    private static byte[] fontMetrics;
    private static boolean recordLocked;

    public static boolean isLoaded(int bank) {
        return loaded[bank];
    }

    /** Reads bank's texts in the current language. */
    public static void load(int bank) {
        if (texts == null) {
            texts = PackedResourceStream.readAll(114 + language);
        }
        byte[] data = texts;
        int current = 0;
        int pos = 0;
        while (pos < data.length) {
            int end = pos;
            while (end < data.length && data[end] != '\n') {
                end++;
            }
            int lineEnd = end > pos && data[end - 1] == '\r' ? end - 1 : end;
            if (data[pos] == '[') {
                current = data[pos + 6] - '0';
            } else if (current == bank && data[pos] >= '0' && data[pos] <= '9') {
                int id = 0;
                while (data[pos] != ' ') {
                    id = id * 10 + data[pos++] - '0';
                }
                textOffsets[id] = pos + 1;
                textLengths[id] = (short) (lineEnd - pos - 1);
            }
            pos = end + 1;
        }
        loaded[bank] = true;
    }

    public static void useBank(int bank) {
        if (!isLoaded(bank)) {
            load(bank);
        }
    }

    /** -1 - n asks for a choice with language n preselected; a saved language answers itself. */
    public static int checkLanguage(int saved) {
        return saved < 0 || saved >= LANGUAGES ? -1 - 0 : saved;
    }

    /** The banks loaded so far are read again in the new language. */
    public static void setLanguage(int n) {
        language = n;
        texts = null;
        for (int bank = 1; bank < loaded.length; bank++) {
            if (loaded[bank]) {
                load(bank);
            }
        }
    }

    public static int getLanguage() {
        return language;
    }

    /** Text id; reuse, when given, is made to show the text and returned. */
    public static TextBuffer loadString(int id, TextBuffer reuse) {
        if (reuse == null) {
            reuse = new TextBuffer();
        }
        reuse.data = texts;
        reuse.offset = textOffsets[id];
        reuse.length = textLengths[id];
        reuse.flags = 1;
        return reuse;
    }

    public static TextBuffer loadText(int id, TextBuffer reuse) {
        return loadString(id, reuse);
    }

    /** Text id with value in its \0 escapes, put into out. */
    public static TextBuffer formatString(int id, int value, TextBuffer out) {
        TextBuffer text = loadString(id, null).plusInt(value);
        out.data = text.data;
        out.offset = text.offset;
        out.length = text.length;
        out.flags = text.flags;
        return out;
    }

    public static Object createFont(GameImage image, byte[] metrics) {
        return new Object[]{image, metrics};
    }

    public static void setFont(Object font) {
        fontImage = (GameImage) ((Object[]) font)[0];
        fontMetrics = (byte[]) ((Object[]) font)[1];
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static int getFontHeight() {
        return fontMetrics[1] & 255;
    }

    public static int textHeight() {
        return getFontHeight();
    }

    private static int glyph(char ch) {
        return ch < 32 || ch > 255 ? '?' - 32 : ch - 32;
    }

    private static int rangeWidth(TextBuffer text, int start, int count) {
        int width = 0;
        for (int i = start; i < start + count; i++) {
            width += fontMetrics[2 + glyph(text.charAt(i))] & 255;
        }
        return width;
    }

    public static int getTextWidth(TextBuffer text) {
        return rangeWidth(text, 0, text.length());
    }

    public static int textWidth(TextBuffer text) {
        return getTextWidth(text);
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawTextRange(text, 0, text.length(), x, y, anchor);
    }

    /** Draws count chars from start; anchors as lcdui's (BASELINE counts as BOTTOM). */
    public static void drawTextRange(TextBuffer text, int start, int count, int x, int y, int anchor) {
        int cellW = fontMetrics[0] & 255;
        int cellH = getFontHeight();
        if ((anchor & 1) != 0) {
            x -= rangeWidth(text, start, count) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= rangeWidth(text, start, count);
        }
        if ((anchor & 2) != 0) {
            y -= cellH >> 1;
        } else if ((anchor & 96) != 0) {
            y -= cellH;
        }
        for (int i = start; i < start + count; i++) {
            int index = glyph(text.charAt(i));
            int w = fontMetrics[2 + index] & 255;
            graphics.graphics.drawRegion(fontImage.image, (index & 15) * cellW, (index >> 4) * cellH, w, cellH, 0, x, y, 20);
            x += w;
        }
    }

    /**
     * Breaks text into lines no wider than width, at spaces and at every breakChar. Gives
     * lines[0] the line count and lines[2k - 1], lines[2k] the start and end of line k (from 1);
     * lines is reused when long enough.
     */
    public static short[] wrapText(TextBuffer text, short[] lines, int width, short breakChar) {
        int length = text.length();
        if (lines == null || lines.length < 2 * length + 3) {
            lines = new short[2 * length + 3];
        }
        int count = 0;
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        for (int i = 0; i <= length; i++) {
            char ch = i < length ? text.charAt(i) : (char) breakChar;
            int end = -1;
            int next = 0;
            if (ch == breakChar) {
                end = i;
                next = i + 1;
            } else {
                if (ch == ' ') {
                    space = i;
                }
                lineWidth += fontMetrics[2 + glyph(ch)] & 255;
                if (lineWidth > width && i > start) {
                    end = space > start ? space : i;
                    next = space > start ? space + 1 : i;
                }
            }
            if (end >= 0) {
                lines[++count * 2 - 1] = (short) start;
                lines[count * 2] = (short) end;
                start = next;
                space = -1;
                lineWidth = start <= i ? rangeWidth(text, start, i + 1 - start) : 0;
            }
        }
        lines[0] = (short) count;
        return lines;
    }

    /** Draws count lines of wrapText's result from line first on, one font height apart. */
    public static void drawWrapped(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        for (int k = first; k < first + count; k++) {
            drawTextRange(text, lines[2 * k - 1], lines[2 * k] - lines[2 * k - 1], x, y, anchor);
            y += getFontHeight();
        }
    }

    public static GameImage createImage(int width, int height) {
        return new GameImage(Image.createImage(width, height));
    }

    /** Big-endian value of the bytes. */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = value << 8 | bytes[i] & 255;
        }
        return value;
    }

    /** Record n lives in record store "r<n>" as its record 1; null when there is none. */
    public static byte[] loadRecord(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore("r" + n, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(int n, byte[] data) {
        recordLocked = true;
        try {
            RecordStore store = RecordStore.openRecordStore("r" + n, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        recordLocked = false;
    }

    public static void deleteRecord(int n) {
        recordLocked = true;
        try {
            RecordStore.deleteRecordStore("r" + n);
        } catch (Exception e) {
        }
        recordLocked = false;
    }

    /** True while a record is being written. */
    public static boolean isRecordLocked() {
        return recordLocked;
    }
}
