package com.quabenex.app.player;

import android.content.IntentSender;

import kotlin.jvm.functions.Function1;

/**
 * kind 0 launches an IntentSender. Any other kind handles a PairRequest. The argument must match
 * that type, or the cast throws.
 */
public final /* synthetic */ class IntentResultHandler implements Function1 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ WaveNativePlugin plugin;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.launchIntentSender(plugin, (IntentSender) obj);
            default:
                return WaveNativePlugin.handlePairRequest(plugin, (PairRequest) obj);
        }
    }

    public /* synthetic */ IntentResultHandler(WaveNativePlugin waveNativePlugin, int i) {
        this.kind = i;
        this.plugin = waveNativePlugin;
    }
}
