package com.quabenex.app.player;

import com.getcapacitor.JSArray;
import com.getcapacitor.PluginCall;

/**
 * The two constructors differ only in parameter order. (call, name, array) adds to the playlist,
 * (call, array, name) removes from it. Swapping arguments changes the operation.
 */
public final /* synthetic */ class JsArrayTask implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ WaveNativePlugin plugin;
    public final /* synthetic */ PluginCall call;
    public final /* synthetic */ JSArray array;
    public final /* synthetic */ String name;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.runAddToPlaylist(plugin, call, array, name);
                return;
            default:
                WaveNativePlugin.runRemoveFromPlaylist(plugin, call, array, name);
                return;
        }
    }

    public JsArrayTask(WaveNativePlugin waveNativePlugin, PluginCall pluginCall, String name, JSArray array) {
        this.kind = 0;
        this.plugin = waveNativePlugin;
        this.call = pluginCall;
        this.name = name;
        this.array = array;
    }

    public /* synthetic */ JsArrayTask(WaveNativePlugin waveNativePlugin, PluginCall pluginCall, JSArray array, String name) {
        this.kind = 1;
        this.plugin = waveNativePlugin;
        this.call = pluginCall;
        this.array = array;
        this.name = name;
    }
}
