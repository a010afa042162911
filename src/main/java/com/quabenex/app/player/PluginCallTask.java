package com.quabenex.app.player;

import com.getcapacitor.PluginCall;

/**
 * kind 0 marks the page ready. Every other kind hands the launch inputs to the same call.
 */
public final class PluginCallTask implements Runnable {
    public final int kind;
    public final PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.resolveWebReady(call);
                return;
            default:
                WaveNativePlugin.resolveLaunch(call);
                return;
        }
    }

    public PluginCallTask(PluginCall call, int kind) {
        this.kind = kind;
        this.call = call;
    }
}
