/*
 * Process-wide holder for an effects instance, an apply callback and the current config, each
 * volatile so writes are seen across threads.
 */
package com.quabenex.app.player.audio

object AudioEffectsHolder {
    @Volatile var instance: AudioEffects? = null
    @Volatile var applyFromOutside: ((AudioEffectsConfig) -> Unit)? = null
    @Volatile var config: AudioEffectsConfig = AudioEffectsConfig()
}
