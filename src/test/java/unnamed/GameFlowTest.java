/*
 * Runs one game through three tests in name order. They cover the pause menu by soft-right and
 * clear, and the pause when the screen turns landscape, resumed through a splash. They also cover
 * a game over that goes through name entry, the stored record, the result panel and the high score
 * table. battle() starts the game only when there is no hud yet. It then presses FIRE until play
 * resumes, so each test can begin where the last one stopped.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The flow around the battle: pause, the landscape pause, game over to a record. One game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    private static BattleScreen battle() throws Exception {
        if (game().hud == null) {
            toMainMenu();
        }
        // Ten rounds of FIRE and 15 frames get from the main menu or a screen left open to the
        // battle state.
        for (int i = 0; i < 10 && state() != 1; i++) {
            press(FIRE);
            frames(15);
        }
        assertEquals(1, state());
        return (BattleScreen) get(game(), "level");
    }

    @Test
    public void a_pauseKeyOpensLevelMenuAndContinueReturnsToTheBattle() throws Exception {
        BattleScreen b = battle();
        frames(30);
        int ticks = b.elapsedTicks, score = b.score, lives = b.lifeCount;
        press(SOFT_RIGHT);
        frames(20);
        assertEquals(2, state());
        assertEquals(1, screen());
        // The battle clock stays frozen while the pause menu is up.
        assertEquals(ticks, b.elapsedTicks);
        press(FIRE);
        assertEquals(1, state());
        assertEquals(0, b.levelIndex);
        assertEquals(score, b.score);
        assertEquals(lives, b.lifeCount);
        // One frame is enough to show the clock running again.
        frames(1);
        assertTrue(b.elapsedTicks > ticks);
        // clear pauses too, and as the menu's back key resumes
        press(CLEAR);
        frames(20);
        assertEquals(1, screen());
        assertEquals(2, state());
        press(CLEAR);
        assertEquals(1, state());
    }

    @Test
    public void b_landscapePausesWithText89AndPortraitResumesThroughThePauseSplash() throws Exception {
        BattleScreen b = battle();
        // Wider than tall counts as landscape. Two frames let the pause set in, then 20 more must
        // not move the clock.
        GameMidlet.getInstance().sizeChanged(640, 360);
        frames(2);
        int ticks = b.elapsedTicks;
        frames(20);
        assertEquals(Boolean.TRUE, get(game(), "paused"));
        assertEquals(ticks, b.elapsedTicks);
        assertEquals(Resources.loadString(89, null).toString(), get(game(), "landscapeText").toString());
        game().setFont(1); // whatever font the last paint left
        GameMidlet.getInstance().sizeChanged(360, 640);
        frames(20);
        assertEquals(Boolean.FALSE, get(game(), "paused"));
        assertEquals(Boolean.TRUE, get(game(), "showingSplash"));
        // Turning back to portrait unpauses into a splash, and the clock still waits for a key.
        assertEquals(ticks, b.elapsedTicks);
        // measured in font 0, which draws it, so the two copies half a cycle apart never overlap
        game().setFont(0);
        assertEquals(Resources.getTextWidth(Resources.loadString(23, null)), get(game(), "scrollRange"));
        press(FIRE);
        frames(2);
        assertEquals(Boolean.FALSE, get(game(), "showingSplash"));
        assertEquals(1, state());
        assertTrue(b.elapsedTicks > ticks);
    }

    @Test
    public void c_gameOverEntersTheScoreThenResultPanelAndTable() throws Exception {
        BattleScreen b = battle();
        // Without god mode the battle runs until every life is lost, within 3000 frames.
        for (int i = 0; i < 3000 && state() == 1; i++) {
            frames(1);
        }
        assertEquals(0, b.lifeCount);
        assertTrue(b.score > 0);
        assertEquals(2, state());
        assertEquals(24, screen());
        frames(15);
        // B, next, A, next, A -> space -> Z, done
        press(UP, FIRE, FIRE, DOWN, DOWN, FIRE);
        assertEquals(4, state());
        byte[] rec = Resources.loadRecord(2);
        assertEquals(40, rec.length);
        // The score is stored low byte first. 1300 is stored as 20 then 5; the top byte keeps its
        // sign.
        assertEquals(b.score, (rec[0] & 255) | (rec[1] & 255) << 8 | (rec[2] & 255) << 16 | rec[3] << 24);
        // Bytes 4 to 8 hold the name, three letters padded with zeros.
        assertArrayEquals(new byte[] {'B', 'A', 'Z', 0, 0}, java.util.Arrays.copyOfRange(rec, 4, 9));
        frames(15);
        assertTrue(get(game(), "scoreText").toString().endsWith(" " + b.score));
        // the panel's three lines sit inside it: no text pixel on the rows by its clipped edges
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(360, 640);
        GameMidlet.getInstance().paint(shot.getGraphics());
        // The panel is centred on the 640-row screen. With a height of 200 the top is 220, and
        // rows 221 to 223 and 417 to 419 are checked.
        int top = 320 - ((Integer) get(game(), "panelHeight")).intValue() / 2;
        int[] edge = new int[360 * 3];
        for (int y : new int[] {top + 1, 637 - top}) {
            shot.getRGB(edge, 0, 360, 0, y, 360, 3);
            for (int rgb : edge) {
                // Any pure white pixel on those rows counts as cut text.
                assertNotEquals("text cut at row " + y, 0xffffff, rgb & 0xffffff);
            }
        }
        press(SOFT_RIGHT);
        frames(20);
        assertEquals(0, screen());
        // high scores (continue is off), then the game's table
        press(DOWN, DOWN, FIRE);
        frames(15);
        press(FIRE);
        frames(15);
        assertEquals(15, screen());
        TextBuffer[][] table = (TextBuffer[][]) get(game().hud, "table");
        assertEquals("BAZ", table[1][0].toString());
        // The table shows the stored name and score on its first row, and a dash placeholder on
        // the next.
        assertEquals(String.valueOf(b.score), table[2][0].toString());
        assertEquals("---", table[1][1].toString());
    }
}
