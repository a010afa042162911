package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

/**
 * Constructor order is (first, second, call, plugin), but the target call takes (plugin, first,
 * second, call).
 */
public final /* synthetic */ class PlaybackResultHandler implements Function1 {
    public final /* synthetic */ WaveNativePlugin plugin;
    public final /* synthetic */ int first;
    public final /* synthetic */ int second;
    public final /* synthetic */ PluginCall call;

    @Override
    public final Object invoke(Object obj) {
        return WaveNativePlugin.applyPositionsOnController(plugin, first, second, call, (MediaBrowser) obj);
    }

    public PlaybackResultHandler(int i, int i2, PluginCall pluginCall, WaveNativePlugin waveNativePlugin) {
        this.plugin = waveNativePlugin;
        this.first = i;
        this.second = i2;
        this.call = pluginCall;
    }
}
