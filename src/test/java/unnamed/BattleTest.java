package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level played from the main menu, then a cheat in the next one (one game, in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static BattleScreen b;

    static void untilMode(int mode, int n) throws Exception {
        for (int i = 0; i < n && b.screenMode != mode; i++) {
            frames(1);
        }
        assertEquals(mode, b.screenMode);
    }

    static int distance() throws Exception {
        return ((Integer) get(b, "distanceBonus")).intValue();
    }

    @Test
    public void a_levelMovesFiresKillsEndsInSummaryThenNextLevel() throws Exception {
        toMainMenu();
        b = toLevel(0);
        assertEquals(0, b.levelIndex);
        press(POUND, '6', '0', '7', '7'); // god mode, so standing still costs no life; its 0 stops auto-fire
        assertTrue(game().hasCheat(4));
        assertFalse(b.fireHeld);
        untilMode(1, 60);

        int unit = ((Integer) get(b, "unitSize")).intValue();
        int cx = b.cursorPos.x, px = b.playerPos.x;
        hold(LEFT, 3);
        assertEquals(cx - 3 * unit, b.cursorPos.x);
        assertTrue(b.playerPos.x < px);
        hold(RIGHT, 5);
        assertEquals(cx + 2 * unit, b.cursorPos.x);
        assertTrue(b.playerPos.x > px);

        Formation f = b.formations[0];
        int cells = f.active, s = b.score, d = distance(), c = b.comboScore;
        press(FIRE);
        assertTrue(b.modeActive);
        assertEquals(b.playerPos.x, b.targetPos.x);
        for (int i = 0; i < 150 && f.active == cells; i++) {
            press(FIRE);
        }
        assertEquals(cells - 1, f.active);
        // a sprite 0 or 1 enemy is worth 100, besides the combo bonus and the distance points
        assertEquals(100, b.score - s - (distance() - d) - (b.comboScore - c));

        press(SOFT_LEFT); // auto-fire
        assertTrue(b.fireHeld);
        untilMode(4, 3000);
        assertEquals(1, game().getOption(2));
        press(FIRE); // the first key completes the summary, the second goes on
        assertEquals(4, b.screenMode);
        press(FIRE);
        assertEquals(1, b.levelIndex);
        assertEquals(0, b.screenMode);
    }

    @Test
    public void b_infiniteLivesCheatKeepsTheLifeAHitCosts() throws Exception {
        press(POUND, '6', '0', '7', '7');
        assertFalse(game().hasCheat(4));
        press(POUND, '1', '3', '3', '7');
        assertTrue(game().hasCheat(6));
        int lives = b.lifeCount;
        untilMode(2, 3000);
        untilMode(0, 30);
        assertEquals(lives, b.lifeCount);

        press(POUND, '1', '3', '3', '7');
        assertFalse(game().hasCheat(6));
        untilMode(1, 60);
        untilMode(2, 3000);
        assertEquals(lives - 1, b.lifeCount);
    }
}
