package com.quabenex.app.player;

import com.getcapacitor.PluginCall;

/**
 * kind 0 sets a playlist's cover song and every other kind renames the playlist. Both receive
 * value, plugin, id and call in that order.
 */
public final class StringCallTask implements Runnable {
    public final int kind;
    public final String value;
    public final WaveNativePlugin plugin;
    public final String id;
    public final PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.updatePlaylistCover(value, plugin, id, call);
                return;
            default:
                WaveNativePlugin.updatePlaylistName(value, plugin, id, call);
                return;
        }
    }

    public StringCallTask(String value, WaveNativePlugin plugin, String id, PluginCall call, int kind) {
        this.kind = kind;
        this.value = value;
        this.plugin = plugin;
        this.id = id;
        this.call = call;
    }
}
