/*
 * Defers one of two plugin operations that take a boolean flag and a plugin call. Kind 0 applies
 * keep-screen-on with the flag, and any other kind starts a library scan with it. All fields are
 * fixed at construction.
 */
package com.quabenex.app.player;

import com.getcapacitor.PluginCall;

public final class BooleanCallTask implements Runnable {
    public final int kind;
    public final WaveNativePlugin plugin;
    public final boolean enabled;
    public final PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.applyKeepScreenOn(plugin, enabled, call);
                return;
            default:
                WaveNativePlugin.startLibraryScan(plugin, enabled, call);
                return;
        }
    }

    public BooleanCallTask(WaveNativePlugin plugin, boolean enabled, PluginCall call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.enabled = enabled;
        this.call = call;
    }
}
