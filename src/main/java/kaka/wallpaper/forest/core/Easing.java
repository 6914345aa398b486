/*
 * Easing curves mapping 0..1 onto 0..1 and slowing near the end; quad gives 0.75 at 0.5.
 */
package kaka.wallpaper.forest.core;

public class Easing {
    public static class quad {
        public static float out(double val) {
            return (float)((-val) * (val - 2));
        }
    }

    public static class sine {
        public static float out(double val) {
            return (float)Math.sin(Math.PI * val * 0.5);
        }
    }
}
