// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here; the app calls members no published
// Capacitor has). Only the eval-result callback that EvalResultCallback hands to it.
package com.getcapacitor.cordova;

import android.util.Log;

public class MockCordovaWebViewImpl {
    /** EvalResultCallback other kinds: what the page returned for script evaluated for Cordova code. */
    public static void logScriptResult(String value) {
        Log.d("Capacitor", "Cordova script returned " + value);
    }
}
