// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here; the app calls members no published
// Capacitor has). Holds the WebView and the loaded plug-ins, and runs plug-in calls on its own
// HandlerThread.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    static final String TAG = "Capacitor";
    static final String INTERFACE_NAME = "androidBridge";

    private final Activity activity;
    private final WebView webView;
    private final MessageHandler messageHandler;
    private final BridgeWebChromeClient chromeClient;
    private final HandlerThread pluginThread = new HandlerThread("CapacitorPlugins");
    private final Handler pluginHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        this.messageHandler = new MessageHandler(this);
        this.chromeClient = new BridgeWebChromeClient(this);
        pluginThread.start();
        pluginHandler = new Handler(pluginThread.getLooper());
        new BridgeTask(this, 0).run();
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                PluginHandle handle = new PluginHandle(this, pluginClass);
                plugins.put(handle.getId(), handle);
                handle.getInstance().load();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "Cannot load plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs on the bridge's plug-in thread. */
    public void execute(Runnable runnable) {
        pluginHandler.post(runnable);
    }

    public PluginHandle getPlugin(String name) {
        return plugins.get(name);
    }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        execute(new DeferredTask(this, plugins.get(pluginId), methodName, call, 0));
    }

    void onNewIntent(Intent intent) {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnNewIntent(intent);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BridgeWebChromeClient.FILE_CHOOSER_REQUEST) {
            new ChromeClientResultCallback(chromeClient, 1).onActivityResult(new ActivityResult(resultCode, data));
            return;
        }
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == BridgeWebChromeClient.PERMISSION_REQUEST) {
            Map<String, Boolean> granted = new LinkedHashMap<>();
            for (int i = 0; i < permissions.length; i++) {
                granted.put(permissions[i], grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED);
            }
            new ChromeClientResultCallback(chromeClient, 0).onActivityResult(granted);
        }
    }

    void onDestroy() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnDestroy();
        }
        new BridgeTask(this, 1).run();
        execute(new BridgeTask(this, 2));
    }

    /** DeferredTask kind 0, on the plug-in thread: calls the plug-in's @PluginMethod with the call. */
    public static void runPluginMethod(Bridge bridge, PluginHandle handle, String methodName, PluginCall call) {
        if (handle == null) {
            call.reject("Plugin " + call.getPluginId() + " is not registered");
            return;
        }
        Method method = handle.getMethod(methodName);
        if (method == null) {
            call.reject("Method " + methodName + " is not on plugin " + handle.getId());
            return;
        }
        try {
            method.invoke(handle.getInstance(), call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            call.reject(message, cause instanceof Exception ? (Exception) cause : e);
        } catch (ReflectiveOperationException e) {
            call.reject(e.toString(), e);
        }
    }

    /** BridgeTask other kinds, on the plug-in thread: the bridge is gone, so its thread ends. */
    public static void quitPluginThread(Bridge bridge) {
        bridge.pluginThread.quitSafely();
    }

    /** EvalResultCallback kind 0: what the page returned for an answer. */
    public static void logAnswerResult(String value) {
        Log.d(TAG, "fromNative returned " + value);
    }

    /** EvalResultCallback kind 1: what the page returned for other evaluated script. */
    public static void logScriptResult(String value) {
        Log.d(TAG, "script returned " + value);
    }

    /** BridgeTask kind 0, on the main thread: the WebView runs script and carries the message handler. */
    public static void attachWebView(Bridge bridge) {
        bridge.webView.getSettings().setJavaScriptEnabled(true);
        bridge.webView.setWebChromeClient(bridge.chromeClient);
        bridge.webView.addJavascriptInterface(bridge.messageHandler, INTERFACE_NAME);
    }

    /** BridgeTask kind 1, on the main thread: the WebView stops taking messages and is destroyed. */
    public static void detachWebView(Bridge bridge) {
        bridge.webView.removeJavascriptInterface(INTERFACE_NAME);
        bridge.webView.destroy();
    }
}
