/*
 * Exercises deleteSongs, where deleting a library song goes through a system consent dialog that
 * the test Page answers through its consent flag. An approved batch removes the file and the
 * library entry and lists the ids as deleted. A refused batch keeps both and lists them as
 * refused. The requests also cover empty ids, a second batch while one is pending, and ids the
 * library doesn't know.
 */
package com.quabenex.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quabenex.app.Page;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deleting songs with the system's consent. */
@RunWith(RobolectricTestRunner.class)
public class SongDeletionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void approvedDeleteRemovesFileAndSong() throws Exception {
        File music = tmp.newFolder("Music");
        File a = Page.wav(new File(music, "a.wav"), 2000);
        // Two songs are created so the one that remains can be identified by title.
        Page.wav(new File(music, "b.wav"), 2000);
        Page page = Page.launch(music, null);
        page.call("scanLibrary");
        // Taken as the first listed song; the later check that only b remains shows this was a.
        String id = LibraryTest.songs(page).getJSONObject(0).getString("id");

        // The user approves the consent dialog: the system deletes the asked-for items, then answers.
        page.consent = true;
        JSONObject answer = page.call("deleteSongs", new JSONObject().put("ids", new JSONArray().put(id)))
            .getJSONObject("data");
        // The answer puts each asked-for id into one of deleted, refused or failed, so the other
        // two lists stay empty.
        assertEquals("[\"" + id + "\"]", answer.getJSONArray("deleted").toString());
        assertEquals(0, answer.getJSONArray("refused").length());
        assertEquals(0, answer.getJSONArray("failed").length());
        assertFalse(a.exists());
        JSONArray songs = LibraryTest.songs(page);
        assertEquals(1, songs.length());
        assertEquals("b", songs.getJSONObject(0).getString("title"));
    }

    @Test
    public void refusedDeleteKeepsTheSong() throws Exception {
        File music = tmp.newFolder("Music");
        File a = Page.wav(new File(music, "a.wav"), 2000);
        Page page = Page.launch(music, null);
        page.call("scanLibrary");
        String id = LibraryTest.songs(page).getJSONObject(0).getString("id");
        assertEquals("Missing ids", page.call("deleteSongs", new JSONObject().put("ids", new JSONArray()))
            .getJSONObject("error").getString("message"));

        // post sends the call without waiting for its reply, so the batch stays pending on the
        // dialog; answer() collects the reply later.
        String delete = page.post("deleteSongs", new JSONObject().put("ids", new JSONArray().put(id)));
        // One dialog at a time: a second batch is turned away while the first waits.
        assertEquals("Another delete is waiting for the system dialog", page.call("deleteSongs",
            new JSONObject().put("ids", new JSONArray().put(id))).getJSONObject("error").getString("message"));
        // The first batch's dialog is still open here, so refusing now decides that batch.
        page.consent = false;

        // Waits for the posted call's reply now that the dialog has its answer.
        JSONObject answer = page.answer(delete).getJSONObject("data");
        assertEquals(0, answer.getJSONArray("deleted").length());
        assertEquals("[\"" + id + "\"]", answer.getJSONArray("refused").toString());
        assertTrue(a.exists());
        assertEquals(1, LibraryTest.songs(page).length());

        // Ids the library doesn't know are reported as already gone, without a dialog.
        JSONObject unknown = page.call("deleteSongs", new JSONObject().put("ids", new JSONArray().put("x").put("x")))
            .getJSONObject("data");
        // The duplicate x is reported once.
        assertEquals("[\"x\"]", unknown.getJSONArray("deleted").toString());
    }
}
