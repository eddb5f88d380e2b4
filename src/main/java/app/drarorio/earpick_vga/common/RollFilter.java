/*
 * Base class for roll filters: converts accelerometer axes to a roll angle and keeps the current
 * output in `roll`.
 */
package app.drarorio.earpick_vga.common;

public abstract class RollFilter {
    private static final int XZ_ACC_THRESHOLD = 3000;
    protected float roll = 0.0f;    // Current roll angle

    RollFilter() {}

    void input(short x, short y, short z) {
        // Readings whose x-z magnitude is under 3000 are dropped, and `roll` is left unchanged.
        if (Math.sqrt(x * x + z * z) < XZ_ACC_THRESHOLD) return;
        float val = (float) Math.toDegrees(Math.atan2(x, z));
        input(val);
    }

    abstract void input(float rl);  // Input original roll value

    public float get() {
        return roll;
    }        // Output roll value

    public void reset() {
        roll = 0.0f;
    }

    /**
     * Angular distance in degrees. Example: 170 and -170 give 340, which folds to 20.
     */
    protected static float rollDiff(float a, float b) {
        if (a * b >= 0) return Math.abs(a - b);
        else {
            float diff = Math.abs(a - b);
            if (diff > 180) diff = 360 - diff;
            return diff;
        }
    }
}
