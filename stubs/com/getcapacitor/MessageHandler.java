// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here; the app calls members no published
// Capacitor has). The WebView's JavaScript interface: the page's plug-in calls come in here.
package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    final Bridge bridge;

    MessageHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    /** {"callbackId", "pluginId", "methodName", "options"}: one plug-in call from the page. */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            JSONObject options = message.optJSONObject("options");
            new PostedTask(this, message.getString("callbackId"), message.getString("pluginId"),
                    message.getString("methodName"), options == null ? "{}" : options.toString(), 0).run();
        } catch (JSONException e) {
            Log.e(Bridge.TAG, "Cannot read page message " + json, e);
        }
    }

    /** PostedTask kind 0: the call goes to the bridge, which runs it on its plug-in thread. */
    public static void callPlugin(MessageHandler handler, String callbackId, String pluginId, String methodName, String options) {
        JSObject data;
        try {
            data = new JSObject(options);
        } catch (JSONException e) {
            data = new JSObject();
            Log.e(Bridge.TAG, "Cannot read options of " + pluginId + "." + methodName, e);
        }
        PluginCall call = new PluginCall(handler, pluginId, callbackId, methodName, data);
        handler.bridge.callPluginMethod(pluginId, methodName, call);
    }
}
