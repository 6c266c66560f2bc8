/*
 * Checks language-dependent string loading and formatting, text widths under font 0, and line
 * wrapping with fixed-width metrics.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class TextsTest {
    @Test
    public void textsFormatFollowTheLanguageAndWrap() throws Exception {
        assertTrue(untilScreen(26, 600));
        assertTrue(Resources.isLoaded(1));
        assertFalse(Resources.isLoaded(4));
        TextBuffer out = new TextBuffer();
        // String 15 takes the number into its escape, in the current language.
        assertEquals("Sound: 12", Resources.formatString(15, 12, out).toString());
        game().setFont(0);
        assertTrue("the pause splash text fits", Resources.getTextWidth(Resources.loadString(23, null)) <= 360);
        assertEquals("Menu", Resources.loadString(7, null).toString());
        Resources.setLanguage(1);
        assertEquals("Ton: -3", Resources.formatString(15, -3, out).toString());
        assertEquals("Men\u00fc", Resources.loadString(7, null).toString());
        assertTrue(Resources.getTextWidth(Resources.loadString(23, null)) <= 360);
        assertFalse(Resources.isLoaded(4));
        Resources.setLanguage(0);
        assertEquals("Menu", Resources.loadString(7, null).toString());

        // every char 10 wide: breaks at the last space, at '|', and inside a word too long
        byte[] metrics = new byte[226];
        java.util.Arrays.fill(metrics, (byte) 10);
        Resources.setFont(Resources.createFont(null, metrics));
        // At 10 per char and width 45, four chars fit on a line.
        short[] lines = Resources.wrapText(new TextBuffer("ab cdefg|hijklm"), null, 45, (short) '|');
        // The first value is the line count, then start and end pairs: "ab" breaks at the space,
        // "cdef" and "hijk" are cut inside words, and "g" ends at the '|'.
        assertArrayEquals(new short[] {5, 0, 2, 3, 7, 7, 8, 9, 13, 13, 15}, java.util.Arrays.copyOf(lines, 11));
    }
}
