/*
 * Reads audio entries from the device MediaStore and writes them in batches into the songs table
 * of WaveDatabase. Before reading, it takes a snapshot of the rows already stored so that
 * unchanged files can be skipped. scan walks the MediaStore cursor and builds one row for each new
 * or changed file, using helpers for tag cleanup, cached artwork, genre lookup and a hash-based
 * id, then commits the rows through flush in transactions. After the pass it asks the system
 * scanner about files with no known duration, deletes rows whose paths a complete pass did not
 * see, and returns the counts as a JSONObject. cancel sets a volatile flag that the loop checks
 * before each row.
 */
package com.quabenex.app.player.scanner

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import com.quabenex.app.player.db.RejectedTracks
import com.quabenex.app.player.db.WaveDatabase

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Indexes device audio from the MediaStore into the `songs` table: incremental
 * by default (unchanged files are skipped), `rescan` forces a full re-read, and
 * rows whose files are gone are pruned.
 */
class MediaStoreScanner(private val context: Context, private val db: WaveDatabase) {

    /**
     * Written by cancel and read by the loop in scan, so volatile lets a cancel from another
     * thread be seen; scan resets it to false on entry, so a cancel made before a scan starts has
     * no effect.
     */
    @Volatile private var cancelled = false

    fun cancel() { cancelled = true }

    fun scan(rescan: Boolean): JSONObject {
        cancelled = false
        // Q and later use the volume-specific URI; older releases use the deprecated constant.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            @Suppress("DEPRECATION") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_MODIFIED,
        )
        // Music only (or unflagged), and either no known duration or longer than one second.
        val gate = "(${MediaStore.Audio.Media.DURATION} IS NULL OR ${MediaStore.Audio.Media.DURATION} > 1000)"
        val selection = "(${MediaStore.Audio.Media.IS_MUSIC} != 0 OR ${MediaStore.Audio.Media.IS_MUSIC} IS NULL) AND $gate"
        val selectionArgs: Array<String>? = null
        // The ordering only changes the order in which rows are processed and batched, not which
        // rows end up in the index.
        val order = "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC"

        // Existing index snapshot for incremental diff.
        data class Known(val id: String, val size: Long, val modifiedSec: Long, val durationMs: Long)
        // Keyed by the exact path string; the same key is matched against MediaStore DATA and used
        // for pruning, so paths that differ only in case are separate entries.
        val known = HashMap<String, Known>()
        db.query("songs").use { c ->
            val pi = c.getColumnIndexOrThrow("path"); val si = c.getColumnIndexOrThrow("size_bytes")
            val mi = c.getColumnIndexOrThrow("modified_at"); val ii = c.getColumnIndexOrThrow("id")
            val di = c.getColumnIndexOrThrow("duration_ms")
            /**
             * If the table holds the same path twice, the later row overwrites the earlier one in
             * the map.
             */
            while (c.moveToNext()) known[c.getString(pi)] =
                Known(c.getString(ii), c.getLong(si), c.getLong(mi), c.getLong(di))
        }

        // Rows waiting to be written; flush commits and clears them once 200 have built up, and
        // once more after the loop.
        val pending = ArrayList<ContentValues>()
        val artworkDir = File(context.filesDir, "artwork").apply { mkdirs() }
        // Every supported, non-rejected path is recorded here, even when it is skipped as
        // unchanged, so pruning keeps unchanged rows.
        val seenPaths = HashSet<String>()
        var added = 0; var updated = 0; var skipped = 0; var errors = 0
        // Indexed paths whose MediaStore duration is null/0; they are handed to
        // the system media scanner after the pass.
        val unknownDurationPaths = ArrayList<String>()
        var filesFound = 0
        // Set once the query has been read to its end; only then can missing rows be pruned.
        var complete = false

        try {
            // If the query returns a null cursor, complete stays false, so nothing is pruned.
            context.contentResolver.query(uri, projection, selection, selectionArgs, order)?.use { c ->
                filesFound = c.count
                while (c.moveToNext()) {
                    // Breaking here still runs the final flush, so rows built before the cancel
                    // are saved, but complete stays false.
                    if (cancelled) break
                    try {
                        // A row without a DATA path counts as neither skipped nor an error and is
                        // not added to seenPaths.
                        val path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)) ?: continue
                        val mime = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE))
                        // Unsupported files never enter seenPaths, so an existing row for such a
                        // path is pruned after a complete pass.
                        if (!AudioFormats.isSupported(path, mime)) { skipped++; continue }
                        val size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE))
                        val modifiedSec = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED))
                        // Tracks the user rejected stay out of the index.
                        if (RejectedTracks.isRejected(db, path, size, modifiedSec)) { skipped++; continue }
                        seenPaths.add(path)

                        val duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))

                        val existing = known[path]
                        // A stored duration of 0 that MediaStore now knows forces a re-index.
                        val unknownDuration = existing != null && existing.durationMs == 0L && duration > 0
                        // Example: a stored row has size 4096, modified 50 and duration 0, and
                        // MediaStore reports the same size and time with duration 180000; the row
                        // is re-indexed. If MediaStore still reports 0, the row is skipped.
                        if (!rescan && existing != null &&
                            existing.size == size && existing.modifiedSec == modifiedSec && !unknownDuration
                        ) continue

                        // A null or blank title falls back to the file name without its extension,
                        // so "/music/a.mp3" gives "a".
                        val title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))?.trim().orEmpty()
                            .ifEmpty { File(path).nameWithoutExtension }
                        val artistName = cleanTag(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST))).ifEmpty { "Unknown Artist" }
                        val albumName = cleanTag(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM))).ifEmpty { "Unknown Album" }
                        // This falls back to the already resolved artist, so it can itself be
                        // "Unknown Artist".
                        val albumArtistName = cleanTag(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ARTIST))).ifEmpty { artistName }
                        // MediaStore can fold the disc into the thousands digit, so 2005 becomes
                        // track 5 on disc 2; a track of 0 or less becomes null, and disc 1 is the default.
                        val trackNumber = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)).let { if (it > 0) it % 1000 else null }
                        val discNumber = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)).let { if (it >= 1000) it / 1000 else 1 }
                        val year = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)).let { if (it > 0) it else null }
                        val albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                        // New files are included here as well; they are still indexed, with the
                        // duration stored as read.
                        if (duration <= 0) unknownDurationPaths.add(path)

                        // Stable id from the lowercased path; artwork is cached per song.
                        val id = stableId("song", path.lowercase())
                        // The file name depends on the song id, so each song from the same album
                        // gets its own PNG.
                        val artworkPath = extractArtwork(albumId, id, artworkDir)
                        val audioId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID))
                        // Stays null below Android R, where lookupGenre returns at once.
                        val genre = lookupGenre(audioId)

                        val values = ContentValues().apply {
                            put("id", id); put("title", title); put("artist_name", artistName)
                            put("album_name", albumName); put("album_artist_name", albumArtistName)
                            put("genre_name", genre); put("track_number", trackNumber)
                            put("disc_number", discNumber); put("year", year); put("duration_ms", duration)
                            put("path", path); put("size_bytes", size); put("mime_type", mime)
                            put("artwork_path", artworkPath); put("added_at", System.currentTimeMillis())
                            put("modified_at", modifiedSec)
                            put("source_kind", "local-file")
                        }
                        pending.add(values)
                        // Membership in the snapshot decides the counter, so under rescan an
                        // unchanged existing path still counts as updated.
                        if (existing == null) added++ else updated++
                        if (pending.size >= 200) flush(pending)
                    } catch (_: Exception) { errors++ }
                }
                flush(pending)
                // This is true only when the loop ends without a cancel; an exception in the last
                // flush goes to the outer catch and leaves it false.
                complete = !cancelled
            }
        } catch (_: Exception) { errors++ }

        if (unknownDurationPaths.isNotEmpty()) {
            requestAnalysis(unknownDurationPaths)
        }

        // Prune DB rows whose file vanished; a cancelled or failed pass prunes nothing.
        val removedPaths = if (complete) known.keys.filterNot { it in seenPaths } else emptyList()
        if (removedPaths.isNotEmpty()) {
            // All deletes share one transaction.
            db.transaction { removedPaths.forEach { db.delete("songs", "path = ?", arrayOf(it)) } }
        }

        return JSONObject().apply {
            // filesFound is the cursor's row count after the selection filter, so it includes rows
            // that were later skipped or failed.
            put("phase", "done"); put("filesFound", filesFound); put("filesProcessed", filesFound)
            put("currentFile", JSONObject.NULL); put("added", added); put("updated", updated)
            put("removed", removedPaths.size); put("skipped", skipped); put("errors", errors)
        }
    }

    private fun flush(pending: ArrayList<ContentValues>) {
        if (pending.isEmpty()) return
        // Each batch is inserted inside a single transaction.
        db.transaction { pending.forEach { db.insert("songs", it) } }
        pending.clear()
    }

    private fun cleanTag(value: String?): String {
        val v = value?.trim().orEmpty()
        // The platform's unknown marker becomes "", so the ifEmpty fallbacks in scan apply to it.
        return if (v.isEmpty() || v == MediaStore.UNKNOWN_STRING) "" else v
    }

    private fun extractArtwork(albumId: Long, songId: String, dir: File): String? {
        return try {
            val artUri = Uri.parse("content://media/external/audio/albumart")
            val uri = ContentUris.withAppendedId(artUri, albumId)
            // If the stream cannot be opened or decoded, the method returns null and writes no
            // file.
            val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
            val outFile = File(dir, "art-$songId.png")
            // An existing PNG is kept as is; the bitmap is still decoded before this check.
            if (!outFile.exists()) FileOutputStream(outFile).use { bmp.compress(Bitmap.CompressFormat.PNG, 90, it) }
            outFile.absolutePath
        } catch (_: Exception) { null }
    }

    private fun lookupGenre(audioId: Long): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return try {
            // This API takes an Int audio id, so the Long is narrowed.
            val guri = MediaStore.Audio.Genres.getContentUriForAudioId("external", audioId.toInt())
            // Only the first genre row is used.
            context.contentResolver.query(guri, arrayOf(MediaStore.Audio.Genres.NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        } catch (_: Exception) { null }
    }

    /** Best-effort request for the system media scanner to rescan the given paths. */
    private fun requestAnalysis(paths: List<String>) {
        try {
            // The call neither waits for results nor takes a callback; new durations reach the
            // index only on a later scan, through the unknownDuration check.
            MediaScannerConnection.scanFile(context, paths.toTypedArray(), null, null)
        } catch (_: Exception) {}
    }

    /** Stable id: "<kind>-" + hex of the first 10 bytes of sha1(key). */
    private fun stableId(kind: String, key: String): String {
        // SHA-1 yields 20 bytes and only the first 10 are used, so the id is the kind, a dash and
        // 20 lowercase hex digits.
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder()
        for (i in 0 until 10) hex.append("%02x".format(digest[i]))
        return "$kind-$hex"
    }
}
