/*
 * Prepares the app at launch: a background task copies the bundled "static" asset tree into the
 * app's private files directory, the shared client is initialized with guest credentials, and once
 * fine location permission is held, a BLE handler is created and WebViewActivity opens a localhost
 * page. onCreate calls startBle directly if permission is already granted; otherwise the grant
 * arrives in onRequestPermissionsResult, which calls it only on success. The copy task is not
 * awaited, so the web view can open before copying ends.
 */
package com.renrenor.pps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dravaren.DravarenApplication;
import com.dravaren.api.DravarenClient;
import com.dravaren.webview.WebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Prelogin extends FragmentActivity {
    private DravarenClient api;
    private BleHandler bleHandler;


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the first result is checked, matching the single permission requested; an empty
        // array, as when the prompt is dismissed, counts as denial, so nothing starts.
        if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBle();
        }else{
            Log.e("PRElogin", "ACCESS_FINE_LOCATION not granted");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new CopyFilesTask().execute();

        api = ((DravarenApplication)this.getApplication()).getDravarenClient();
        // Must run before either path reaches startBle, which hands this client to
        // BleHandler.create.
        api.init("guest", "123456");

        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("BLEhandler", "ACCESS_COARCE_LOCATION not granted");
            // Permission has not been granted and must be requested.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    42);
        } else {
            // Permission is already available, start BLE
            startBle();
        }
    }

    /**
     * Shared by both permission paths; the handler is kept in a field so it lives as long as this
     * activity.
     */
    private void startBle(){
        Intent intent = new Intent(this, WebViewActivity.class);
        bleHandler = BleHandler.create(getBaseContext(), api, this);
        intent.putExtra("START_URL", "http://localhost:8080/btcontrol.html");
        startActivity(intent);
        // Apply activity transition
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * Walks the asset tree depth first, creating each directory before copying its children into
     * it.
     */
    private class CopyFilesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            copyFileOrDir("static");
            return null;
        }


        public void copyFileOrDir(String path) {
            AssetManager assetManager = getBaseContext().getAssets();
            String assets[] = null;
            try {
                assets = assetManager.list(path);
                // list returns an empty array for a file, so leaves are copied; an empty asset
                // directory also lands here, where open fails and the error is logged.
                if (assets.length == 0) {
                    copyFile(path);
                } else {
                    // Mirrors the asset path, so "static/css" becomes filesDir/static/css; mkdir
                    // makes one level, which suffices because parents are visited before children.
                    String fullPath = getBaseContext().getFilesDir().toString() + "/" + path;
                    File dir = new File(fullPath);
                    if (!dir.exists()) dir.mkdir();
                    for (int i = 0; i < assets.length; ++i) {
                        copyFileOrDir(path + "/" + assets[i]);
                    }
                }
            } catch (IOException ex) {
                // Caught per call, so one failing branch does not stop its siblings in the
                // caller's loop.
                Log.e("tag", "I/O Exception", ex);
            }
        }

        private void copyFile(String filename) {
            AssetManager assetManager = getBaseContext().getAssets();

            InputStream in = null;
            OutputStream out = null;
            String newFileName = null;
            try {
                in = assetManager.open(filename);
                newFileName = getBaseContext().getFilesDir().toString() + "/" + filename;
                out = new FileOutputStream(newFileName);

                // Copies in 1 KB chunks until read returns -1; an existing target file is
                // truncated and overwritten.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (Exception e) {
                // A failed file is skipped after logging, and the walk continues with the next
                // asset.
                Log.e("tag", e.getMessage());
            }

        }
    }
}
