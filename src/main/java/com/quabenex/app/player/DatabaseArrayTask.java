package com.quabenex.app.player;

import com.getcapacitor.JSArray;
import com.quabenex.app.player.db.WaveDatabase;

import kotlin.jvm.functions.Function0;

/**
 * Constructor parameter order picks the operation. (database, id, songIds) adds songs and (songIds,
 * database, id) removes them, so swapping arguments changes the outcome.
 */
public final class DatabaseArrayTask implements Function0 {
    public final int kind;
    public final JSArray songIds;
    public final WaveDatabase database;
    public final String id;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.addSongsToPlaylist(songIds, database, id);
            default:
                return WaveNativePlugin.removeSongsFromPlaylist(songIds, database, id);
        }
    }

    public DatabaseArrayTask(JSArray songIds, WaveDatabase database, String id) {
        this.kind = 1;
        this.songIds = songIds;
        this.database = database;
        this.id = id;
    }

    public DatabaseArrayTask(WaveDatabase database, String id, JSArray songIds) {
        this.kind = 0;
        this.database = database;
        this.id = id;
        this.songIds = songIds;
    }
}
