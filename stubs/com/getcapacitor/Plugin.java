// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here). The base class of a plug-in the bridge loads.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import java.lang.reflect.Method;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Called once the bridge has set itself on the plug-in. */
    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void handleOnDestroy() {
    }

    /** PluginResultCallback kind 0: an activity result for the plug-in's callback method. */
    public static void invokeActivityResultCallback(Plugin plugin, Method callback, ActivityResult result) {
        invokeCallback(plugin, callback, result);
    }

    /** PluginResultCallback other kinds: permission results (name to granted) for the plug-in's callback method. */
    public static void invokePermissionsCallback(Plugin plugin, Method callback, Map result) {
        invokeCallback(plugin, callback, result);
    }

    private static void invokeCallback(Plugin plugin, Method callback, Object result) {
        try {
            callback.setAccessible(true);
            callback.invoke(plugin, result);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Callback " + callback.getName() + " failed", e);
        }
    }
}
