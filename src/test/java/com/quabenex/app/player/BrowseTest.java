/*
 * Checks the media-browser tree of the playback service by connecting a MediaBrowser to it.
 * PlaybackTest.scanned gives three songs, titled a, b and c. The third is retagged directly in the
 * database, so albums and artists each list two entries. A playlist is built with an id not in the
 * library and a duplicate. The test then walks root, songs, albums, artists and playlists, checks
 * the order of children and one item's metadata, and checks that a folder id or an unknown parent
 * gives an error or an empty list.
 */
package com.quabenex.app.player;

import static com.quabenex.app.player.PlaybackTest.data;
import static com.quabenex.app.player.PlaybackTest.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;

import com.quabenex.app.Page;
import com.quabenex.app.player.db.WaveDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media-browser tree, through a controller connected as the plug-in connects it. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once the asynchronous connect has completed; both helpers below read through it.
     */
    private MediaBrowser browser;

    /**
     * Asks for the first page of up to 100 children and returns either their titles or their media
     * ids. get() blocks until the future completes.
     */
    private List<String> children(String parentId, boolean titles) throws Exception {
        LibraryResult<? extends List<MediaItem>> result = browser.getChildren(parentId, 0, 100, null).get();
        List<String> out = new ArrayList<>();
        for (MediaItem item : result.value) out.add(titles ? String.valueOf(item.mediaMetadata.title) : item.mediaId);
        return out;
    }

    /**
     * Finds a child's media id by its title, so the test needs no knowledge of how album and
     * artist ids are formed; it fails if no child has that title.
     */
    private String child(String parentId, String title) throws Exception {
        for (MediaItem item : browser.getChildren(parentId, 0, 100, null).get().value) {
            if (title.equals(String.valueOf(item.mediaMetadata.title))) return item.mediaId;
        }
        throw new AssertionError("no " + title + " in " + parentId);
    }

    @Test
    public void treeListsSongsAlbumsArtistsAndPlaylists() throws Exception {
        Page page = PlaybackTest.launch(tmp.newFolder("music"));
        JSONArray ids = PlaybackTest.scanned(page);
        Context context = RuntimeEnvironment.getApplication();
        // Writing the tags directly skips the scan, so the tree reads them exactly as stored;
        // try-with-resources closes the database before browsing.
        try (WaveDatabase db = new WaveDatabase(context)) {
            ContentValues tags = new ContentValues();
            tags.put("album_name", "Zed");
            tags.put("artist_name", "Zed Band");
            db.update("songs", tags, "id = ?", new String[] {ids.getString(2)});
        }
        // songIds in order: c, an id not in the library, a, then c again.
        String list = data(page, "createPlaylist", o("name", "Mix", "songIds",
            new JSONArray().put(ids.get(2)).put("gone").put(ids.get(0)).put(ids.get(2)))).getString("id");

        AtomicReference<MediaBrowser> connected = new AtomicReference<>();
        // connect hands the browser to the callback; idling 100 ms lets the main looper deliver
        // it. Without the idle, connected could still be null.
        MediaBrowser.connect(context, new ComponentName(context, WavePlaybackService.class), connected::set);
        Page.idle(100);
        browser = connected.get();

        assertEquals("root", browser.getLibraryRoot(null).get().value.mediaId);
        assertEquals(List.of("songs", "albums", "artists", "playlists"), children("root", false));
        assertEquals(List.of("a", "b", "c"), children("songs", true));
        // a and b carry no album tag and fall under Unknown Album, which sorts before Zed.
        assertEquals(List.of("Unknown Album", "Zed"), children("albums", true));
        assertEquals(List.of(ids.getString(2)), children(child("albums", "Zed"), false));
        assertEquals(List.of("Unknown Artist", "Zed Band"), children("artists", true));
        assertEquals(List.of(ids.getString(0), ids.getString(1)), children(child("artists", "Unknown Artist"), false));
        assertEquals(List.of("playlist-" + list), children("playlists", false));
        // Playlist order and duplicates are kept; ids no longer in the library are skipped.
        assertEquals(List.of(ids.getString(2), ids.getString(0), ids.getString(2)), children("playlist-" + list, false));
        // An album id that matches no album and a parent outside the tree both give empty lists,
        // not errors.
        assertEquals(List.of(), children("album-0000000000000000", false));
        assertEquals(List.of(), children("elsewhere", false));

        MediaItem item = browser.getItem(ids.getString(1)).get().value;
        assertEquals("b", String.valueOf(item.mediaMetadata.title));
        assertEquals("audio/wav", item.localConfiguration.mimeType);
        // A folder id is no playable item: getItem answers RESULT_ERROR_BAD_VALUE and no value.
        LibraryResult<MediaItem> folder = browser.getItem("albums").get();
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, folder.resultCode);
        assertNull(folder.value);
        browser.release();
    }
}
