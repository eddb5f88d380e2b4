/*
 * Java face of a native RTSP client. Each public method forwards to a native call, and the native
 * side reports back through an RtspPlayerCallback. The constructor sets up the native player
 * before anything else, and registers the callback only when one is given. stateCode2String turns
 * connection codes into log text.
 */
package app.drarorio.earpick_vga.media;

import android.graphics.Bitmap;
import android.util.Log;

public class PanRtspPlayer {
    private static final String TAG = "PanRtspPlayer";

    /**
     * Connection state codes that stateCode2String maps to text.
     */
    public static final int RTSP_CONN_FAILED = -1000;
    public static final int RTSP_CONN_SUCCEED = 1000;
    public static final int RTSP_CONN_DISCONNECT= 1001;

    /**
     * Item names passed as strings to setCallbackConfig, each with an on or off value.
     */
    public static final String CONFIG_CONN_STATE_CHANGE = "conn_state_change";
    public static final String CONFIG_STREAM_INFO_REPORT = "stream_info_report";
    public static final String CONFIG_FRAME_RECEIVE = "frame_receive";
    public static final String CONFIG_FRAME_DECODE = "frame_decode";
    public static final String CONFIG_RETURN_YUV = "return_yuv";

    private RtspPlayerCallback callback;

    static {
        // Loads the native library behind every native method of this class.
        System.loadLibrary("PANRtsp");
    }

    public PanRtspPlayer(RtspPlayerCallback callback){
        // Runs before the callback is registered, so the native player exists when
        // nativeSetCallback is called.
        nativeInit();

        if(callback != null){
            this.callback = callback;
            nativeSetCallback(callback);
        }
    }

    public void setOutputColorFormat(int colorFormat){
        nativeSetOutputColorFormat(colorFormat);
    }

    // Set a bitmap to receive video output.
    public void setOutputBitmap(Bitmap bitmap){
        nativeSetOutBitmap(bitmap);
    }

    /**
     * The address is logged, and the native result is returned unchanged.
     */
    public int startStream(String rtspAddress){
        Log.d("PanRtsp", "getRtspAddress:" + rtspAddress);
        return nativeStartStream(rtspAddress);
    }

    public int stopStream(){
        return nativeStopStream();
    }

    /**
     * Forwarded straight to native code; this class keeps no lock state of its own.
     */
    public void lockFrame(){
        nativeLockFrame();
    }

    public void unlockFrame(){
        nativeUnlockFrame();
    }

    public void setCallbackConfig(String configItem, boolean value){
        nativeSetCallbackConfig(configItem, value);
    }

    private native int nativeInit();
    private native void nativeSetOutputColorFormat(int outputColorFormat);
    private native void nativeSetOutBitmap(Bitmap bitmap);
    private native void nativeSetCallback(RtspPlayerCallback callback);
    private native int nativeStartStream(String rtspAddress);
    private native int nativeStopStream();

    private native void nativeLockFrame();
    private native void nativeUnlockFrame();

    private native void nativeSetCallbackConfig(String configItem, boolean value);

    /**
     * Any code other than the three constants gives Unknown state code.
     */
    public static String stateCode2String(int code){
        switch(code){
            case RTSP_CONN_FAILED:
                return "Rtsp client connect failed";
            case RTSP_CONN_SUCCEED:
                return "Rtsp client connected";
            case RTSP_CONN_DISCONNECT:
                return "Rtsp client disconnected";
            default:
                return "Unknown state code";
        }
    }


    /**
     * Implemented by the app and passed to native code in the constructor.
     */
    public interface RtspPlayerCallback {
        public void onRtspConnStateChange(PanRtspPlayer player, int state);
        public void onRtspStreamInfoReceived(PanRtspPlayer player);
        public void onH264FrameReceived(PanRtspPlayer player, byte[] h264, int timestamp);
        public void onH264FrameDecoded(PanRtspPlayer player, byte[] jpeg, int timestamp);
    }
}
