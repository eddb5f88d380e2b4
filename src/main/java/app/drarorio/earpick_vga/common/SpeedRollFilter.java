/*
 * Records roll samples into a ten-slot ring buffer but never updates `roll`.
 */
package app.drarorio.earpick_vga.common;

public class SpeedRollFilter extends RollFilter{
    final static int SAMPLE_CAPACITY = 10;
    final static int FILTER_WINDOW = 5;
    final static float SPEED_THRESHOLD = 3.0f;

    float[] samples = new float[SAMPLE_CAPACITY];
    int idx = 0;
    int cnt = 0;

    SpeedRollFilter() {}

    void input(float rl) {
        samples[idx] = rl;
        idx = (idx + 1) % SAMPLE_CAPACITY;

    }
}
