package com.quabenex.app.player;

import com.getcapacitor.PluginCall;

/**
 * kind 0 posts a playlist cover and every other kind renames the playlist. Both receive name,
 * plugin, value and call in that order.
 */
public final /* synthetic */ class StringCallTask implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ String name;
    public final /* synthetic */ WaveNativePlugin plugin;
    public final /* synthetic */ String value;
    public final /* synthetic */ PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.postPlaylistCover(name, plugin, value, call);
                return;
            default:
                WaveNativePlugin.updatePlaylistName(name, plugin, value, call);
                return;
        }
    }

    public StringCallTask(String name, WaveNativePlugin waveNativePlugin, String value, PluginCall pluginCall, int i) {
        this.kind = i;
        this.name = name;
        this.plugin = waveNativePlugin;
        this.value = value;
        this.call = pluginCall;
    }
}
