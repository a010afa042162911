// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here). One call from the page: its options, and its
// answer, which goes back to the page through window.Capacitor.fromNative.
package com.getcapacitor;

import android.util.Log;

import org.json.JSONArray;

public class PluginCall {
    private final MessageHandler handler;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(MessageHandler handler, String pluginId, String callbackId, String methodName, JSObject data) {
        this.handler = handler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getPluginId() {
        return pluginId;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any JSON number is narrowed here, so 2.9 gives 2. Capacitor's PluginCall instead gives
        // the default when the stored value is not an Integer.
        return value instanceof Number ? (Integer) ((Number) value).intValue() : defaultValue;
    }

    public Long getLong(String name) {
        return getLong(name, null);
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Long) ((Number) value).longValue() : defaultValue;
    }

    public Float getFloat(String name) {
        return getFloat(name, null);
    }

    public Float getFloat(String name, Float defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Float) ((Number) value).floatValue() : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name) {
        return getArray(name, null);
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) {
            return defaultValue;
        }
        JSONArray array = (JSONArray) value;
        JSArray copy = new JSArray();
        for (int i = 0; i < array.length(); i++) {
            copy.put(array.opt(i));
        }
        return copy;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        answer(true, "data", result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception exception) {
        if (exception != null) {
            Log.e(Bridge.TAG, pluginId + "." + methodName + ": " + message, exception);
        }
        answer(false, "error", new JSObject().put("message", message));
    }

    /** Sends {callbackId, pluginId, methodName, success, data | error} to the page, on the main thread. */
    private void answer(boolean success, String key, JSObject payload) {
        JSObject message = new JSObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("success", success)
                .put(key, payload);
        String script = "window.Capacitor.fromNative(" + message + ")";
        Bridge bridge = handler.bridge;
        bridge.executeOnMainThread(() -> bridge.getWebView().evaluateJavascript(script, new EvalResultCallback(0)));
    }
}
