/*
 * Keeps a fixed ring of float samples and returns their moving mean, each add overwriting the
 * oldest slot.
 */
package kaka.wallpaper.forest.core;

public class Average {
    int i = 0;
    int size;
    float[] arr;

    public Average(int size) {
        this.size = size;
        arr = new float[size];
    }

    public float add(float val) {
        arr[i++] = val;
        if (i == size) i = 0;
        return avg();
    }

    public float avg() {
        float sum = 0;
        for (float x: arr) sum += x;
        // Divides by size, not by samples added, so empty slots count as zero: with size 3, add(3)
        // alone gives 1.
        return sum / size;
    }

    public void reset() {
        for (int o = 0; o < size; o++) arr[o] = 0f;
    }
}
