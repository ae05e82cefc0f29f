// A small replacement for the Cordova 4.1.1 fork that no registry serves.
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
