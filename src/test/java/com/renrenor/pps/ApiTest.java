/*
 * Tests the app's HTTP API on localhost:8080 against the two PPS devices that Phone.switchOn
 * installs: PAIRED is already paired, and NEEDS_VERIFICATION must confirm before it links. Each
 * test reaches the state it needs through the RunningApp helpers, in this order: launch, scan,
 * select, connect. RunningApp stops the app's singletons after each test, so every test starts
 * from a fresh launch.
 */
package com.renrenor.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.bluetooth.BluetoothAdapter;

import java.net.ConnectException;
import java.net.Socket;

import com.dravaren.DravarenApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class ApiTest extends RunningApp {
    /**
     * Its paired characteristic reads 0, so connect links at once.
     */
    static final String PAIRED = "C0:FF:EE:00:00:01";
    /**
     * Its paired characteristic reads 1; it confirms by a notification CONFIRM_MS (3000 ms) after
     * its first read.
     */
    static final String NEEDS_VERIFICATION = "C0:FF:EE:00:00:02";
    /**
     * Compared as an exact string, so the key order and spacing of the answer matter.
     */
    static final String CONNECTED = "{\"status\":\"connected\",\"unabtoDeviceId\":\"ble.pps.renrenor.com\"}";

    @Test
    public void scanListsThePpsDevicesAndEachIsFoundById() throws Exception {
        // scan waits until the list is as long as the installed device list, here 2.
        JSONArray list = scan();
        assertEquals(2, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals(PAIRED, first.getString("deviceId"));
        // The device advertises "#PPS Pump 1"; the API gives the name without the leading '#'.
        assertEquals("PPS Pump 1", first.getString("name"));
        assertEquals(-48, first.getInt("RSSI"));
        // The per-device answer is the same JSON object, character for character, as its entry in
        // the list.
        assertEquals(first.toString(), get("/api/dev/" + PAIRED).body);
        assertEquals("PPS Pump 2", new JSONObject(get("/api/dev/" + NEEDS_VERIFICATION).body).getString("name"));
        // An address that no scan found answers 500, not 404.
        assertEquals(500, get("/api/dev/C0:FF:EE:00:00:99").status);
    }

    @Test
    public void selectConnectsToTheDevice() throws Exception {
        // Selecting only records the choice; no link exists until /api/connect.
        assertEquals("{\"status\":\"selected\"}", select(PAIRED).body);
        post("/api/connect", null);
        // another device while this one is connected: the first link goes down after the second is asked for
        assertEquals("{\"status\":\"selected\"}", post("/api/connectselect", "{\"deviceId\":\"" + NEEDS_VERIFICATION + "\"}").body);
        // Connecting now reaches the second device, whose paired reads 1.
        assertEquals("{\"status\":\"verificationNeeded\"}", post("/api/connect", null).body);
    }

    @Test
    public void selectWithAnUnknownOrMissingDevice() throws Exception {
        scan();
        // A well-formed but unknown deviceId gets an empty object instead of an error.
        assertEquals("{}", post("/api/connectselect", "{\"deviceId\":\"C0:FF:EE:00:00:99\"}").body);
        // A JSON body without deviceId gives 500, while no body at all gives 400.
        assertEquals(500, post("/api/connectselect", "{}").status);
        assertEquals(400, post("/api/connectselect", null).status);
    }

    @Test
    public void connectPairsThePairedDevice() throws Exception {
        select(PAIRED);
        assertEquals(CONNECTED, post("/api/connect", null).body);
    }

    @Test
    public void connectWaitsForVerificationUntilTheDeviceConfirms() throws Exception {
        select(NEEDS_VERIFICATION);
        // This read of paired starts the device's 3000 ms confirmation.
        assertEquals("{\"status\":\"verificationNeeded\"}", post("/api/connect", null).body);
        // Polls for up to 10 s, which covers the 3 s confirmation with room to spare.
        assertEquals(CONNECTED, waitFor(10, () -> get("/api/connectstatus").body, CONNECTED::equals));
    }

    @Test
    public void connectBeforeAnySelectIsNotFound() throws Exception {
        launch();
        // Launched but nothing selected, so connect answers 404.
        assertEquals(404, post("/api/connect", null).status);
    }

    @Test
    public void statusAnswersGetAndPost() throws Exception {
        select(PAIRED);
        post("/api/connect", null);
        assertEquals(CONNECTED, get("/api/connectstatus").body);
        // The status endpoint gives the same answer to POST as to GET.
        assertEquals(CONNECTED, post("/api/connectstatus", null).body);
    }

    @Test
    public void disconnectEndsTheConnection() throws Exception {
        select(PAIRED);
        post("/api/connect", null);
        assertEquals("{\"status\":\"disconnected\"}", post("/api/disconnect", null).body);
        // Status agrees with the disconnect answer afterwards.
        assertEquals("{\"status\":\"disconnected\"}", get("/api/connectstatus").body);
    }

    @Test
    public void sessionKeyIsTheSignedInClientsToken() throws Exception {
        launch();
        // The client gets its token only in init, so the app must have signed in during launch.
        String token = ((DravarenApplication) RuntimeEnvironment.getApplication()).getDravarenClient().getSessionToken();
        assertEquals(token, new JSONObject(get("/api/getSessionKey").body).getString("sessionkey"));
        // from an address of this machine other than the one the web view uses, as from the network
        assertThrows("the server answers beyond localhost", ConnectException.class, () -> new Socket("127.0.0.2", 8080).close());
    }

    @Test
    public void blinkAnswersAsWritten() throws Exception {
        scan();
        Answer blink = post("/api/dev/" + PAIRED + "/blink", null);
        assertEquals(200, blink.status);
        // Blink answers 200 with an empty JSON object.
        assertEquals("{}", blink.body);
    }

    @Test
    public void unknownEndpointsAreNotFound() throws Exception {
        launch();
        assertEquals(404, get("/api/nothing").status);
        assertEquals(404, post("/api/nothing", null).status);
    }

    @Test
    public void everyRequestAnswers500WhileBluetoothIsOff() throws Exception {
        // Runs after RunningApp's switchOn has turned the adapter on, and before launch.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        Answer list = get("/api/list");
        assertEquals(500, list.status);
        // The error body is plain text, not JSON.
        assertEquals("BLE not enabled", list.body);
        assertEquals(500, post("/api/connect", null).status);
        // Static pages are refused too, not only /api paths.
        assertEquals(500, get("/btcontrol.html").status);
    }
}
