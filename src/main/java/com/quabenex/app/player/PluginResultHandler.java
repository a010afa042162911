/*
 * Runs once a MediaBrowser controller is available. It hands that controller, with the stored
 * plugin and call, to one of the plugin's controller operations and returns that operation's
 * result.
 */
package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

import kotlin.jvm.functions.Function1;

/**
 * kinds 0 to 5 each select one plugin handler, and every other value, negatives included, runs
 * setQueueOnController. The argument must be a MediaBrowser, or the cast throws.
 */
public final class PluginResultHandler implements Function1 {
    /**
     * The kind is fixed at construction, so a given instance performs the same operation every
     * time it is invoked.
     */
    public final int kind;
    public final WaveNativePlugin plugin;
    public final PluginCall call;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.setSpeedOnController(plugin, call, (MediaBrowser) obj);
            case 1:
                return WaveNativePlugin.skipOnController(plugin, call, (MediaBrowser) obj);
            case 2:
                return WaveNativePlugin.resolveState(plugin, call, (MediaBrowser) obj);
            case 3:
                return WaveNativePlugin.togglePlayPause(plugin, call, (MediaBrowser) obj);
            case 4:
                return WaveNativePlugin.setRepeatModeOnController(plugin, call, (MediaBrowser) obj);
            case 5:
                return WaveNativePlugin.resolveQueue(plugin, call, (MediaBrowser) obj);
            default:
                return WaveNativePlugin.setQueueOnController(plugin, call, (MediaBrowser) obj);
        }
    }

    /**
     * The argument order is (plugin, kind, call), with kind in the middle, so take care when
     * adding constructor calls.
     */
    public PluginResultHandler(WaveNativePlugin plugin, int kind, PluginCall call) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }
}
