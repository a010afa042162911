/*
 * Creates Android equalizer, bass boost and loudness effects for one audio session, pushes an
 * AudioEffectsConfig into them and reports their state as JSON. attach or attachProbe must run
 * first, since apply, state and support only act on effects that exist. Each effect is built on
 * its own, so a device lacking one still gets the others. release disables and frees every effect
 * and clears the session, and attach calls it before switching sessions.
 */
package com.quabenex.app.player.audio

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AudioEffects {

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var loudness: LoudnessEnhancer? = null
    /**
     * Session the current effects belong to; SESSION_UNSET when nothing is attached or after a
     * probe.
     */
    var sessionId: Int = SESSION_UNSET
        private set

    /**
     * True when at least one effect was created.
     */
    val attached: Boolean
        get() = equalizer != null || bassBoost != null || loudness != null

    val support: AudioEffectSupport
        get() = AudioEffectSupport(
            equalizer = equalizer != null,
            bassBoost = bassBoost != null,
            loudness = loudness != null,
        )

    /**
     * Session 0 returns false and leaves existing effects alone; attaching the same session again
     * only re-applies the config, e.g. attach(42, c) twice builds effects once.
     */
    fun attach(sessionId: Int, config: AudioEffectsConfig): Boolean {
        if (sessionId == SESSION_UNSET) return false
        if (this.sessionId == sessionId) {
            apply(config)
            return true
        }
        // Frees the previous session's effects before their references are overwritten.
        release()
        this.sessionId = sessionId
        // A constructor that throws, for example on an unsupported effect, leaves that effect null
        // instead of failing the whole attach.
        equalizer = runCatching { Equalizer(0, sessionId) }.getOrNull()
        bassBoost = runCatching { BassBoost(0, sessionId) }.getOrNull()
        loudness = runCatching { LoudnessEnhancer(sessionId) }.getOrNull()
        apply(config)
        // True if any of the three effects exists.
        return attached
    }

    /**
     * Probe mode: instantiate effects against session 0 (global mix) without
     * waiting for a playback session.
     */
    fun attachProbe(config: AudioEffectsConfig): Boolean {
        release()
        sessionId = SESSION_UNSET
        equalizer = runCatching { Equalizer(0, SESSION_UNSET) }.getOrNull()
        bassBoost = runCatching { BassBoost(0, SESSION_UNSET) }.getOrNull()
        loudness = runCatching { LoudnessEnhancer(SESSION_UNSET) }.getOrNull()
        // Effects stay disabled in probe mode.
        apply(config.copy(enabled = false))
        return attached
    }

    /**
     * A valid preset index wins over custom bands; bands are used only when their count equals the
     * device's band count, otherwise band levels stay as they were but enabled is still set.
     */
    fun apply(config: AudioEffectsConfig) {
        equalizer?.let { eq ->
            runCatching {
                val numberOfBands = eq.numberOfBands
                if (config.presetIndex >= 0 && config.presetIndex < eq.numberOfPresets) {
                    eq.usePreset(config.presetIndex.toShort())
                } else if (config.bands.size == numberOfBands.toInt()) {
                    for (band in 0 until numberOfBands.toInt()) {
                        val range = eq.bandLevelRange
                        // Clamped to the device range in millibels, e.g. 2000 with range [-1500,
                        // 1500] becomes 1500.
                        val target = config.bands[band].coerceIn(range[0].toInt(), range[1].toInt())
                        eq.setBandLevel(band.toShort(), target.toShort())
                    }
                }
                eq.enabled = config.enabled
            }
        }
        bassBoost?.let { bb ->
            runCatching {
                // Strength is clamped to 0..1000; a bass of zero or below also keeps the effect
                // disabled.
                bb.setStrength(config.bass.coerceIn(0, 1000).toShort())
                bb.enabled = config.enabled && config.bass > 0
            }
        }
        loudness?.let { le ->
            runCatching {
                // Target gain in millibels is clamped to 0..1500, and zero or below keeps the
                // enhancer off.
                le.setTargetGain(config.loudness.coerceIn(0, 1500))
                le.enabled = config.enabled && config.loudness > 0
            }
        }
    }

    /**
     * Disables before releasing, each step guarded so one failure does not stop the rest; with
     * nothing attached it only resets sessionId.
     */
    fun release() {
        runCatching { equalizer?.enabled = false }
        runCatching { bassBoost?.enabled = false }
        runCatching { loudness?.enabled = false }
        runCatching { equalizer?.release() }
        runCatching { bassBoost?.release() }
        runCatching { loudness?.release() }
        equalizer = null
        bassBoost = null
        loudness = null
        sessionId = SESSION_UNSET
    }

    @Throws(JSONException::class)
    fun state(config: AudioEffectsConfig): JSONObject {
        val out = JSONObject()
        val eq = equalizer
        out.put("supported", attached)
        out.put("equalizer", eq != null)
        out.put("bassBoost", bassBoost != null)
        out.put("loudness", loudness != null)
        out.put("sessionId", sessionId)

        val presets = JSONArray()
        val bandLevelRange = intArrayOf(0, 0)
        val bands = JSONArray()
        if (eq != null) {
            // An exception stops collection, keeping the presets and bands already added.
            runCatching {
                val numberOfPresets = eq.numberOfPresets
                for (preset in 0 until numberOfPresets.toInt()) {
                    // Whitespace and control characters are trimmed and blank names skipped, so
                    // array positions can differ from preset numbers.
                    val name = eq.getPresetName(preset.toShort()).trim { it <= ' ' }
                    if (name.isNotEmpty()) presets.put(name)
                }
                val range = eq.bandLevelRange
                bandLevelRange[0] = range[0].toInt()
                bandLevelRange[1] = range[1].toInt()
                val n = eq.numberOfBands
                for (band in 0 until n.toInt()) {
                    val centerFreq = eq.getCenterFreq(band.toShort())
                    val bandInfo = JSONObject()
                    bandInfo.put("index", band)
                    // getCenterFreq returns milliHertz, so 60000 becomes 60 Hz.
                    bandInfo.put("centerHz", centerFreq / 1000)
                    bandInfo.put("minMb", bandLevelRange[0])
                    bandInfo.put("maxMb", bandLevelRange[1])
                    // Reports the configured, unclamped level when custom bands apply, otherwise
                    // the equalizer's current level.
                    bandInfo.put(
                        "levelMb",
                        // As in apply: custom bands only when no valid preset was used.
                        if ((config.presetIndex < 0 || config.presetIndex >= numberOfPresets) &&
                            config.bands.size == eq.numberOfBands.toInt())
                            config.bands[band]
                        else eq.getBandLevel(band.toShort()).toInt(),
                    )
                    bands.put(bandInfo)
                }
            }
        }
        out.put("presets", presets)
        out.put("bands", bands)
        out.put("minMb", bandLevelRange[0])
        out.put("maxMb", bandLevelRange[1])
        return out
    }

    companion object {
        // Session id 0: no playback session attached (global mix).
        const val SESSION_UNSET: Int = 0

        /** Probe device effect capabilities without attaching to a playback session. */
        fun probe(): AudioEffectSupport {
            // The finally block releases the throwaway effects on every path; any exception
            // reports all three as unsupported.
            val fx = AudioEffects()
            return try {
                fx.attachProbe(AudioEffectsConfig())
                fx.support
            } catch (e: Exception) {
                AudioEffectSupport(equalizer = false, bassBoost = false, loudness = false)
            } finally {
                fx.release()
            }
        }
    }
}
