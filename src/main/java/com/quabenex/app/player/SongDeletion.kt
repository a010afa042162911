package com.quabenex.app.player

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.quabenex.app.player.db.WaveDatabase
import org.json.JSONArray
import java.io.File

/**
 * Erases a batch of songs from the phone's storage and from the library.
 *
 * Android may refuse to let an app erase a file through MediaStore
 * without asking. The request either goes up front as a MediaStore
 * delete request, or the refusal comes back as a
 * `RecoverableSecurityException`. Either way the system shows a consent
 * dialog, and the call that asked for it has to be parked until that
 * answer arrives.
 *
 * This object owns the waiting. A batch either settles in one call,
 * or it asks for consent for the rows the OS would not release on its
 * own, remembers exactly which IDs it was asking about, and continues
 * when [onConsentResult] reports how that went. Only the songs that
 * were deleted are purged from the library; the others are reported
 * back as refused or failed.
 */
internal class SongDeletion(
    private val context: Context,
    private val database: () -> WaveDatabase?,
    private val launchConsent: (IntentSender) -> Boolean,
) {

    /**
     * Only one batch can wait for consent at a time; while this is set, begin rejects any new
     * call.
     */
    private var pending: Pending? = null

    /** A song's file path, its artwork path and its MediaStore entry, if any. */
    class Row(val path: String, val artworkPath: String?, val uri: Uri?)

    /** Everything needed to resume the call after an async consent. */
    class Pending(
        val call: PluginCall,
        val rows: LinkedHashMap<String, Row>,
        val artwork: Map<String, String?> = LinkedHashMap(),
        val deleted: MutableList<String> = mutableListOf(),
        val refused: MutableList<String> = mutableListOf(),
        val failed: MutableList<String> = mutableListOf(),
        var awaiting: List<String> = emptyList(),
    )

    fun begin(call: PluginCall, songIds: List<String>) {
        val db = database() ?: run {
            call.reject("The library is not ready yet")
            return
        }
        if (pending != null) {
            call.reject("Another delete is waiting for the system dialog")
            return
        }

        val rows = LinkedHashMap<String, Row>()
        val artwork = LinkedHashMap<String, String?>()
        for (id in songIds) {
            val row = readRow(db, id) ?: continue
            rows[id] = row
            artwork[id] = row.artworkPath
        }
        val state = Pending(call, rows, artwork = artwork)

        /**
         * IDs with no readable row appear in no list, unless every ID is unknown; then all are
         * reported deleted, with duplicates removed and first order kept.
         */
        if (rows.isEmpty()) {
            // Nothing known about these IDs: treat them as already gone.
            state.deleted.addAll(LinkedHashSet(songIds).toList())
            resolve(state)
            return
        }

        /**
         * From Android 11, every MediaStore entry goes into one delete request, so the user
         * answers a single dialog. Earlier versions try each delete in deleteDirectly.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val store = storeTargets(state)
            if (store.isNotEmpty()) {
                askConsent(state, store.map { it.first }, MediaStore.createDeleteRequest(
                    context.contentResolver,
                    store.map { it.second },
                ).intentSender)
                return
            }
        }

        deleteDirectly(state)
    }

    /** Rejects the call that is still waiting for the consent dialog. */
    fun cancel() {
        val state = pending ?: return
        pending = null
        state.call.reject("The app closed before the delete was confirmed")
    }

    /** Result of the system consent dialog. */
    fun onConsentResult(resultCode: Int) {
        val state = pending ?: return
        // Cleared before settling, so a late or repeated result is ignored and a new batch may
        // start.
        pending = null

        // Every ID the dialog was asked about gets the same answer. Android 11's delete request
        // deletes on approval; Android 10's dialog only grants access, so those stay to be deleted.
        val approved = resultCode == Activity.RESULT_OK
        if (!approved || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            settle(state, ids = state.awaiting, approved = approved)
        }

        // MediaStore entries still left go through the direct path;
        // everything else is handled as a plain file.
        if (storeTargets(state).isNotEmpty()) {
            // The loop deletes the entries that Android 10's dialog approved, then those not yet
            // tried.
            deleteDirectly(state)
        } else {
            releaseWithFilesystem(state)
        }
    }

    /** Deletes the MediaStore entries one by one, pausing when the system asks for consent. */
    private fun deleteDirectly(state: Pending) {
        for ((id, uri) in storeTargets(state)) {
            try {
                if (context.contentResolver.delete(uri, null, null) > 0) {
                    settle(state, listOf(id), approved = true)
                    continue
                }
                // 0 is ambiguous: missing row (fine) or denied delete.
                val path = state.rows[id]?.path.orEmpty()
                if (File(path).exists()) {
                    fail(state, id)
                } else {
                    settle(state, listOf(id), approved = true)
                }
            } catch (error: SecurityException) {
                val sender = recoverableSender(error)
                if (sender != null) {
                    // Returning here leaves the call unresolved until onConsentResult continues
                    // the batch.
                    askConsent(state, listOf(id), sender)
                    return
                }
                // A security refusal with no dialog to offer counts as refused, not failed.
                settle(state, listOf(id), approved = false)
            } catch (error: Exception) {
                fail(state, id)
            }
        }

        releaseWithFilesystem(state)
    }

    /** Paths still in our hands after MediaStore had its say */
    private fun releaseWithFilesystem(state: Pending) {
        // Copied first, because settle and fail remove entries from rows while this loop runs.
        for ((id, row) in state.rows.entries.toList()) {
            if (row.uri != null) {
                // A MediaStore entry that is still here was not removed.
                fail(state, id)
                continue
            }
            val file = File(row.path)
            // A file that is already missing counts as deleted.
            val gone = row.path.isNotEmpty() && (!file.exists() || file.delete())
            if (gone) settle(state, listOf(id), approved = true) else fail(state, id)
        }
        resolve(state)
    }

    private fun askConsent(state: Pending, ids: List<String>, sender: IntentSender) {
        state.awaiting = ids
        // Stored before launching so the result can be matched to this batch; cleared again if no
        // dialog appears.
        pending = state
        val launched = launchConsent(sender)
        if (!launched) {
            // The dialog could not be shown: count these songs as refused.
            pending = null
            settle(state, ids, approved = false)
            // Any MediaStore entries still left are reported failed without a delete attempt.
            releaseWithFilesystem(state)
        }
    }

    private fun recoverableSender(error: SecurityException): IntentSender? {
        // RecoverableSecurityException exists only from Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return (error as? RecoverableSecurityException)
            ?.let { it.userAction.actionIntent.intentSender }
    }

    private fun storeTargets(state: Pending): List<Pair<String, Uri>> =
        state.rows.entries.mapNotNull { (id, row) -> row.uri?.let { id to it } }

    private fun settle(state: Pending, ids: List<String>, approved: Boolean) {
        for (id in ids) {
            // IDs already settled or failed are skipped, so each ID lands in at most one list.
            if (state.rows.remove(id) == null) continue
            if (approved) state.deleted += id else state.refused += id
        }
        state.awaiting = emptyList()
    }

    /** Rows that could not be read or removed right now */
    private fun fail(state: Pending, id: String) {
        state.rows.remove(id)
        state.failed += id
    }

    private fun resolve(state: Pending) {
        // Only deleted IDs are purged. With no database at this point, library rows stay but the
        // result still lists them as deleted.
        database()?.let { db -> for (id in state.deleted) purge(db, id, state.artwork[id]) }
        val result = JSObject()
        result.put("deleted", JSONArray(state.deleted))
        result.put("refused", JSONArray(state.refused))
        result.put("failed", JSONArray(state.failed))
        state.call.resolve(result)
    }

    private fun readRow(db: WaveDatabase, id: String): Row? {
        val (path, artworkPath) = db.query("songs", "id = ?", arrayOf(id)).use { c ->
            if (!c.moveToFirst()) return null
            val path = c.getString(c.getColumnIndexOrThrow("path"))
            // The artwork column is optional: a missing column or NULL means no artwork. A missing
            // path column throws.
            val idx = c.getColumnIndex("artwork_path")
            val art = if (idx >= 0 && !c.isNull(idx)) c.getString(idx) else null
            path to art
        }
        // A song with a NULL path is skipped as unknown.
        if (path == null) return null
        return Row(path = path, artworkPath = artworkPath, uri = uriForPath(path))
    }

    private fun uriForPath(path: String): Uri? {
        return try {
            val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // Matches the exact stored path. No match or any query error means no MediaStore
            // entry, so the file is handled directly.
            context.contentResolver.query(
                collection, arrayOf(MediaStore.Audio.Media._ID), "${MediaStore.Audio.Media.DATA} = ?",
                arrayOf(path), null,
            )?.use { c ->
                if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null
            }
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Deletes the song's artwork file, then, in one transaction, the
     * library's record of the song and every row that pointed at it.
     */
    private fun purge(db: WaveDatabase, id: String, artworkPath: String?) {
        // Artwork is removed outside the transaction, so it stays deleted even if the database
        // changes roll back.
        artworkPath?.takeIf { it.isNotEmpty() }?.let {
            runCatching { File(it).delete() }
        }
        try {
            db.transaction { deleteSong(db, id) }
        } catch (error: Exception) {
            // A failed purge is ignored.
        }
    }

    companion object {
        /** The library's record of the song and every row that pointed at it; run inside a transaction. */
        @JvmStatic
        fun deleteSong(db: WaveDatabase, id: String): Any? {
            db.delete("songs", "id = ?", arrayOf(id))
            db.delete("favorites", "song_id = ?", arrayOf(id))
            db.delete("play_counts", "song_id = ?", arrayOf(id))
            db.delete("play_history", "song_id = ?", arrayOf(id))
            db.delete("playlist_items", "song_id = ?", arrayOf(id))
            // Playlists that used this song as their cover keep existing, with the cover
            // cleared.
            db.update(
                "playlists",
                ContentValues().apply { putNull("cover_song_id") },
                "cover_song_id = ?",
                arrayOf(id),
            )
            return Unit
        }
    }
}
