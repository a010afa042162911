/*
 * Flags for which of the three audio effects could actually be created.
 */
package com.quabenex.app.player.audio

data class AudioEffectSupport(
    val equalizer: Boolean,
    val bassBoost: Boolean,
    val loudness: Boolean,
)
