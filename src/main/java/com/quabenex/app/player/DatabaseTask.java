package com.quabenex.app.player;

import com.quabenex.app.player.db.WaveDatabase;

import kotlin.jvm.functions.Function0;

/**
 * kind 0 deletes the song named by id. Any other kind deletes that playlist's rows. The chosen
 * call's result is returned as is.
 */
public final class DatabaseTask implements Function0 {
    public final int kind;
    public final WaveDatabase database;
    public final String id;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SongDeletion.deleteSong(database, id);
            default:
                return WaveNativePlugin.deletePlaylistRows(database, id);
        }
    }

    public DatabaseTask(WaveDatabase database, String id, int kind) {
        this.kind = kind;
        this.database = database;
        this.id = id;
    }
}
