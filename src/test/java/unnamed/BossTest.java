/*
 * Reaches the fifth level from the main menu with the all-levels cheat, then turns on god mode and
 * auto-fire. It waits for a boss event and steers the player under it every frame until the
 * summary screen. It checks that each drop in the boss's hits is one shot of 10. It checks that
 * the level's end waits for a completed boss, and how much score the killing frame adds.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Test;

public class BossTest {
    @Test
    public void levelFiveBossIsHitDiesAndTheLevelGoesOnToItsSummary() throws Exception {
        toMainMenu();
        press(POUND, '2', '0', '0', '1'); // all levels
        assertTrue(game().hasCheat(11));
        BattleScreen b = toLevel(4);
        assertEquals(4, b.levelIndex);
        press(POUND, '6', '0', '7', '7', SOFT_LEFT); // god mode, auto-fire back on
        for (int i = 0; i < 6000 && b.activeEvent == null; i++) {
            frames(1);
        }
        Event boss = b.activeEvent;
        assertTrue(boss instanceof StartScene);
        // The boss moves this same Point in place, so one reflective read follows it on every
        // later frame.
        Point pos = (Point) get(boss, "pos");
        int hits = 250, deathScore = 0;
        for (int i = 0; i < 3000 && b.screenMode != 4; i++) {
            int dx = pos.x - b.playerPos.x, s = b.score;
            // The player steps only when more than 400 units off the boss; inside that band the
            // loop just runs a frame.
            if (dx > 400) {
                hold(RIGHT, 1);
            } else if (dx < -400) {
                hold(LEFT, 1);
            } else {
                frames(1);
            }
            int h = ((Integer) get(boss, "hits")).intValue();
            if (h != hits) {
                // Any other change fails here, a 3-point laser frame or a 40-point bomb included.
                assertEquals(hits - 10, h); // a shot takes 10
                hits = h;
                if (h == 0) {
                    deathScore = b.score - s;
                }
            }
            // opcode 13 holds the level's end until the boss is dead
            assertTrue(b.screenMode != 4 || boss.isComplete());
        }
        assertEquals(0, hits);
        // The killing frame adds at least 50000 and less than 50200.
        assertTrue(deathScore >= 50000 && deathScore < 50200);
        assertTrue(boss.isComplete());
        assertEquals(4, b.screenMode);
    }
}
