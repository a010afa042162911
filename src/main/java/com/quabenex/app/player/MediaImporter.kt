/*
 * Builds file names for audio and writes audio bytes into the shared music collection through
 * MediaStore. fileNameFor takes a base name from artist and title, then from the host file name
 * without its extension, then from a fixed default, and picks an extension from the host name or
 * the MIME type. import inserts a pending row, streams the bytes through the caller's writer, then
 * clears the pending flag, deleting the row if any step fails. Callers should check canImport
 * first, since import throws below Android 10.
 */
package com.quabenex.app.player

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException
import java.io.OutputStream
import java.util.Locale

/**
 * Saves a song into the public music library under "Music / Wave Player". On Android 10+ that goes
 * through MediaStore.
 */
object MediaImporter {
    /**
     * Subfolder under the standard Music directory, used in RELATIVE_PATH when inserting.
     */
    const val FOLDER = "Wave Player"

    /**
     * Keys are lowercase MIME types without parameters; extensionFor normalises before the lookup,
     * so "Audio/MPEG; charset=x" still finds "mp3".
     */
    internal val EXTENSION_FOR_MIME = mapOf(
        "audio/mpeg" to "mp3",
        "audio/mp3" to "mp3",
        "audio/mp4" to "m4a",
        "audio/m4a" to "m4a",
        "audio/x-m4a" to "m4a",
        "audio/aac" to "aac",
        "audio/flac" to "flac",
        "audio/x-flac" to "flac",
        "audio/ogg" to "ogg",
        "audio/opus" to "opus",
        "audio/wav" to "wav",
        "audio/x-wav" to "wav",
        "audio/webm" to "weba",
    )

    /**
     * RELATIVE_PATH and IS_PENDING, both used by import, need API 29 (Q).
     */
    fun canImport(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @Throws(IOException::class)
    fun fileNameFor(artist: String, title: String, hostFileName: String?, mimeType: String?): String {
        val ext = extensionFor(mimeType, hostFileName)
        // Blank parts are dropped, so ("", "Song") gives "Song" and ("A", "B") gives "A - B".
        var base = listOf(artist.trim(), title.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" - ")
        if (base.isEmpty()) {
            // Uses the host name without its last extension, so "clip.v2.mp3" gives "clip.v2"; a
            // name with no dot is used whole.
            base = hostFileName?.let { name ->
                val dot = name.lastIndexOf('.')
                if (dot == -1) name else name.substring(0, dot)
            }?.trim().orEmpty()
        }
        if (base.isEmpty()) base = "Wave Player track"
        // The extension is not sanitised; extensionFor only returns letters and digits or a map
        // value.
        return "${sanitize(base)}.$ext"
    }

    private fun extensionFor(mimeType: String?, hostFileName: String?): String {
        val fromName = hostFileName?.substringAfterLast('.', "")?.lowercase(Locale.US).orEmpty()
        // A host extension wins only if it has 2 to 5 letters or digits, so "song.FLAC" gives
        // "flac". "file.x", or a name with no dot (which yields ""), falls through to the MIME
        // lookup.
        if (fromName.length in 2..5 && fromName.all { it.isLetterOrDigit() }) return fromName
        // Parameters after ';' are removed before the lookup, and unknown or null types default to
        // "mp3".
        return EXTENSION_FOR_MIME[mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.US)] ?: "mp3"
    }

    private fun sanitize(name: String): String {
        val cleaned = name
            .map { ch ->
                when {
                    // isLetterOrDigit accepts non-ASCII letters, so accented names keep them.
                    ch.isLetterOrDigit() -> ch
                    ch in "-_ ()[]&',.!" -> ch
                    // Tabs and other whitespace become spaces, and runs of spaces are then
                    // collapsed to one.
                    ch.isWhitespace() -> ' '
                    else -> '_'
                }
            }
            .joinToString("")
            .trim()
            .replace(Regex("\\s+"), " ")
        // Caps the name at 96 characters and trims again, because the cut may end on a space.
        val trimmed = if (cleaned.length > 96) cleaned.substring(0, 96).trim() else cleaned
        // Strips edge dots and spaces, so a name of only "..." becomes empty and gets the default.
        return trimmed.trim(' ', '.').ifEmpty { "Wave Player track" }
    }

    /** Inserts a new entry in the music collection and streams the bytes into it via [write]. */
    @Throws(IOException::class)
    @JvmName("importFile")
    fun `import`(
        context: Context,
        displayName: String,
        mimeType: String?,
        title: String,
        artist: String,
        album: String,
        write: (OutputStream) -> Unit,
    ): String {
        // Checked before any MediaStore access.
        if (!canImport()) throw IllegalStateException("Saving needs Android 10 or newer")
        val resolver = context.contentResolver
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        var target: Uri? = null
        try {
            // IS_PENDING=1 keeps the row hidden from other apps until the bytes are written.
            target = resolver.insert(collection, ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Audio.Media.MIME_TYPE, mimeType ?: "audio/mpeg")
                put(MediaStore.Audio.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/$FOLDER")
                put(MediaStore.Audio.Media.IS_PENDING, 1)
                if (title.isNotEmpty()) put(MediaStore.Audio.Media.TITLE, title)
                if (artist.isNotEmpty()) put(MediaStore.Audio.Media.ARTIST, artist)
                if (album.isNotEmpty()) put(MediaStore.Audio.Media.ALBUM, album)
            }) ?: throw IllegalStateException("MediaStore refused the file")

            // use closes the stream even if write throws; a null stream counts as failure.
            resolver.openOutputStream(target, "w")?.use(write)
                ?: throw IllegalStateException("Could not open the destination file")
            // Clearing IS_PENDING publishes the finished file.
            resolver.update(target, ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }, null, null)
            // Returns the displayName passed in, not a value read back from MediaStore.
            return displayName
        } catch (err: Exception) {
            // Removes the partial row on any failure, including errors thrown by write. A failing
            // delete is swallowed, so the original error is the one rethrown.
            runCatching { target?.let { resolver.delete(it, null, null) } }
            throw err
        }
    }
}
