/*
 * Runs the whole path end to end. The test pairs with the paired device through the API, then a
 * Modbus TCP client on the gateway port works on that device's holding registers. Requests and
 * answers travel over the device's fifo characteristic. The gateway stops accepting clients after
 * disconnect. When a client session closes, the app offers the session log through a "Send to"
 * chooser.
 */
package com.renrenor.pps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Objects;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TunnelTest extends RunningApp {
    /**
     * Builds the MBAP frame: transaction id, protocol 0, a length that counts the unit byte, and
     * unit 1. For example, a 5-byte PDU gives a 12-byte frame with length 6.
     */
    private static byte[] modbus(Socket client, int transaction, byte... pdu) throws IOException {
        ByteBuffer request = ByteBuffer.allocate(7 + pdu.length);
        request.putShort((short) transaction).putShort((short) 0).putShort((short) (pdu.length + 1)).put((byte) 1).put(pdu);
        client.getOutputStream().write(request.array());
        DataInputStream in = new DataInputStream(client.getInputStream());
        assertEquals(transaction, in.readShort());
        assertEquals(0, in.readShort());
        // The length field counts the unit byte, so the PDU is one byte shorter.
        byte[] answer = new byte[in.readShort() - 1];
        assertEquals(1, in.readByte());
        in.readFully(answer);
        return answer;
    }

    private static Socket pairAndOpenClient() throws Exception {
        select(ApiTest.PAIRED);
        // The client is opened only after connect answers connected.
        assertEquals(ApiTest.CONNECTED, post("/api/connect", null).body);
        return new Socket("127.0.0.1", ModbusGwTest.gatewayPort());
    }

    @Test
    public void modbusClientReachesTheDeviceRegistersUntilDisconnect() throws Exception {
        try (Socket client = pairAndOpenClient()) {
            // Write single register (0x06), address 1, value 0x1234; the answer echoes the
            // request's PDU.
            assertArrayEquals(new byte[] {6, 0, 1, 0x12, 0x34}, modbus(client, 1, (byte) 6, (byte) 0, (byte) 1, (byte) 0x12, (byte) 0x34));
            // Reads 4 registers from address 0: a byte count of 8, with register 1 holding 0x1234
            // from the write above.
            assertArrayEquals(new byte[] {3, 8, 0, 0, 0x12, 0x34, 0, 0, 0, 0}, modbus(client, 2, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 4));
            // 0x2b is not served: the function with its high bit set (0xab) and exception code 1,
            // illegal function.
            assertArrayEquals(new byte[] {(byte) 0xab, 1}, modbus(client, 3, (byte) 0x2b, (byte) 0x0e, (byte) 1, (byte) 0));
        }
        post("/api/disconnect", null);
        // After disconnect, nothing listens on the gateway port.
        assertThrows("the gateway still accepts after disconnect", ConnectException.class,
                () -> new Socket("127.0.0.1", ModbusGwTest.gatewayPort()).close());
    }

    @Test
    public void closedSessionIsOfferedThroughTheSendToChooser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Socket client = pairAndOpenClient()) {
            // Transaction 1 reading one register, which is the frame the session log must begin
            // with.
            modbus(client, 1, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
            // Clears the intents from launch, so the next started one comes from the session
            // close.
            shadowOf(app).clearNextStartedActivities();
        }
        // The chooser comes from another thread after the close, so it is polled for.
        Intent chooser = waitFor(5, () -> shadowOf(app).getNextStartedActivity(), Objects::nonNull);
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send to", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals("com.renrenor.pps", uris.get(0).getAuthority());
        // The URI's last segment names the file in the app's files dir.
        String session = Files.readString(new File(app.getFilesDir(), uris.get(0).getLastPathSegment()).toPath());
        assertTrue(session.startsWith("client->device 00 01 00 00 00 06 01 03 00 00 00 01\n"));
    }
}
