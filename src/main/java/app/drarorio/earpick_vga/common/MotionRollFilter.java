/*
 * Smooths a stream of roll angles in degrees and suppresses updates while the device is shaking.
 * Accepted samples go into a five-slot ring buffer. A sample that jumps 25 degrees or more from
 * the previous one is rejected, and a run of rejects restarts the filter. Each accepted sample
 * after the buffer first fills is processed. The buffer is unwrapped across ±180, a line is
 * fitted, and its fitness value is pushed into a 20-entry window that drives a shaking state with
 * hysteresis. Outside shaking, `roll` moves to the newest sample only when it differs from the
 * recent average by more than `MIN_ROTATE`.
 */
package app.drarorio.earpick_vga.common;

import android.graphics.PointF;

import app.drarorio.earpick_vga.util.MathUtil;

import java.util.Arrays;

public class MotionRollFilter extends RollFilter {
    private static final String TAG = "MotionRollFilter";

    final static int SAMPLE_CAPACITY = 5;
    final static int ROLL_SAMPLE_NUM = 5;
    final static float MIN_ROTATE = 2.0f;

    final static int FITNESS_WINDOW = 20;
    final static float SHAKE_THRESHOLD = 1.75f;
    final static float QUIT_SHAKE_THRESHOLD = 0.5f;
    final static int SHAKE_TIME = 6;
    final static int QUIT_SHAKE_TIME = 10;
    /**
     * Degrees; `isOutlierValue` rejects a sample whose distance from the previous stored sample,
     * after wrap correction, is at least this.
     */
    final static float ERROR_THRESHOLD = 25;

    int shakeCnt = 0;
    int normalCnt = 0;
    int rejectCnt = 0;

    boolean shaking = false;
    float[] samples = new float[SAMPLE_CAPACITY];
    float[] rolls = new float[ROLL_SAMPLE_NUM];
    float[] fitnessWindow = new float[FITNESS_WINDOW];

    int idx = 0;
    int cnt = 0;
    int rollIdx = 0;
    int rollCnt = 0;
    int fitIdx = 0;

    /**
     * `lowCnt` and `highCnt` count window entries below `QUIT_SHAKE_THRESHOLD` and above
     * `SHAKE_THRESHOLD`. The window starts as zeros, which all count as low, hence the start value
     * of 20.
     */
    int lowCnt = FITNESS_WINDOW;
    int highCnt = 0;

    MotionRollFilter() {}

    /**
     * The first five samples are stored without any outlier check, and the fifth triggers the
     * first `process`. After that, each sample is tested against the previous stored one.
     */
    void input(float rl) {
        if (cnt < SAMPLE_CAPACITY)
            cnt++;
        else if (isOutlierValue(rl)) {
            rejectCnt++;
            // On the fourth consecutive reject the buffers and fitness statistics restart, so a
            // lasting new angle is accepted. `shaking` and `roll` keep their values.
            if (rejectCnt > 3) {
                idx = 0;
                cnt = 0;
                rollIdx = 0;
                rollCnt = 0;
                rejectCnt = 0;
                lowCnt = FITNESS_WINDOW;
                highCnt = 0;
                Arrays.fill(fitnessWindow, 0);
            }
            return;
        }
        samples[idx] = rl;
        idx = (idx + 1) % SAMPLE_CAPACITY;
        rejectCnt = 0;
        if (cnt >= SAMPLE_CAPACITY)
            process();
    }

    private void process() {
        float[] orderedSamples = new float[SAMPLE_CAPACITY];
        for (int i = 0; i != SAMPLE_CAPACITY; ++i)
            orderedSamples[i] = samples[(idx + i) % SAMPLE_CAPACITY];
        // The newest raw value is captured before `normalize` rewrites the array, so `roll` stays
        // in the -180..180 range.
        float newest = orderedSamples[4];
        normalize(orderedSamples, orderedSamples);
        PointF line = MathUtil.fitLine(null, orderedSamples);
        float fitness = MathUtil.lineFitness(line, null, orderedSamples);

        // Statistic
        if (fitnessWindow[fitIdx] > SHAKE_THRESHOLD) highCnt--;
        else if (fitnessWindow[fitIdx] < QUIT_SHAKE_THRESHOLD) lowCnt--;
        // The count for the value being overwritten was removed just above, which keeps `lowCnt`
        // and `highCnt` equal to the window contents.
        fitnessWindow[fitIdx] = fitness;
        if (fitnessWindow[fitIdx] > SHAKE_THRESHOLD) {
            highCnt++;
        } else if (fitnessWindow[fitIdx] < QUIT_SHAKE_THRESHOLD) {
            lowCnt++;
        }
        fitIdx = (fitIdx + 1) % FITNESS_WINDOW;

        // Judge shake
        if (shaking) {
            // More than 15 of the 20 entries must be low, on 10 processed samples in a row, before
            // shaking ends.
            if (lowCnt > FITNESS_WINDOW * 3 / 4) {
                normalCnt++;
                if (normalCnt >= QUIT_SHAKE_TIME) {
                    shaking = false;
                    normalCnt = 0;
                }
            } else {
                normalCnt = 0;
            }
        } else {
            // Shaking starts after 6 processed samples in a row with more than 5 high entries or
            // fewer than 2 low entries.
            if (highCnt > FITNESS_WINDOW * 1 / 4 || lowCnt < FITNESS_WINDOW * 1 / 10) {
                shakeCnt++;
                if (shakeCnt >= SHAKE_TIME) {
                    shaking = true;
                    shakeCnt = 0;
                }
            } else {
                shakeCnt = 0;
            }
        }
        // While shaking, both `roll` and the `rolls` history stay frozen.
        if (shaking) return;

        if (rollCnt < ROLL_SAMPLE_NUM) {
            rolls[rollIdx] = newest;
            rollCnt++;
            rollIdx = (rollIdx + 1) % ROLL_SAMPLE_NUM;
            roll = newest;
        } else {
            // Example: history 10,10,11,10,10 averages 10.2. A newest value of 12 gives a diff of
            // 1.8, so `roll` keeps its value, though 12 still enters the history.
            float stableAverage = MathUtil.average(rolls, 0, rolls.length);
            float diff = rollDiff(newest, stableAverage);
            if (diff > MIN_ROTATE) roll = newest;
            rolls[rollIdx] = newest;
            rollIdx = (rollIdx + 1) % ROLL_SAMPLE_NUM;
        }
    }

    /**
     * Counts samples per quadrant. When none lies in [-90,90), all sit near ±180, and the minority
     * sign is shifted by 360 so the sequence is continuous for line fitting. It works in place
     * because the counts are taken first.
     */
    private void normalize(float[] origin, float[] result) {
        int[] q = new int[]{0, 0, 0, 0};
        for (int i = 0; i != origin.length; ++i) {
            if (origin[i] >= 0 && origin[i] < 90) {
                q[0]++;
            } else if (origin[i] >= 90 && origin[i] <= 180) {
                q[1]++;
            } else if (origin[i] < -90 && origin[i] >= -180) {
                q[2]++;
            } else if (origin[i] < 0 && origin[i] >= -90) {
                q[3]++;
            }
        }
        // Example: 170, 175, -175 gives q[1]=2 and q[2]=1, so -175 becomes 185. With 170, -175,
        // -178, the 170 becomes -190 instead.
        if (q[0] == 0 && q[3] == 0) {
            for (int i = 0; i != origin.length; ++i) {
                float val = origin[i];
                if (q[1] > q[2]) {
                    if (val < 0) val += 360;
                    result[i] = val;
                } else {
                    if (val > 0) val -= 360;
                    result[i] = val;
                }
            }
        } else {
            for (int i = 0; i != origin.length; ++i)
                result[i] = origin[i];
        }
    }

    /**
     * Example: last 170, new -175. The new value is shifted to 185, the distance is 15, and it is
     * not an outlier.
     */
    private boolean isOutlierValue(float newval) {
        float last = samples[(idx - 1 + SAMPLE_CAPACITY) % SAMPLE_CAPACITY];
        if (last > 90 && last <= 180 && newval >= -180 && newval < -90) {
            newval += 360;
        } else if (last >= -180 && last < -90 && newval > 90 && newval <= 180) {
            newval -= 360;
        }
        return Math.abs(last - newval) >= ERROR_THRESHOLD;
    }

    public void reset() {
        super.reset();
        idx = 0;
        cnt = 0;
        rollIdx = 0;
        rollCnt = 0;
        rejectCnt = 0;
        normalCnt = 0;
        shakeCnt = 0;
        shaking = false;
        fitIdx = 0;
        lowCnt = FITNESS_WINDOW;
        highCnt = 0;
        Arrays.fill(fitnessWindow, 0);
    }
}
