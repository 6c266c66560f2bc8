package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules under the battle, on level 1's battle: the script's records first, then the parts alone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TriggerRulesTest {
    static BattleScreen b;

    @BeforeClass
    public static void battle() throws Exception {
        toMainMenu();
        b = toLevel(0);
    }

    static String triggers() throws Exception {
        return get(b, "triggers").toString();
    }

    static int field(String name) throws Exception {
        return ((Integer) get(b, name)).intValue();
    }

    @Test
    public void a_levelScriptReadsUpToOpcode1AndWaitsOn5And7() throws Exception {
        frames(1);
        Formation f = b.formations[0];
        // 2 places, 3 sizes, 4 fills rows, 0 sets the glide; the 5 is kept and reading stopped at the 1
        assertEquals("[Trigger: 5 0 ]", triggers());
        assertEquals(4, f.cols);
        assertEquals(7169, f.spriteAt(1, 3));
        assertEquals(1, f.movement.data[0]);
        assertEquals(7000, f.movement.data[2]);
        int arrival = f.movement.data[3];
        for (int i = 0; i < 40 && f.movement.data[0] == 1; i++) {
            assertEquals("[Trigger: 5 0 ]", triggers());
            frames(1);
        }
        // the glide finished at its target, so the march (negative limit read sign-extended), the
        // firing and the next wait were read and run in the same frame
        assertEquals(arrival + 140, b.elapsedTicks);
        assertEquals(7000, f.origin.y);
        assertEquals(-5000, f.movement.data[1]);
        assertEquals(2, f.movement.data[4]);
        assertEquals(1, f.firing.data[0]);
        assertEquals("[Trigger: 7 0 ]", triggers());
        frames(1);
        assertEquals("[Trigger: 7 0 ]", triggers());

        // 7 goes on once the formation is dead: group 2 places it anew and sends a carrier (9 4)
        for (int i = 0; i < 8; i++) {
            f.clearSlot(i / 4, i % 4);
        }
        frames(1);
        assertEquals(8, f.active);
        assertEquals(7170, f.spriteAt(0, 0));
        assertEquals(4, b.pendingSweep);
        assertEquals("[Trigger: 5 0 ]", triggers());
        // 5 goes on as well when the formation dies before its glide has finished
        for (int i = 0; i < 8; i++) {
            f.clearSlot(i / 4, i % 4);
        }
        frames(1);
        assertEquals(2, f.movement.data[0]);
        assertEquals(2500, b.formations[1].origin.x);
        assertEquals(7173, b.formations[1].spriteAt(1, 1));
        assertEquals("[Trigger: 5 1 ]", triggers());
    }

    @Test
    public void b_glideArrivesOnTimeAndMarchTurnsAndDropsAtItsLimits() throws Exception {
        Formation f = b.formations[4];
        f.moveTo(1000, 13500);
        f.resize(3, 2);
        f.setValue(0, 0);
        f.setValue(1, 0);
        int t0 = b.elapsedTicks, y = 13500;
        f.setMovement(new int[] {1, 1000, 6000, 1400}, 0, 4);
        for (int t = 70; t <= 1540; t += 70) {
            b.elapsedTicks = t0 + t;
            b.moveFormations(70);
            if (t <= 900) {
                assertEquals(13500, f.origin.y); // it waits above until the last 500 ticks
            } else if (t < 1330) {
                assertTrue(f.origin.y > 6000 && f.origin.y < y);
            } else {
                assertEquals(6000, f.origin.y);
            }
            assertEquals(t == 1540, f.movement.finished);
            y = f.origin.y;
        }

        // limits given right to left: it starts leftwards
        f.setMovement(new int[] {2, 3000, -3000, 600}, 0, 4);
        assertEquals(-3000, f.movement.data[1]);
        int step = f.movement.data[6], drop = step * 700 >> 10;
        String headings = "0";
        for (int i = 0; i < 1000 && headings.length() < 5; i++) {
            int heading = f.movement.data[4], top = f.origin.y;
            b.moveFormations(70);
            int now = f.movement.data[4], left = f.origin.x + f.leftEdge, right = f.origin.x + f.rightEdge;
            if (now != heading) {
                headings += now;
                if (heading == 0) {
                    assertTrue(left <= -3000 && left > -3000 - step);
                } else if (heading == 2) {
                    assertTrue(right >= 3000 && right < 3000 + step);
                } else {
                    assertTrue(y - f.origin.y > 600 && y - f.origin.y <= 600 + drop);
                }
                y = top;
            }
        }
        assertEquals("01210", headings);
    }

    @Test
    public void c_crashCostsOneLifeAndKillsScoreTheCombo() throws Exception {
        for (int i = 0; i < 100 && b.screenMode != 1; i++) {
            frames(1);
        }
        Formation f = b.formations[4], g = b.formations[3];
        g.moveTo(-2000, 400);
        g.resize(2, 1);
        g.setValue(0, 0);
        f.moveTo(2000, 600);
        f.resize(1, 1);
        f.setValue(0, 0);
        int lives = b.lifeCount;
        b.updateFormations();
        // two formations reaching the player in one frame are gone and cost a single life
        assertEquals(lives - 1, b.lifeCount);
        assertEquals(2, b.screenMode);
        assertFalse(f.hasMembers() || g.hasMembers());

        // the death closed the combo: 100 for the first kill, +10 a combo kill before, +10 a kill of
        // the same sprite before, a sprite 7-13 is worth 200, and emptying the formation +50 a kill in it
        f.moveTo(0, 5000);
        f.resize(3, 1);
        f.setValue(0, 3);
        f.setSideValue(2, 8);
        int s = b.score, c = b.comboScore;
        f.clearSlot(0, 0);
        assertEquals(s + 100, b.score);
        f.clearSlot(0, 1);
        assertEquals(s + 100 + 120, b.score);
        f.clearSlot(0, 2);
        assertEquals(s + 220 + 200 + 20 + 150, b.score);
        assertEquals(c + 10 + 10 + 170, b.comboScore);
        assertEquals(3, b.comboCount);
        assertArrayEquals(new int[] {0, 7, 1}, java.util.Arrays.copyOf(b.comboDigits, b.comboDigitLen));
        // the floating number lives the 600 ticks over which render fades it from white
        assertEquals(b.elapsedTicks + 600, ((int[]) get(b, "pieceExpiry"))[field("pieceIndex")]);
    }

    static String volleys(Formation f, int calls) throws Exception {
        String s = "";
        for (int i = 1; i <= calls; i++) {
            int n = b.shotCount;
            b.fireFormations(70);
            Point[] p = (Point[]) get(b, "shotPositions");
            int[] type = (int[]) get(b, "shotTypes");
            for (int k = n; k < b.shotCount; k++) {
                if (p[k].y == f.origin.y) {
                    s += " " + i + ":" + (p[k].x - f.origin.x + (f.cols - 1) * 450) / 900 + "/" + type[k];
                }
            }
        }
        return s;
    }

    @Test
    public void d_firingKindsPickColumnsAndWaitTheFrontEnemysDelay() throws Exception {
        Formation f = b.formations[4];
        int a = 256 + 2048; // shot type 1, a shot every 400 + 2 * 250 ms
        f.moveTo(0, 3000);
        f.resize(4, 2);
        f.setSideValue(0, a);
        f.setSideValue(1, 0);
        f.setSideValue(3, 0);
        // kind 1 walks right from column 0 after 1000; the empty column 2 passes the turn on at once
        f.setFiring(new int[] {1}, 0, 1);
        assertEquals(" 16:0/1 30:1/0 38:3/0 45:0/1", volleys(f, 45));
        // kind 3 bounces, never firing an end column twice in a row
        f.setFiring(new int[] {3, 0}, 0, 2);
        assertEquals(" 1:0/1 15:1/0 23:3/0 31:1/0 38:0/1", volleys(f, 38));
        // kind 5 fires every second column together; its delay, the soonest, takes 1500/1024
        f.setFiring(new int[] {5, 0}, 0, 2);
        assertEquals(" 1:0/1 21:1/0 21:3/0", volleys(f, 21));
        // so does a lone column's
        f.resize(1, 1);
        f.setValue(0, a);
        f.setFiring(new int[] {1, 0}, 0, 2);
        assertEquals(" 1:0/1 21:0/1", volleys(f, 21));
    }

    @Test
    public void e_carrierEntersThenCanBeShotAndItsPickUpsArm() throws Exception {
        b.setWeapon(0);
        b.modeActive = false;
        for (int i = 0; i < 200 && field("sweepState") != 0; i++) {
            b.updateSweep(70); // level 1's carrier goes by
        }
        b.pendingSweep = 16; // what opcode 9 16 sets
        b.updateSweep(70);
        assertEquals(1, field("sweepState"));
        assertEquals(0, b.pendingSweep);
        Point c = (Point) get(b, "sweepPos");
        // entering from beyond the field's edge it can't be caught
        b.modeKind = 0;
        for (int i = 0; i < 20 && Math.abs(c.x) > 5000; i++) {
            assertEquals(1, field("sweepState"));
            b.modeActive = true;
            b.targetPos.set(c.x, 9500);
            b.updateSweep(70);
        }
        assertEquals(2, field("sweepState"));
        b.modeActive = false;
        for (int i = 0; i < 100 && Math.abs(c.x - b.playerPos.x) > 300; i++) {
            b.updateSweep(70);
        }
        int s = b.score, lives = b.lifeCount;
        b.modeActive = true;
        b.targetPos.set(c.x, 9500);
        b.updateSweep(70);
        assertEquals(s + 10000, b.score);
        assertEquals(0, field("sweepState"));
        assertEquals(1, b.enemyCount);
        for (int i = 0; i < 40 && b.enemyCount > 0; i++) {
            b.updateEnemies(70);
        }
        assertEquals(0, b.enemyCount);
        assertEquals(lives + 1, b.lifeCount); // 16: an extra life

        b.addEnemy(Point.obtain(b.playerPos.x + 1000, 600), 2, 1);
        b.updateEnemies(70);
        assertEquals(3, field("weaponType")); // 2: the broad beams, with full ammo
        assertEquals(8000, field("ammo"));
        b.modeActive = false;
    }

    @Test
    public void f_manyGroundShotsBurstIntoAtMostTwentyPuffs() throws Exception {
        for (int i = 0; i < 25; i++) {
            b.addShot(Point.obtain(b.playerPos.x + 3000, 0), 2);
        }
        b.updateDebris(70);
        assertEquals(20, field("puffCount"));
    }
}
