/*
 * Its kind decides what the stored owner is. Kind 0 applies an AudioEffectsConfig argument to a
 * WavePlaybackService owner. Other kinds ignore the argument and return the result of the owner's
 * a().
 */
package com.quabenex.app.player;

import com.quabenex.app.player.audio.AudioEffectsConfig;

import kotlin.jvm.functions.Function1;

public final class ServiceResultHandler implements Function1 {
    public final int kind;
    public final Object owner;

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

    public ServiceResultHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
