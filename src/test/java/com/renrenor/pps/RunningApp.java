package com.renrenor.pps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import fi.iki.elonen.NanoHTTPD;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.PpsDevices;

/** Runs each test on a phone with Bluetooth LE on, and stops the app's singletons after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    @Before
    public void switchOn() {
        Phone.switchOn();
    }

    @After
    public void stopApp() throws Exception {
        Field self = BleHandler.class.getDeclaredField("self");
        self.setAccessible(true);
        BleHandler handler = (BleHandler) self.get(null);
        if (handler != null) {
            handler.disconnect();
            Field server = BleHandler.class.getDeclaredField("server");
            server.setAccessible(true);
            ((NanoHTTPD) server.get(handler)).stop();
            self.set(null, null);
        }
        Field created = BleHandler.class.getDeclaredField("created");
        created.setAccessible(true);
        created.setBoolean(null, false);
        // FileProvider keeps the files dir of the first app it served; each test has its own.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Launches the app with the location permission granted and waits until its web files are copied. */
    static File launch() throws Exception {
        Phone.launch(true);
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "static/btcontrol.html");
        waitFor(5, page::length, length -> length > 0);
        return page;
    }

    /** Asks probe every 50 ms until done holds or the seconds have passed; gives its last answer. */
    static <T> T waitFor(int seconds, Callable<T> probe, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + 1000L * seconds;
        T answer = probe.call();
        while (!done.test(answer) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            answer = probe.call();
        }
        return answer;
    }

    /** An answer of the app's HTTP server. */
    static class Answer {
        int status;
        String body;
        HttpURLConnection connection;
    }

    static Answer http(String method, String path, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        c.setRequestMethod(method);
        headers.forEach(c::setRequestProperty);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer a = new Answer();
        a.connection = c;
        a.status = c.getResponseCode();
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        a.body = bytes.toString(StandardCharsets.UTF_8);
        return a;
    }

    static Answer get(String path) throws IOException {
        return http("GET", path, null, Map.of());
    }

    /** A POST whose JSON goes form-encoded, as the web page and curl -d send it. */
    static Answer post(String path, String json) throws IOException {
        return http("POST", path, json, Map.of("Content-Type", "application/x-www-form-urlencoded"));
    }

    /** Launches the app and scans until the PPS devices are listed; gives the list. */
    static JSONArray scan() throws Exception {
        launch();
        assertEquals("{\"status\":\"scanning\"}", get("/api/startscan").body);
        return waitFor(5, () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return new JSONArray(get("/api/list").body);
        }, list -> list.length() >= PpsDevices.current().devices.size());
    }

    /** Scans and selects the device with this address. */
    static Answer select(String address) throws Exception {
        scan();
        return post("/api/connectselect", "{\"deviceId\":\"" + address + "\"}");
    }
}
