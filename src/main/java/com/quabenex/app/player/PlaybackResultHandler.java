package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

/**
 * Constructor order is (from, to, call, plugin), but the target call takes (plugin, from, to,
 * call).
 */
public final class PlaybackResultHandler implements Function1 {
    public final WaveNativePlugin plugin;
    public final int from;
    public final int to;
    public final PluginCall call;

    @Override
    public final Object invoke(Object obj) {
        return WaveNativePlugin.moveQueueItemOnController(plugin, from, to, call, (MediaBrowser) obj);
    }

    public PlaybackResultHandler(int from, int to, PluginCall call, WaveNativePlugin plugin) {
        this.plugin = plugin;
        this.from = from;
        this.to = to;
        this.call = call;
    }
}
