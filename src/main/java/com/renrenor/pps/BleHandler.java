/*
 * Runs an HTTP API on localhost that lets a local web page scan for BLE devices advertising one
 * service UUID, connect to one, and follow its pairing, and also serves files from the app's files
 * directory under "static". Scan results collect in mLeDeviceList through the scan callback;
 * /api/connectselect calls connect(Device) and polls mConnectionState, which the GATT callback
 * moves through pairing, verification or timeout states. Once the device's 'paired' characteristic
 * reads 0, a loopback TCP server and a modbusGw are started, and bytes flow between the TCP client
 * and the BLE 'fifo' characteristic in both directions. One instance is kept through create(), and
 * its fields are shared between HTTP request threads, BLE callbacks and the TCP background task,
 * with locking only around the device list.
 */
package com.renrenor.pps;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dravaren.api.DravarenClient;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole BLE link, HTTP front end and gateway state; create() is the entry point that
 * hands out the single shared instance.
 */
public class BleHandler extends IntentService {
    // member variables
    private DravarenClient api;               // Used to get the session token
    private Handler mHandler;              // Schedules the end of a BLE scan
    private Context ctx;                   // Needed for creating files
    private BluetoothAdapter mBluetoothAdapter; // Initialized by constructor
    private BluetoothGatt mBluetoothGatt;      // Initialized by connect and BluetoothCallback
    private BluetoothGattCharacteristic sel;   // Initialized by BluetoothCallback.onServicesDiscovered
    private BluetoothGattCharacteristic fifo;  // Initialized by BluetoothCallback.onServicesDiscovered
    private BluetoothGattCharacteristic paired;// Initialized by BluetoothCallback.onServicesDiscovered
    private MyHTTPD server;                    // Used to serve the website
    private ArrayList<Device> mLeDeviceList;   // List of connectable devices
    /**
     * Written by the GATT callback and by connect()/disconnect(), and polled by the HTTP threads
     * in connect(JSONObject) and getConnectStatus(); it only takes the STATE_ values below.
     */
    private int mConnectionState = STATE_DISCONNECTED; // Current connection state
    private boolean btError = false;           // Bluetooth may not be available
    private String btErrorMsg = "";            // ^ this string will hold the reason
    /**
     * Set by POST /api/connect and cleared by disconnect, by a final GATT disconnect, or when the
     * single retry is used.
     */
    private boolean connectCalled = false;     // Allows one reconnect attempt after status 133

    private static final int PORT = 8080;                   // HTTP server port
    // BLE
    private static final long SCAN_PERIOD = 10000;          // BLE scan timeout in milliseconds
    // ble states
    private static final int STATE_DISCONNECTED = 0;
    /**
     * A link normally moves CONNECTING, then PAIRING once GATT reports connected, then CONNECTED,
     * VERIFY or 2FA_TIMEOUT depending on the byte read from the 'paired' characteristic.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_VERIFY = 3;
    private static final int STATE_2FA_TIMEOUT = 4;
    private static final int STATE_PAIRING = 5;
    // generic UUIDs
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Passed to startLeScan, so only devices advertising this service UUID reach the scan
     * callback.
     */
    private UUID scanFilterUuid = UUID.fromString("B7703A55-0000-1000-8000-00805F9B34FB"); // scan filter
    // pps specific UUIDs
    private UUID service = new UUID(7886264553715943537L, -6602624354588018091L);
    private UUID selected_char = new UUID(7886264553715943537L, -6602624354588018090L);
    private UUID paired_char = new UUID(7886264553715943537L, -6602624354588018089L);
    private UUID fifo_char = new UUID(7886264553715943537L, -6602624354588018088L);
    /**
     * Null means service discovery has not finished on the current link; onConnectionStateChange
     * skips discovery when it is set, which is why connect(Device), disconnect() and the
     * disconnect callback all reset it.
     */
    private BluetoothGattService ppsService = null;            // PPS service
    // modbus GW
    private TcpServer tcpServer;                      // local TCP server for the modbus gateway
    private boolean gwStarted = false;                // whether the modbus gateway is running
    private modbusGw gw;                              // modbus gateway
    /**
     * Given to the gateway at start and reported to the page as unabtoDeviceId when the state is
     * CONNECTED.
     */
    private static String devId = "ble.pps.renrenor.com";
    /**
     * Written by the TcpServer constructor from the port the OS picked, then read by
     * startModbusTunnel, so the server must be built before the gateway starts.
     */
    private int gatewayPort = 0;                      // local port of the gateway TCP server
    // singleton
    private static boolean created = false;
    private static BleHandler self;
    // pairing
    private boolean pairing = true;
    private Handler handler = new Handler();



    /**
     * Starts the HTTP server before any Bluetooth check so the page always gets an answer; on a
     * BLE problem it records btError and its message and returns early, leaving mLeDeviceList
     * null, which is safe to reach only because serve() rejects requests on btError first.
     */
    public BleHandler(Context ctx, DravarenClient API, Activity a)
    {
        super("DravarenBleHandler");
        this.ctx = ctx;
        this.api = API;
        mHandler = new Handler();
        mConnectionState = STATE_DISCONNECTED;
        ppsService = null;
        connectCalled = false;
        try{
            server = new MyHTTPD();
            // NanoHTTPD's start argument is the socket read timeout in milliseconds, here 21 s; a
            // bind failure only prints the trace and leaves the server unstarted.
            server.start(21000);
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
        if (!this.ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            btError = true;
            btErrorMsg = "BLE is not supported";
            return;
        }
        // location perm
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("BLEhandler", "ACCESS_FINE_LOCATION not granted");
            ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        // BLE
        final BluetoothManager bluetoothManager = (BluetoothManager) this.ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            btError = true;
            btErrorMsg = "BLE is not supported";
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            btError = true;
            btErrorMsg = "BLE not enabled";
            return;
        }
        // Only reached when BLE is present and enabled, so the list exists exactly when btError is
        // false.
        mLeDeviceList = new ArrayList<Device>();
    }



    /**
     * Used when create() reuses the instance, so a freshly opened page does not inherit a live
     * link; the final cleanup and gatt close happen later in onConnectionStateChange.
     */
    public void tryDisconnect() {
        if (mBluetoothGatt != null && mConnectionState != STATE_DISCONNECTED) {
            mBluetoothGatt.disconnect();
            stopModbusTunnel();
        }
    }



    /**
     * The first call builds the instance with the given context, API client and activity; every
     * later call keeps those first values and only drops any current link.
     */
    public static BleHandler create(Context ctx, DravarenClient API, Activity a) {
        if (BleHandler.created) {
            BleHandler.self.tryDisconnect();
            return BleHandler.self;
        }
        else {
            BleHandler.self = new BleHandler(ctx, API, a);
            BleHandler.created = true;
            return self;
        }
    }



    /**
     * Repeats the constructor's Bluetooth checks against the service's own context and, when they
     * pass, begins a fresh scan.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("BLEhandler","onHandleIntent called !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!1111111111111111");
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            btError = true;
            btErrorMsg = "BLE is not supported";
            return;
        }

        // BLE
        final BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            btError = true;
            btErrorMsg = "BLE is not supported";
            return;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            btError = true;
            btErrorMsg = "BLE not enabled";
            return;
        }
        mLeDeviceList = new ArrayList<Device>();
        scanLeDevice(true);
    }

    /**
     * The service cannot be bound, so null is returned to every bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




    /**
     * Synchronized on this, the same lock the scan callback takes when adding devices; matching
     * uses Device.equals(String), i.e. the MAC address, and null leads /api/dev to answer 500.
     */
    protected synchronized JSONObject getDevice(String devid) {
        for (Device d : mLeDeviceList) {
            if (d.equals(devid)) {
                return deviceToJson(d);
            }
        }
        Log.i("BLEhandler", "Requested device not found!");
        return null;
    }

    /**
     * Looks up deviceId in the last scan results, starts the connection and waits on the calling
     * HTTP thread for the state to leave CONNECTING, up to ten one-second polls. It answers
     * "selected" when the state moved on (normally to PAIRING), "error" on timeout, interruption,
     * a failed start or a drop to DISCONNECTED, an empty object when no scanned device has that
     * id, and null when deviceId is missing.
     */
    protected JSONObject connect(JSONObject json) {
        JSONObject j = new JSONObject();
        String incId;
        try {
            incId = (String) json.get("deviceId");
            Log.d("BLEhandler", "incId: " + incId);
            for (Device d : mLeDeviceList) {
                if (incId.equals(d.getId())) {
                    if (connect(d) == true) {
                        int i = 0;
                        try {
                            // For example, if GATT reports connected after 3.5 s, the fourth
                            // one-second sleep ends with i = 4 and the loop exits; if it never
                            // does, the check at i = 10 gives up after about 10 s.
                            while (mConnectionState == STATE_CONNECTING) {
                                if (i == 10) {
                                    Log.e("BLEhandler", "Connecting Timeout ");
                                    j.put("status", "error");
                                    return j;
                                }
                                Thread.sleep(1000);
                                i++;
                            }
                        } catch (Exception e) {
                            Log.e("BLEhandler", "sleep exception: " + e.getMessage());
                            j.put("status", "error");
                            return j;
                        }
                        // A failed connect that was not retried after status 133 lands here
                        // because the callback resets the state.
                        if (mConnectionState == STATE_DISCONNECTED) {
                            Log.e("BLEhandler", "Failed to connect to BLE device");
                            j.put("status", "error");
                            return j;
                        }
                        j.put("status", "selected");
                        return j;
                    } else {
                        Log.e("BLEhandler", "Connect failed");
                        j.put("status", "error");
                        return j;
                    }
                }
            }
        } catch (JSONException jex) {
            Log.i("BLEhandler", "was bad at putting json");
            j = null;
        }
        return j;
    }

    /**
     * Backs POST /api/dev/<id>/blink and returns an empty JSON object for any id.
     */
    protected JSONObject blink(String id) {
        JSONObject json = new JSONObject();
        return json;
    }

    /**
     * Resets the state fields at once instead of waiting for the GATT callback, so a following
     * connectstatus reports "disconnected" immediately; the repeated stopModbusTunnel call does
     * nothing the second time because gwStarted is already false.
     */
    protected JSONObject disconnect() {
        JSONObject json = new JSONObject();
        mConnectionState = STATE_DISCONNECTED;
        ppsService = null;
        connectCalled = false;
        if(gwStarted) {
            this.stopModbusTunnel();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
        this.stopModbusTunnel();
        try {
            json.put("status", "disconnected");
        } catch (JSONException jex) {
            Log.i("BLEhandler", "was bad at putting json");
            return null;
        }
        return json;
    }

    /**
     * Blocks while the link is CONNECTING or PAIRING, polling every 503 ms up to 20 times (about
     * 10 s) before answering "bluetoothFailure", then maps the settled state to a status string.
     * Null means an unknown state, an interrupted sleep or a JSON error.
     */
    protected JSONObject getConnectStatus() {
        JSONObject json = new JSONObject();
        int i = 0;
        try {
            while ((mConnectionState == STATE_CONNECTING) || (mConnectionState == STATE_PAIRING)) {
                if (i == 20) {
                    Log.e("BLEhandler", "Connecting Timeout ");
                    json.put("status", "bluetoothFailure");
                    return json;
                }
                Thread.sleep(503);
                i++;
            }
            if (mConnectionState == STATE_CONNECTED) {
                json.put("status", "connected");
                // The page needs this id to address the gateway, so it is sent only once pairing
                // succeeded.
                json.put("unabtoDeviceId", devId);
            }
            else if (mConnectionState == STATE_DISCONNECTED) {
                json.put("status", "disconnected");
            }
            else if (mConnectionState == STATE_VERIFY) {
                json.put("status", "verificationNeeded");
            }
            else if (mConnectionState == STATE_2FA_TIMEOUT) {
                json.put("status", "twofatimeout");
            }
            else {
                Log.e("BLEhandler", "mConnectionStatus had invalid status!");
                return null;
            }
        } catch (Exception e) { // covers jsonexception and sleep exception
            Log.i("BLEhandler", "was bad at putting json or sleeping");
            return null;
        }
        return json;
    }

    /**
     * Turns one scan result into the JSON shape the page expects; tag and serialNo come from the
     * Device field initializers, not from the device itself.
     */
    protected JSONObject deviceToJson(Device d) {
        JSONObject j = new JSONObject();
        try {
            j.put("deviceId", d.getId());
            j.put("name", d.getName());
            j.put("type", d.getType());
            j.put("tag", d.getTag());
            j.put("address", d.getAddress());
            j.put("serialNo", d.getSerial());
            j.put("RSSI", d.getRssi());
        } catch (JSONException jex) {
            Log.i("BLEhandler", "was bad at putting json");
            return null;
        }
        return j;
    }

    /**
     * Synchronized so the list is not appended to by the scan callback while it is iterated; a
     * single device that fails to serialize drops the whole answer, which /api/list turns into a
     * 500.
     */
    protected synchronized JSONArray getJsonDevList() {
        JSONArray jarr = new JSONArray();
        for (Device d : mLeDeviceList) {
            Log.i("BLEhandler", "New device from arraylist: " + d.getName());
            JSONObject j = deviceToJson(d);
            if (j == null) {
                return null;
            }
            jarr.put(j);
        }
        return jarr;
    }

    /**
     * Needs the fifo characteristic from service discovery and a live gatt, otherwise the bytes
     * are dropped with a log. Each call is one write without response; when Android refuses it,
     * for example while another GATT operation is still outstanding, the data is lost and only
     * logged.
     */
    private void writeToBle(byte[] bytes, int nbytes) {
        if ((this.fifo == null) || (mBluetoothGatt == null)) {
            Log.e("BLEhandler", "Tried to write to undefined BLE");
            return;
        }

        if(!this.fifo.setValue(bytes)) {
            Log.e("BLEhandler", "Could not set value");
        }
        this.fifo.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!mBluetoothGatt.writeCharacteristic(this.fifo)) {
            Log.e("BLEhandler", "Could not write Characteristic");
        }
    }




    /**
     * Binds to localhost on PORT, so only clients on the device itself can reach the API and the
     * static files.
     */
    private class MyHTTPD extends NanoHTTPD {
        public MyHTTPD() throws IOException {
            super("localhost", PORT);
        }

        /**
         * Routes /api/<action> by HTTP method and the path segments, and maps every other path to
         * a file under filesDir/static. Splitting "/api/list" on "/" gives ["", "api", "list"], so
         * uriParams[1] is the first path segment and uriParams[2] the action.
         */
        public Response serve(IHTTPSession session) {
            Map<String, List<String>> parms = session.getParameters();
            Method method = session.getMethod();
            Map<String, String> headers = session.getHeaders();
            String uri = session.getUri();
            Log.d("BLEhandler", method + " '" + uri + "' ");

            String[] uriParams = uri.split("/");
            Map<String, String> posted = new HashMap<String, String>();
            try {
                // The body must be parsed before reading the query string, since connectselect
                // takes its JSON from inputStr.
                session.parseBody(posted);
            } catch (IOException ioe) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            } catch (ResponseException re) {
                return newFixedLengthResponse(re.getStatus(), NanoHTTPD.MIME_PLAINTEXT, re.getMessage());
            }
            String inputStr = session.getQueryParameterString();
            Log.i("BLEhandler", "input stream gave: " + inputStr);
            // Checked after parsing and before routing, so with BLE unusable every request, static
            // files included, gets a 500 carrying btErrorMsg.
            if (btError == true) {
                Log.e("BLEhandler", "btError, returning error:" + btErrorMsg);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, btErrorMsg);
            }
            if (uriParams[1].equals("api")) {
                if (method.equals(Method.GET)) {
                    // Drops any link, clears the results and starts a 10 s scan, answering at
                    // once; the page is expected to poll /api/list for devices as they appear.
                    if (uriParams[2].equals("startscan")) {
                        mLeDeviceList = new ArrayList<Device>();
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.disconnect();
                            stopModbusTunnel();
                        }
                        scanLeDevice(true);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("status", "scanning");
                        } catch (Exception e) {
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Json put error");
                        }
                        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                    } else if (uriParams[2].equals("list")) {
                        JSONArray jsonarr = getJsonDevList();
                        if (jsonarr == null) {
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "json error");
                        }
                        return newFixedLengthResponse(Response.Status.OK, "application/json", jsonarr.toString());
                    } else if (uriParams[2].equals("connectstatus")) {
                        // May block this request for up to about 10 s while a connection or
                        // pairing is in progress.
                        JSONObject json = getConnectStatus();
                        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                    } else if (uriParams[2].equals("dev")) {
                        System.out.print("Get /dev/");
                        String id = uriParams[3];
                        JSONObject json = getDevice(id);
                        if (json == null) {
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "GetDevice error");
                        }
                        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                    } else if (uriParams[2].equals("getSessionKey")) {
                        JSONObject json = new JSONObject();
                        try {
                            // Any failure fetching the token or building the JSON is reported as
                            // the same 500.
                            String sessionToken = api.getSessionToken();
                            json.put("sessionkey", sessionToken);
                            return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                        } catch (Exception e) {
                            Log.i("BLEhandler", "Failed to create JSON object: " + e.getMessage());
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "getSessionKey JSON error");
                        }
                    } else {
                        Log.e("BLEhandler", "Unknown GET endpoint");
                        Log.i("BLEhandler", uri);
                        Log.i("BLEhandler", parms.toString());
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown get endpoint: " + uri);
                    }
                } else if (method.equals(Method.POST)) {
                    // Expects a JSON body like {"deviceId": "<MAC>"}; malformed JSON or a
                    // non-string id ends in the catch and a 400.
                    if (uriParams[2].equals("connectselect")) {
                        try {
                            JSONObject json = new JSONObject(inputStr);
                            JSONObject j = connect(json);
                            if (j == null) {
                                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Connect error");
                            }
                            return newFixedLengthResponse(Response.Status.OK, "application/json", j.toString());
                        } catch (Exception e) {
                            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "POST ERROR");
                        }

                    } else if (uriParams[2].equals("connectstatus")) {
                        JSONObject json = BleHandler.this.getConnectStatus();
                        if (json == null) {
                            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "getConnectStatus error");
                        }
                        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                    } else if (uriParams[2].equals("connect")) {
                        // Arms the single reconnect that onConnectionStateChange allows after
                        // status 133.
                        connectCalled = true;
                        if (sel == null) {
                            Log.i("BLEhandler", "No PPS characteristic available");
                            // Service discovery runs asynchronously after connecting, so this
                            // waits up to 50 × 100 ms = 5 s for onServicesDiscovered to set sel.
                            for (int i = 0; i < 50; i++) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    Log.e("BLEhandler", "Was bad at sleeping");
                                }
                                if (sel != null) {
                                    Log.i("BLEhandler", "PPS characteristic found!");
                                    break;
                                }
                            }
                            if (sel == null) {
                                Log.e("BLEhandler", "PPS characteristic was not discovered before timeout");
                                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No PPS Characteristic available");
                            }
                        }
                        // Reading 'selected' starts the read chain in onCharacteristicRead: its
                        // result triggers a read of 'paired', whose value sets the state that
                        // getConnectStatus then waits for.
                        mBluetoothGatt.readCharacteristic(sel);
                        JSONObject json = getConnectStatus();
                        Log.d("BLEhandler", "1: " + json.toString());
                        try {
                            // On a "bluetoothFailure" result the chain is restarted once after a 2
                            // s pause, so this request can take roughly 5 + 10 + 2 + 10 s in the
                            // worst case.
                            if (json.get("status") == "bluetoothFailure") {
                                Thread.sleep(2000);
                                mBluetoothGatt.readCharacteristic(sel);
                                json = getConnectStatus();
                                Log.d("BLEhandler", "2: " + json.toString());
                            }
                        }catch (Exception e) {
                            Log.e("BLEhandler", "Was bad at sleeping or getting json");
                        }
                        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                    } else if (uriParams[2].equals("disconnect")) {
                        JSONObject json = BleHandler.this.disconnect();
                        if (json == null) {
                            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Disconnect error");
                        }
                        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                    } else if (uriParams[2].equals("dev")) {
                        System.out.print("POST /dev/");
                        System.out.print(uriParams[3]);
                        System.out.print("/");
                        // Needs a fourth segment, e.g. /api/dev/<id>/blink; any other action
                        // answers 400.
                        if (uriParams[4].equals("blink")) {
                            JSONObject json = blink(uriParams[3]);
                            if (json == null) {
                                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Blink error");
                            }
                            return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
                        } else {
                            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "POST ERROR");
                        }
                    } else {
                        Log.i("BLEhandler", "Unknown POST endpoint");
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "POST ERROR");
                    }
                } else { // neither GET or POST
                    // not supported
                    Log.i("BLEhandler", "Not GET or POST");
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not GET or POST");
                }
            } else { // not /api
                // assume serving www
                // uri has already been printed
                String name;
                // "/btcontrol.html/foo" splits on ".html" into "/btcontrol" and "/foo", giving
                // "static/foo", so the page can name a file after itself; plain "/btcontrol.html"
                // maps to "static/btcontrol.html" and "/js/app.js" to "static/js/app.js".
                if (uriParams[1].equals("btcontrol.html")) { // includes a param
                    if (uriParams.length > 2) { // param after html
                        name = uri.split(".html")[1]; // get param
                        name = "static" + name;
                    } else {
                        name = "static/" + uriParams[1];
                    }
                } else {
                    name = "static" + uri;
                }
                File dir = ctx.getFilesDir();
                File file = new File(dir, name);
                // only serve files below the static directory
                try {
                    // Resolving both paths canonically rejects any name that escapes the static
                    // directory, e.g. "/../secret" resolving to filesDir/secret; the added
                    // separator also rejects the static directory itself.
                    if (!file.getCanonicalPath().startsWith(new File(dir, "static").getCanonicalPath() + File.separator)) {
                        return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "Reading file failed.");
                    }
                } catch (IOException ioe) {
                    return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "Reading file failed.");
                }
                // The MIME type comes from the text after the last dot of the final path segment,
                // e.g. "app.js" gives "js"; a segment with no dot uses the whole segment as the
                // extension.
                String[] splitStr = uriParams[uriParams.length - 1].split("\\.");
                String e = splitStr[splitStr.length - 1];
                return serveFile(name, headers, file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(e));
            }

        }

        /**
         * Answers a file request with ETag, If-None-Match, If-Range and single byte-range support,
         * choosing between 200, 206, 304 and 416 below.
         */
        Response serveFile(String uri, Map<String, String> header, File file, String mime) {
            Response res;
            try {
                // Calculate etag
                String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

                // Support (simple) skipping:
                long startFrom = 0;
                // -1 means "to the end of the file"; it is replaced by fileLen - 1 when a range is
                // served.
                long endAt = -1;
                String range = header.get("range");
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            // "bytes=100-199" sets 100 and 199; "bytes=100-" sets startFrom to 100
                            // before the empty end fails to parse, leaving endAt at -1;
                            // "bytes=-500" has the dash at index 0 and keeps 0 and -1, so it is
                            // served from the start.
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                // get if-range header. If present, it must match etag or else we
                // should ignore the range request
                String ifRange = header.get("if-range");
                // An If-Range that does not match the current tag makes the range request fall
                // through to the full-file branches.
                boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));

                String ifNoneMatch = header.get("if-none-match");
                boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

                // Change return code and add Content-Range header when skipping is requested
                long fileLen = file.length();

                // With fileLen 1000 and "bytes=100-199", this branch answers 206 with
                // Content-Length 100 and Content-Range "bytes 100-199/1000".
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                    // range request that matches current etag
                    // and the startFrom of the range is satisfiable
                    if (headerIfNoneMatchPresentAndMatching) {
                        // range request that matches current etag
                        // and the startFrom of the range is satisfiable
                        // would return range from file
                        // respond with not-modified
                        res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                        // A matching If-None-Match wins over the range, so the client keeps its
                        // cached copy.
                        res.addHeader("ETag", etag);
                    } else {
                        if (endAt < 0) {
                            endAt = fileLen - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        // A reversed range such as "bytes=500-100" gives -399, clamped to an empty
                        // body.
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        FileInputStream fis = new FileInputStream(file);
                        fis.skip(startFrom);

                        res = NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                        res.addHeader("Accept-Ranges", "bytes");
                        res.addHeader("Content-Length", "" + newLen);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                } else {
                    if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                        // return the size of the file
                        // 4xx responses are not trumped by if-none-match
                        res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                        res.addHeader("Content-Range", "bytes */" + fileLen);
                        res.addHeader("ETag", etag);
                    } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                        // full-file-fetch request
                        // would return entire file
                        // respond with not-modified
                        res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                        res.addHeader("ETag", etag);
                    } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                        // range request that doesn't match current etag
                        // would return entire (different) file
                        // respond with not-modified

                        res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                        res.addHeader("ETag", etag);
                    } else {
                        // supply the file
                        res = newFixedFileResponse(file, mime);
                        res.addHeader("Content-Length", "" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                }
            } catch (IOException ioe) {
                res = newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "Reading file failed.");
            }

            return res;
        }

        /**
         * Sends the whole file with a 200 and advertises range support; the length is cast to int,
         * so it assumes the file fits in that range.
         */
        private Response newFixedFileResponse(File file, String mime) throws FileNotFoundException {
            Response res;
            res = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), (int) file.length());
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        }
    }

    /**
     * One scan result, keyed by the MAC address, keeping the RSSI from the first advertisement
     * seen.
     */
    private class Device {
        String id;
        BluetoothDevice dev;
        String tag = "testTag";
        String serial = "123456789";
        int rssi;
        byte[] scanRecord;

        Device(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.dev = device;
            this.rssi = rssi;
            this.id = this.dev.getAddress();
            this.scanRecord = scanRecord;
        }

        String getId() {
            return this.id;
        }
        String getName() {
            String name = this.dev.getName();
            // The advertised name is returned without its first character, and a device with no
            // name gives "".
            return name == null ? "" : name.substring(1);
        }
        int getType() {
            return this.dev.getType();
        }
        String getAddress() {
            return this.dev.getAddress();
        }
        int getRssi() {
            return this.rssi;
        }
        String getTag() {
            return this.tag;
        }
        String getSerial() {
            return this.serial;
        }

        @Override
        public boolean equals(Object d) {
            if (d instanceof Device) {
                return ((Device) d).equals(this.dev);
            }
            return false;
        }

        /**
         * Used by getDevice to match a scan result against the id from the URL.
         */
        public boolean equals(String s) {
            return this.id.equals(s);
        }
    }


    // modbusGw
    private class TcpServer extends Thread {
        private ServerSocket ss = null;
        private tcpRunner task;
        private OutputStream out;
        private byte[] buf;

        // constructor
        public TcpServer() {
            try {
                buf = new byte[1024];
                // Port 0 lets the OS pick a free port, and binding to loopback keeps it off the
                // network; on failure ss stays null and gatewayPort keeps its old value.
                ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // 0 means choose a free port
                gatewayPort = ss.getLocalPort();
                Log.e("BLEhandler", "New gateway port: " + gatewayPort);
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        public void run() {
            task = new tcpRunner();
            task.execute();
        }

        // actual TCP server running in background
        public void runner() {
            Socket s = null;
            try {
                s = this.ss.accept();
                InputStream in = s.getInputStream();
                // Stored in the field so write() can reach the same client from the BLE callback
                // thread.
                out = s.getOutputStream();
                int n;
                while (!this.ss.isClosed()) {
                    n = in.read(buf);
                    if (n < 0) { // peer closed the connection
                        break;
                    }
                    // Copied because buf is reused by the next read while the BLE write may still
                    // refer to the array.
                    byte[] dat = Arrays.copyOfRange(buf, 0, n);
                    writeToBle(dat, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // write
        public void write(byte[] b) {
            if (out == null) { // no gateway connected yet
                return;
            }
            try {
                out.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // terminate task
        public void cancel() {
            Log.e("BLEhandler", "Cancel TCP for port: " + gatewayPort);
            task.cancel(true);
            try{
                if (out != null) {
                    out.close();
                }
                ss.close();
            }catch(Exception ie) {
                Log.e("BLEhandler", "Failed to close TCP server");
            }
        }

        /**
         * Bridges the blocking runner onto an AsyncTask background thread so neither the caller
         * nor the main thread waits on accept.
         */
        private class tcpRunner extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                Log.d("BLEhandler", "Starting TCP runner in background");
                TcpServer.this.runner();
                return null;
            }
        }


    }

    /**
     * Does nothing while a tunnel is running. The TcpServer must be built first so gatewayPort
     * holds the new port when gw.start receives it along with devId, the loopback address and the
     * files directory; the return code is only logged.
     */
    private void startModbusTunnel() {
        if (gwStarted == false) {
            Log.d("BLEhandler", "Starting modbus tunnel");
            gwStarted = true;
            tcpServer = new TcpServer();
            tcpServer.run();
            gw = new modbusGw();
            gw.setCb(new callback() {
                @Override
                public void cb(String msg) {
                    Log.e("BLEhandler", "Share file callback from unabto: " + msg);
                    // file names arrive comma separated

                    String[] fileArray = msg.split(",", 0);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String fs : fileArray) {
                        String uri = ctx.getFilesDir().toString() + "/" + fs;
                        Log.e("BLEhandler", "Sharing file: " + uri);
                        File requestFile = new File(uri);
                        uris.add(FileProvider.getUriForFile(ctx, "com.renrenor.pps", requestFile));
                    }
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    shareIntent.setType("text/*");
                    // Lets the receiving app read the content URIs without any file permission of
                    // its own.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooser = Intent.createChooser(shareIntent, ctx.getResources().getText(R.string.send_to));
                    // Needed because ctx need not be an Activity, and starting an activity from
                    // another context requires a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(chooser);
                }
            });
            int rc = gw.start(devId, "00000000000000000000000000000000", "127.0.0.1", gatewayPort, ctx.getFilesDir().toString());
            Log.d("BLEhandler", "modbusGw.start returned: " + rc);
        }
    }
    /**
     * Safe to call repeatedly or before any tunnel was started, since gwStarted gates it; the
     * gateway is stopped before its TCP server is torn down.
     */
    private void stopModbusTunnel() {
        if (gwStarted == true) {
            gwStarted = false;
            gw.stop();
            tcpServer.cancel();
            Log.d("BLEhandler", "modbus gw stopped");
        }
    }
    /**
     * Forwards a notified or read fifo value unchanged to the connected gateway client.
     */
    private void onFifoReceived(BluetoothGattCharacteristic c) {
        byte[] arr = c.getValue();
        tcpServer.write(arr);
    }





    /**
     * Called for every advertisement, so the same device is reported many times; the check keeps
     * the first entry per MAC address. The lookup runs unlocked and only the add takes the lock
     * that getDevice and getJsonDevList use.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    boolean dup = false;
                    Device d = new Device(device, rssi, scanRecord);
                    for (Device dd : mLeDeviceList) {
                        if (dd.getId().equals(d.getId())) {
                            dup = true;
                            break;
                        }
                    }
                    if (dup == false) {
                        Log.i("BLEhandler", "onLeScan callback for new device: " + device.getName());
                        synchronized (BleHandler.this) {
                            mLeDeviceList.add(d);
                        }
                    }
                }
            };

    /**
     * Runs on a Binder thread and drives the link: connection state, service discovery, the read
     * chain that decides pairing, and notification setup and delivery for 'paired' and 'fifo'.
     */
    private final BluetoothGattCallback mGattCallback =
        new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // PAIRING ends connect(JSONObject)'s wait loop but keeps getConnectStatus
                    // waiting until the 'paired' read settles the state.
                    mConnectionState = STATE_PAIRING; // taking STATE_CONNECTING a step further
                    Log.i("BLEhandler", "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    if (ppsService == null) {
                        Log.i("BLEhandler", "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
                    } else {
                        Log.e("BLEhandler", "service already discovered will not retry");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // connect(Device) replaces mBluetoothGatt before the old link reports its
                    // disconnect, so that old link is closed here without touching the current
                    // state.
                    if (gatt != mBluetoothGatt) { // a link given up for another device
                        gatt.close();
                        return;
                    }
                    // status 133 while connecting: retry once
                    if ((mConnectionState == STATE_CONNECTING) && (status == 133)) {
                        if (connectCalled == true) {
                            connectCalled = false;
                            if (gatt.connect() == true) {
                                return;
                            }
                        }
                    }
                    // Resets everything a new connect depends on; ppsService must be null again so
                    // the next link runs discovery.
                    mConnectionState = STATE_DISCONNECTED;
                    ppsService = null;
                    connectCalled = false;
                    if(gwStarted) {
                        stopModbusTunnel();
                    }
                    mBluetoothGatt.close();
                    Log.i("BLEhandler", "Disconnected from GATT server.");
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ppsService = gatt.getService(service);
                    if (ppsService == null) {
                        Log.e("BLEhandler", "PRE service not found");
                        // Lists the services the device does expose, to help spot a UUID mismatch.
                        List<BluetoothGattService> l = gatt.getServices();
                        for (int i = 0; i < l.size(); i++) {
                            Log.e("BLEhandler", "serviceList[" + i + "]: " + l.get(i).getUuid());
                        }
                        return;
                    }
                    Log.d("BLEhandler", "new service: " + ppsService.getUuid());
                    sel = ppsService.getCharacteristic(selected_char);
                    if (sel == null) {
                        Log.e("BLEhandler", "selected characteristic not found");
                        return;
                    }
                    paired = ppsService.getCharacteristic(paired_char);
                    if (paired == null) {
                        Log.e("BLEhandler", "paired characteristic not found");
                        return;
                    }
                    fifo = ppsService.getCharacteristic(fifo_char);
                    if (fifo == null) {
                        Log.e("BLEhandler", "fifo characteristic not found");
                        return;
                    }

                    // we now enable notifications on 'paired' characteristic
                    pairing = true;
                    gatt.setCharacteristicNotification(paired, true);
                    BluetoothGattDescriptor descriptor = paired.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                    // Writing the client configuration descriptor is what makes the peripheral
                    // actually send notifications; setCharacteristicNotification only turns on
                    // local delivery.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);

                } else {
                    Log.e("BLEhandler", "onServicesDiscovered received: " + status);
                }
            }

            // Continues the chain from POST /api/connect: a 'selected' read triggers a 'paired'
            // read. 'paired' 0 means CONNECTED and starts the tunnel, 1 means VERIFY, 2 means
            // timeout and dropping the link; a later notification on 'paired' triggers another
            // read, which lets VERIFY become CONNECTED.
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                // Keeps the field pointing at the link that delivered the read.
                mBluetoothGatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BLEhandler", "read from chara uuid: " + c.getUuid());
                    if (c.getUuid().equals(selected_char)) {
                        Log.d("BLEhandler", "Selected CharacteristicRead: " + c.getValue()[0]);
                        gatt.readCharacteristic(paired);
                    } else if (c.getUuid().equals(paired_char)) {
                        Log.d("BLEhandler", "onCharacteristicRead from paired");
                        // Once pairing is done, further reads of 'paired' only switch its
                        // notifications off again.
                        if (!pairing) { // pairing is done: disable notifications on 'paired'
                            gatt.setCharacteristicNotification(paired, false);
                            BluetoothGattDescriptor descriptor = paired.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        } else {
                            byte pairedValue = c.getValue()[0];
                            if (pairedValue == 0) { // PAIRED
                                Log.d("BLEhandler", "PAIRED");
                                mConnectionState = STATE_CONNECTED;
                                startModbusTunnel();
                                pairing = false;
                            } else if (pairedValue == 1) { // VERIFICATION NEEDED
                                Log.d("BLEhandler", "2FA required");
                                mConnectionState = STATE_VERIFY;
                            } else if (pairedValue == 2) { // FAILED/TIMEOUT
                                Log.d("BLEhandler", "2FA timeout");
                                mConnectionState = STATE_2FA_TIMEOUT;
                                gatt.disconnect();
                                stopModbusTunnel();
                            } else {
                                Log.e("BLEhandler", "Invalid Paired Characteristic value: " + pairedValue);
                            }
                        }
                    } else if (c.getUuid().equals(fifo_char)) {
                        Log.e("BLEhandler", "Unexepected onCharacteristicRead from fifo");
                        onFifoReceived(c);
                    } else {
                        Log.e("BLEhandler", "Unknown Characteristic read: " + c.getUuid().toString());
                    }
                } else {
                    Log.e("BLEhandler", "BLE RETURNED ERROR STATUS: " + status + " for characteristic: " + c.getUuid().toString());
                }
            }


            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Continues the notification setup: when the 'paired' descriptor write completes,
                // the 'fifo' notifications are enabled; completion of the 'fifo' write ends the
                // chain. Disabling 'paired' notifications also completes a 'paired' descriptor
                // write, so the 'fifo' enable is written once more then.
                if (!descriptor.getCharacteristic().equals(fifo)) { // paired
                    if (descriptor.getCharacteristic().equals(paired)) {
                        gatt.setCharacteristicNotification(fifo, true);
                        BluetoothGattDescriptor nDescriptor = fifo.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        nDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(nDescriptor);
                    }
                }
            }


            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.e("BLEhandler", "Failed to write to characteristic");
                }
            }

            // A 'paired' change only triggers a fresh read, so pairing is always decided in
            // onCharacteristicRead; 'fifo' values go straight to the gateway client.
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                if (c.getUuid().equals(paired_char)) {
                    gatt.readCharacteristic(paired);
                } else if (c.equals(fifo)) {
                    onFifoReceived(c);
                }
            }
        };

    /**
     * With true, queues a stop after SCAN_PERIOD, resets the results and starts a scan filtered by
     * scanFilterUuid; with false, stops at once.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mLeDeviceList = new ArrayList<Device>();
            UUID[] uuids = {scanFilterUuid};
            mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
        } else {
            mHandler = new Handler();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Returns true as soon as connectGatt is issued, not when connected; the outcome arrives in
     * mGattCallback, and connect(JSONObject) waits for it by polling mConnectionState. An existing
     * link is dropped first together with its tunnel.
     */
    public boolean connect(final Device device) {
        if (mBluetoothAdapter == null) {
            Log.e("BLEhandler", "BluetoothAdapter not initialized.");
            return false;
        }
        if (device == null) {
            Log.e("BLEhandler", "Device not found.  Unable to connect.");
            return false;
        }
        if (mBluetoothGatt != null && mConnectionState != STATE_DISCONNECTED) {
            mBluetoothGatt.disconnect();
            stopModbusTunnel();
            ppsService = null; // the new link discovers its own service
        }
        // autoConnect false makes a single direct attempt, and TRANSPORT_LE forces a BLE link to a
        // dual-mode device.
        mBluetoothGatt = device.dev.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        mConnectionState = STATE_CONNECTING;
        return true;
    }

}
