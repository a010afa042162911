package com.quabenex.app.player.db

/** Flat song record. */
data class SongRow(
    val id: String,
    val title: String,
    val artistName: String,
    val albumName: String,
    val albumArtistName: String,
    val genreName: String?,
    val trackNumber: Int?,
    val discNumber: Int?,
    val year: Int?,
    val durationMs: Long,
    val path: String,
    val sizeBytes: Long,
    val mimeType: String?,
    val artworkPath: String?,
    val addedAt: Long,
    val modifiedAt: Long,
    val sourceKind: String
)
