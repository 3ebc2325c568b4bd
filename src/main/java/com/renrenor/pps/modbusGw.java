/*
 * Java side of the native modbus_gw library, loaded when the class initializes: start and stop run
 * natively, and javaCallback forwards each string to the callback set with setCb, logging an error
 * instead when none is set.
 */
package com.renrenor.pps;

import android.util.Log;

public class modbusGw {

    private callback cb_ = null;

    public void setCb(callback cb){
        Log.e("BLEhandler","Setting Callback");
        cb_ = cb;
    }

    public void javaCallback(String val){
        if(cb_ != null) {
            cb_.cb(val);
        }else{
            Log.e("BLEhandler","CALLBACK NOT SET");
        }
    }

    public native int start(String productId, String deviceId, String host, int port, String dummyPrivateKey);
    public native void stop();


    static {
        System.loadLibrary("modbus_gw");
    }

    public static void main(String[] a){
        modbusGw gw = new modbusGw();
        gw.start("xyz.dravaren.net", "00000000000000000000000000000000","127.0.0.1", 4242, "/data/0/examplevendor");
        new modbusGw().stop();
    }
}
