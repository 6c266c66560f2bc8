/*
 * Checks the first start: after the language and sound questions the game reaches the main menu
 * with German chosen and stored in byte 0 of record 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenShowsMainMenu() throws Exception {
        assertTrue(untilScreen(26, 600));
        // DOWN then FIRE picks the second language, index 1.
        press(DOWN, FIRE);
        assertTrue(untilScreen(27, 50));
        assertEquals(1, Resources.getLanguage());
        press(DOWN, FIRE);
        for (int i = 0; i < 40 && !(state() == 2 && screen() == 0); i++) {
            frames(20);
            press(FIRE);
        }
        assertEquals(2, state());
        assertEquals(0, screen());
        assertEquals(1, Resources.loadRecord(0)[0]);
    }
}
