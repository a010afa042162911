package com.quabenex.app.player.db

import android.content.ContentValues
import org.json.JSONArray
import org.json.JSONObject

/**
 * Files the scan decided are not real songs, remembered in the scan_state
 * key-value table. An entry only counts while the file's size and modified
 * time still match.
 */
object RejectedTracks {
    private const val KEY = "rejected_songs"

    class Entry(val path: String, val size: Long, val modifiedSec: Long, val reason: String)

    /** Reads the JSON blob from scan_state. Never throws (bad blob = empty map). */
    private fun entries(db: WaveDatabase): MutableMap<String, Entry> {
        val map = LinkedHashMap<String, Entry>()
        try {
            db.query("scan_state", "key = ?", arrayOf(KEY)).use { c ->
                if (c.moveToFirst()) {
                    // A null value reads as no rejections.
                    val blob = c.getString(c.getColumnIndexOrThrow("value")) ?: return map
                    val arr = JSONArray(blob)
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val path = o.optString("path", "")
                        if (path.isEmpty()) continue
                        // For a repeated path the later array element wins.
                        map[path] = Entry(
                            path,
                            o.optLong("size", 0L),
                            o.optLong("modified", 0L),
                            o.optString("reason", "")
                        )
                    }
                }
            }
        } catch (_: Exception) {
            // Any unreadable blob yields an empty map, so the next reject rewrites the row holding
            // only its own entry.
            return LinkedHashMap()
        }
        return map
    }

    private fun save(db: WaveDatabase, all: Map<String, Entry>) {
        try {
            val arr = JSONArray()
            for (e in all.values) {
                arr.put(
                    JSONObject()
                        .put("path", e.path)
                        .put("size", e.size)
                        .put("modified", e.modifiedSec)
                        .put("reason", e.reason)
                )
            }
            val cv = ContentValues().apply {
                put("key", KEY)
                put("value", arr.toString())
            }
            // The whole list lives in one row under KEY and is replaced as a unit on every save.
            db.delete("scan_state", "key = ?", arrayOf(KEY))
            db.insert("scan_state", cv)
        } catch (_: Exception) {
        }
    }

    /**
     * Counts every stored entry, including ones whose file has since changed and no longer match.
     */
    fun count(db: WaveDatabase): Int = entries(db).size

    /** True if this exact file version (same size + mtime) was already rejected. */
    fun isRejected(db: WaveDatabase, path: String, size: Long, modifiedSec: Long): Boolean {
        val e = entries(db)[path] ?: return false
        return e.size == size && e.modifiedSec == modifiedSec
    }

    /** Remembers a rejection; returns false when this exact file version is already recorded. */
    fun reject(db: WaveDatabase, path: String, size: Long, modifiedSec: Long, reason: String): Boolean {
        val all = entries(db)
        val prev = all[path]
        // A changed size or mtime counts as a new version, so the old entry is overwritten and the
        // file is rejected again.
        if (prev != null && prev.size == size && prev.modifiedSec == modifiedSec) return false
        all[path] = Entry(path, size, modifiedSec, reason)
        save(db, all)
        return true
    }
}
