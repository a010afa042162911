/*
 * These tests run playlist requests from creation through renaming, cover choice, adding,
 * removing, listing and deletion, and read each answer's fields back. No library is scanned, and
 * `createPlaylist`, `addToPlaylist` and `setPlaylistCover` still answer with the plain string ids
 * they are given. The second test checks the error message for each bad request and that none of
 * them altered the one playlist. Here `data` unwraps without asserting success, while `error`
 * asserts failure and returns the message.
 */
package com.quabenex.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quabenex.app.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlists through the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playlistLifecycle() throws Exception {
        // The folder is empty and never scanned; the playlist calls work on bare ids.
        Page page = Page.launch(tmp.newFolder("Music"), null);
        JSONObject made = page.call("createPlaylist", new JSONObject().put("name", "Road")
            .put("songIds", ids("s1", "s2"))).getJSONObject("data");
        String id = made.getString("id");
        assertEquals("Road", made.getString("name"));
        assertEquals(ids("s1", "s2").toString(), made.getJSONArray("songIds").toString());
        // Without a cover the field is present as JSON null, not absent.
        assertEquals(JSONObject.NULL, made.get("coverSongId"));

        assertEquals("Trip", data(page, "renamePlaylist", new JSONObject().put("id", id).put("name", "Trip"))
            .getString("name"));
        assertEquals("s2", data(page, "setPlaylistCover", new JSONObject().put("id", id).put("songId", "s2"))
            .getString("coverSongId"));
        // Added ids are appended after the existing ones, in the order given.
        assertEquals(ids("s1", "s2", "s3", "s4").toString(), data(page, "addToPlaylist",
            new JSONObject().put("id", id).put("songIds", ids("s3", "s4"))).getJSONArray("songIds").toString());
        // Removing s2 and s3 keeps the survivors in their original order.
        assertEquals(ids("s1", "s4").toString(), data(page, "removeFromPlaylist",
            new JSONObject().put("id", id).put("songIds", ids("s2", "s3"))).getJSONArray("songIds").toString());
        // Positions were closed up: an added song goes right after the last one left.
        assertEquals(ids("s1", "s4", "s5").toString(), data(page, "addToPlaylist",
            new JSONObject().put("id", id).put("songIds", ids("s5"))).getJSONArray("songIds").toString());

        // A playlist created with only a name; its answer is not checked here.
        page.call("createPlaylist", new JSONObject().put("name", "Calm"));
        JSONArray all = page.call("getPlaylists").getJSONObject("data").getJSONArray("playlists");
        assertEquals(2, all.length());
        // Calm is listed before Trip even though Trip was created first.
        assertEquals("Calm", all.getJSONObject(0).getString("name"));
        JSONObject trip = all.getJSONObject(1);
        assertEquals(id, trip.getString("id"));
        assertEquals("s2", trip.getString("coverSongId"));
        // s1, s4 and s5 remain.
        assertEquals(3, trip.getJSONArray("songIds").length());

        // The answer counts the songs the deleted playlist held.
        assertEquals(3, data(page, "deletePlaylist", new JSONObject().put("id", id)).getInt("items"));
        JSONArray left = page.call("getPlaylists").getJSONObject("data").getJSONArray("playlists");
        assertEquals(1, left.length());
        assertEquals("Calm", left.getJSONObject(0).getString("name"));
    }

    @Test
    public void mistakesAreRejected() throws Exception {
        Page page = Page.launch(tmp.newFolder("Music"), null);
        // Road starts empty, and the final check relies on that.
        String id = data(page, "createPlaylist", new JSONObject().put("name", "Road")).getString("id");

        assertEquals("Missing name", error(page, "createPlaylist", new JSONObject()));
        assertEquals("Missing id", error(page, "renamePlaylist", new JSONObject().put("name", "x")));
        assertEquals("Missing name", error(page, "renamePlaylist", new JSONObject().put("id", id)));
        assertEquals("Missing songId", error(page, "setPlaylistCover", new JSONObject().put("id", id)));
        assertEquals("Missing id", error(page, "addToPlaylist", new JSONObject().put("songIds", ids("s1"))));
        // An empty array counts as missing, the same as no key.
        assertEquals("Missing songIds", error(page, "addToPlaylist",
            new JSONObject().put("id", id).put("songIds", new JSONArray())));
        assertEquals("Missing songIds", error(page, "removeFromPlaylist", new JSONObject().put("id", id)));
        assertEquals("Missing id", error(page, "deletePlaylist", new JSONObject()));
        assertEquals("Unknown playlist: nope", error(page, "renamePlaylist",
            new JSONObject().put("id", "nope").put("name", "x")));
        assertEquals("Unknown playlist: nope", error(page, "addToPlaylist",
            new JSONObject().put("id", "nope").put("songIds", ids("s1"))));
        assertEquals("Unknown playlist: nope", error(page, "deletePlaylist", new JSONObject().put("id", "nope")));

        // Nothing above changed the playlist.
        JSONArray all = page.call("getPlaylists").getJSONObject("data").getJSONArray("playlists");
        assertEquals(1, all.length());
        assertEquals("Road", all.getJSONObject(0).getString("name"));
        // Road still has no songs, so no rejected add slipped through.
        assertEquals(0, all.getJSONObject(0).getJSONArray("songIds").length());
    }

    /**
     * Turns the arguments into a JSON array in the same order.
     */
    private static JSONArray ids(String... ids) {
        JSONArray out = new JSONArray();
        for (String id : ids) out.put(id);
        return out;
    }

    /**
     * Unlike `PlaybackTest.data`, this does not assert success; a failed call shows up as an
     * exception from `getJSONObject`.
     */
    private static JSONObject data(Page page, String method, JSONObject options) throws Exception {
        return page.call(method, options).getJSONObject("data");
    }

    /**
     * The method name is the assertion message, so an unexpected success names the call.
     */
    private static String error(Page page, String method, JSONObject options) throws Exception {
        JSONObject answer = page.call(method, options);
        assertFalse(method, answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
