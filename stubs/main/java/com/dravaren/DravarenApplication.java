/*
 * Stand-in for the platform library's application class (com.dravaren), which cannot be had:
 * the manifest's application, holding the one platform client that the app signs in with.
 */
package com.dravaren;

import android.app.Application;

import com.dravaren.api.DravarenClient;

public class DravarenApplication extends Application {
    private final DravarenClient client = new DravarenClient();

    public DravarenClient getDravarenClient() {
        return client;
    }
}
