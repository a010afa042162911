package com.quabenex.app.player.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's library database: songs, playlists, favorites, play history and counts, settings and
 * scan state. Keyed tables are replaced row by row on insert; history and counts take a row per
 * play.
 */
class WaveDatabase(context: Context) : SQLiteOpenHelper(context, "wave.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE songs (id TEXT PRIMARY KEY, title TEXT, artist_name TEXT, album_name TEXT, " +
                "album_artist_name TEXT, genre_name TEXT, track_number INTEGER, disc_number INTEGER, " +
                "year INTEGER, duration_ms INTEGER, path TEXT, size_bytes INTEGER, mime_type TEXT, " +
                "artwork_path TEXT, added_at INTEGER, modified_at INTEGER, source_kind TEXT)"
        )
        db.execSQL("CREATE TABLE playlists (id TEXT PRIMARY KEY, name TEXT, cover_song_id TEXT)")
        db.execSQL("CREATE TABLE playlist_items (playlist_id TEXT, song_id TEXT, position INTEGER)")
        db.execSQL("CREATE TABLE favorites (song_id TEXT)")
        db.execSQL("CREATE TABLE play_counts (song_id TEXT, play_count INTEGER, last_played_at INTEGER)")
        db.execSQL("CREATE TABLE play_history (song_id TEXT, played_at INTEGER, completed INTEGER)")
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE TABLE scan_state (key TEXT PRIMARY KEY, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun query(
        table: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        orderBy: String? = null,
        limit: Int? = null,
    ): Cursor = readableDatabase.query(table, null, selection, selectionArgs, null, null, orderBy, limit?.toString())

    /** A row whose key already exists replaces it. */
    fun insert(table: String, values: ContentValues): Long =
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)

    fun update(table: String, values: ContentValues, where: String?, whereArgs: Array<String>?): Int =
        writableDatabase.update(table, values, where, whereArgs)

    fun delete(table: String, where: String?, whereArgs: Array<String>?): Int =
        writableDatabase.delete(table, where, whereArgs)

    /** Runs block all-or-nothing: if it throws, every change it made is rolled back and the error rethrown. */
    fun <T> transaction(block: () -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }
}
