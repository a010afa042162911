package com.quabenex.app.player;

import com.getcapacitor.PluginCall;

/**
 * kind 0 applies keep-screen-on. Every other kind starts a library scan. The enabled flag and call
 * are passed through unchanged.
 */
public final /* synthetic */ class BooleanCallTask implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ WaveNativePlugin plugin;
    public final /* synthetic */ boolean enabled;
    public final /* synthetic */ PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.applyKeepScreenOn(plugin, enabled, call);
                return;
            default:
                WaveNativePlugin.startLibraryScan(plugin, enabled, call);
                return;
        }
    }

    public BooleanCallTask(WaveNativePlugin waveNativePlugin, boolean enabled, PluginCall pluginCall, int i) {
        this.kind = i;
        this.plugin = waveNativePlugin;
        this.enabled = enabled;
        this.call = pluginCall;
    }
}
