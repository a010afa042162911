package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

/**
 * kinds 0 to 5 each select one plugin handler, and every other value, negatives included, runs
 * initializePlayer. The argument must be a MediaBrowser, or the cast throws.
 */
public final /* synthetic */ class PluginResultHandler implements Function1 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ WaveNativePlugin plugin;
    public final /* synthetic */ PluginCall call;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.handleControllerResult(plugin, call, (MediaBrowser) obj);
            case 1:
                return WaveNativePlugin.applyControllerCommand(plugin, call, (MediaBrowser) obj);
            case 2:
                return WaveNativePlugin.getCurrentState(plugin, call, (MediaBrowser) obj);
            case 3:
                return WaveNativePlugin.togglePlayPause(plugin, call, (MediaBrowser) obj);
            case 4:
                return WaveNativePlugin.updateControllerState(plugin, call, (MediaBrowser) obj);
            case 5:
                return WaveNativePlugin.queryController(plugin, call, (MediaBrowser) obj);
            default:
                return WaveNativePlugin.initializePlayer(plugin, call, (MediaBrowser) obj);
        }
    }

    public /* synthetic */ PluginResultHandler(WaveNativePlugin plugin, int kind, PluginCall call) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }
}
