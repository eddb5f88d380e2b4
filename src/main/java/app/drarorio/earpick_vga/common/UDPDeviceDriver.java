/*
 * Rebuilds JPEG frames from numbered UDP packets with `JPEGFactory`. Each finished frame buffer
 * arrives in `yield`, is kept as the latest frame, and is decoded for the UI callback and the MP4
 * encoder. Camera streaming is switched on and off by sending control commands through the
 * callback. Photo tasks run on their own threads and decode the held frame. `photoLock` guards
 * `currentFrame` in `yield`, `stop` and photo tasks, and buffers are held or released with `use`
 * and `free`.
 */
package app.drarorio.earpick_vga.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.drarorio.earpick_vga.media.JPEGFactory;
import app.drarorio.earpick_vga.util.FileUtil;
import app.drarorio.earpick_vga.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UDPDeviceDriver extends DeviceDriver implements JPEGFactory.JPEGCallback {
    private static final String TAG = "UDPDeviceDriver";

    int[] accelerator;
    JPEGFactory jpegFactory;
    /**
     * Id of the previous JPEG packet; 0 means none seen yet, so the next packet is accepted
     * whatever its id.
     */
    int last = 0;
    int packetId;
    int imageSize;

    final Object photoLock = new Object();
    FrameBufferPool.FrameBuffer currentFrame = null;

    public UDPDeviceDriver(Context context, int width, int height, int frameRate, int bitRate) {
        super(context, width, height, frameRate, bitRate);
        jpegFactory = new JPEGFactory();
        jpegFactory.setCallback(this);
        accelerator = new int[3];
    }

    @Override
    public void start() {
        super.start();
        // Drops any partly assembled image left over from before.
        jpegFactory.reset();
    }

    @Override
    public void stop() {
        super.stop();
        // Under photoLock, so a photo task or yield never reads or frees the frame meanwhile.
        synchronized (photoLock) {
            if (currentFrame != null) {
                currentFrame.free();
                currentFrame = null;
            }
        }
    }

    @Override
    public void startTransmission() {
        // Without a callback, no enable command is sent.
        if (callback != null) {
            CtrlCommand.Builder builder = new CtrlCommand.Builder();
            builder.setType(CtrlCommand.CMD_TYPE_CAMERA);
            builder.setPayload(CtrlCommand.CMD_ENABLE_CAMERA);
            callback.onRequestSendCommand(builder.create());
        }
    }

    @Override
    public void stopTransmission() {
        if (callback != null) {
            CtrlCommand.Builder builder = new CtrlCommand.Builder();
            builder.setType(CtrlCommand.CMD_TYPE_CAMERA);
            builder.setPayload(CtrlCommand.CMD_DISABLE_CAMERA);
            callback.onRequestSendCommand(builder.create());
        }
    }

    @Override
    public void receivePacket(byte[] buf, int pos, int size) {
        // Seven bytes are needed for the header: type, 4-byte packet id and 2-byte image size,
        // both big-endian.
        if (buf == null || pos < 0 || size < 7 || size > buf.length - pos)
            return;
        if ((buf[pos] & 0xff) == CtrlCommand.DATA_TYPE_JPEG) {
            packetId = ((buf[pos + 1] & 0xff) << 24) | ((buf[pos + 2] & 0xff) << 16)
                    | ((buf[pos + 3] & 0xff) << 8) | (buf[pos + 4] & 0xff);
            imageSize = ((buf[pos + 5] & 0xff) << 8) | (buf[pos + 6] & 0xff);
            // Only the first packet or the direct successor is fed to the assembler. Example:
            // after 41, packet 42 is processed, but 44 resets the assembler and is itself dropped.
            // `last` becomes 44 either way, so 45 continues from there.
            if (last == 0 || packetId - last == 1)
                jpegFactory.processRawData(buf, pos + 7, pos + size, imageSize);
            else
                jpegFactory.reset();
            last = packetId;
        }
    }

    @Override
    public void takePhoto(String name) {
        Thread task = new Thread(new PhotoTask(name));
        task.start();
    }

    @Override
    public void yield(FrameBufferPool.FrameBuffer raw) {
        // Swaps the held frame under the lock and frees the previous one. The new buffer gets an
        // extra `use`, which keeps it alive for photo tasks until it is replaced or `stop` frees
        // it.
        synchronized (photoLock) {
            if (currentFrame != null) currentFrame.free();
            currentFrame = raw;
            raw.use();
        }
        // Decoding happens outside the lock, so a slow decode does not block photo tasks.
        Bitmap frame = BitmapFactory.decodeByteArray(raw.bytes(), 0, raw.size());
        // A frame that cannot be decoded is still kept as `currentFrame`, but it reaches neither
        // the callback nor the encoder.
        if (frame == null) return;
        if(callback != null) callback.onFrame(frame);
        if (mp4Encoder != null) {
            mp4Encoder.sendFrame(frame);
        }
    }

    private class PhotoTask implements Runnable {
        static final int TARGET_WIDTH = 1920;
        static final int TARGET_HEIGHT = 1080;

        String filename;

        public PhotoTask(String filename) {
            this.filename = filename;
        }

        @Override
        public void run() {
            // The whole task, file writing included, runs under `photoLock`, so `yield` and `stop`
            // wait until the photo is saved.
            synchronized (photoLock) {
                if (currentFrame == null) {
                    if (callback != null)
                        callback.onTakePhotoResult(PHOTO_NOT_AVAILABLE);
                    return;
                }
                // Takes a temporary hold on the frame while it is decoded; every path after this
                // releases it with one `free`.
                currentFrame.use();
                Bitmap image = BitmapFactory.decodeByteArray(currentFrame.bytes(), 0, currentFrame.size());
                // A frame that fails to decode gives no photo, and its buffer is let go.
                if (image == null) {
                    currentFrame.free();
                    if (callback != null)
                        callback.onTakePhotoResult(PHOTO_NOT_AVAILABLE);
                    return;
                }
                // Only images smaller than 1920x1080 are rescaled. Square ones become 1080x1080,
                // others are cropped and resized to 1920x1080, and larger images keep their size.
                if (image.getWidth() < TARGET_WIDTH || image.getHeight() < TARGET_HEIGHT) {
                    if (image.getWidth() == image.getHeight())
                        image = ImageUtil.resize(image, TARGET_HEIGHT, TARGET_HEIGHT);
                    else
                        image = ImageUtil.cropResize(image, TARGET_WIDTH, TARGET_HEIGHT);
                }
                currentFrame.free();

                // Before Android 11 (API 30), the picture is written to the given path and the
                // media scanner is notified. From Android 11 on, the given name is ignored, and a
                // generated name is written through the content resolver.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    File file = new File(filename);
                    if (file.exists()) {
                        Log.e(TAG, "Picture already exist");
                        return;
                    }
                    try {
                        if (file.createNewFile()) {
                            FileOutputStream fos = new FileOutputStream(file);
                            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            Log.d(TAG, filename);
                            Uri uri = Uri.parse("file://" + filename);
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                            if (callback != null)
                                callback.onTakePhotoResult(PHOTO_SAVED);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // This local `filename` hides the field holding the requested path.
                    String filename = FileUtil.generateFilename(FileUtil.PICTURE);
                    Uri imageUri = FileUtil.createFile(context, filename, FileUtil.PICTURE);
                    try {
                        OutputStream fos = context.getContentResolver().openOutputStream(imageUri);
                        image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                        fos.close();
                        if (callback != null)
                            callback.onTakePhotoResult(PHOTO_SAVED);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
