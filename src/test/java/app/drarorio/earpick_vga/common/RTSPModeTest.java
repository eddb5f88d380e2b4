/*
 * Tests that a handshake announcing protocol 2 makes the app use RTSPDeviceDriver, which connects
 * to the address in the earpick.rtsp system property. The test listens at that address and checks
 * that the connection closes when Wi-Fi is lost.
 */
package app.drarorio.earpick_vga.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import org.junit.Test;

import app.drarorio.earpick_vga.CameraCase;
import standin.Phone;

public class RTSPModeTest extends CameraCase {

    @Test
    public void protocolTwoStreamsOverRtspFromTheSetAddressUntilWifiDrops() throws Exception {
        URI stream = URI.create(System.getProperty("earpick.rtsp"));
        try (ServerSocket server = new ServerSocket(stream.getPort(), 1, InetAddress.getByName(stream.getHost()))) {
            // The five second timeouts turn a missing connect or close into a failure instead of a
            // hang.
            server.setSoTimeout(5000);
            camera.settings(EarpickDevice.PROTOCOL_RTSP, 15, 64, 48, 1, 2);
            connect();
            assertTrue(device.driver instanceof RTSPDeviceDriver);

            try (Socket player = server.accept()) {
                Phone.wifiLost(app);
                InputStream in = player.getInputStream();
                player.setSoTimeout(5000);
                // read returns -1 only at end of stream, which the app closing its side produces.
                assertEquals(-1, in.read());
            }
        }
    }
}
