/*
 * Holds a plugin reference typed as a Kotlin Function. It has no methods.
 */
package com.quabenex.app.player;

import kotlin.Function;

public final class PluginHolder implements Function {
    public final WaveNativePlugin plugin;

    public PluginHolder(WaveNativePlugin plugin) {
        this.plugin = plugin;
    }
}
