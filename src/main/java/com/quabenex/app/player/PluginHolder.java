package com.quabenex.app.player;

/**
 * Carries only the plugin reference and declares no methods of its own.
 */
public final /* synthetic */ class PluginHolder implements d4.q_2 {
    public final /* synthetic */ WaveNativePlugin plugin;

    public /* synthetic */ PluginHolder(WaveNativePlugin plugin) {
        this.plugin = plugin;
    }
}
