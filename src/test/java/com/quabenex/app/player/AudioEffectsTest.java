/*
 * Drives the audio effects through plug-in calls and checks both the JSON answers and the
 * BassBoost inside the service's effects, read by reflection. The first test starts from the
 * defaults, sets a config, waits for the change event, then restarts the service and checks that
 * the stored config is read back and applied again. The second test calls the config parser
 * directly with null, blank, malformed and partly wrong input. PlaybackTest and ServiceTest supply
 * the launch, data, event and restart helpers.
 */
package com.quabenex.app.player;

import static com.quabenex.app.player.PlaybackTest.data;
import static com.quabenex.app.player.PlaybackTest.o;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.BassBoost;

import com.quabenex.app.Page;
import com.quabenex.app.player.audio.AudioEffects;
import com.quabenex.app.player.audio.AudioEffectsConfig;
import com.quabenex.app.player.audio.AudioEffectsHolder;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio effects read, set, stored in the settings row and applied by the service. */
@RunWith(RobolectricTestRunner.class)
public class AudioEffectsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The bass boost that the service's effects hold (a private field). */
    private static BassBoost bassBoost() throws Exception {
        // Reflection ties this helper to the private field name bassBoost; if AudioEffects renames
        // it, getDeclaredField throws NoSuchFieldException here.
        Field field = AudioEffects.class.getDeclaredField("bassBoost");
        field.setAccessible(true);
        // Reads the field from whatever instance the holder has at the time of the call, so after
        // a restart it sees the current effects and not the earlier ones.
        return (BassBoost) field.get(AudioEffectsHolder.INSTANCE.getInstance());
    }

    @Test
    public void effectsAreSetStoredAndApplied() throws Exception {
        File music = tmp.newFolder("music");
        Page page = PlaybackTest.launch(music);
        JSONObject before = data(page, "getAudioEffects", null);
        // Comparing toJson strings checks every key and value at once, so a default config must
        // serialize exactly as a freshly built one.
        assertEquals(new AudioEffectsConfig().toJson().toString(), before.getJSONObject("config").toString());
        assertFalse(bassBoost().getEnabled());

        // presetIndex -1 is the value the parser gives when the key is absent; bands carries two
        // values, 300 and -200, and bass 600 is read back below as the BassBoost strength.
        JSONObject config = o("enabled", true, "presetIndex", -1, "bands", new JSONArray().put(300).put(-200),
            "bass", 600, "loudness", 400);
        JSONObject set = data(page, "setAudioEffects", config);
        assertTrue(set.getBoolean("applied"));
        assertEquals(config.toString(), set.getJSONObject("config").toString());
        // The event arrives through the event queue, so the bass boost is checked only after the
        // wait.
        PlaybackTest.awaitEvent(page, "waveAudioEffectsChanged", "supported", true);
        assertTrue(bassBoost().getEnabled());
        assertEquals(600, bassBoost().getRoundedStrength());

        // restart returns a new Page, so page is replaced; the config must now come from storage.
        page = ServiceTest.restart(page, music);
        JSONObject after = data(page, "getAudioEffects", null);
        assertEquals(config.toString(), after.getJSONObject("config").toString());
        assertTrue(bassBoost().getEnabled());
    }

    @Test
    public void configParsingRules() throws Exception {
        // fromJson is overloaded, so the null is cast to String to choose the string form.
        AudioEffectsConfig defaults = AudioEffectsConfig.Companion.fromJson((String) null);
        assertEquals(-1, defaults.getPresetIndex());
        assertEquals(defaults.toJson().toString(), AudioEffectsConfig.Companion.fromJson("  ").toJson().toString());
        assertEquals(defaults.toJson().toString(), AudioEffectsConfig.Companion.fromJson("{not json").toJson().toString());
        // A bad band entry becomes 0 in its place, so positions are kept: [100, "x", -50] gives
        // {100, 0, -50}. Keys missing from the object keep their defaults, so presetIndex stays -1
        // and bass 0.
        AudioEffectsConfig partial = AudioEffectsConfig.Companion.fromJson("{\"enabled\":true,\"bands\":[100,\"x\",-50]}");
        assertTrue(partial.getEnabled());
        assertArrayEquals(new int[] {100, 0, -50}, partial.getBands());
        assertEquals(-1, partial.getPresetIndex());
        assertEquals(0, partial.getBass());
    }
}
