/*
 * Base for device drivers that turn received packets into frames and recordings. The constructor
 * creates an Mp4Encoder for the given size, frame rate and bitrate, registers itself as the
 * encoder's callback and starts it. The recording methods delegate to that encoder, and encoder
 * state changes go out through DeviceDriverCallback. Subclasses supply packet handling, photos and
 * transmission control, and use the callback to report frames, photo results and commands to send.
 */
package app.drarorio.earpick_vga.common;

import android.content.Context;
import android.graphics.Bitmap;

import app.drarorio.earpick_vga.media.Mp4Encoder;

import java.io.IOException;

public abstract class DeviceDriver implements Mp4Encoder.Mp4EncoderCallback {

    public static final int PHOTO_SAVED = 0;

    public static final int PHOTO_NOT_AVAILABLE = -1;

    Context context;

    int bitrate;
    int width;
    int height;
    int frameRate;

    protected DeviceDriverCallback callback;

    Mp4Encoder mp4Encoder;

    protected DeviceDriver(Context context, int w, int h, int fps, int bitrate) {
        this.context = context;
        this.width = w;
        this.height = h;
        this.frameRate = fps;
        this.bitrate = bitrate;

        // If creating the encoder throws IOException, mp4Encoder is left null. The driver still
        // exists, but isRecording and startRecord then return false.
        try {
            mp4Encoder = new Mp4Encoder(context, w, h, bitrate, fps);
            mp4Encoder.setCallback(this);
            mp4Encoder.start();
        } catch (IOException e) {
            e.printStackTrace();
            mp4Encoder = null;
        }
    }

    /**
     * The callback may stay null; onEncoderStateChange checks for that before forwarding.
     */
    public void setCallback(DeviceDriverCallback callback) {
        this.callback = callback;
    }

    public abstract void receivePacket(byte[] data, int offset, int len);

    /**
     * Empty defaults that subclasses may override.
     */
    public void start() {
    }

    public void stop() {

    }

    public boolean isRecording() {
        return mp4Encoder != null && mp4Encoder.isRecording();
    }

    /**
     * true only means an encoder exists and was asked to record. The actual state arrives later
     * through onEncoderStateChange.
     */
    public boolean startRecord() {
        if (mp4Encoder != null) {
            mp4Encoder.startRecord();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when no encoder was created.
     */
    public void stopRecord() {
        if (mp4Encoder != null) {
            mp4Encoder.stopRecord();
        }
    }

    @Override
    public void onEncoderStateChange(int state) {
        if (callback != null) callback.onRecordStateChange(state);
    }

    public abstract void takePhoto(String filePath);

    public abstract void startTransmission();

    public abstract void stopTransmission();

    public interface DeviceDriverCallback {

        void onFrame(Bitmap b);

        void onTakePhotoResult(int result);

        void onRequestSendCommand(CtrlCommand cmd);

        void onRecordStateChange(int state);
    }
}
