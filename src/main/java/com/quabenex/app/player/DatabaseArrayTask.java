package com.quabenex.app.player;

import com.getcapacitor.JSArray;
import com.quabenex.app.player.db.WaveDatabase;

import kotlin.jvm.functions.Function0;

/**
 * Constructor parameter order picks the operation. (database, name, array) adds songs and (array,
 * database, name) removes them, so swapping arguments changes the outcome.
 */
public final /* synthetic */ class DatabaseArrayTask implements Function0 {
    public final /* synthetic */ int kind;
    public final /* synthetic */ JSArray array;
    public final /* synthetic */ WaveDatabase database;
    public final /* synthetic */ String name;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return WaveNativePlugin.addSongsToPlaylist(array, database, name);
            default:
                return WaveNativePlugin.removeSongsFromPlaylist(array, database, name);
        }
    }

    public /* synthetic */ DatabaseArrayTask(JSArray array, WaveDatabase waveDatabase, String name) {
        this.kind = 1;
        this.array = array;
        this.database = waveDatabase;
        this.name = name;
    }

    public DatabaseArrayTask(WaveDatabase waveDatabase, String name, JSArray array) {
        this.kind = 0;
        this.database = waveDatabase;
        this.name = name;
        this.array = array;
    }
}
