/*
 * Numeric helpers over float arrays: population standard deviation, the average and median of a
 * range, and a least-squares line fit with an error measure. fitLine and lineFitness share one
 * convention: the line travels as a PointF whose x holds the slope k and whose y holds the
 * intercept b, and a null x array means the indices 0 to n-1.
 */
package app.drarorio.earpick_vga.util;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MathUtil {
    /**
     * Divides by n, not n-1, so it is the population deviation. For example, {1, 3} has mean 2 and
     * gives sqrt((1+1)/2) = 1.
     */
    public static double standardDeviation(float[] data) {
        double sumX = 0;
        for (float value : data) {
            sumX += value;
        }
        double averageX = sumX / data.length;
        double sumBiasX2 = 0;
        for (float value : data) {
            sumBiasX2 += (value - averageX) * (value - averageX);
        }
        return Math.sqrt(sumBiasX2 / data.length);
    }

    /**
     * The loop stops on equality, so start+length must not pass the array's end.
     */
    public static float average(float[] data, int start, int length) {
        float total = 0;
        for (int i = start; i != start + length; i++) {
            total += data[i];
        }
        return total / length;
    }

    // end is exclusive
    public static float median(float data[], int start, int end) {
        List<Float> list = new ArrayList<>();
        for (int i = start; i != end; i++) {
            list.add(data[i]);
        }
        Collections.sort(list);
        // Index (end+start)/2 - start is the middle of the sorted range, or the upper middle for
        // an even count. Start 2 and end 6 give 4 - 2 = 2, the third of four values.
        return list.get((end + start) / 2 - start);
    }

    /*
     * fit line: y = k * x + b
     */
    public static PointF fitLine(int[] x, float y[]) {
        if (x == null || y == null) {
            if (y == null) {
                return null;
            } else {
                x = new int[y.length];
                for (int i = 0; i != y.length; i++) {
                    x[i] = i;
                }
            }
        } else {
            // check length
            if (x.length != y.length) {
                return null;
            }
        }
        float sumX = 0;
        for (int xi : x) {
            sumX += xi;
        }
        float averageX = sumX / x.length;

        float kNum = 0;
        for (int i = 0; i != y.length; i++) {
            kNum += y[i] * (x[i] - averageX);
        }

        float variance = 0;
        for (int xi : x) {
            variance += (float) xi * xi;
        }
        variance -= sumX * sumX / x.length;

        // The slope is the sum of y(x - mean x) over the sum of x² minus (sum x)²/n, the
        // least-squares form. b is then the mean of y - kx.
        float k = kNum / variance;

        float sumB = 0;
        for (int i = 0; i != x.length; i++) {
            sumB += y[i] - k * x[i];
        }
        float b = sumB / x.length;
        return new PointF(k, b);
    }

    /*
     * @return >=0: average error; <0: bad
     */
    public static float lineFitness(PointF line, int[] x, float[] y) {
        if (y == null) {
            return -1;
        }
        if (x == null) {
            x = new int[y.length];
            for (int i = 0; i != y.length; i++) {
                x[i] = i;
            }
        } else {
            if (x.length != y.length) {
                return -1;
            }
        }
        float error = 0;
        float k = line.x;
        float b = line.y;
        for (int i = 0; i != x.length; i++) {
            error += (k * x[i] + b - y[i]) * (k * x[i] + b - y[i]);
        }
        // Divides the square root of the summed squared residuals by n instead of taking the root
        // of their mean. For example, residuals 1 and 1 give sqrt(2)/2 ≈ 0.71.
        error = (float)Math.sqrt(error) / x.length;
        return error;
    }


}
