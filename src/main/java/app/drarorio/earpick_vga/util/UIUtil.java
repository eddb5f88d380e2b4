/*
 * Converts between dp and pixels using the display density, and reports the default display's size
 * in pixels.
 */
package app.drarorio.earpick_vga.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

public class UIUtil {
    public static int dp2pix(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest whole number: 10
        // dp at density 2.75 is 27.5, which gives 28.
        return (int)(0.5f + dp * density);
    }

    public static int pix2dp(Context context, float pix) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(0.5f + pix / density);
    }

    /*
     * @return int[0]:width, int[1]:height
     */
    public static int[] getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return new int[] { size.x, size.y };
    }

    /**
     * Gives the same size as getScreenSize, as a rectangle anchored at 0,0.
     */
    public static Rect getScreenRect(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return new Rect(0, 0, size.x, size.y);
    }
}
