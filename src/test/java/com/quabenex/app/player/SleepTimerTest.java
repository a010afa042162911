/*
 * Checks the sleep timer through the plug-in calls. Setting minutes reports an endsAt in epoch
 * milliseconds that getSleepTimer echoes, and both cancel and zero minutes disarm it. When the
 * main looper is advanced past the end, the service pauses, publishes waveSleepFired and reports
 * the timer inactive. The end-of-track mode instead fires when the playing track finishes. Calls
 * made after the service is destroyed fail with an error.
 */
package com.quabenex.app.player;

import static com.quabenex.app.player.PlaybackTest.data;
import static com.quabenex.app.player.PlaybackTest.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quabenex.app.Page;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sleep timer, set, read and cancelled through the plug-in, firing in the service. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timerPausesAfterItsMinutesAndCanBeCancelled() throws Exception {
        Page page = PlaybackTest.launch(tmp.newFolder("music"));
        JSONArray ids = PlaybackTest.scanned(page);
        JSONObject set = data(page, "setSleepTimer", o("minutes", 30));
        assertTrue(set.getBoolean("active"));
        // Thirty minutes is 1,800,000 ms ahead of now; the 5 s of slack covers the time between
        // the call and this read.
        assertEquals(System.currentTimeMillis() + 30 * 60_000L, set.getLong("endsAt"), 5_000);
        // Reading back gives the same end within a second, so getSleepTimer reports the stored end
        // rather than starting a new one.
        assertEquals(set.getLong("endsAt"), data(page, "getSleepTimer", null).getLong("endsAt"), 1_000);
        assertFalse(data(page, "cancelSleepTimer", null).getBoolean("active"));
        assertFalse(data(page, "getSleepTimer", null).getBoolean("active"));

        // Repeat all keeps the queue going, so a pause can come only from the timer and not from
        // the queue running out.
        data(page, "setRepeatMode", o("mode", "all"));
        data(page, "setQueue", o("ids", ids, "play", true));
        data(page, "setSleepTimer", o("minutes", 1));
        // Robolectric's main looper runs delayed tasks only when advanced; 58 s stays short of the
        // 60 s end, so playback must still be on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertTrue(data(page, "getState", null).getBoolean("playWhenReady"));
        // Three more seconds reach 61 s, past the one-minute end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PlaybackTest.awaitEvent(page, "waveSleepFired", "event", "waveSleepFired");
        assertFalse(data(page, "getState", null).getBoolean("playWhenReady"));
        assertFalse(data(page, "getSleepTimer", null).getBoolean("active"));
    }

    @Test
    public void endOfTrackPausesWhenTheTrackFinishes() throws Exception {
        Page page = PlaybackTest.launch(tmp.newFolder("music"));
        JSONArray ids = PlaybackTest.scanned(page);
        data(page, "setQueue", o("ids", ids));
        JSONObject set = data(page, "setSleepTimer", o("endOfTrack", true));
        // In end-of-track mode endsAt is JSON null, since no clock time applies; comparing the
        // strings makes every key and value match.
        assertEquals(o("active", true, "endsAt", JSONObject.NULL, "endOfTrack", true).toString(), set.toString());
        // A skip by hand keeps the timer armed.
        data(page, "skip", o("to", "next"));
        // Playback starts only after the skip, then the track plays out on its own.
        data(page, "play", null);
        PlaybackTest.awaitEvent(page, "waveSleepFired", "event", "waveSleepFired");
        JSONObject state = data(page, "getState", null);
        assertFalse(state.getBoolean("playWhenReady"));
        // Index 2 is one past the track the skip landed on, so the pause came when that track
        // ended, not at the skip.
        assertEquals(2, state.getInt("index"));
        assertFalse(data(page, "getSleepTimer", null).getBoolean("active"));
    }

    @Test
    public void badTimerRequests() throws Exception {
        Page page = PlaybackTest.launch(tmp.newFolder("music"));
        // An empty object carries neither minutes nor endOfTrack, so the request is refused with
        // this message.
        assertEquals("Missing minutes", page.call("setSleepTimer", new JSONObject()).getJSONObject("error").getString("message"));
        data(page, "setSleepTimer", o("minutes", 5));
        // Zero minutes clears the timer.
        assertFalse(data(page, "setSleepTimer", o("minutes", 0)).getBoolean("active"));
        // Once the service is gone, the plug-in has nothing to reach, so both calls after this
        // fail.
        page.service.destroy();
        assertEquals("The playback service is not running",
            page.call("setSleepTimer", o("minutes", 5)).getJSONObject("error").getString("message"));
        // Even the read-only call reports success as false.
        assertFalse(page.call("getSleepTimer", null).getBoolean("success"));
    }
}
