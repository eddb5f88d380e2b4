/*
 * Drives a camera stream through `PanRtspPlayer`, which decodes into one shared bitmap. Decoded
 * frames go to the UI callback as that bitmap and to the MP4 encoder as raw data. Photos are taken
 * on a background thread from the same bitmap.
 */
package app.drarorio.earpick_vga.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import app.drarorio.earpick_vga.media.PanRtspPlayer;
import app.drarorio.earpick_vga.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RTSPDeviceDriver extends DeviceDriver implements PanRtspPlayer.RtspPlayerCallback {
    private static final String TAG = "RTSPDeviceDriver";

    private static final String RTSP_ADDR = "rtsp://192.168.51.1:10000/live";
    PanRtspPlayer rtspPlayer;
    Bitmap frame;
    /**
     * Declared but not read in the shown code.
     */
    int accelerator[] = new int[3];

    public RTSPDeviceDriver(Context context, int width, int height, int frameRate, int bitRate) {
        super(context, width, height, frameRate, bitRate);
        // The player writes every decoded frame into this single bitmap, so callbacks and photo
        // tasks all see whatever it currently holds.
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rtspPlayer = new PanRtspPlayer(this);
        // The player output uses the encoder's color format, so decoded `data` can be passed
        // straight to `sendFrame`.
        rtspPlayer.setOutputColorFormat(mp4Encoder.getColorFormat());
        rtspPlayer.setOutputBitmap(frame);
    }

    @Override
    public void start() {
        super.start();
        // The system property "earpick.rtsp" points the stream at another address.
        rtspPlayer.startStream(System.getProperty("earpick.rtsp", RTSP_ADDR));
    }

    @Override
    public void stop() {
        super.stop();
        rtspPlayer.stopStream();
    }


    @Override
    public void startTransmission() {
    }

    @Override
    public void stopTransmission() {
    }

    @Override
    public void receivePacket(byte[] buf, int offset, int size) {
    }

    @Override
    public void takePhoto(String name) {
        Thread task = new Thread(new PhotoTask(name));
        task.start();
    }

    @Override
    public void onRtspConnStateChange(PanRtspPlayer player, int state) {

    }

    @Override
    public void onRtspStreamInfoReceived(PanRtspPlayer player) {

    }

    @Override
    public void onH264FrameDecoded(PanRtspPlayer player, byte[] data, int size) {
        // The bitmap passed to the callback is the shared one and is overwritten by the next
        // decode.
        if (callback != null) callback.onFrame(frame);
        if (data != null) {
            mp4Encoder.sendFrame(data);
        }
    }

    @Override
    public void onH264FrameReceived(PanRtspPlayer player, byte[] data, int size) {
    }

    /**
     * Saves the current frame as a JPEG cropped and resized to 1920x1080.
     */
    private class PhotoTask implements Runnable {
        static final int TARGET_WIDTH = 1920;
        static final int TARGET_HEIGHT = 1080;

        String filename;

        public PhotoTask(String filename) {
            this.filename = filename;
        }

        @Override
        public void run() {
            File file = new File(filename);
            // An existing file is never overwritten, and no result callback is sent in that case.
            if (file.exists()) {
                Log.e(TAG, "Picture already exist");
                return;
            }
            // Locks the player's frame so decoding cannot overwrite the bitmap while it is
            // cropped. The unlock after the catch runs even on an `IOException`.
            rtspPlayer.lockFrame();
            try {
                if (file.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    Bitmap image = ImageUtil.cropResize(frame, TARGET_WIDTH, TARGET_HEIGHT);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    Uri uri = Uri.parse("file://" + filename);
                    // Asks the media scanner to index the new picture.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    if (callback != null)
                        callback.onTakePhotoResult(PHOTO_SAVED);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            rtspPlayer.unlockFrame();
        }
    }
}
