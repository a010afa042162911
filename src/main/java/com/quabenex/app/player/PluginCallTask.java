package com.quabenex.app.player;

import com.getcapacitor.PluginCall;

/**
 * kind 0 runs handleCall. Every other kind runs handleCallResult on the same call.
 */
public final /* synthetic */ class PluginCallTask implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.handleCall(call);
                return;
            default:
                WaveNativePlugin.handleCallResult(call);
                return;
        }
    }

    public /* synthetic */ PluginCallTask(PluginCall pluginCall, int i) {
        this.kind = i;
        this.call = pluginCall;
    }
}
