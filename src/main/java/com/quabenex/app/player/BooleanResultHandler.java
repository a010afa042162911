package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

/**
 * kind 0 mutes or unmutes the controller, and any other kind sets its shuffle mode. The enabled flag
 * is captured once, when the handler is built.
 */
public final class BooleanResultHandler implements Function1 {
    public final int kind;
    public final WaveNativePlugin plugin;
    public final boolean enabled;
    public final PluginCall call;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.setMutedOnController(plugin, enabled, call, (MediaBrowser) obj);
            default:
                return WaveNativePlugin.setShuffleOnController(plugin, enabled, call, (MediaBrowser) obj);
        }
    }

    public BooleanResultHandler(WaveNativePlugin plugin, boolean enabled, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.enabled = enabled;
        this.call = call;
    }
}
