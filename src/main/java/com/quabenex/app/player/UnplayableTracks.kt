package com.quabenex.app.player

/**
 * Single place where playback reports a track that refused to open,
 * so every report reaches the same handler.
 */
object UnplayableTracks {

    /** Handler installed by [WaveNativePlugin]. */
    @Volatile
    var onUnplayable: ((id: String, path: String, error: String) -> Unit)? = null

    fun report(songId: String, path: String, reason: String) {
        // With no handler installed, the report is dropped.
        onUnplayable?.invoke(songId, path, reason)
    }
}
