/*
 * Checks the first-start language choice, the options screen's settings and the two reset items
 * against the HUD's labels and options record 0, driving the menu with harness keys. The tests run
 * in name order on one game: a_ picks German, so later tests expect German labels. c_ starts from
 * the sound and colour settings that b_ leaves.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in name order: the first test makes the first start, in German. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static String label(int screen, int slot) throws Exception {
        // The text a screen's slot shows, read from the HUD's label table.
        return ((TextBuffer[][]) get(game().hud, "labels"))[screen][slot].toString();
    }

    /** The main menu's item at slot, counted from the top (continue is off). */
    static void open(int slot) throws Exception {
        assertEquals(0, screen());
        press(UP, UP, UP, UP, UP, UP, UP);
        // Continue is off, so slot 4 needs three DOWNs: 0, 2, 3, 4.
        for (int i = slot > 1 ? 1 : 0; i < slot; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void toOptions() throws Exception {
        open(4);
        assertTrue(untilScreen(20, 30));
    }

    @Test
    public void a_languageChosenAtFirstStartSwitchesTheLoadedTexts() throws Exception {
        assertTrue(untilScreen(26, 600));
        // Before a choice, texts load in the first language.
        assertEquals("Play", Resources.loadString(132, null).toString());
        assertEquals("Select", ((TextBuffer[]) get(game().hud, "textCache"))[130].toString());
        press(DOWN, FIRE);
        assertTrue(untilScreen(27, 50));
        assertEquals(1, Resources.getLanguage());
        assertEquals("Spielen", Resources.loadString(132, null).toString());
        assertEquals("W\u00e4hlen", ((TextBuffer[]) get(game().hud, "textCache"))[130].toString());
        // Byte 0 of record 0 holds the language index.
        assertEquals("the choice is kept", 1, Resources.loadRecord(0)[0]);
        assertTrue(((TextBuffer[]) get(game().hud, "overrides"))[12].toString().contains("senkrechter Shooter"));
        press(DOWN, FIRE);
        // FIRE is pressed every 20 frames, at most 40 times, to pass the screens between the sound
        // choice and the main menu.
        for (int i = 0; i < 40 && !(state() == 2 && screen() == 0); i++) {
            frames(20);
            press(FIRE);
        }
        assertTrue(untilScreen(0, 50));
        assertEquals("Spielen", label(0, 0));
    }

    @Test
    public void b_soundAndTheThreeSettingsAreKeptInRecordZero() throws Exception {
        toOptions();
        assertEquals("Ton: Aus", label(20, 0));
        press(FIRE);
        // Byte 1 of record 0 holds sound, toggled by FIRE on slot 0.
        assertEquals(1, Resources.loadRecord(0)[1]);
        assertEquals("Ton: An", label(20, 0));
        press(DOWN, RIGHT); // transitions off
        press(DOWN, LEFT); // colours: the last, green
        press(DOWN, FIRE); // menu font: small
        assertEquals("Farben: Gr\u00fcn", label(20, 2));
        assertEquals("Men\u00fcschrift: Klein", label(20, 3));
        assertEquals(0x0c3018, game().hud.getBackgroundColor());
        byte[] options = Resources.loadRecord(0);
        // Bytes 7 to 9 of record 0 hold transitions, colours and menu font.
        assertArrayEquals(new byte[] {1, 2, 1}, new byte[] {options[7], options[8], options[9]});
        press(SOFT_RIGHT);
        assertEquals(0, screen());
        // With transitions off, the return to the main menu leaves the slide offset at 0.
        assertEquals("no slide with transitions off", 0, ((Integer) get(game().hud, "offset")).intValue());
        toOptions();
        press(FIRE);
        assertEquals(0, Resources.loadRecord(0)[1]);
        assertEquals("Ton: Aus", label(20, 0));
        press(SOFT_RIGHT);
    }

    @Test
    public void c_resetHintsShowsTheHintAgainAndResetGameClearsAllButLanguageAndSound() throws Exception {
        assertTrue(untilScreen(0, 30));
        open(0);
        // FIRE twice takes bank 0, item 0, the first level, which shows its hint on a first play.
        press(FIRE, FIRE);
        assertTrue(untilScreen(48, 30));
        press(FIRE);
        assertEquals(1, state());
        // Byte 10 marks the hint as seen; reset hints sets it back to 0.
        assertEquals(1, Resources.loadRecord(0)[10]);
        quitLevel();
        toOptions();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(0, Resources.loadRecord(0)[10]);
        press(SOFT_RIGHT);
        open(0);
        press(FIRE, FIRE);
        assertTrue("the hint again", untilScreen(48, 30));
        press(FIRE);
        quitLevel();
        game().setOption(2, (byte) 7); // as if level 7 was reached
        toOptions();
        press(FIRE, DOWN, DOWN, LEFT); // sound on, colours from green to red
        assertEquals(1, game().hud.getSetting(1));
        // Slot 5 asks for confirmation on screen 7 before the game is reset.
        press(DOWN, DOWN, DOWN, FIRE);
        assertTrue(untilScreen(7, 30));
        press(FIRE);
        assertTrue(untilScreen(20, 30));
        // Only the language and sound bytes survive the reset; the reached level and the settings
        // go back to 0.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Resources.loadRecord(0));
        assertEquals(0, game().hud.getSetting(1));
        assertEquals("Farben: Blau", label(20, 2));
        press(SOFT_RIGHT);
        open(0);
        assertTrue(untilScreen(44, 30));
        // With the reached level cleared, only the first bank can be chosen again.
        assertArrayEquals(new boolean[] {false, true, true}, ((boolean[][]) get(game().hud, "disabled"))[44]);
    }
}
