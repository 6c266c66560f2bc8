/*
 * Pins LcgRandom to the Park-Miller minimal standard sequence, x = 16807 · x mod (2^31 − 1), and
 * checks that WeightedPicker gives each index exactly its weight in every round.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RandomTest {
    @Test
    public void lcgFollowsParkMiller() {
        LcgRandom r = new LcgRandom();
        r.setSeed(0);
        // Seed 0 acts as seed 1 here: the first output is 16807 · 1.
        assertEquals(16807, r.nextInt());
        assertEquals(282475249, r.nextInt());
        assertEquals(1622650073, r.nextInt());
        r.setSeed(2147483646L);
        // Seed 2^31 − 2 is −1 modulo 2^31 − 1, so the output is 2147483647 − 16807 = 2147466840.
        assertEquals(2147466840, r.nextInt());
        r.setSeed(1);
        int v = 0;
        for (int i = 0; i < 10000; i++) {
            v = r.nextInt();
        }
        // The 10000th value from seed 1 is the standard check value of this generator.
        assertEquals(1043618065, v);
    }

    @Test
    public void pickerHandsOutEachWeightPerRound() {
        WeightedPicker p = new WeightedPicker();
        p.setSeed(5);
        int[] weights = {3, 0, 1, 5, 0, 2};
        // The weights sum to 11, so each 11 draws must hand out index 0 three times, index 3 five
        // times and indices 1 and 4 never.
        p.setWeights(weights, 0);
        for (int round = 0; round < 30; round++) {
            int[] counts = new int[6];
            for (int i = 0; i < 11; i++) {
                counts[p.next()]++;
            }
            assertArrayEquals(weights, counts);
        }
        // With one nonzero weight, every draw picks that index.
        p.setWeights(new int[] {0, 0, 4}, 0);
        for (int i = 0; i < 6; i++) {
            assertEquals(2, p.next());
        }
    }
}
