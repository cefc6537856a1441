/*
 * Each call adds step and returns true at most once, carrying the remainder forward. With period
 * 10 and step 4 the count goes 4, 8, then 12, which is due and leaves 2.
 */
package timing;

/**
 * Paces repeated work by frames: each tick adds its step, and a whole period makes it due.
 */
public final class Ticker {
    public final int period;
    public float count;

    public Ticker(int period) {
        this.period = period;
    }

    public boolean tick(float step) {
        this.count += step;
        if (this.count < this.period) {
            return false;
        }
        this.count -= this.period;
        return true;
    }
}
