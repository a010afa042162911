package com.quabenex.app.player.db

/** User playlist. songIds are library song ids in order. */
data class PlaylistRow(
    val id: String,
    val name: String,
    val songIds: List<String>,
    val coverSongId: String?,
    val createdAt: Long,
    val updatedAt: Long
)
