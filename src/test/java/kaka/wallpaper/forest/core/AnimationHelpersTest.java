/*
 * Checks three animation helpers by example: a moving average over a fixed window, easing-out
 * curves at their start, middle and end, and a number that is clamped to a range, can be mirrored
 * within it and can be read as a fraction of it.
 */
package kaka.wallpaper.forest.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnimationHelpersTest {

    @Test
    public void averageIsTheMeanOfTheLastSamples() {
        Average average = new Average(3);
        // One sample in a window of three averages 1, so empty slots count as zero: 3/3.
        assertEquals(1f, average.add(3), 1e-6);
        average.add(6);
        // A full window: (3+6+9)/3 = 6.
        assertEquals(6f, average.add(9), 1e-6);
        // The oldest sample drops out: (6+9+12)/3 = 9.
        assertEquals(9f, average.add(12), 1e-6);
        average.reset();
        assertEquals(0f, average.avg(), 1e-6);
    }

    @Test
    public void easingOutRunsFromZeroToOne() {
        assertEquals(0f, Easing.quad.out(0), 1e-6);
        // Halfway through, quadratic easing out has covered 0.75.
        assertEquals(0.75f, Easing.quad.out(0.5), 1e-6);
        assertEquals(1f, Easing.quad.out(1), 1e-6);
        assertEquals(0f, Easing.sine.out(0), 1e-6);
        // Sine easing out at the midpoint is sqrt(0.5), which equals sin(π/4).
        assertEquals(Math.sqrt(0.5), Easing.sine.out(0.5), 1e-6);
        assertEquals(1f, Easing.sine.out(1), 1e-6);
    }

    @Test
    public void rangedNumberClampsFlipsAndGivesItsPercent() {
        assertEquals(1f, new RangedNumber(1.5).between(0, 1).get(), 1e-6);
        // A value below the range clamps to the lower bound.
        assertEquals(10f, new RangedNumber(2).between(10, 30).get(), 1e-6);
        // Flipping mirrors a value within the range: 0.2 becomes 0.8.
        assertEquals(0.8f, new RangedNumber(0.2).between(0, 1).flip().get(), 1e-6);
        // 15 lies a quarter of the way from 10 to 30; flipped, it lies three quarters of the way.
        assertEquals(0.25f, new RangedNumber(15).between(10, 30).getPercent(), 1e-6);
        assertEquals(0.75f, new RangedNumber(15).between(10, 30).flip().getPercent(), 1e-6);
    }
}
