package com.quabenex.app.player;

import kotlin.Function;

/**
 * Carries only the plugin reference and declares no methods of its own.
 */
public final /* synthetic */ class PluginHolder implements Function {
    public final /* synthetic */ WaveNativePlugin plugin;

    public /* synthetic */ PluginHolder(WaveNativePlugin plugin) {
        this.plugin = plugin;
    }
}
