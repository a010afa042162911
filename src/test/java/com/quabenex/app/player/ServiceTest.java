/*
 * These tests cover what the service keeps across a restart, the play history it writes to its
 * database, and how `pollEvents` hands out queued events. `restart` tears down the activity and
 * the service and then launches both again over the same folder, so anything checked afterwards
 * must have been stored. The tests reuse `PlaybackTest`'s launch, scan and polling helpers, so
 * each starts with three scanned songs and an empty event queue.
 */
package com.quabenex.app.player;

import static com.quabenex.app.player.PlaybackTest.data;
import static com.quabenex.app.player.PlaybackTest.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.quabenex.app.Page;
import com.quabenex.app.player.db.WaveDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service's saved state, play history and events. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Destroys the app and its service, then launches both again over the same folder. */
    static Page restart(Page page, File music) throws Exception {
        // The activity goes through pause, stop and destroy in order before the service itself is
        // destroyed.
        page.activity.pause().stop().destroy();
        page.service.destroy();
        return Page.launch(music, null);
    }

    @Test
    public void stateSurvivesARestartAndPlaysAreRecorded() throws Exception {
        File music = tmp.newFolder("music");
        Page page = PlaybackTest.launch(music);
        JSONArray ids = PlaybackTest.scanned(page);
        data(page, "setQueue", o("ids", ids, "index", 2, "play", true));
        // The media-change event for index 2 carries the id of the third song.
        JSONObject changed = PlaybackTest.awaitEvent(page, "waveMediaChanged", "index", 2);
        assertEquals(ids.get(2), changed.get("mediaId"));
        PlaybackTest.until(page, "playbackState", "ended");
        // The app's database is opened directly. Try-with-resources closes both cursors and the
        // database even if an assertion fails.
        try (WaveDatabase db = new WaveDatabase(RuntimeEnvironment.getApplication());
             Cursor history = db.query("play_history", "song_id = ? AND completed = 1", new String[] {ids.getString(2)}, null, null);
             Cursor counts = db.query("play_counts", "song_id = ?", new String[] {ids.getString(2)}, null, null)) {
            // Playing to the end records exactly one completed history row for that song.
            assertEquals(1, history.getCount());
            assertEquals(2, counts.getCount()); // one row for the start, one for the end
        }

        data(page, "pause", null);
        data(page, "skipTo", o("index", 1));
        data(page, "setRepeatMode", o("mode", "one"));
        data(page, "seekTo", o("positionMs", 700)); // saved when the service goes
        // After this the old page is replaced, and every read comes from the relaunched service.
        page = restart(page, music);
        // The restored queue equals the saved ids and index exactly.
        assertEquals(o("ids", ids, "index", 1).toString(), data(page, "getQueue", null).toString());
        JSONObject state = data(page, "getState", null);
        assertEquals(700, state.getLong("positionMs"));
        assertEquals("one", state.getString("repeatMode"));
    }

    @Test
    public void restoreDropsLostSongsAndClampsTheIndex() throws Exception {
        File music = tmp.newFolder("music");
        Page page = PlaybackTest.launch(music);
        JSONArray ids = PlaybackTest.scanned(page);
        data(page, "setQueue", o("ids", ids, "index", 2));
        data(page, "setShuffle", o("enabled", true));
        // Deleting `c.wav` and rescanning removes the third song from the library before the
        // restart.
        assertTrue(new File(music, "c.wav").delete());
        page.call("scanLibrary", new JSONObject());
        page = restart(page, music);
        // With c gone the queue keeps a and b, and the saved index 2 is clamped to 1.
        assertEquals(o("ids", new JSONArray().put(ids.get(0)).put(ids.get(1)), "index", 1).toString(),
            data(page, "getQueue", null).toString());
        // Shuffle set before the restart is restored too.
        assertTrue(data(page, "getState", null).getBoolean("shuffle"));
    }

    @Test
    public void pollEventsHandsOutAtMostMaxInOrder() throws Exception {
        Page page = PlaybackTest.launch(tmp.newFolder("music"));
        // Two repeat changes leave two events, in the order they happened.
        data(page, "setRepeatMode", o("mode", "all"));
        data(page, "setRepeatMode", o("mode", "one"));
        // With max 1 only the oldest event, all, is handed out.
        JSONArray first = data(page, "pollEvents", o("max", 1)).getJSONArray("events");
        // Without max, the remaining event, one, comes next.
        JSONArray rest = data(page, "pollEvents", new JSONObject()).getJSONArray("events");
        assertEquals(1, first.length());
        assertEquals("all", first.getJSONObject(0).getString("repeatMode"));
        assertEquals("one", rest.getJSONObject(0).getString("repeatMode"));
        // Both events were removed when handed out, so the queue is now empty.
        assertEquals(0, data(page, "pollEvents", new JSONObject()).getJSONArray("events").length());
    }
}
