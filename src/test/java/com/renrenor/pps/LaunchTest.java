/*
 * Checks what launching the app does, depending on the location permission answer. When the
 * permission is granted, the app copies its web files, signs in, serves HTTP on 8080 and asks for
 * WebViewActivity to open the control page. When it is denied, no activity is asked for and
 * nothing listens on 8080.
 */
package com.renrenor.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dravaren.DravarenApplication;
import com.dravaren.webview.WebViewActivity;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

public class LaunchTest extends RunningApp {
    @Test
    public void grantedLaunchCopiesAssetsSignsInStartsServerAndOpensWebUi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // launch waits until btcontrol.html has been copied and is non-empty.
        assertTrue(launch().length() > 0);
        assertNotNull(((DravarenApplication) app).getDravarenClient().getSessionToken());
        assertEquals(200, get("/api/connectstatus").status);
        // Phone.launch already took the permission dialog's intent, so the next one is the web UI.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:8080/btcontrol.html", started.getStringExtra("START_URL"));
    }

    /**
     * The test passes only if the final socket connect is refused.
     */
    @Test(expected = ConnectException.class)
    public void deniedLaunchStartsNothing() throws Exception {
        Phone.launch(false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        new Socket("localhost", 8080).close();
    }
}
