package com.quabenex.app.player;

import com.quabenex.app.player.audio.AudioEffectsConfig;

import kotlin.jvm.functions.Function1;

/**
 * owner's type depends on kind: a WavePlaybackService for 0, a d.e_2 otherwise. The wrong type
 * throws ClassCastException.
 */
public final /* synthetic */ class ServiceResultHandler implements Function1 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object owner;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return WavePlaybackService.applyAudioEffects((WavePlaybackService) this.owner, (AudioEffectsConfig) obj);
            default:
                d.e_2 serviceAction = (d.e_2) this.owner;
                return serviceAction.a();
        }
    }

    public /* synthetic */ ServiceResultHandler(int i, Object owner) {
        this.kind = i;
        this.owner = owner;
    }
}
