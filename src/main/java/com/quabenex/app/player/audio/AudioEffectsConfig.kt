/*
 * Holds the user's effect settings and converts them to and from JSON using the same keys; parsing
 * falls back to defaults rather than throwing.
 */
package com.quabenex.app.player.audio

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * presetIndex -1 means no preset, so bands are used; band, bass and loudness values go through
 * apply's clamping.
 */
data class AudioEffectsConfig(
    val enabled: Boolean = false,
    val presetIndex: Int = -1,
    val bands: IntArray = intArrayOf(),
    val bass: Int = 0,
    val loudness: Int = 0,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("enabled", enabled)
        put("presetIndex", presetIndex)
        val arr = JSONArray()
        for (value in bands) arr.put(value)
        put("bands", arr)
        put("bass", bass)
        put("loudness", loudness)
    }

    companion object {
        /**
         * Null, blank or malformed text yields the default, disabled config.
         */
        fun fromJson(raw: String?): AudioEffectsConfig {
            if (raw.isNullOrBlank()) return AudioEffectsConfig()
            return try {
                fromJson(JSONObject(raw))
            } catch (e: Exception) {
                AudioEffectsConfig()
            }
        }

        /**
         * Missing keys take defaults and non-numeric band entries become 0, e.g.
         * {"bands":[100,"x"]} gives [100, 0]; without a bands array, apply leaves equalizer bands
         * unchanged.
         */
        fun fromJson(json: JSONObject?): AudioEffectsConfig {
            if (json == null) return AudioEffectsConfig()
            val rawBands = json.optJSONArray("bands")
            val bands = IntArray(rawBands?.length() ?: 0)
            for (index in bands.indices) bands[index] = rawBands?.optInt(index, 0) ?: 0
            return AudioEffectsConfig(
                json.optBoolean("enabled", false),
                json.optInt("presetIndex", -1),
                bands,
                json.optInt("bass", 0),
                json.optInt("loudness", 0),
            )
        }
    }
}
