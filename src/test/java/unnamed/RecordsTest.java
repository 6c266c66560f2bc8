/*
 * Checks what the game writes to RMS records and reads back on a new start: options in record 0,
 * the resume state in record 1, score tables in records 2 and 3, and plain saving and deleting.
 * restart swaps the midlet's game for a new GameCanvas by reflection. It then drives that canvas
 * to the main menu, so the new controller reads the records again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Records in RMS and what a new start reads back from them. Each test starts the game anew in this JVM. */
public class RecordsTest {
    /** A new start on the same phone and records: a new controller, run to the main menu. True if the language was asked. */
    private static boolean restart() throws Exception {
        game();
        Field f = GameMidlet.class.getDeclaredField("game");
        f.setAccessible(true);
        // The private field is replaced so that a new controller starts against the same records.
        f.set(GameMidlet.getInstance(), new GameCanvas(GameMidlet.getInstance()));
        boolean asked = false;
        // At most 1500 rounds: screen 26 asks the language and screen 27 the sound, and FIRE in
        // state 0 moves past the start screens.
        for (int i = 0; i < 1500 && !(state() == 2 && screen() == 0); i++) {
            if (state() == 2 && screen() == 26) {
                asked = true;
                press(FIRE);
            } else if (state() == 2 && screen() == 27) {
                press(DOWN, FIRE);
            } else if (state() == 0 && game().hud != null) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
        untilScreen(0, 1);
        return asked;
    }

    private static BattleScreen level() throws Exception {
        return (BattleScreen) get(game(), "level");
    }

    private static boolean continueOn() throws Exception {
        // Continue is slot 1 of screen 0, so it is on when that flag is false.
        return !((boolean[][]) get(game().hud, "disabled"))[0][1];
    }

    @Test
    public void levelTwoIsSavedAndContinuedAfterANewStart() throws Exception {
        restart();
        for (int i = 0; i < 10 && state() != 1; i++) {
            press(FIRE);
            frames(15);
        }
        BattleScreen b = level();
        // Waits until a life is lost, so the saved lives differ from a new game's 3.
        for (int i = 0; i < 500 && b.lifeCount == 3; i++) {
            frames(1);
        }
        press(POUND, '1', '3', '3', '7'); // infinite lives
        for (int i = 0; i < 6000 && b.screenMode != 4; i++) {
            frames(1);
        }
        assertNull(Resources.loadRecord(1));
        // Record 1 appears only once the two FIREs go on to level index 1.
        press(FIRE, FIRE);
        assertEquals(1, b.levelIndex);
        int score = b.score, lives = b.lifeCount;
        assertTrue(score > 0 && lives < 3); // differs from a new game's
        // Record 1 is the level index, the score as four little-endian bytes, and the lives.
        assertArrayEquals(new byte[] {1, (byte) score, (byte) (score >> 8), (byte) (score >> 16), (byte) (score >> 24), (byte) lives},
                Resources.loadRecord(1));

        restart();
        assertTrue(continueOn());
        press(DOWN, FIRE);
        assertEquals(1, state());
        assertEquals(1, level().levelIndex);
        assertEquals(score, level().score);
        assertEquals(lives, level().lifeCount);
        // Continuing uses up the record, so continue turns off.
        assertNull(Resources.loadRecord(1));
        assertFalse(continueOn());
    }

    @Test
    public void optionsOfOtherLengthThan11AndResumeOfOtherThan6AreNotRead() throws Exception {
        restart();
        // A 12-byte options record is ignored: the language is asked again and the record is
        // written anew at 11 bytes.
        byte[] options = new byte[12];
        options[2] = 7;
        Resources.saveRecord(0, options);
        // A 7-byte resume record is not read, so continue stays off and no level is set up.
        Resources.saveRecord(1, new byte[] {1, 100, 0, 0, 0, 2, 0});
        assertTrue(restart());
        assertEquals(0, game().getOption(2));
        assertEquals(11, Resources.loadRecord(0).length);
        assertFalse(continueOn());
        assertEquals(Boolean.FALSE, get(game(), "resumeAvailable"));
        assertEquals(-1, level().levelIndex);
        assertEquals(6, ((byte[]) get(game(), "progressBytes")).length);
        // an 11-byte record is kept
        options = Resources.loadRecord(0);
        options[2] = 7;
        Resources.saveRecord(0, options);
        assertFalse(restart());
        assertEquals(7, game().getOption(2));
    }

    @Test
    public void scoreTablesArePackedLittleEndianReadBackAndRanked() throws Exception {
        restart();
        // A name packs three chars into the low three bytes of an int.
        int a = 'A' | 'A' << 8 | 'A' << 16, e = 'E' | 'E' << 8 | 'E' << 16;
        // The table is five rows of score then name, ten ints in all.
        game().saveScores(new int[] {0x80FF01FE, a, 500, a, 300, a, 100, a, 51, e});
        byte[] rec = Resources.loadRecord(2);
        assertEquals(40, rec.length);
        // 40 bytes for ten ints, each little-endian: 0x80FF01FE is stored as FE 01 FF 80.
        assertArrayEquals(new byte[] {(byte) 0xFE, 1, (byte) 0xFF, (byte) 0x80, 'A', 'A', 'A', 0}, java.util.Arrays.copyOf(rec, 8));
        // a mode table cut short: only whole ints are read, the rest is 0
        Resources.saveRecord(3, new byte[] {(byte) 0xC8, 0, 0, 0, 'X', 'Y', 'Z', 0, 9, 9});
        restart();
        EnemyFactory hud = game().hud;
        int[] scores = (int[]) get(hud, "scores"), modes = (int[]) get(hud, "modeScores");
        assertArrayEquals(new int[] {0x80FF01FE, a, 500, a, 300, a, 100, a, 51, e}, scores);
        assertEquals(200, modes[0]);
        assertEquals('X' | 'Y' << 8 | 'Z' << 16, modes[1]);
        assertEquals(0, modes[2]);

        // 0x80FF01FE is negative: any score beats it; ties do not rank
        scores[0] = 900;
        // The rank is the first row with a lower score: 901 beats 900 at row 0, 500 ties row 1 and
        // goes below it at 2, 52 beats 51 at row 4, and 51 ties the last row, so -1.
        assertEquals(0, hud.getRecordRank(901));
        assertEquals(2, hud.getRecordRank(500));
        assertEquals(4, hud.getRecordRank(52));
        assertEquals(-1, hud.getRecordRank(51));
        // 700 goes in at rank 1, the rows below move down and the last drops out
        hud.enterScore(1, 700);
        frames(15);
        press(FIRE, FIRE, FIRE);
        assertArrayEquals(new int[] {900, a, 700, a, 500, a, 300, a, 100, a}, scores);
        rec = Resources.loadRecord(2);
        // Row 1's score starts at byte 8 of the record; its low two bytes read 700.
        assertEquals(700, (rec[8] & 255) | (rec[9] & 255) << 8);
        assertEquals(4, state());
    }

    @Test
    public void recordsAreSavedOverwrittenAndDeleted() throws Exception {
        game();
        assertNull(Resources.loadRecord(6));
        Resources.saveRecord(6, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, Resources.loadRecord(6));
        Resources.saveRecord(6, new byte[] {9});
        assertArrayEquals(new byte[] {9}, Resources.loadRecord(6));
        Resources.deleteRecord(6);
        assertNull(Resources.loadRecord(6));
        // Deleting a record that is absent again doesn't throw or leave the store locked.
        Resources.deleteRecord(6);
        assertFalse(Resources.isRecordLocked());
    }
}
