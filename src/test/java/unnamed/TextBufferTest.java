/*
 * Checks TextBuffer's escape substitution, appending, char encodings and part views. Encoding 0
 * stores two bytes per char, and encodings 1 and 2 one byte. Mixing in text one byte can't hold
 * makes the result encoding 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBufferTest {
    static TextBuffer text(String s, int encoding) {
        return new TextBuffer(40, encoding).appendString(s);
    }

    @Test
    public void substituteFillsEscapesAndKeepsOtherBackslashes() {
        TextBuffer[] args = new TextBuffer[18];
        for (int i = 0; i < 18; i++) {
            args[i] = new TextBuffer("a" + i);
        }
        // \0 to \9 and \A pick args, \\ leaves a single backslash before a plain 0, and \q and a
        // trailing \ are kept.
        String source = "x\\0y\\9z\\A.\\\\0\\q\\";
        assertEquals("xa0ya9za17.\\0\\q\\", new TextBuffer(source).substitute(args).toString());
        assertEquals("xa0ya9za17.\\0\\q\\", text(source, 0).substitute(args).toString());
        // plusInt fills every \0 with the same number.
        assertEquals("L-15 -15", text("L\\0 \\0", 1).plusInt(-15).toString());
    }

    @Test
    public void mixedEncodingsFallBackToTwoBytes() {
        TextBuffer[] twoByte = {text("\u00e9", 0)}, oneByte = {text("\u00e9", 1)}, other = {text("\u00e9", 3)};
        TextBuffer r = text("p\\0", 2).substitute(twoByte);
        assertEquals(0, r.encoding());
        // Taking a two-byte argument makes the result encoding 0: "pé" needs 4 bytes.
        assertEquals(4, r.data.length);
        assertEquals("p\u00e9", r.toString());
        r = text("p\\0", 2).substitute(oneByte);
        assertEquals(2, r.encoding());
        // A one-byte argument keeps encoding 2: "pé" fits in 2 bytes.
        assertEquals(2, r.data.length);
        assertEquals("p\u00e9", r.toString());
        assertEquals(0, text("p\\0", 2).substitute(other).encoding());
        r = text("ab", 2).plus(text("\u00e9", 3));
        assertEquals(0, r.encoding());
        assertEquals("ab\u00e9", r.toString());
        r = text("ab", 2).plusString("c\u00e9");
        assertEquals(2, r.encoding());
        assertEquals("abc\u00e9", r.toString());
        assertEquals("ab\u00e9\u20ac", text("ab", 0).plus(text("\u00e9\u20ac", 0)).toString());
    }

    @Test
    public void appendIntAndCodePage() {
        assertEquals("-420-21474836481200", new TextBuffer(40, 0).appendInt(-42).appendInt(0)
                .appendInt(Integer.MIN_VALUE).appendInt(1200).toString());
        assertEquals("-7|305", new TextBuffer(10, 1).appendInt(-7).appendString("|").appendInt(305).toString());
        TextBuffer b = text("\u00e9\u00fc\u20ac", 1);
        // In the one-byte code page é is 0xE9, −23 as a signed byte, and €, which it lacks,
        // becomes '?'.
        assertEquals(-23, b.data[0]);
        assertEquals('?', b.data[2]);
        assertEquals("\u00e9\u00fc?", b.toString());
        b.setChar(1, '\u00c4');
        assertEquals(0xc4, b.data[1] & 255);
        assertEquals('\u00c4', b.charAt(1));
        assertEquals("\u00e9\u00c4?", new TextBuffer(5, 0).appendText(b).toString());
    }

    @Test
    public void partViewsTheCharsFromStartToEnd() {
        // part(start, end) leaves end out: 2 to 5 gives "cde".
        assertEquals("cde", text("abcdefg", 0).part(2, 5).toString());
        assertEquals("bcdef", text("abcdefg", 1).part(1, 6).toString());
    }
}
