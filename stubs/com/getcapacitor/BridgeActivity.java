// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here, so this extends android.app.Activity). The
// host activity: shows the app's activity_main, builds the Bridge over its WebView and loads the
// registered plug-ins.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.plugin.SystemBars;
import com.quabenex.app.player.TypedProvider;

import java.util.ArrayList;
import java.util.List;

import ui.ContextHolder;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    /** Call before super.onCreate, which loads the plug-ins. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup layout = (ViewGroup) new TypedProvider(1, new ContextHolder(this)).invoke();
        setContentView(layout);
        WebView webView = null;
        for (int index = 0; index < layout.getChildCount() && webView == null; index++) {
            if (layout.getChildAt(index) instanceof WebView) {
                webView = (WebView) layout.getChildAt(index);
            }
        }
        List<Class<? extends Plugin>> plugins = new ArrayList<>();
        plugins.add(SystemBars.class);
        plugins.addAll(initialPlugins);
        bridge = new Bridge(this, webView, plugins);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bridge.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
