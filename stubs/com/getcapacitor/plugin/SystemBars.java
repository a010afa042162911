// Stand-in for Capacitor's Android runtime (not on Maven Central; its npm source needs AndroidX
// AppCompat, whose resources can't be linked here; the app calls members no published
// Capacitor has). The bridge's own plug-in for the style of the status and navigation bars.
package com.getcapacitor.plugin;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import com.getcapacitor.CapacitorPlugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.DeferredTask;

@CapacitorPlugin(name = "SystemBars")
public class SystemBars extends com.getcapacitor.Plugin {
    /** {style: "LIGHT" | "DARK", bar: "StatusBar" | "NavigationBar" (both when absent)}. */
    @PluginMethod
    public void setStyle(PluginCall call) {
        getBridge().executeOnMainThread(new DeferredTask(this, call.getString("style", "DARK"), call.getString("bar", ""), call));
    }

    /** DeferredTask kind 1, on the main thread: light bars get dark icons, dark bars light ones. */
    public static void applyStyle(SystemBars plugin, String style, String bar, PluginCall call) {
        boolean light = "LIGHT".equals(style);
        boolean status = !"NavigationBar".equals(bar);
        boolean navigation = !"StatusBar".equals(bar);
        Window window = plugin.getActivity().getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int mask = (status ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                    | (navigation ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
            window.getInsetsController().setSystemBarsAppearance(light ? mask : 0, mask);
        } else {
            View decor = window.getDecorView();
            int mask = (status ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0)
                    | (navigation && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(light ? flags | mask : flags & ~mask);
        }
        call.resolve();
    }
}
