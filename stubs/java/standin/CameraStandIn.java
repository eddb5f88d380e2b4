package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Wi-Fi ear-pick camera (a device, not rebuilt here): a small UDP program on
 * 127.0.0.1, port 20001, that answers the app as the camera does. Verify ({@code fe} + 8 bytes)
 * gets {@code 02 fe} + the stand-in cipher of stubs/native/PANEncrypt.c; handshake ({@code ff})
 * gets the 12-byte {@code 02 ff} reply with its settings; between camera enable ({@code 01 01})
 * and disable ({@code 01 00}) it sends its JPEG files as {@code 01} packets of at most 1500 bytes
 * (4-byte packet id and 2-byte image size, big-endian). It sends {@code 05} voltage and {@code 06}
 * accelerometer packets (little-endian) from the values given to it. Every reply goes to the last
 * sender.
 *
 * Run alone: java standin.CameraStandIn [--protocol N] [--fps N] [--size WxH] [--firmware A.B]
 * [--voltage MV] [--accelerometer X,Y,Z] [--wrong-cipher] JPEG-FILE...
 */
public class CameraStandIn implements Closeable {
    public static final int PORT = 20001;
    private static final int MAX_PACKET = 1500, HEADER = 7;
    private static final int[] KEY = {0x5a, 0x13, 0xc7, 0x2e, 0x91, 0x6b, 0xf4, 0x08};

    private final DatagramSocket socket;
    private final Thread receiver, sender;
    private final List<byte[]> jpegs = new CopyOnWriteArrayList<>();
    private volatile SocketAddress phone;
    private volatile boolean cameraOn, running = true;
    private int packetId = 1;
    private byte protocol = 1, frameRate = 15, firmwareMajor = 1, firmwareMinor = 0;
    private int width = 640, height = 480;
    private boolean wrongCipher;
    private int voltage;
    private short[] accelerometer;

    public CameraStandIn() throws IOException {
        socket = new DatagramSocket(PORT, InetAddress.getByName("127.0.0.1"));
        receiver = new Thread(this::receive, "camera-rx");
        receiver.setDaemon(true);
        receiver.start();
        sender = new Thread(this::send, "camera-tx");
        sender.setDaemon(true);
        sender.start();
    }

    /** The settings the handshake reply carries. */
    public CameraStandIn settings(int protocol, int frameRate, int width, int height, int firmwareMajor, int firmwareMinor) {
        this.protocol = (byte) protocol;
        this.frameRate = (byte) frameRate;
        this.width = width;
        this.height = height;
        this.firmwareMajor = (byte) firmwareMajor;
        this.firmwareMinor = (byte) firmwareMinor;
        return this;
    }

    /** Answers verify with a wrong cipher, as a camera that fails the check. */
    public CameraStandIn wrongCipher(boolean wrong) {
        wrongCipher = wrong;
        return this;
    }

    public CameraStandIn addJpeg(byte[] jpeg) {
        jpegs.add(jpeg);
        return this;
    }

    /** Voltage (mV) and accelerometer values sent once a second from now on; 0 or null: none. */
    public CameraStandIn report(int voltage, short[] accelerometer) {
        this.voltage = voltage;
        this.accelerometer = accelerometer;
        return this;
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public void sendVoltage(int millivolts) throws IOException {
        send(new byte[]{5, (byte) millivolts, (byte) (millivolts >> 8)});
    }

    public void sendAccelerometer(short x, short y, short z) throws IOException {
        send(new byte[]{6, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) z, (byte) (z >> 8)});
    }

    static byte[] cipher(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            int x = ((data[offset + i] & 0xff) ^ KEY[i % 8]) & 0xff;
            x = ((x << 3) | (x >> 5)) & 0xff;
            out[i] = (byte) (x + (data[offset + (i + 1) % length] & 0xff));
        }
        return out;
    }

    private void receive() {
        byte[] buffer = new byte[MAX_PACKET];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                phone = packet.getSocketAddress();
                int len = packet.getLength();
                if (buffer[0] == (byte) 0xfe && len == 9) {
                    byte[] reply = new byte[10];
                    reply[0] = 2;
                    reply[1] = (byte) 0xfe;
                    System.arraycopy(cipher(buffer, 1, 8), 0, reply, 2, 8);
                    if (wrongCipher) reply[2] ^= 0x55;
                    send(reply);
                } else if (buffer[0] == (byte) 0xff && len == 1) {
                    send(new byte[]{2, (byte) 0xff, protocol, frameRate, (byte) width, (byte) (width >> 8),
                            (byte) height, (byte) (height >> 8), firmwareMajor, firmwareMinor, 0, 0});
                } else if (buffer[0] == 1 && len == 2) {
                    cameraOn = buffer[1] == 1;
                }
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void send() {
        int next = 0;
        // one report a second; the ticks are counted, as the clock may be a test's
        for (int tick = 0; running; tick++) {
            try {
                if (phone != null && tick % Math.max(1, frameRate) == 0) {
                    if (voltage > 0) sendVoltage(voltage);
                    if (accelerometer != null) sendAccelerometer(accelerometer[0], accelerometer[1], accelerometer[2]);
                }
                if (cameraOn && !jpegs.isEmpty()) sendJpeg(jpegs.get(next++ % jpegs.size()));
                Thread.sleep(1000 / Math.max(1, frameRate));
            } catch (IOException | InterruptedException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void sendJpeg(byte[] jpeg) throws IOException {
        for (int from = 0; from < jpeg.length; from += MAX_PACKET - HEADER) {
            int len = Math.min(MAX_PACKET - HEADER, jpeg.length - from);
            byte[] packet = new byte[HEADER + len];
            packet[0] = 1;
            for (int i = 0; i < 4; i++) packet[1 + i] = (byte) (packetId >> (24 - 8 * i));
            packet[5] = (byte) (jpeg.length >> 8);
            packet[6] = (byte) jpeg.length;
            System.arraycopy(jpeg, from, packet, HEADER, len);
            packetId++;
            send(packet);
        }
    }

    private void send(byte[] data) throws IOException {
        SocketAddress to = phone;
        if (to != null) socket.send(new DatagramPacket(data, data.length, to));
    }

    /** Returns once the port is free again (a socket closes only when its last call returns). */
    @Override
    public void close() {
        running = false;
        socket.close();
        try {
            receiver.join(2000);
            sender.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        CameraStandIn camera = new CameraStandIn();
        int protocol = 1, fps = 15, w = 640, h = 480, major = 1, minor = 0, mv = 0;
        short[] acc = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--protocol": protocol = Integer.parseInt(args[++i]); break;
                case "--fps": fps = Integer.parseInt(args[++i]); break;
                case "--size": String[] s = args[++i].split("x"); w = Integer.parseInt(s[0]); h = Integer.parseInt(s[1]); break;
                case "--firmware": String[] f = args[++i].split("\\."); major = Integer.parseInt(f[0]); minor = Integer.parseInt(f[1]); break;
                case "--voltage": mv = Integer.parseInt(args[++i]); break;
                case "--accelerometer":
                    String[] a = args[++i].split(",");
                    acc = new short[]{Short.parseShort(a[0]), Short.parseShort(a[1]), Short.parseShort(a[2])};
                    break;
                case "--wrong-cipher": camera.wrongCipher(true); break;
                default: camera.addJpeg(Files.readAllBytes(Paths.get(args[i])));
            }
        }
        camera.settings(protocol, fps, w, h, major, minor).report(mv, acc);
        System.out.println("Camera stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
