/*
 * Adapts a callback to the plugin. Kind 0 passes an IntentSender to the plugin's launcher, and any
 * other kind passes a PairRequest to its pair handler, returning that method's result. A wrong
 * argument type makes the cast throw.
 */
package com.quabenex.app.player;

import android.content.IntentSender;

import kotlin.jvm.functions.Function1;

public final class IntentResultHandler implements Function1 {
    public final int kind;
    public final WaveNativePlugin plugin;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.launchIntentSender(plugin, (IntentSender) obj);
            default:
                return WaveNativePlugin.handlePairRequest(plugin, (PairRequest) obj);
        }
    }

    public IntentResultHandler(WaveNativePlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }
}
