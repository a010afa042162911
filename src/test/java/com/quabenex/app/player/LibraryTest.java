/*
 * Tests the library scan, which reads the media index set up by Page over a temporary Music folder
 * and fills the library that getSongs returns. Files are written with Page.wav, so their sizes and
 * durations are known in advance. Each scan's answer reports counts such as added, updated,
 * removed, skipped, rejected and errors. The tests cover tag mapping, change detection by size,
 * pruning of deleted files, rejection through UnplayableTracks, cancelling a scan that the held
 * index has parked, and an index that refuses to answer. The songs and titles helpers list the
 * library in the order getSongs gives.
 */
package com.quabenex.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quabenex.app.Page;

import host.MediaIndexProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library scan from the media index, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scanIndexesTheWavsOfTheMusicFolder() throws Exception {
        File music = tmp.newFolder("Music");
        // A 2000 ms WAV at 8000 Hz, mono, 16-bit has 16000 samples, so it is 44 + 32000 = 32044
        // bytes; the durationMs and sizeBytes checks rest on this.
        File a = Page.wav(new File(music, "Album/Alpha.wav"), 2000);
        Page.wav(new File(music, "beta.wav"), 3000);
        Page page = Page.launch(music, null);

        JSONObject scan = page.call("scanLibrary").getJSONObject("data");
        assertEquals("done", scan.getString("phase"));
        // Both files count as added, including Alpha.wav in the Album subfolder.
        assertEquals(2, scan.getInt("added"));

        JSONArray songs = songs(page);
        assertEquals(2, songs.length());
        JSONObject alpha = songs.getJSONObject(0);
        assertEquals("Alpha", alpha.getString("title"));
        assertEquals(a.getAbsolutePath(), alpha.getString("path"));
        assertEquals(2000, alpha.getLong("durationMs"));
        assertEquals(a.length(), alpha.getLong("sizeBytes"));
        assertEquals("audio/x-wav", alpha.getString("mimeType"));
        assertEquals("Unknown Artist", alpha.getString("artistName"));
        // An id is song- followed by 20 lowercase hex digits.
        assertTrue(alpha.getString("id").matches("song-[0-9a-f]{20}"));
        assertEquals("beta", songs.getJSONObject(1).getString("title"));

        // The media index folds the disc into the thousands of the track number.
        ContentValues disc = new ContentValues();
        disc.put(MediaStore.Audio.Media.DISPLAY_NAME, "Two.wav");
        disc.put(MediaStore.Audio.Media.RELATIVE_PATH, "Album");
        // 2005 splits into disc 2005 / 1000 = 2 and track 2005 % 1000 = 5, as the checks below
        // expect.
        disc.put(MediaStore.Audio.Media.TRACK, 2005);
        // The track number goes in through the resolver, because Page.wav writes no tags into the
        // file.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, disc);
        Page.wav(new File(music, "Album/Two.wav"), 2000);
        page.call("scanLibrary");
        JSONObject two = songs(page).getJSONObject(2);
        assertEquals(5, two.getInt("trackNumber"));
        assertEquals(2, two.getInt("discNumber"));
    }

    @Test
    public void scanIsIncrementalPrunesAndSkipsUnsupported() throws Exception {
        File music = tmp.newFolder("Music");
        File a = Page.wav(new File(music, "a.wav"), 2000);
        File b = Page.wav(new File(music, "b.wav"), 2000);
        // Of short.wav and tune.mid, the scan reports one as skipped and indexes neither, so only
        // a and b are listed.
        Page.wav(new File(music, "short.wav"), 500);
        Files.write(new File(music, "tune.mid").toPath(), new byte[] {1, 2, 3});
        Page page = Page.launch(music, null);

        JSONObject first = page.call("scanLibrary").getJSONObject("data");
        assertEquals(2, first.getInt("added"));
        assertEquals(1, first.getInt("skipped"));
        assertEquals(List.of("a", "b"), titles(page));

        // A second scan with nothing changed adds and updates nothing.
        JSONObject again = page.call("scanLibrary").getJSONObject("data");
        assertEquals(0, again.getInt("added"));
        assertEquals(0, again.getInt("updated"));

        // A new size alone marks the file changed.
        long modified = a.lastModified();
        // Rewriting a at 4000 ms grows it from 32044 to 64044 bytes; setLastModified then puts the
        // old time back.
        Page.wav(a, 4000);
        assertTrue(a.setLastModified(modified));
        JSONObject changed = page.call("scanLibrary").getJSONObject("data");
        assertEquals(1, changed.getInt("updated"));
        assertEquals(4000, songs(page).getJSONObject(0).getLong("durationMs"));

        // With rescan true, both remaining files count as updated even though neither has changed.
        JSONObject rescan = page.call("scanLibrary", new JSONObject().put("rescan", true)).getJSONObject("data");
        assertEquals(2, rescan.getInt("updated"));

        assertTrue(b.delete());
        // Once b's file is gone, its song is pruned and removed counts 1.
        JSONObject pruned = page.call("scanLibrary").getJSONObject("data");
        assertEquals(1, pruned.getInt("removed"));
        assertEquals(List.of("a"), titles(page));
    }

    @Test
    public void rejectedFileIsSkippedUntilItChanges() throws Exception {
        File music = tmp.newFolder("Music");
        File bad = Page.wav(new File(music, "bad.wav"), 2000);
        Page.wav(new File(music, "good.wav"), 2000);
        Page page = Page.launch(music, null);
        page.call("scanLibrary");
        String id = songs(page).getJSONObject(0).getString("id");

        // songs lists bad before good, so the id at index 0 belongs to bad.wav, and that file is
        // reported as unplayable.
        UnplayableTracks.INSTANCE.report(id, bad.getAbsolutePath(), "decoding failed");
        // The rejected file counts both as skipped and as rejected, and its song leaves the
        // library.
        JSONObject scan = page.call("scanLibrary").getJSONObject("data");
        assertEquals(1, scan.getInt("skipped"));
        assertEquals(1, scan.getInt("rejected"));
        assertEquals(0, scan.getInt("added"));
        assertEquals(List.of("good"), titles(page));

        // Only that version of the file is rejected: a new one is indexed again.
        Page.wav(bad, 3000);
        // Rewritten at 3000 ms, bad.wav has a new size, so it is added again instead of rejected.
        assertEquals(1, page.call("scanLibrary").getJSONObject("data").getInt("added"));
        assertEquals(List.of("bad", "good"), titles(page));
    }

    @Test
    public void cancelStopsTheRunningScan() throws Exception {
        File music = tmp.newFolder("Music");
        for (int i = 0; i < 3; i++) Page.wav(new File(music, "s" + i + ".wav"), 2000);
        Page page = Page.launch(music, null);
        // With no scan running, cancelScan answers cancelled false.
        assertFalse(page.call("cancelScan").getJSONObject("data").getBoolean("cancelled"));
        // This scan indexes all three files, so the later rescans have rows to update.
        page.call("scanLibrary");

        // The media index answers one query at a time: holding it parks the scan at its query.
        ContentProvider index = RuntimeEnvironment.getApplication().getContentResolver()
            .acquireContentProviderClient("media").getLocalContentProvider();
        String scan;
        // cancelScan is tried up to 100 times, since the posted scan may not have started when the
        // first cancel arrives.
        synchronized (index) {
            scan = page.post("scanLibrary", new JSONObject().put("rescan", true));
            boolean cancelled = false;
            for (int i = 0; i < 100 && !cancelled; i++) {
                cancelled = page.call("cancelScan").getJSONObject("data").getBoolean("cancelled");
            }
            assertTrue(cancelled);
            // After 300 ms the scan is still parked, and another cancel still answers cancelled
            // true.
            Thread.sleep(300);
            assertTrue(page.call("cancelScan").getJSONObject("data").getBoolean("cancelled"));
        }
        // Once the lock is released, the cancelled scan answers with nothing updated or removed,
        // and all three songs remain.
        JSONObject cancelled = page.answer(scan).getJSONObject("data");
        assertEquals(0, cancelled.getInt("updated"));
        assertEquals(0, cancelled.getInt("removed"));
        assertEquals(3, songs(page).length());

        // The next scan starts afresh.
        JSONObject rescan = page.call("scanLibrary", new JSONObject().put("rescan", true)).getJSONObject("data");
        // A cancelled scan leaves nothing behind, so a full rescan updates all three.
        assertEquals(3, rescan.getInt("updated"));

        // A media index that refuses the query prunes nothing.
        Robolectric.setupContentProvider(Refusing.class, "media");
        assertEquals(1, page.call("scanLibrary").getJSONObject("data").getInt("errors"));
        assertEquals(3, songs(page).length());
    }

    /**
     * Throws SecurityException on every query, so the scan meets an index it may not read; the
     * scan counts this as one error.
     */
    public static class Refusing extends MediaIndexProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            throw new SecurityException("no permission to read audio");
        }
    }

    /**
     * Package-private, so other tests in this package can list the library the same way.
     */
    static JSONArray songs(Page page) throws Exception {
        return page.call("getSongs").getJSONObject("data").getJSONArray("songs");
    }

    private static List<String> titles(Page page) throws Exception {
        JSONArray songs = songs(page);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) out.add(songs.getJSONObject(i).getString("title"));
        return out;
    }
}
