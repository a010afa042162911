package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

/**
 * kind 0 sets a controller option, and any other kind sets the controller mode. The enabled flag
 * is captured once, when the handler is built.
 */
public final /* synthetic */ class BooleanResultHandler implements Function1 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ WaveNativePlugin plugin;
    public final /* synthetic */ boolean enabled;
    public final /* synthetic */ PluginCall call;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.setControllerOption(plugin, enabled, call, (MediaBrowser) obj);
            default:
                return WaveNativePlugin.setControllerMode(plugin, enabled, call, (MediaBrowser) obj);
        }
    }

    public BooleanResultHandler(WaveNativePlugin waveNativePlugin, boolean enabled, PluginCall pluginCall, int i) {
        this.kind = i;
        this.plugin = waveNativePlugin;
        this.enabled = enabled;
        this.call = pluginCall;
    }
}
