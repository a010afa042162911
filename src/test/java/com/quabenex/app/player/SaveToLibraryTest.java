/*
 * The first test saves a WAV through a file URI, checks that the copy is named from its tags and
 * holds identical bytes, and checks that a later scan reads back the tags and duration. The second
 * calls `MediaImporter.INSTANCE.fileNameFor` directly. Its arguments are artist, title, the host's
 * file name and the MIME type, and the test covers the name, extension, cleanup and length rules.
 */
package com.quabenex.app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.quabenex.app.Page;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving a song into the music library, and the file-name rules. */
@RunWith(RobolectricTestRunner.class)
public class SaveToLibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedSongLandsInTheMusicFolderAndIsScanned() throws Exception {
        File music = tmp.newFolder("Music");
        // The source lies outside the music folder, so only the saved copy can be found by the
        // scan.
        File source = Page.wav(new File(tmp.getRoot(), "in/download.wav"), 2000);
        Page page = Page.launch(music, null);

        JSONObject saved = page.call("saveToLibrary", new JSONObject().put("url", Uri.fromFile(source).toString())
            .put("fileName", "download.wav").put("mimeType", "audio/wav")
            .put("title", "Song").put("artist", "Band").put("album", "LP"));
        assertEquals("Band - Song.wav", saved.getJSONObject("data").getString("fileName"));
        // The copy goes under `Music/Wave Player` inside the launch folder.
        File file = new File(music, "Music/Wave Player/Band - Song.wav");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));

        // The scan finds exactly one new file, the saved copy.
        assertEquals(1, page.call("scanLibrary").getJSONObject("data").getInt("added"));
        JSONObject song = LibraryTest.songs(page).getJSONObject(0);
        assertEquals(file.getAbsolutePath(), song.getString("path"));
        assertEquals("Song", song.getString("title"));
        assertEquals("Band", song.getString("artistName"));
        assertEquals("LP", song.getString("albumName"));
        // The scanned duration matches the 2000 ms the WAV was written with.
        assertEquals(2000, song.getLong("durationMs"));

        assertEquals("Missing url", page.call("saveToLibrary", new JSONObject())
            .getJSONObject("error").getString("message"));
    }

    @Test
    public void fileNameRules() throws Exception {
        MediaImporter importer = MediaImporter.INSTANCE;
        // Artist and title, trimmed; a short alphanumeric host extension wins over the MIME type.
        assertEquals("Band - Song.flac", importer.fileNameFor(" Band ", " Song ", "x.FLAC", "audio/mpeg"));
        // Empty artist gives the title alone, and a webm MIME with a codecs parameter still maps
        // to .weba.
        assertEquals("Song.weba", importer.fileNameFor("", "Song", null, "audio/webm; codecs=opus"));
        // Without tags the host name (last extension dropped) is the base; an odd extension falls to the MIME.
        assertEquals("mix.v2.mp3", importer.fileNameFor("", "", "mix.v2.mp3", null));
        // `mp3?x=1` is not a plain alphanumeric extension, so the MIME decides .ogg, and the base
        // is a.
        assertEquals("a.ogg", importer.fileNameFor("", "", "a.mp3?x=1", "audio/ogg"));
        // A blank title counts as empty, and an unknown MIME falls back to .mp3.
        assertEquals("Wave Player track.mp3", importer.fileNameFor("", " ", null, "audio/unknown"));
        // Unsafe characters become '_', runs of spaces one, trailing dots go, the base is capped at 96.
        assertEquals("AC_DC - What_ Now_.mp3", importer.fileNameFor("AC/DC", "What?  Now:", null, null));
        // Stripping the trailing dots leaves nothing, so the fallback name is used.
        assertEquals("Wave Player track.mp3", importer.fileNameFor("", "...", null, null));
        // A 200-character title is cut to 96 before the extension is added.
        assertEquals("x".repeat(96) + ".mp3", importer.fileNameFor("", "x".repeat(200), null, null));
    }
}
