/*
 * Plays each of the five challenge types from the main menu in one JVM, keeping the BattleScreen
 * in a static field set by the first @Before. start walks the menus to a type and level and passes
 * its hint. playOut runs frames until the battle state ends, and lost and won check the outcome;
 * won also checks the record entry and the stored result. Each game-playing test ends back on the
 * main menu so the next can start there. The last test builds HudFlags directly and checks what
 * each type shows and when hunts, waves and boss runs are won.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.Test;

public class ChallengeTest {
    static BattleScreen battle;

    @Before
    public void mainMenu() throws Exception {
        // Only the first test starts the game; later ones rely on the previous test having
        // returned to screen 0.
        if (battle == null) {
            toMainMenu();
            battle = (BattleScreen) get(game(), "level");
            game().setOption(2, (byte) 14); // as if level 14 was reached: all five offered
        }
        assertEquals(0, screen());
    }

    /** From the main menu: challenge type at level (left/right), its hint the first time, play. */
    static HudFlags start(int type, int level) throws Exception {
        press(UP, UP, DOWN, FIRE);
        assertTrue(untilScreen(8, 30));
        // Each DOWN moves one challenge type down the list and each RIGHT one level up, so
        // start(4, 1) is four DOWNs and one RIGHT.
        for (int i = 0; i < type; i++) {
            press(DOWN);
        }
        for (int i = 0; i < level; i++) {
            press(RIGHT);
        }
        press(FIRE);
        // Each type has its own hint screen, 49 for type 0 up to 53 for type 4.
        assertTrue(untilScreen(49 + type, 30));
        press(FIRE);
        assertEquals(1, state());
        // Shift binds looser than plus, so this tests bit type + 1; type 2 checks bit 3, value 8.
        assertEquals(1 << type + 1, game().getOption(10) & 1 << type + 1);
        HudFlags flags = battle.hudFlags;
        assertEquals(type, flags.getType());
        assertEquals(level, flags.getStage());
        assertFalse(flags.isFinished());
        return flags;
    }

    static void godMode(boolean on) throws Exception {
        press(POUND, '6', '0', '7', '7');
        // The same code toggles the cheat, so the caller states which way it should now be.
        assertEquals(on, game().hasCheat(4));
    }

    /** Plays on until the battle ends. */
    static void playOut() throws Exception {
        // At most 4000 frames of 70 ms, 280 seconds of game time.
        for (int i = 0; i < 4000 && state() == 1; i++) {
            frames(1);
        }
    }

    static void lost(HudFlags flags) throws Exception {
        playOut();
        assertEquals(0, battle.lifeCount);
        assertTrue(flags.isFinished());
        assertFalse(flags.isWon());
        assertEquals(-1, flags.getResult());
        assertEquals("the result panel", 4, state());
        // Ten more frames let the panel fill in its time line before it is read.
        frames(10);
        assertEquals("Time: ---", get(game(), "scoreText").toString());
    }

    /** The record entry: keys set the name, the result goes to the table, the panel follows. */
    static void won(HudFlags flags, int result, int... keys) throws Exception {
        playOut();
        assertTrue(flags.isFinished());
        assertTrue(flags.isWon());
        assertEquals(result, flags.getResult());
        assertTrue(untilScreen(24, 5));
        press(keys);
        assertEquals(4, state());
        int[] records = (int[]) get(game().hud, "modeScores");
        // Two ints per entry, the result at k and the name at k + 1; type 3 stage 0 gives k = 30.
        int k = (flags.getType() * 5 + flags.getStage()) * 2;
        assertEquals(result, records[k]);
        toMenu();
    }

    /** The result panel's menu key: the main menu, focus on challenges. */
    static void toMenu() throws Exception {
        press(SOFT_RIGHT);
        assertTrue(untilScreen(0, 30));
        assertEquals(2, ((Integer) get(game().hud, "focus")).intValue());
    }

    @Test
    public void gunnersInTheRainQuitForAnotherLevelThenLost() throws Exception {
        start(0, 2);
        press(SOFT_RIGHT);
        assertTrue(untilScreen(2, 30));
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(untilScreen(4, 30));
        press(FIRE);
        assertTrue(untilScreen(41, 30));
        press(FIRE);
        assertTrue("the levels of the challenge", untilScreen(9, 30));
        assertEquals(2, ((Integer) get(game().hud, "focus")).intValue());
        // DOWN moves from the quit level 2 to level 3. Its hint bit is already set, so FIRE goes
        // straight into play.
        press(DOWN, FIRE);
        assertEquals("no hint the second time", 1, state());
        assertEquals(3, battle.hudFlags.getStage());
        lost(battle.hudFlags);
        toMenu();
    }

    @Test
    public void waveClearLostThenRetriedFromThePanel() throws Exception {
        HudFlags flags = start(1, 0);
        lost(flags);
        // The panel's left key retries the same HudFlags with three lives and starts the waves
        // again.
        press(SOFT_LEFT);
        frames(10);
        assertEquals(1, state());
        assertSame(flags, battle.hudFlags);
        assertEquals(3, battle.lifeCount);
        assertEquals("one formation sent again", 1, battle.wave);
        lost(flags);
        toMenu();
    }

    @Test
    public void endlessWavesWonAfterTwoMinutesKeepsTheScore() throws Exception {
        godMode(true);
        HudFlags flags = start(2, 0);
        playOut();
        // 1714 frames make 119980 ms, short of two minutes; the 1715th makes 120050.
        assertEquals("the first frame past two minutes", 1715 * 70, ((Integer) get(flags, "elapsed")).intValue());
        godMode(false);
        // UP gives B, FIRE moves on, DOWN turns A into a space, and two DOWNs turn A into Z.
        won(flags, battle.score, UP, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
        int[] records = (int[]) get(game().hud, "modeScores");
        assertEquals("B Z", 'B' | ' ' << 8 | 'Z' << 16, records[2 * 5 * 2 + 1]);
    }

    @Test
    public void gunnerHuntWonRecordsTheTimeLeft() throws Exception {
        HudFlags flags = start(3, 0);
        playOut();
        // five gunners, 1500 + 6000 each and 2000 before the first, for one more than five
        won(flags, 6 * 7500 + 2000 - ((Integer) get(flags, "elapsed")).intValue(), SOFT_LEFT);
        press(DOWN, FIRE);
        assertTrue(untilScreen(6, 30));
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue(untilScreen(13, 30));
        TextBuffer[][] table = (TextBuffer[][]) get(game().hud, "table");
        assertEquals("AAA", table[1][0].toString());
        assertEquals(EnemyFactory.formatTime(flags.getResult()).toString(), table[2][0].toString());
        assertEquals("---", table[1][1].toString());
        // Two CLEARs back out of the table and the high score menu to the main menu.
        press(CLEAR, CLEAR);
        assertTrue(untilScreen(0, 30));
    }

    @Test
    public void bossRunAtLevelTwoBeatsTwoBossesAgainstItsClock() throws Exception {
        godMode(true);
        HudFlags flags = start(4, 1);
        StringBuffer bosses = new StringBuffer();
        for (int i = 0; i < 4000 && state() == 1; i++) {
            // Each boss class is added once, in the order it first appears.
            if (bosses.indexOf(battle.activeEvent.getClass().getName()) < 0) {
                bosses.append(battle.activeEvent.getClass().getName()).append(' ');
            }
            frames(1);
        }
        assertEquals("unnamed.EndScene unnamed.MainScene ", bosses.toString());
        godMode(false);
        won(flags, 120000 - ((Integer) get(flags, "frameTime")).intValue(), SOFT_LEFT);
    }

    @Test
    public void challengeRulesDecideTheEndAndWhatTheBattleShows() throws Exception {
        // 1 combo, 2 score, 4 warning, 8 floating numbers, 16 ammo
        int[] shown = {4 | 16, 31 - 2, 31 - 16, 31 - 2, 31 - 2};
        for (int type = 0; type < 5; type++) {
            HudFlags flags = HudFlags.create(type, battle, 0);
            for (int flag = 1; flag <= 16; flag <<= 1) {
                assertEquals(type + "/" + flag, (shown[type] & flag) != 0, flags.isSet(flag));
            }
        }
        battle.lifeCount = 3;
        HudFlags hunt = HudFlags.create(3, battle, 0);
        Formation gunner = battle.formations[0];
        // First a gunner is waited in, then left to go on its own; that exit counts no kill.
        for (int i = 0; i < 100 && gunner.active == 0; i++) {
            hunt.update(70);
        }
        assertEquals("a gunner in", 1, gunner.active);
        for (int i = 0; i < 100 && gunner.active != 0; i++) {
            hunt.update(70);
        }
        assertEquals("a gunner left unharmed is no kill", 0, ((Integer) get(hunt, "kills")).intValue());
        for (int kills = 0; kills < 5; kills++) {
            assertFalse(hunt.isWon());
            for (int i = 0; i < 100 && gunner.active == 0; i++) {
                hunt.update(70);
            }
            // Clearing active stands for a kill. After the fifth one isWon turns true.
            gunner.active = 0; // shot down
            hunt.update(70);
        }
        assertTrue(hunt.isWon());
        HudFlags waves = HudFlags.create(1, battle, 1);
        // At stage 1 the waves need 8 + 4 * 1 = 12 formations sent and none active; 11 is too few.
        battle.wave = 12;
        battle.formations[1].active = 1;
        assertFalse("a formation left", waves.isWon());
        battle.formations[1].active = 0;
        assertTrue(waves.isWon());
        assertEquals("two minutes left at level 2", 120000, waves.getResult());
        battle.wave = 11;
        assertFalse(waves.isWon());
        // A stage 3 boss run sets two lives and puts up three bosses, last to first.
        HudFlags bosses = HudFlags.create(4, battle, 3);
        assertEquals("two lives at level 4", 2, battle.lifeCount);
        for (int boss = 2; boss >= 0; boss--) {
            assertFalse(bosses.isFinished());
            assertEquals("boss " + boss, new String[] {"StartScene", "MainScene", "EndScene"}[boss], battle.activeEvent.getClass().getSimpleName());
            bosses.update(70);
            // Mode 3 marks the current boss beaten, and the next update brings on the next one.
            battle.activeEvent.setMode(3); // beaten
            bosses.update(70);
        }
        assertTrue(bosses.isWon());
        // The stage 3 clock starts at 240000 ms and ends 210 lower here.
        assertEquals(4 * 60000 - 3 * 70, bosses.getResult());
        HudFlags endless = HudFlags.create(2, battle, 0);
        // With no lives left, an endless run is finished and lost, with result -1.
        battle.lifeCount = 0;
        assertTrue(endless.isFinished());
        assertFalse(endless.isWon());
        assertEquals(-1, endless.getResult());
    }
}
