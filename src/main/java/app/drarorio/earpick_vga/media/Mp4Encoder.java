/*
 * Records frames into an H.264 MP4 file on a background thread. The constructor probes which YUV
 * 4:2:0 layout the device encoder accepts and throws if neither works. start launches the thread,
 * startRecord asks it to open the encoder and output file, sendFrame queues frames, and stopRecord
 * lets it flush the queue and close the file. The calling threads and the encoder thread share
 * running, state and frameQueue, and hand off to each other through wait and notify on this
 * object.
 */
package app.drarorio.earpick_vga.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.drarorio.earpick_vga.util.FileUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class Mp4Encoder {
    private static final String TAG = "Mp4Encoder";
    private static final boolean VERBOSE = false;
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video 压缩格式
    private static final int IFRAME_INTERVAL = 1; // 关键帧插入间隔 单位时间：S
    private static final long TIMEOUT_USEC = 10_000; // 10000为10ms

    /**
     * Codes given to the callback when a recording starts and after its file is closed.
     */
    public static final int ENCODER_START = 100;
    public static final int ENCODER_STOP = 200;

    /**
     * Recording states: startRecord sets NEW, the thread sets ENCODING once encoder and muxer are
     * open, stopRecord sets FINISHED, and the thread returns to IDLE after closing the file.
     */
    private static final int IDLE = 0;
    private static final int NEW = 1;
    private static final int ENCODING = 2;
    private static final int FINISHED = 3;

    /**
     * Encoder format built once in the constructor and reused for every recording.
     */
    private final MediaFormat format;
    private String filename;
    private final int mWidth;
    private final int mHeight;
    private final int mBitRate;
    private final int mFrameRate;
    private final Context context;

    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    private boolean mMuxerStarted;
    /**
     * Track returned by addTrack, meaningful only while mMuxerStarted is true.
     */
    private int mTrackIndex;

    private final MediaCodec.BufferInfo mBufferInfo;

    /**
     * Frames waiting for the encoder thread. sendFrame adds to it, the thread polls it, and it is
     * drained before a recording is closed.
     */
    private final Queue<byte[]> frameQueue;

    /**
     * Cleared by stop. Together with state, it decides when the encoder thread exits.
     */
    private boolean running;
    private int state;
    /**
     * Descriptor of the MediaStore file on Android R and later, closed when the recording ends or
     * fails to open.
     */
    private ParcelFileDescriptor fd;

    /**
     * Chosen by testEncodeAbility; sendFrame converts Bitmaps into this layout.
     */
    private final int mColorFormat;

    private Mp4EncoderCallback callback;

    private final EncoderThread encoderThread;

    static{
        // Loads the native library behind the two ARGB to YUV conversion methods.
        System.loadLibrary("PANYuv");
    }

    public Mp4Encoder(Context context, int width, int height, int bitRate, int frameRate)
            throws IOException {
        this.context = context;
        this.mWidth = width;
        this.mHeight = height;
        this.mBitRate = bitRate;
        this.mFrameRate = frameRate;



        mBufferInfo = new MediaCodec.BufferInfo();

        frameQueue = new LinkedBlockingQueue<byte[]>();

        running = false;
        state = IDLE;
        encoderThread = new EncoderThread();

        // The probe needs the size, bit rate and frame rate, so it runs after they are set. A
        // result of -1 means no supported input layout, and the constructor throws.
        mColorFormat = testEncodeAbility();

        if(mColorFormat < 0){
            throw new IOException();
        }

        format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
    }

    /**
     * Configures a throwaway encoder, first with planar YUV420 and, if configure throws, with
     * semi-planar. Returns the first layout accepted, or -1 if the codec cannot be created or
     * neither layout is accepted. The encoder is released on each return after it is created.
     */
    private int testEncodeAbility(){
        MediaCodec encoder;
        try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();

            return -1;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        boolean support2Planar, support3Planar;
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            support3Planar = true;
        }catch (Exception e){
            support3Planar = false;
        }

        if(support3Planar) {
            encoder.release();
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            support2Planar = true;
        }catch (Exception e){
            support2Planar = false;
        }

        if(support2Planar) {
            encoder.release();
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        encoder.release();
        return -1;
    }

    public int getColorFormat(){
        return mColorFormat;
    }

    public void setCallback(Mp4EncoderCallback callback){
        this.callback = callback;
    }

    /**
     * True from startRecord until the thread has closed the file, including the NEW and FINISHED
     * steps.
     */
    public boolean isRecording(){
        return state != IDLE;
    }

    /**
     * Until running is set here, startRecord and the sendFrame methods do nothing. A Java Thread
     * can be started only once, so a second call throws.
     */
    public void start(){
        running = true;
        state = IDLE;
        encoderThread.start();
    }

    /**
     * Clears running and wakes the thread. A recording under way is finished first, its queued
     * frames written and its file closed, and then the thread exits.
     */
    public void stop(){
        synchronized (this) {
            running = false;
            notify();
        }
    }

    /**
     * Acts only between recordings. The thread wakes from its wait and opens the encoder and file.
     */
    public void startRecord(){
        if(running && state == IDLE) {
            synchronized (this) {
                state = NEW;
                notify();
            }
        }
    }

    /**
     * Converts the Bitmap to the encoder's layout before queueing it. The array holds width*height
     * luma bytes plus half as many chroma bytes; for 640x480 that is 307200 + 153600 = 460800. A
     * nonzero native result drops the frame.
     */
    public void sendFrame(Bitmap frame){
        if(running && state == ENCODING) {
            synchronized (this) {
                byte[] convertedFrame =
                        new byte[frame.getWidth() * frame.getHeight() * 3 / 2];
                if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    if (nativeConvertARGB2YUV420P(frame, convertedFrame) != 0) {
                        return;
                    }
                } else if (mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    if(nativeConvertARGB2YUV420SP(frame, convertedFrame) != 0) {
                        return;
                    }
                }else{
                    return;
                }

                frameQueue.add(convertedFrame);
                notify();
            }
        }

    }

    /**
     * Queues the array itself, which must already be in the layout getColorFormat reports. Frames
     * sent before the thread reaches ENCODING are ignored.
     */
    public void sendFrame(byte[] frame){
        if(running && state == ENCODING) {
            synchronized (this) {
                frameQueue.add(frame);
                notify();
            }
        }

    }

    /**
     * Only a recording in the ENCODING state can be finished. The thread writes the frames still
     * queued before it closes the file.
     */
    public void stopRecord(){
        if(running && state == ENCODING) {
            synchronized (this) {
                state = FINISHED;
                notify();
            }

        }
    }

    /**
     * Native conversions from an ARGB Bitmap into the given array. 0 means success, and only then
     * is the frame queued.
     */
    private native int nativeConvertARGB2YUV420P(Bitmap argbFrame, byte[] yuvFrame);
    private native int nativeConvertARGB2YUV420SP(Bitmap argbFrame, byte[] yuvFrame);

    /**
     * Every MediaCodec and MediaMuxer call of a recording is made on this thread.
     */
    private class EncoderThread extends Thread{
        @Override
        public void run() {
            byte[] frame;
            ByteBuffer[] inputBuffers = null;
            ByteBuffer[] outputBuffers = null;

            int inputBufferIndex;
            int outputBufferIndex;

            ByteBuffer outputBuffer;

            // Number of frames fed to the encoder in this recording; presentation times are
            // derived from it.
            long frameIndex = 0;

            // After stop the loop goes on until a recording under way is finished.
            while (running || state != IDLE){
                try {
                    // Sleeps until startRecord or stop calls notify(). Both change their flag under
                    // the lock, so it is checked again under the lock before waiting.
                    if(state == IDLE){
                        synchronized (Mp4Encoder.this) {
                            if(running && state == IDLE)
                                Mp4Encoder.this.wait();
                        }
                    }

                    // A new codec and muxer are made for each recording, since the previous ones
                    // were released when it finished.
                    if(state == NEW){
                        try {
                            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);

                            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            mEncoder.start();

                            inputBuffers = mEncoder.getInputBuffers();
                            outputBuffers = mEncoder.getOutputBuffers();

                            // Before Android R the muxer writes to a file path. From R on,
                            // FileUtil creates the file as a content Uri, and the muxer writes to
                            // it through a descriptor.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                                filename = FileUtil.generateFileFullPath(FileUtil.VIDEO);
                                mMuxer = new MediaMuxer(filename,
                                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            }else{
                                filename = FileUtil.generateFilename(FileUtil.VIDEO);
                                Uri uri = FileUtil.createFile(context, filename, FileUtil.VIDEO);

                                fd = context.getContentResolver().openFileDescriptor(uri, "rw");
                                mMuxer = new MediaMuxer(fd.getFileDescriptor(),
                                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            }

                            state = ENCODING;

                            if(callback != null){
                                callback.onEncoderStateChange(ENCODER_START);
                            }

                            // Presentation times restart at zero for each new file.
                            frameIndex = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the encoder or the file cannot be created, the recording is
                            // abandoned, what was opened is let go and the state returns to IDLE.
                            if (mEncoder != null) mEncoder.release();
                            if (fd != null) fd.close();
                            state = IDLE;
                        }
                    }

                    // Entered while recording, and after stopRecord until the queue is empty, so
                    // no queued frame is skipped.
                    if(state == ENCODING || (state == FINISHED && !frameQueue.isEmpty())) {

                        // The continue after waking sends control back to re-check the state.
                        // Frames, stopRecord and stop all notify under the lock, so the queue and
                        // the state are checked again under it. Once stopped, no frame comes any
                        // more and the recording is finished.
                        if(frameQueue.isEmpty()){
                            synchronized (Mp4Encoder.this) {
                                if(!running)
                                    state = FINISHED;
                                else if(state == ENCODING && frameQueue.isEmpty())
                                    Mp4Encoder.this.wait();
                                continue;
                            }
                        }

                        frame = frameQueue.poll();
                        if(frame == null){
                            continue;
                        }

                        // Blocks until the encoder frees an input buffer.
                        inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
                        if (inputBufferIndex >= 0) {
                            // Presentation time in microseconds from the frame count. At 30 fps,
                            // frame 3 gets 1000000*3/30 + 132 = 100132.
                            long framePtsUS = 1_000_000L * frameIndex / mFrameRate + 132L;

                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            inputBuffer.put(frame, 0, frame.length);

                            mEncoder.queueInputBuffer(inputBufferIndex, 0,
                                    frame.length, framePtsUS, 0);
                            frameIndex++;
                        } else {
                            continue;
                        }

                        // Waits at most 10 ms for output. At most one output buffer is handled per
                        // input frame in this loop; what is left is drained when the state is
                        // FINISHED.
                        outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);

                        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // no output available yet
                            continue;
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            // not expected for an encoder
                            outputBuffers = mEncoder.getOutputBuffers();
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // should happen before receiving buffers, and should only happen once
                            if (mMuxerStarted) {
                                continue;
                            }

                            // Adds the track and starts the muxer from the encoder's output
                            // format. Samples can be written only after this.
                            MediaFormat newFormat = mEncoder.getOutputFormat();
                            mTrackIndex = mMuxer.addTrack(newFormat);
                            mMuxer.start();
                            mMuxerStarted = true;
                        } else if (outputBufferIndex >= 0) {
                            outputBuffer = outputBuffers[outputBufferIndex];
                            if (outputBuffer == null) {
                                continue;
                            }

                            // Codec config data reaches the muxer through the output format given
                            // to addTrack, so these buffers are released without being written.
                            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                mBufferInfo.size = 0;
                            }

                            if (mBufferInfo.size != 0) {
                                if (!mMuxerStarted) {
                                    mEncoder.releaseOutputBuffer(outputBufferIndex,false);
                                    continue;
                                }

                                // Narrows the buffer to the encoded bytes that mBufferInfo
                                // describes.
                                outputBuffer.position(mBufferInfo.offset);
                                outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

                                mMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                            }
                            mEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    }

                    // Runs once the queue is empty after stopRecord, or after stop when no frame
                    // is left.
                    if(state == FINISHED && frameQueue.isEmpty()){
                        // A failure while draining or stopping the muxer still ends the recording
                        // below, so the failing step is not run again.
                        try {
                            // Pulls the encoder's remaining output, waiting up to 10 ms each time,
                            // until no buffer index is returned.
                            outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);

                            while (outputBufferIndex >= 0) {
                                outputBuffer = outputBuffers[outputBufferIndex];
                                if (outputBuffer == null)
                                    continue;

                                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    mBufferInfo.size = 0;
                                }

                                if (mBufferInfo.size != 0) {
                                    if (!mMuxerStarted) {
                                        mEncoder.releaseOutputBuffer(outputBufferIndex,false);
                                        continue;
                                    }

                                    outputBuffer.position(mBufferInfo.offset);
                                    outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

                                    mMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                                }
                                mEncoder.releaseOutputBuffer(outputBufferIndex, false);

                                outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                            }

                            // The muxer was started only if a track was added, so stop is called
                            // only in that case.
                            if (mMuxerStarted) {
                                mMuxer.stop();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Encoder and muxer are released at each finish, so the next startRecord
                        // creates new ones.
                        mMuxer.release();
                        Log.d(TAG, "Muxer released");

                        mMuxer = null;
                        mMuxerStarted = false;

                        mEncoder.stop();
                        mEncoder.release();

                        state = IDLE;

                        // Before R, the media scanner is told about the new file path. From R on,
                        // the MediaStore entry has its descriptor closed.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            Uri contentUri = Uri.parse("file://" + filename);
                            context.sendBroadcast(new
                                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));
                        }else{
                            fd.close();
                        }

                        // Sent after the file is closed and state is IDLE, so isRecording already
                        // returns false.
                        if(callback != null){
                            callback.onEncoderStateChange(ENCODER_STOP);
                        }

                    }
                }catch (Exception e){
                    // An exception in one pass is printed, and the loop goes on to check the state
                    // again.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives ENCODER_START or ENCODER_STOP, called on the encoder thread.
     */
    public interface Mp4EncoderCallback{
        public void onEncoderStateChange(int state);
    }
}
