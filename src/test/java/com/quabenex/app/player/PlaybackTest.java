/*
 * These tests drive the player through `Page.call` requests, whose answers carry `success` plus
 * either `data` or `error`, and observe the results by polling `getState` and `pollEvents` while
 * `Page.idle` advances time. `launch` writes three 1500 ms WAVs and drains leftover events.
 * `scanned` returns the library's ids, and `data` asserts success and unwraps the answer. `until`
 * and `awaitEvent` are bounded polling loops. The first test counts bytes handed to the shadowed
 * `AudioTrack` through a static listener, which is removed in `finally` so it cannot leak into
 * other tests. `ServiceTest` reuses these package-visible helpers.
 */
package com.quabenex.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabenex.app.Page;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** Playback through the plug-in's controller into ExoPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Each test gets a fresh folder, so files and library state from one test never reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Scans three 1.5 s WAVs (a, b, c) and returns their ids in title order. */
    static JSONArray scanned(Page page) throws Exception {
        // The scan has to run before `getSongs`, or the three files would not be in the library;
        // its answer is not checked.
        page.call("scanLibrary", new JSONObject());
        JSONArray songs = page.call("getSongs").getJSONObject("data").getJSONArray("songs");
        JSONArray ids = new JSONArray();
        // Ids keep the order in which `getSongs` lists them, so index 0 is the first listed song.
        for (int i = 0; i < songs.length(); i++) ids.put(songs.getJSONObject(i).getString("id"));
        return ids;
    }

    static Page launch(File music) throws Exception {
        // The files are written before the page launches, so the folder already holds them when
        // the scan runs.
        for (String name : new String[] {"a", "b", "c"}) Page.wav(new File(music, name + ".wav"), 1500);
        Page page = Page.launch(music, null);
        // The answer is ignored; with max 1000 this empties the event queue, so `awaitEvent` in
        // this test sees only events raised after this point.
        page.call("pollEvents", o("max", 1000)); // events left by earlier tests
        return page;
    }

    static JSONObject data(Page page, String method, JSONObject options) throws Exception {
        JSONObject answer = page.call(method, options);
        // The message holds the method and the whole answer, so a failure shows the error the
        // plug-in returned.
        assertTrue(method + " " + answer, answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Builds an object from alternating key and value arguments, e.g. `o("max", 1000)` gives
     * `{"max":1000}`. An odd count throws `ArrayIndexOutOfBounds`, and a non-String key throws
     * `ClassCast`.
     */
    static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Lets the clock run until the state's key has the value (or fails after 30 s). */
    static JSONObject until(Page page, String key, Object value) throws Exception {
        JSONObject s = null;
        // 120 rounds of 250 ms give the 30 s limit; the state is read before each idle, so a state
        // that is already right returns at once.
        for (int i = 0; i < 120; i++) {
            s = data(page, "getState", null);
            // The match uses `equals`, which is type-sensitive, so `value` must have the same Java
            // type `getState` puts in the JSON. `get` throws if the key is absent.
            if (s.get(key).equals(value)) return s;
            Page.idle(250);
        }
        // `s` is the last state read, so the failure shows how far playback got.
        throw new AssertionError(key + " never " + value + ": " + s);
    }

    /** Drains the page's events until one named event has key = value (fails after 10 s). */
    static JSONObject awaitEvent(Page page, String event, String key, Object value) throws Exception {
        // 40 rounds of 250 ms give the 10 s limit. Each round takes up to 128 events, and any that
        // don't match are consumed and lost to later calls.
        for (int i = 0; i < 40; i++) {
            JSONArray events = data(page, "pollEvents", o("max", 128)).getJSONArray("events");
            for (int e = 0; e < events.length(); e++) {
                JSONObject ev = events.getJSONObject(e);
                // `opt` yields null for a missing key, so an event without that key simply fails
                // the match instead of throwing.
                if (ev.getString("event").equals(event) && value.equals(ev.opt(key))) return ev;
            }
            Page.idle(250);
        }
        throw new AssertionError("no " + event + " with " + key + " " + value);
    }

    @Test
    public void queuePlaysThroughTheControllerToTheEnd() throws Exception {
        Page page = launch(tmp.newFolder("music"));
        JSONArray ids = scanned(page);
        AtomicLong bytes = new AtomicLong();
        // Adds the length of every buffer written to any shadowed AudioTrack while the listener is
        // registered.
        ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, audio, format) -> bytes.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(counter);
        try {
            // The request lists an unknown id at index 1. The answer below shows it dropped, with
            // the three real ids kept and index 1 kept.
            JSONObject q = data(page, "setQueue", o("ids", new JSONArray().put(ids.get(0)).put("nope")
                .put(ids.get(1)).put(ids.get(2)), "index", 1, "play", true));
            assertEquals(ids.toString(), q.getJSONArray("ids").toString());
            assertEquals(1, q.getInt("index"));
            awaitEvent(page, "wavePlaybackChanged", "isPlaying", true);
            // Starting at index 1 and playing on, the queue reaches the end on the third song.
            assertEquals(ids.get(2), until(page, "playbackState", "ended").get("mediaId"));
            // A lower bound on bytes written proves that decoded audio actually reached the audio
            // output, not just that the state changed.
            assertTrue("audio bytes " + bytes.get(), bytes.get() >= 24000);

            // Paused, positions hold still.
            assertFalse(data(page, "pause", null).getBoolean("playWhenReady"));
            // Skipping while paused, then waiting for ready, so the seeks below act on a loaded
            // item.
            assertEquals(0, data(page, "skipTo", o("index", 0)).getInt("index"));
            until(page, "playbackState", "ready");
            assertEquals(1000, data(page, "seekTo", o("positionMs", 1000)).getLong("positionMs"));
            // Skipping back from 1000 ms lands at 0.
            assertEquals(0, data(page, "skip", o("to", "back")).getLong("positionMs"));
            JSONObject end = data(page, "skip", o("to", "forward"));
            // Skipping forward lands within 2 ms of the reported duration.
            assertEquals(end.getLong("durationMs"), end.getLong("positionMs"), 2);
            assertEquals(1, data(page, "skip", o("to", "next")).getInt("index"));
            assertEquals(0, data(page, "skip", o("to", "previous")).getInt("index"));

            // The queue is [a, b, c] with index 0 after `previous`; moving item 0 to 2 gives [b,
            // c, a], and the index follows a from 0 to 2.
            JSONObject moved = data(page, "moveQueueItem", o("from", 0, "to", 2));
            assertEquals(new JSONArray().put(ids.get(1)).put(ids.get(2)).put(ids.get(0)).toString(),
                moved.getJSONArray("ids").toString());
            assertEquals(2, moved.getInt("index"));
            // `getQueue` must give exactly the object `moveQueueItem` answered with.
            assertEquals(moved.toString(), data(page, "getQueue", null).toString());

            // Each setter answers with the new value, so enabling and then disabling checks that
            // both directions are applied.
            assertTrue(data(page, "setShuffle", o("enabled", true)).getBoolean("shuffle"));
            assertFalse(data(page, "setShuffle", o("enabled", false)).getBoolean("shuffle"));
            assertEquals("all", data(page, "setRepeatMode", o("mode", "all")).getString("repeatMode"));
            assertEquals("off", data(page, "setRepeatMode", o("mode", "off")).getString("repeatMode"));
            assertEquals(1.5, data(page, "setSpeed", o("speed", 1.5)).getDouble("speed"), 0.001);
            assertTrue(data(page, "setMuted", o("enabled", true)).getBoolean("muted"));
            assertFalse(data(page, "setMuted", o("enabled", false)).getBoolean("muted"));

            // After stop the state is idle, and `prepare` is needed before it becomes ready again.
            assertEquals("idle", data(page, "stop", null).getString("playbackState"));
            data(page, "prepare", null);
            until(page, "playbackState", "ready");
            // `toggle` flips `playWhenReady` each time; `play` then sets it regardless of the
            // previous value.
            assertTrue(data(page, "toggle", null).getBoolean("playWhenReady"));
            assertFalse(data(page, "toggle", null).getBoolean("playWhenReady"));
            assertTrue(data(page, "play", null).getBoolean("playWhenReady"));
        } finally {
            // The listener list is static, so removing it here keeps later tests from adding to
            // this counter.
            ShadowAudioTrack.removeAudioDataListener(counter);
        }
    }

    @Test
    public void badPlaybackRequestsAreRejected() throws Exception {
        Page page = launch(tmp.newFolder("music"));
        JSONArray ids = scanned(page);
        // When no id is in the library the request fails with this message rather than building an
        // empty queue.
        assertEquals("None of the ids is in the library",
            page.call("setQueue", o("ids", new JSONArray().put("x"))).getJSONObject("error").getString("message"));
        // An empty id list also fails.
        assertFalse(page.call("setQueue", o("ids", new JSONArray())).getBoolean("success"));
        // An index past the end is clamped to the last item.
        assertEquals(2, data(page, "setQueue", o("ids", ids, "index", 9)).getInt("index"));
        // With three items, valid indexes are 0 to 2, so 3 is rejected.
        assertEquals("No queue item at 3", page.call("skipTo", o("index", 3)).getJSONObject("error").getString("message"));
        assertEquals("No queue item at -1",
            page.call("moveQueueItem", o("from", -1, "to", 0)).getJSONObject("error").getString("message"));
        // The target of a move is checked against the same range as its source.
        assertEquals("No queue item at 3",
            page.call("moveQueueItem", o("from", 0, "to", 3)).getJSONObject("error").getString("message"));
        // Unknown skip targets and repeat modes fail; a speed of 0 is rejected with a message, and
        // `setMuted` without `enabled` fails.
        assertFalse(page.call("skip", o("to", "sideways")).getBoolean("success"));
        assertFalse(page.call("setRepeatMode", o("mode", "twice")).getBoolean("success"));
        assertEquals("Speed must be above 0", page.call("setSpeed", o("speed", 0)).getJSONObject("error").getString("message"));
        assertFalse(page.call("setMuted", new JSONObject()).getBoolean("success"));
        // None of the rejected calls changed the queue set with index 9 above.
        assertEquals(new JSONArray().put(ids.get(0)).put(ids.get(1)).put(ids.get(2)).toString(),
            data(page, "getQueue", null).getJSONArray("ids").toString());
    }
}
