/*
 * Drives the shared game's main menu through the harness, pressing keys and tapping touch regions,
 * then reads the HUD's private fields by reflection to check focus, the open screen and disabled
 * items. The @Before step asserts screen 0 before each test, so a test that ends away from the
 * main menu makes the next one fail. Back keys, taps and quitLevel return each test to the menu.
 * The last test calls formatTime alone.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void mainMenu() throws Exception {
        // toMainMenu runs only before the HUD exists or while the state is 0; otherwise the
        // previous test is relied on to have left the menu open.
        if (game().hud == null || state() == 0) {
            toMainMenu();
        }
        assertEquals(0, screen());
        // Seven UPs bring focus to the top, so focus() reads 0 at the start of each test, as the
        // first test asserts.
        press(UP, UP, UP, UP, UP, UP, UP);
    }

    static int focus() throws Exception {
        // The value is a slot, and disabled slots are skipped: with continue off, DOWN from slot 0
        // lands on slot 2.
        return ((Integer) get(game().hud, "focus")).intValue();
    }

    static boolean[] disabled(int screen) throws Exception {
        // Indexed by screen, then by slot; a false entry means that item can be chosen.
        return ((boolean[][]) get(game().hud, "disabled"))[screen];
    }

    /** Taps the middle of the touch region that gives keys mask. */
    static void tapRegion(int mask) throws Exception {
        // In each row, 0 and 2 bound x, 1 and 3 bound y, and index 4 holds the key mask a tap
        // there gives; only the first regionCount rows count.
        int[][] regions = (int[][]) get(game(), "touchRegions");
        for (int i = 0; i < ((Integer) get(game(), "regionCount")).intValue(); i++) {
            if (regions[i][4] == mask) {
                // For a region from (0, 0) to (40, 20) the tap lands at (20, 10).
                tap((regions[i][0] + regions[i][2]) / 2, (regions[i][1] + regions[i][3]) / 2);
                return;
            }
        }
        fail("no touch region " + mask);
    }

    /** Taps the row of the item at slot. */
    static void tapRow(int slot) throws Exception {
        // regionSlot maps each drawn row to the slot it shows, so the row is looked up rather than
        // taken as equal to the slot.
        int[] slots = (int[]) get(game().hud, "regionSlot");
        for (int r = 0; r < ((Integer) get(game().hud, "regionRows")).intValue(); r++) {
            if (slots[r] == slot) {
                // Since + binds tighter than <<, row r's mask is 1 << (20 + r); row 2 gives 1 <<
                // 22.
                tapRegion(1 << 20 + r);
                return;
            }
        }
        fail("no row for slot " + slot);
    }

    @Test
    public void keysAndTapsMoveFocusOpenScreensAndGoBackThroughHistory() throws Exception {
        assertEquals(0, focus());
        press(DOWN);
        assertEquals("continue is off with no save", 2, focus());
        press(UP);
        assertEquals(0, focus());
        // From slot 0, DOWN goes to 2 and again to 3, and slot 3 opens screen 6.
        press(DOWN, DOWN, FIRE);
        assertTrue(untilScreen(6, 30));
        press(DOWN, DOWN, FIRE);
        assertTrue(untilScreen(11, 30));
        // CLEAR steps back through the history and restores the focus screen 6 had when it was
        // left.
        press(CLEAR);
        assertTrue(untilScreen(6, 30));
        assertEquals(2, focus());
        press(SOFT_RIGHT);
        assertTrue(untilScreen(0, 30));
        assertEquals(3, focus());
        tapRow(5);
        assertTrue(untilScreen(23, 30));
        // The region with mask 64 acts as a back key here.
        tapRegion(64);
        assertTrue(untilScreen(0, 30));
        assertEquals(5, focus());
        tapRow(7);
        assertTrue(untilScreen(5, 30));
        assertEquals("the question's yes", 1, focus());
        press(RIGHT, DOWN, FIRE);
        assertTrue(untilScreen(0, 30));
        assertEquals(7, focus());
    }

    @Test
    public void levelSelectOffersTheReachedLevelsAndStartsTheChosenOne() throws Exception {
        BattleScreen battle = (BattleScreen) get(game(), "level");
        press(FIRE);
        assertTrue(untilScreen(44, 30));
        // With nothing reached, only the first of the three banks can be chosen.
        assertArrayEquals(new boolean[] {false, true, true}, disabled(44));
        press(FIRE);
        assertTrue(untilScreen(45, 30));
        assertArrayEquals(new boolean[] {false, true, true, true, true}, disabled(45));
        // The other items are disabled, so DOWN leaves focus on slot 0.
        press(DOWN);
        assertEquals(0, focus());
        press(FIRE);
        // The level index is set as soon as the level is chosen, before its hint screen.
        assertEquals(0, battle.levelIndex);
        assertTrue("first level: its hint", untilScreen(48, 30));
        press(FIRE);
        assertEquals(1, state());
        // Bit 0 of option 10 records that the hint was shown, which is why the second start skips
        // it.
        assertEquals(1, game().getOption(10) & 1);
        quitLevel();
        assertEquals("focus on play", 0, focus());
        // Levels come in banks of five: bank b opens screen 45 + b and item i starts level 5b + i,
        // so level 7 is bank 1, item 2, and level 12 is bank 2, item 2.
        game().setOption(2, (byte) 7); // as if level 7 was reached
        press(FIRE);
        assertTrue(untilScreen(44, 30));
        assertArrayEquals(new boolean[] {false, false, true}, disabled(44));
        assertEquals("the highest bank reached", 1, focus());
        press(FIRE);
        assertTrue(untilScreen(46, 30));
        assertArrayEquals(new boolean[] {false, false, false, true, true}, disabled(46));
        assertEquals("the highest level reached", 2, focus());
        press(FIRE);
        assertEquals("no hint the second time", 1, state());
        assertEquals(7, battle.levelIndex);
        quitLevel();
        press(POUND, '2', '0', '0', '1'); // cheat: all levels
        press(FIRE);
        assertTrue(untilScreen(44, 30));
        assertArrayEquals(new boolean[3], disabled(44));
        press(DOWN, FIRE);
        assertTrue(untilScreen(47, 30));
        assertArrayEquals(new boolean[5], disabled(47));
        press(DOWN, DOWN, FIRE);
        assertEquals(12, battle.levelIndex);
        quitLevel();
    }

    @Test
    public void moreGamesListsTheFourGamesAndBackReturnsToTheMenu() throws Exception {
        // Continue is off, so five DOWNs go 0, 2, 3, 4, 5, 6.
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(6, focus());
        press(FIRE);
        // State 3 runs a separate MenuBase list instead of the HUD.
        assertEquals(3, state());
        MenuBase menu = (MenuBase) get(game(), "menu");
        assertTrue(menu.isRunning());
        assertEquals(4, ((Integer) get(menu, "count")).intValue());
        GameImage[] images = (GameImage[]) get(menu, "images");
        for (int i = 0; i < 4; i++) {
            // The expected image ids are in list order, which swaps the last two against ascending
            // order.
            assertSame(ImageBank.getImage(new int[] {110, 111, 113, 112}[i]), images[i]);
        }
        final StringBuffer shown = new StringBuffer();
        // Opening a game's page is seen as a message text through the emulator's listener.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                shown.append(text).append('\n');
            }
        });
        press(DOWN);
        assertEquals(1, ((Integer) get(menu, "selected")).intValue());
        press(FIRE);
        int top = ((Integer) get(menu, "listTop")).intValue();
        int row = ((Integer) get(menu, "rowHeight")).intValue();
        // The tap hits the middle of row 3: with listTop 40 and rowHeight 30 it lands at y = 40 +
        // 90 + 15 = 145.
        tap(100, top + row * 3 + row / 2);
        assertEquals("a tap chooses the row", 3, ((Integer) get(menu, "selected")).intValue());
        // A tap on the row already selected opens it, like FIRE.
        tap(100, top + row * 3 + row / 2);
        // Waits up to 100 × 20 ms for the two opened pages to show up as messages.
        for (int i = 0; i < 100 && shown.toString().split("\n").length < 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(shown.toString(), shown.indexOf("http://localhost/games/falling-blocks") >= 0);
        assertTrue("a second tap opens it", shown.indexOf("http://localhost/games/log-roller") >= 0);
        // DOWN from the last of the four rows wraps to the first.
        press(DOWN);
        assertEquals("wraps round", 0, ((Integer) get(menu, "selected")).intValue());
        press(SOFT_RIGHT);
        assertFalse(menu.isRunning());
        // Leaving the list returns to state 2 with the focus it had on the main menu.
        assertTrue(untilState(2, 5));
        assertEquals(0, screen());
        assertEquals(6, focus());
    }

    @Test
    public void historyFocusAndEnabledFlagsRuleTheHud() throws Exception {
        EnemyFactory hud = game().hud;
        // After this call CLEAR leads to screen 6 with focus 4, as the asserts below expect.
        hud.showScreen(11, 0, 6, 4);
        frames(2);
        assertEquals(11, screen());
        press(CLEAR);
        assertEquals("back from the top leads to the base", 6, screen());
        assertEquals(4, focus());
        hud.showScreen(40, 0, 0, 0);
        // The value given to setFocus and setItemEnabled is not the slot: the asserts show each
        // lands on, or acts on, another slot.
        hud.setFocus(60);
        frames(2);
        press(FIRE);
        assertEquals(0, screen());
        assertEquals("the focus set in the history", 2, focus());
        press(FIRE);
        assertEquals(8, screen());
        // With the history cleared, CLEAR goes to the screen's parent instead.
        hud.clearHistory();
        press(CLEAR);
        assertEquals("no history: the parent", 0, screen());
        assertEquals(0, focus());
        // Disabling the item at slot 2 while it has focus moves focus on, and setFocus to a
        // disabled item leaves focus where it is.
        hud.setItemEnabled(0, 8, 0);
        assertEquals("focus leaves a disabled item", 2, focus());
        hud.setFocus(8);
        assertEquals(2, focus());
        frames(1);
        assertEquals("hidden", 0, ((int[]) get(hud, "rowH"))[0]);
        hud.setItemEnabled(0, 24, 1);
        press(UP);
        assertEquals(1, focus());
        hud.setItemEnabled(0, 24, 0);
        hud.setItemEnabled(0, 8, 1);
        assertEquals(2, focus());
    }

    @Test
    public void formatTimeShowsMinutesSecondsAndHundredths() {
        // Milliseconds become m:ss.hh: 83450 is 1 minute, 23 seconds and 45 hundredths.
        assertEquals("1:23.45", EnemyFactory.formatTime(83450).toString());
        // Hundredths are cut, not rounded: 5079 ms gives .07.
        assertEquals("0:05.07", EnemyFactory.formatTime(5079).toString());
        assertEquals("10:00.00", EnemyFactory.formatTime(600000).toString());
        // A negative time shows as zero.
        assertEquals("0:00.00", EnemyFactory.formatTime(-20).toString());
    }
}
