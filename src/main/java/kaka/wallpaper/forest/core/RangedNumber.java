/*
 * Clamps a value into a range, then mirrors it or reports its fraction of the range; calls chain.
 * Call between first, because only it sets the clamped value and get returns 0 before it.
 */
package kaka.wallpaper.forest.core;

public class RangedNumber {
    private float in, lower, upper, clamped;

    public RangedNumber(double in) {
        this.in = (float)in;
        this.lower = 0;
        this.upper = 1;
    }

    public RangedNumber between(double lower, double upper) {
        this.lower = (float)lower;
        this.upper = (float)upper;
        clamped = in < this.lower ? this.lower : in > this.upper ? this.upper : in;
        return this;
    }

    public RangedNumber flip() {
        // Reflects across the range midpoint: in 0..10, 3 becomes 7.
        clamped = upper + lower - clamped;
        return this;
    }

    public float get() {
        return clamped;
    }

    public float getPercent() {
        // Fraction of the range: 5 in 0..20 gives 0.25.
        return (clamped - lower) / (upper - lower);
    }
}
