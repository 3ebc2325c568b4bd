/*
 * The start: a stand-in for the phone that the app runs on, under Robolectric. It turns Bluetooth
 * LE on, launches the app's launcher activity as the phone's launcher would, grants the
 * fine-location request when the app asks, starts the activities that the app asks for (logging
 * each) and keeps the app running for PPS_RUN_SECONDS seconds (600 unless set), so that a browser,
 * curl and a Modbus client can use it. Run it by the README's start command.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final String TAG = "Phone";

    /** Bluetooth LE present and on, with the PPS devices near. */
    public static void switchOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PpsDevices.install();
    }

    /**
     * Launches the app's launcher activity; when the app asks for permissions, the user grants or
     * denies them all, and the answer reaches the activity as Android delivers it.
     */
    public static Activity launch(boolean grant) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).getNextStartedActivity(); // the phone's own permission dialog
            Log.i(TAG, "permissions asked: " + Arrays.toString(request.requestedPermissions) + (grant ? ", granted" : ", denied"));
            int[] results = new int[request.requestedPermissions.length];
            if (grant) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        return activity;
    }

    /** Starts the app's activity that the intent names, through its whole start-up. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Starts the app's own activities that it asked for; each asked start is logged. */
    public static void startAskedActivities() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Log.i(TAG, "asked to start: " + intent + " " + intent.getExtras());
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    start(intent);
                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "no such activity: " + intent.getComponent());
                }
            }
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String seconds = System.getenv("PPS_RUN_SECONDS");
        long end = System.currentTimeMillis() + 1000L * (seconds == null ? 600 : Long.parseLong(seconds));
        switchOn();
        launch(true);
        Log.i(TAG, "app running until " + new java.util.Date(end));
        long last = System.currentTimeMillis();
        while (last < end) {
            startAskedActivities();
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
