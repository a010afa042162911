package com.quabenex.app.player;

import com.getcapacitor.JSArray;
import com.getcapacitor.PluginCall;

/**
 * The two constructors differ only in parameter order. (call, id, songIds) adds to the playlist,
 * (call, songIds, id) removes from it. Swapping arguments changes the operation.
 */
public final class JsArrayTask implements Runnable {
    public final int kind;
    public final WaveNativePlugin plugin;
    public final PluginCall call;
    public final JSArray songIds;
    public final String id;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.runAddToPlaylist(plugin, call, songIds, id);
                return;
            default:
                WaveNativePlugin.runRemoveFromPlaylist(plugin, call, songIds, id);
                return;
        }
    }

    public JsArrayTask(WaveNativePlugin plugin, PluginCall call, String id, JSArray songIds) {
        this.kind = 0;
        this.plugin = plugin;
        this.call = call;
        this.id = id;
        this.songIds = songIds;
    }

    public JsArrayTask(WaveNativePlugin plugin, PluginCall call, JSArray songIds, String id) {
        this.kind = 1;
        this.plugin = plugin;
        this.call = call;
        this.songIds = songIds;
        this.id = id;
    }
}
