/*
 * Scales bitmaps to a target size in two ways. cropResize first cuts a centered region with the
 * target's aspect ratio and then scales it uniformly, while resize stretches the whole bitmap with
 * separate horizontal and vertical factors.
 */
package app.drarorio.earpick_vga.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {
    /**
     * A relatively wider target keeps the full width and cuts rows equally from top and bottom;
     * otherwise columns are cut from both sides. For 640x480 to 200x100, ratio 2 ≥ 1.33, so the
     * crop is 640x320 at y 80, and scale 0.3125 gives 200x100.
     */
    public static Bitmap cropResize(Bitmap src, int dstWidth, int dstHeight) {
        float dstRatio = (float)dstWidth / (float)dstHeight;
        float srcRatio = (float)src.getWidth() / (float)src.getHeight();
        Bitmap cropped;
        int cropWidth, cropHeight, offsetX, offsetY;
        if (dstRatio >= srcRatio) {
            // crop height
            cropWidth = src.getWidth();
            cropHeight = (int)(src.getWidth() / dstRatio);
            offsetX = 0;
            offsetY = (src.getHeight() - cropHeight) / 2;
        } else {
            // crop width
            cropWidth = (int)(src.getHeight() * dstRatio);
            cropHeight = src.getHeight();
            offsetX = (src.getWidth() - cropWidth) / 2;
            offsetY = 0;
        }
        cropped = Bitmap.createBitmap(src, offsetX, offsetY, cropWidth, cropHeight);
        float scale = (float)dstWidth / (float)cropWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(cropped, 0, 0, cropWidth, cropHeight, matrix, true);
    }

    public static Bitmap resize(Bitmap src, int dstWidth, int dstHeight) {
        float widthRatio = (float)dstWidth / (float)src.getWidth();
        float heightRatio = (float)dstHeight / (float)src.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(widthRatio, heightRatio);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
