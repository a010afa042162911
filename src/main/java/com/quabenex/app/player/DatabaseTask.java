package com.quabenex.app.player;

import com.quabenex.app.player.db.WaveDatabase;

import kotlin.jvm.functions.Function0;

/**
 * kind 0 deletes the song named by name. Any other kind deletes that playlist's rows. The chosen
 * call's result is returned as is.
 */
public final /* synthetic */ class DatabaseTask implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ WaveDatabase database;
    public final /* synthetic */ String name;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SongDeletion.deleteSong(database, name);
            default:
                return WaveNativePlugin.deletePlaylistRows(database, name);
        }
    }

    public DatabaseTask(WaveDatabase database, String name, int i) {
        this.kind = i;
        this.database = database;
        this.name = name;
    }
}
