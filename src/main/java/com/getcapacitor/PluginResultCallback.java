package com.getcapacitor;

import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.lang.reflect.Method;
import java.util.Map;

public final class PluginResultCallback implements ActivityResultCallback, BridgeWebChromeClient.ActivityResultListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public PluginResultCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Kind 0 expects an ActivityResult and every other kind a Map; second must be a Method for both.
     */
    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        switch (kind) {
            case 0:
                Plugin.invokeActivityResultCallback((Plugin) first, (Method) second, (ActivityResult) obj);
                return;
            default:
                Plugin.invokePermissionsCallback((Plugin) first, (Method) second, (Map) obj);
                return;
        }
    }

    /**
     * This ignores the kind, so any instance used as a result listener must hold a Uri and a
     * ValueCallback.
     */
    @Override // com.getcapacitor.BridgeWebChromeClient.ActivityResultListener
    public void onActivityResult(ActivityResult result) {
        BridgeWebChromeClient.captureTaken((Uri) first, (ValueCallback) second, result);
    }
}
