/*
 * Checks that a file the player can't decode is reported and then kept out of the library. Random
 * bytes saved as an mp3 sit beside a valid wav. Queuing the bad song with play should publish
 * waveTrackUnplayable with its id and path and drop it from the song list. Later scans then count
 * the file as rejected instead of adding it again.
 */
package com.quabenex.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quabenex.app.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A track the player can't parse is rejected and dropped from the library. */
@RunWith(RobolectricTestRunner.class)
public class UnplayableTrackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void garbageTrackIsRejectedAndDropped() throws Exception {
        File music = tmp.newFolder("Music");
        byte[] garbage = new byte[64 * 1024];
        // A fixed seed makes the bytes the same on every run.
        new Random(7).nextBytes(garbage);
        File bad = new File(music, "bad.mp3");
        Files.write(bad.toPath(), garbage);
        Page.wav(new File(music, "good.wav"), 2000);
        Page page = Page.launch(music, null);
        page.call("scanLibrary");
        // Taken as the bad song; the event's path check below confirms it.
        String id = LibraryTest.songs(page).getJSONObject(0).getString("id");
        // Drains the scan's events so the loop below sees only playback events.
        page.call("pollEvents", new JSONObject().put("max", 1000));

        page.call("setQueue", new JSONObject().put("ids", new JSONArray().put(id)).put("play", true));
        JSONObject event = null;
        // Up to 100 rounds of 100 ms each, about ten seconds of looper time, before the assertion
        // gives up.
        for (int i = 0; i < 100 && event == null; i++) {
            Page.idle(100);
            JSONArray events = page.call("pollEvents").getJSONObject("data").getJSONArray("events");
            for (int e = 0; e < events.length(); e++) {
                if ("waveTrackUnplayable".equals(events.getJSONObject(e).getString("event"))) event = events.getJSONObject(e);
            }
        }
        assertNotNull("no unplayable event", event);
        assertEquals(id, event.getString("id"));
        assertEquals(bad.getAbsolutePath(), event.getString("path"));

        JSONArray songs = LibraryTest.songs(page);
        assertEquals(1, songs.length());
        assertEquals("good", songs.getJSONObject(0).getString("title"));
        // The rejection holds: the next scan skips the file and counts it.
        JSONObject scan = page.call("scanLibrary").getJSONObject("data");
        // Nothing is added and one file is rejected: the file is still on disk, but the rejection
        // is remembered across scans.
        assertEquals(0, scan.getInt("added"));
        assertEquals(1, scan.getInt("rejected"));
        assertEquals(1, LibraryTest.songs(page).length());
    }
}
