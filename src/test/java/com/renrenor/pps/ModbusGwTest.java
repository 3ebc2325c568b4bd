/*
 * Tests modbusGw on its own. start connects out to a device endpoint and listens for a Modbus
 * client on gatewayPort(). The gateway relays bytes in both directions between the two. When the
 * client closes, it writes a session log into the given directory and hands that file's name to
 * the callback. start answers 0 on success and a negative value when nothing listens at the device
 * endpoint.
 */
package com.renrenor.pps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModbusGwTest {
    /** The gateway's remote port: the PPS_GATEWAY_PORT setting, 5020 unless set. */
    static int gatewayPort() {
        // Read on every call; a non-numeric value throws NumberFormatException.
        String setting = System.getenv("PPS_GATEWAY_PORT");
        return setting == null ? 5020 : Integer.parseInt(setting);
    }

    @Test
    public void relaysBothWaysAndHandsOnTheSessionFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        BlockingQueue<String> names = new LinkedBlockingQueue<>();
        modbusGw gw = new modbusGw();
        // The callback runs on the gateway's thread; the queue lets the test wait for it.
        gw.setCb(names::add);
        // Port 0 picks a free loopback port, and this socket plays the device side.
        try (ServerSocket app = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // start connects to that port, which is why app.accept() below returns.
            assertEquals(0, gw.start("product", "device", "127.0.0.1", app.getLocalPort(), dir.toString()));
            try (Socket appSide = app.accept(); Socket client = new Socket("127.0.0.1", gatewayPort())) {
                client.getOutputStream().write(new byte[] {1, 2, 3});
                assertArrayEquals(new byte[] {1, 2, 3}, appSide.getInputStream().readNBytes(3));
                appSide.getOutputStream().write(new byte[] {4, 5});
                assertArrayEquals(new byte[] {4, 5}, client.getInputStream().readNBytes(2));
                // Closing the client ends the session, which makes the gateway write the log.
                client.close();
                // Waits up to 5 s; a timeout leaves null and the test fails.
                String name = names.poll(5, TimeUnit.SECONDS);
                // One line per relayed chunk: its direction, then its bytes in hex.
                assertEquals("client->device 01 02 03\ndevice->client 04 05\n", Files.readString(new File(dir, name).toPath()));
            }
        } finally {
            new modbusGw().stop();
        }
    }

    @Test
    public void startFailsWhereNothingListens() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            // Closing the socket frees the port, so nothing listens on it.
            port = closed.getLocalPort();
        }
        assertTrue(new modbusGw().start("product", "device", "127.0.0.1", port, "/tmp") < 0);
    }
}
