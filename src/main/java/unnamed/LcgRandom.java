/*
 * Holds one long seed that each nextInt replaces and returns, so the whole sequence depends only
 * on the seed set.
 */
package unnamed;

/** Park-Miller style generator (multiplier 16807, modulus 2^31 - 1). */
public class LcgRandom {
    private long seed;

    LcgRandom() {
        this.setSeed(6077L);
    }

    public final void setSeed(long value) {
        // A zero seed would keep every later result at zero.
        if(value == 0L) {
            value = 1L;
        }

        this.seed = value;
    }

    public final int nextInt() {
        long current = this.seed;
        long low = 16807L * (current & 65535L);
        long high = 16807L * (current >> 16);
        long next;
        // From the default seed 6077, high is 0 and the first result is 16807 * 6077 = 102136139.
        if((next = low + ((high & 32767L) << 16) + (high >> 15)) > 2147483647L) {
            next -= 2147483647L;
        }

        this.seed = next;
        return (int)this.seed;
    }
}
