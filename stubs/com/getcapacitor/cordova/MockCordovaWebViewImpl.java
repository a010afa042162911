// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here; the first commit calls members no published
// Capacitor has). Only the eval-result callback that c_2 hands to it.
package com.getcapacitor.cordova;

import android.util.Log;

public class MockCordovaWebViewImpl {
    /** c_2 other kinds: what the page returned for script evaluated for Cordova code. */
    public static void b(String value) {
        Log.d("Capacitor", "Cordova script returned " + value);
    }
}
