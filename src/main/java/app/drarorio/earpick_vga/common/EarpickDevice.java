/*
 * Talks to a Wi-Fi camera device over one UDP socket. A receiving thread parses control replies
 * and hands every other packet to a protocol-specific driver, while a sending thread drains a
 * shared command queue. When Wi-Fi comes up, notifyWiFiStateChange resumes a thread that resends a
 * verify command and keeps the natively encrypted payload. A matching reply stops it and starts a
 * handshake thread, whose reply sets protocol, size and frame rate, builds or reuses a driver and
 * marks the device connected. Frames return through onFrame and are posted to the UI thread,
 * rotated by a roll angle taken from accelerometer packets.
 */
package app.drarorio.earpick_vga.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class EarpickDevice implements DeviceDriver.DeviceDriverCallback {
    private static final String TAG = "EarpickDevice";
    public static final String HOST = "192.168.51.1";
    public static final int TX_PORT = 20001;
    public static final int RX_PORT = 5002;
    public static final byte PROTOCOL_UDP = 1, PROTOCOL_RTSP = 2;
    public static final int UDP_BITRATE = 512000, RTSP_BITRATE = 2048000;
    public static final int STATE_DISCONNECTED = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2;

    private static final int VOLTAGE_FULL = 4200;
    private static final int VOLTAGE_EMPTY = 3500;
    public static final int VOLTAGE_BUFFER_SIZE = 20;
    private static final int VOLTAGE_PRECISION = 10;
    /**
     * The range 3500 to 4200 spans 700, and 700 / 7 gives 100 units, so one step is about one
     * percent before rounding down to a multiple of VOLTAGE_PRECISION.
     */
    private static final int VOLTAGE_STEP = 7;

    boolean wifiConnected;
    int connState;
    int battery;
    byte[] firmwareVersion;
    Context context;

    int[] voltages;
    /**
     * voltages is a ring of recent readings: voltageIndex is the next slot to write, voltageSum is
     * the sum of what the ring holds, and voltageSize counts every reading taken, growing past the
     * buffer size.
     */
    int voltage, voltageSum, voltageIndex, voltageSize;

    Queue<CtrlCommand> commandQueue;
    boolean running;
    final VerifyThread verifyThread;
    final HandshakeThread handshakeThread;
    DatagramSocket socket;
    boolean verified;
    InetAddress address;
    DeviceDriver driver;

    /**
     * Reads each datagram into one reused 1500-byte buffer; the first byte picks a control type
     * handled here, and anything not claimed goes whole to the current driver.
     */
    private class RxThread extends Thread {
        byte[] rxBuffer;
        DatagramPacket rxPacket;

        RxThread() {
            super();
            rxBuffer = new byte[1500];
            rxPacket = new DatagramPacket(rxBuffer, 0, rxBuffer.length);
        }

        @Override
        public void run() {
            boolean intercept;
            while (running) {
                try {
                    // A receive timeout surfaces here as an IOException, so the loop wakes
                    // regularly to recheck running; only a closed socket ends it.
                    socket.receive(rxPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (socket.isClosed())
                        break;
                    else
                        continue;
                }

                // Datagrams from other senders are dropped; if the address lookup failed and
                // address is null, every sender is accepted.
                if (address != null && !address.equals(rxPacket.getAddress()))
                    continue;

                int i = rxPacket.getOffset();
                int len = rxPacket.getLength();
                intercept = false;
                // Control packets are handled here; everything else goes to the driver
                switch (rxBuffer[i] & 0xff) {
                    case CtrlCommand.DATA_TYPE_ACK:
                        ++i;
                        // Handshake reply layout: byte 2 protocol, byte 3 frame rate, bytes 4-5
                        // width and 6-7 height little-endian, bytes 8-9 firmware version; for
                        // example bytes 0x80 0x02 give width 0x0280 = 640.
                        if (rxBuffer[i] == CtrlCommand.CMD_HANDSHAKE && len == CtrlCommand.HANDSHAKE_ACK_LENGTH) {
                            intercept = true;
                            connState = STATE_CONNECTED;
                            protocol = rxBuffer[2];
                            frameRate = rxBuffer[3];
                            width = (rxBuffer[4] & 0xff) | ((rxBuffer[5] & 0xff) << 8);
                            height = (rxBuffer[6] & 0xff) | ((rxBuffer[7] & 0xff) << 8);
                            firmwareVersion[0] = rxBuffer[8];
                            firmwareVersion[1] = rxBuffer[9];

                            if (protocol == PROTOCOL_UDP) {
                                // The existing driver is kept only if its class, width, height and
                                // frame rate all match the reply; otherwise a new one is built and
                                // wired back to this object before start.
                                if (driver == null ||
                                        !(driver instanceof UDPDeviceDriver) ||
                                        driver.width != width ||
                                        driver.height != height ||
                                        driver.frameRate != frameRate) {
                                    driver = new UDPDeviceDriver(context, width, height, frameRate, UDP_BITRATE);
                                    driver.setCallback(EarpickDevice.this);
                                }
                                driver.start();
                            } else if (protocol == PROTOCOL_RTSP) {
                                if (driver == null ||
                                        !(driver instanceof RTSPDeviceDriver) ||
                                        driver.width != width ||
                                        driver.height != height ||
                                        driver.frameRate != frameRate) {
                                    driver = new RTSPDeviceDriver(context, width, height, frameRate, RTSP_BITRATE);
                                    driver.setCallback(EarpickDevice.this);
                                }
                                driver.start();
                            } else {
                                // An unknown protocol is reported as a verify failure, and
                                // continue skips pausing the handshake, so the handshake thread
                                // keeps resending.
                                for (EarpickDeviceCallback cb : callbacks)
                                    cb.onDeviceVerifyFailed(EarpickDevice.this);
                                continue;
                            }

                            // Only sets the flag; the handshake loop sees it after its current
                            // one-second sleep and then waits.
                            handshakeThread.pause();

                            for (EarpickDeviceCallback cb : callbacks)
                                cb.onDeviceConnStateChange(EarpickDevice.this, connState);
                        } else if (rxBuffer[i] == CtrlCommand.CMD_VERIFY && len == CtrlCommand.VERIFY_ACK_LENGTH) {
                            intercept = true;
                            // The payload after the two header bytes must equal the cipher text
                            // kept for the latest verify command; any other length is rejected.
                            if (verifyThread.verify(rxBuffer, 2, rxPacket.getLength() - 2)) {
                                verifyThread.pause();
                                // Success hands over from verification to the handshake; failure
                                // stops verification with no retry until the next Wi-Fi connect.
                                handshakeThread.restart();
                            } else {
                                Log.d(TAG, "VERIFY FAILED");
                                verifyThread.pause();
                                for (EarpickDeviceCallback cb : callbacks)
                                    cb.onDeviceVerifyFailed(EarpickDevice.this);
                            }
                        }
                        break;

                    case CtrlCommand.DATA_TYPE_VOLTAGE:
                        intercept = true;
                        // Voltage is two little-endian bytes after the type, e.g. 0x68 0x10 gives
                        // 0x1068 = 4200; a short packet is still claimed, so it never reaches the
                        // driver.
                        if (len < 3)
                            break;
                        int v = (rxBuffer[i + 1] & 0xff) | ((rxBuffer[i + 2] & 0xff) << 8);
                        setVoltage(v);
                        for (EarpickDeviceCallback cb : callbacks)
                            cb.onDeviceBatteryUpdate(EarpickDevice.this);
                        break;

                    case CtrlCommand.DATA_TYPE_ACCELERATOR:
                        intercept = true;
                        if (len < 7)
                            break;
                        // Three signed 16-bit little-endian axes; the cast to short restores the
                        // sign, so bytes 0xFF 0xFF give -1.
                        accelerator[0] = (short) ((rxBuffer[i + 1] & 0xff) | ((rxBuffer[i + 2] & 0xff) << 8));
                        accelerator[1] = (short) ((rxBuffer[i + 3] & 0xff) | ((rxBuffer[i + 4] & 0xff) << 8));
                        accelerator[2] = (short) ((rxBuffer[i + 5] & 0xff) | ((rxBuffer[i + 6] & 0xff) << 8));
                        rollFilter.input(accelerator[0], accelerator[1], accelerator[2]);
                        // roll is read by onFrame and setRollOffset on other threads.
                        roll = rollFilter.get();
                        break;
                }

                // The driver gets the packet from offset 0 with its received length, leading type
                // byte included.
                if (!intercept && driver != null)
                    driver.receivePacket(rxBuffer, 0, rxPacket.getLength());
            }
        }
    }

    private class TxThread extends Thread {
        public TxThread() {
            super();
        }

        @Override
        public void run() {
            running = true;
            while (running) {
                // Waits on this thread's own monitor; commitCmd notifies under the same monitor
                // after queuing, so the queue is checked under it too.
                synchronized (this) {
                    if (commandQueue.isEmpty()) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                CtrlCommand cmd = commandQueue.poll();
                if (cmd == null)
                    continue;
                // Commands polled while Wi-Fi is down are discarded, not kept for later.
                if (!wifiConnected) {
                    Log.d(TAG, "not wifi");
                    continue;
                }

                byte[] bytes = cmd.getBytes();
                // The same socket sends and receives, so its local port is the one RxThread
                // listens on.
                DatagramPacket packet = new DatagramPacket(bytes, 0, bytes.length, address, TX_PORT);
                try {
                    socket.send(packet);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * While not paused, builds a fresh verify command about once a second, stores the native
     * encryption of its payload in cipherText and queues the command.
     */
    private class VerifyThread extends Thread {
        byte[] cipherText;
        boolean pause;
        CtrlCommand verifyCmd;

        public VerifyThread() {
            super();
            // Starts paused, so once started it waits until restart.
            pause = true;
            cipherText = new byte[CtrlCommand.CIPHER_TEXT_LENGTH];
        }

        @Override
        public void run() {
            while (running) {
                try {
                    if (!pause) {
                        verifyCmd = CtrlCommand.newVerifyCmd();
                        // cipherText is overwritten every round, so verify compares a reply only
                        // against the latest command's encryption.
                        nativeEncrypt(verifyCmd.getPayload(), cipherText, cipherText.length);
                        commitCmd(verifyCmd);
                        sleep(1000);
                    } else {
                        synchronized (this) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void pause() {
            pause = true;
        }

        /**
         * Notifying under the thread's own monitor wakes the wait in run; if the thread is
         * sleeping instead, it simply sends again after the sleep.
         */
        public void restart() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }

        /**
         * data must hold at least offset plus cipherText.length bytes; the first differing byte
         * fails the check.
         */
        public boolean verify(byte[] data, int offset, int length) {
            if (length != cipherText.length)
                return false;
            for (int i = 0; i != cipherText.length; ++i) {
                if (cipherText[i] != data[i + offset])
                    return false;
            }
            return true;
        }
    }

    /**
     * Same pause and restart scheme as VerifyThread, resending one handshake command built once
     * when run begins.
     */
    private class HandshakeThread extends Thread {
        boolean pause;
        CtrlCommand handshakeCmd;

        public HandshakeThread() {
            super();
            pause = true;
        }

        @Override
        public void run() {
            handshakeCmd = CtrlCommand.newHandshakeCmd();
            while (running) {
                try {
                    if (!pause) {
                        commitCmd(handshakeCmd);
                        sleep(1000);
                    } else {
                        synchronized (this) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void pause() {
            pause = true;
        }

        public void restart() {
            synchronized (this) {
                pause = false;
                notify();
            }
        }
    }

    ImageView display;
    /**
     * Held weakly so the device does not keep a finished activity alive; onFrame drops the display
     * once the referent is gone.
     */
    WeakReference<Context> displayContextRef;
    boolean imageMirror;
    Matrix mirrorMatrix;
    final RxThread rxThread;
    final TxThread txThread;
    float roll, rollOffset;
    RollFilter rollFilter;
    /**
     * Guards display and displayContextRef across setDisplay, onFrame and DisplayTask.
     */
    final Object displayLock = new Object();
    DisplayTask displayTask;
    short[] accelerator = new short[3];
    int frameRate;
    int width, height;
    byte protocol;

    /**
     * One shared instance: onFrame overwrites bitmap and roll before each post, so a task still
     * pending on the UI thread shows the newest values.
     */
    protected class DisplayTask implements Runnable {
        Bitmap bitmap;
        float roll;

        @Override
        public void run() {
            synchronized (displayLock) {
                if (display != null) {
                    // The rotation sign flips with mirroring: offset 10 and roll 5 give 15
                    // mirrored and -15 unmirrored.
                    display.setRotation(imageMirror ? (rollOffset + roll) : (-rollOffset - roll));
                    display.setImageBitmap(bitmap);
                }
            }
        }
    }

    List<EarpickDeviceCallback> callbacks;

    static {
        // Loaded when the class initializes, before any nativeEncrypt call.
        System.loadLibrary("PANEncrypt");
    }

    private native void nativeEncrypt(byte[] data, byte[] out, int length);

    /**
     * Opens the socket and starts all four threads at once; verify and handshake stay waiting
     * until notifyWiFiStateChange and a verify reply resume them.
     */
    public EarpickDevice(Context context) {
        super();
        this.context = context;
        firmwareVersion = new byte[2];
        connState = STATE_DISCONNECTED;
        voltages = new int[VOLTAGE_BUFFER_SIZE];
        voltageIndex = 0;
        voltageSize = 0;
        voltageSum = 0;
        voltage = 0;
        commandQueue = new LinkedBlockingQueue<>();
        // The receiving thread goes through the callbacks while the screens add and remove theirs.
        callbacks = new CopyOnWriteArrayList<>();
        running = true;
        verified = false;
        wifiConnected = false;

        try {
            try {
                socket = new DatagramSocket(RX_PORT);
            } catch (BindException e) {
                // The port is taken, e.g. by another instance: any free port is used instead.
                socket = new DatagramSocket();
            }
            // A three-second timeout keeps a blocked receive from hiding a cleared running flag
            // for long.
            socket.setSoTimeout(3000);
            // The system property "earpick.host" points the device at another address.
            address = InetAddress.getByName(System.getProperty("earpick.host", HOST));
        } catch (IOException e) {
            e.printStackTrace();
        }

        rxThread = new RxThread();
        rxThread.start();
        txThread = new TxThread();
        txThread.start();

        verifyThread = new VerifyThread();
        verifyThread.start();
        verifyThread.pause();

        handshakeThread = new HandshakeThread();
        handshakeThread.start();
        handshakeThread.pause();

        mirrorMatrix = new Matrix();
        // A horizontal flip, applied to frames in onFrame when imageMirror is set.
        mirrorMatrix.postScale(-1, 1);

        displayTask = new DisplayTask();
        rollFilter = new MotionRollFilter();
    }

    /**
     * battery is not reset, so it keeps its last value until the next voltage packet.
     */
    public void resetState() {
        rollFilter.reset();
        voltageIndex = 0;
        voltageSize = 0;
        voltageSum = 0;
        voltage = 0;
    }

    public void release() {
        // Clearing running lets each loop exit; the interrupts wake the threads that wait or sleep,
        // and closing the socket makes a blocked receive fail so RxThread breaks out.
        running = false;
        txThread.interrupt();
        verifyThread.interrupt();
        handshakeThread.interrupt();
        if (driver != null)
            driver.stop();
        socket.close();
        callbacks.clear();
        context = null;
    }

    /**
     * Duplicates are ignored, so each listener hears each event once.
     */
    public void addCallback(EarpickDeviceCallback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void removeCallback(EarpickDeviceCallback callback) {
        callbacks.remove(callback);
    }

    public byte[] getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * A null context detaches the view; a non-null one replaces any earlier weak reference and
     * view.
     */
    public void setDisplay(Context context, ImageView display) {
        synchronized (displayLock) {
            if (context != null) {
                if (displayContextRef != null) {
                    displayContextRef.clear();
                    displayContextRef = null;
                }
                displayContextRef = new WeakReference<>(context);
                this.display = display;
            } else {
                // On detach the reference is cleared but kept; onFrame then finds a null referent
                // and drops it.
                if (displayContextRef != null)
                    displayContextRef.clear();
                this.display = null;
            }
        }
    }

    // Moving average over the last VOLTAGE_BUFFER_SIZE samples, mapped to a percentage in steps of 10
    private void setVoltage(int v) {
        ++voltageSize;
        // Once the ring is full, the oldest reading at voltageIndex leaves the sum, so the average
        // covers exactly the last 20; before that it covers the readings so far.
        if (voltageSize > VOLTAGE_BUFFER_SIZE) {
            voltageSum -= voltages[voltageIndex];
            voltageSum += v;
            voltages[voltageIndex] = v;
            voltage = voltageSum / VOLTAGE_BUFFER_SIZE;
        } else {
            voltageSum += v;
            voltages[voltageIndex] = v;
            voltage = voltageSum / voltageSize;
        }
        voltageIndex = (voltageIndex + 1) % VOLTAGE_BUFFER_SIZE;

        if (voltage >= VOLTAGE_FULL)
            battery = 100;
        else if (voltage <= VOLTAGE_EMPTY)
            battery = 0;
        else
            battery = (voltage - VOLTAGE_EMPTY) / VOLTAGE_STEP / VOLTAGE_PRECISION * VOLTAGE_PRECISION;
    }

    public int getBattery() {
        return battery;
    }

    public boolean isWiFiConnected() {
        return wifiConnected;
    }

    public int getConnState() {
        return connState;
    }

    /**
     * driver is null until the first successful handshake, so these pass-through calls need a
     * device that has connected once.
     */
    public void startTransmission() {
        driver.startTransmission();
    }

    public void stopTransmission() {
        driver.stopTransmission();
    }

    public void setImageMirror(boolean imageMirror) {
        this.imageMirror = imageMirror;
    }

    public void takePhoto(String path) {
        driver.takePhoto(path);
    }

    public boolean isRecording() {
        return driver.isRecording();
    }

    public boolean startRecord() {
        return driver.startRecord();
    }

    public void stopRecord() {
        driver.stopRecord();
    }

    /**
     * Applies the new offset at once with the last roll, using the same formula as DisplayTask.
     */
    public void setRollOffset(float offset) {
        rollOffset = offset;
        if (display != null)
            display.setRotation(imageMirror ? (rollOffset + roll) : (-rollOffset - roll));
    }

    public void notifyWiFiStateChange(boolean state) {
        wifiConnected = state;

        // A new connection clears averaging and roll filter history and starts verification from
        // scratch. Connecting is set first, so a reply that connects at once is not overwritten.
        if (wifiConnected) {
            resetState();
            connState = STATE_CONNECTING;
            verifyThread.restart();

            for (EarpickDeviceCallback cb : callbacks)
                cb.onDeviceConnStateChange(this, connState);
        } else {
            // The driver stops but is kept, so the next handshake reuses it if its settings match.
            verifyThread.pause();
            handshakeThread.pause();
            if (driver != null)
                driver.stop();

            connState = STATE_DISCONNECTED;
            for (EarpickDeviceCallback cb : callbacks)
                cb.onDeviceConnStateChange(this, connState);
        }
    }

    /**
     * Called from the verify and handshake threads and, through onRequestSendCommand, from the
     * driver.
     */
    private void commitCmd(CtrlCommand cmd) {
        synchronized (txThread) {
            commandQueue.add(cmd);
            txThread.notify();
        }
    }

    @Override
    public void onRequestSendCommand(CtrlCommand command) {
        commitCmd(command);
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        // createBitmap with the flip matrix returns a mirrored copy; the frame from the driver is
        // left as it is.
        if (imageMirror)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mirrorMatrix, true);
        // Under displayLock, so a view that setDisplay installs meanwhile is neither missed nor
        // wiped.
        synchronized (displayLock) {
            if (displayContextRef != null) {
                Context context = displayContextRef.get();
                if (context != null) {
                    displayTask.bitmap = bitmap;
                    displayTask.roll = roll;
                    ((AppCompatActivity) context).runOnUiThread(displayTask);
                } else {
                    displayContextRef.clear();
                    displayContextRef = null;
                    display = null;
                }
            }
        }
    }

    @Override
    public void onRecordStateChange(int state) {
        for (EarpickDeviceCallback cb : callbacks)
            cb.onDeviceRecordStateChange(this, state);
    }

    @Override
    public void onTakePhotoResult(int result) {
        for (EarpickDeviceCallback cb : callbacks)
            cb.onDeviceTakePhotoResult(this, result);
    }

    /**
     * Events come on the thread that raises them: battery, verify and handshake results from
     * RxThread, connection changes also from notifyWiFiStateChange's caller, photo and record
     * results from the driver.
     */
    public interface EarpickDeviceCallback {
        void onDeviceBatteryUpdate(EarpickDevice device);

        void onDeviceConnStateChange(EarpickDevice device, int newState);

        void onDeviceVerifyFailed(EarpickDevice device);

        void onDeviceTakePhotoResult(EarpickDevice device, int result);

        void onDeviceRecordStateChange(EarpickDevice device, int state);
    }
}
