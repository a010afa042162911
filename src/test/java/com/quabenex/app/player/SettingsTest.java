/*
 * Drives the player plug-in through Page's JSON calls under Robolectric. It checks that settings
 * round-trip with the audio effects left intact, and that plugging outputs into the shadow audio
 * manager publishes waveOutputChanged events ranked by kind. It also checks that only some outputs
 * restart a paused queue once resumeOnOutputConnect is on. Each test launches on an empty
 * temporary music folder, takes the scanned ids and plugs devices. Because output() drains the
 * event bus, each call clears what came before for the next assertion.
 */
package com.quabenex.app.player;

import static com.quabenex.app.player.PlaybackTest.data;
import static com.quabenex.app.player.PlaybackTest.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.quabenex.app.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

/** Settings, resuming when headphones connect, and the output events. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Plugs an output into the service's audio manager, announcing it to the device callbacks. */
    private static AudioDeviceInfo plug(Page page, int type) {
        // Only the type is set, because the assertions turn on the kind reported for that type.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The true argument makes the shadow notify registered AudioDeviceCallbacks, so the
        // connect is announced rather than only listed.
        audio(page).addOutputDevice(device, true);
        // Lets the looper run, so the callback and the event it publishes land before the caller
        // polls.
        Page.idle(100);
        return device;
    }

    private static ShadowAudioManager audio(Page page) {
        // Reaches through the live service to its AudioManager, so page.service.get() needs the
        // service to be running.
        return shadowOf((AudioManager) page.service.get().getSystemService(Context.AUDIO_SERVICE));
    }

    /** The kind of the newest output event. */
    private static String output(Page page) throws Exception {
        // Polling drains up to 128 events, so each call consumes what it reads; a second call with
        // nothing new in between returns null.
        JSONArray events = data(page, "pollEvents", o("max", 128)).getJSONArray("events");
        String kind = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Later matches overwrite earlier ones, so the last waveOutputChanged in the batch
            // wins; other event kinds are passed over.
            if (event.getString("event").equals("waveOutputChanged")) kind = event.getString("kind");
        }
        return kind;
    }

    @Test
    public void headphonesResumePlaybackWhenTheSettingIsOn() throws Exception {
        Page page = PlaybackTest.launch(tmp.newFolder("music"));
        JSONArray ids = PlaybackTest.scanned(page);
        // Set before setSettings so the next assertions show that setSettings returns the whole
        // settings object, including effects it didn't touch.
        data(page, "setAudioEffects", o("bass", 100));
        JSONObject all = data(page, "setSettings", o("resumeOnOutputConnect", true));
        assertTrue(all.getBoolean("resumeOnOutputConnect"));
        assertEquals(100, all.getJSONObject("audioEffects").getInt("bass"));
        data(page, "setQueue", o("ids", ids));
        // Discards the events so far, so the next read sees only the headphones plug.
        output(page);
        plug(page, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        assertEquals("wired", output(page));
        // The queue was set without play, so playWhenReady being true comes from the plug with the
        // setting on.
        assertTrue(data(page, "getState", null).getBoolean("playWhenReady"));
    }

    @Test
    public void outputRanksAndOnlyAHeadsetWithTheSettingOnResumes() throws Exception {
        Page page = PlaybackTest.launch(tmp.newFolder("music"));
        JSONArray ids = PlaybackTest.scanned(page);
        // USB outranks a wired headset that comes after it; Bluetooth outranks both.
        plug(page, AudioDeviceInfo.TYPE_USB_DEVICE);
        assertEquals("usb", output(page));
        plug(page, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // The headset came after USB, yet the newest event still says usb: the reported kind is
        // the highest-ranked connected output, not the last one plugged.
        assertEquals("usb", output(page));
        plug(page, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        assertEquals("bluetooth", output(page));

        data(page, "setQueue", o("ids", ids));
        plug(page, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        // With the setting still off, a headphone plug leaves the queue paused.
        assertFalse(data(page, "getState", null).getBoolean("playWhenReady"));
        data(page, "setSettings", o("resumeOnOutputConnect", true));
        plug(page, AudioDeviceInfo.TYPE_LINE_ANALOG);
        // With the setting on, an analog line output still doesn't resume.
        assertFalse(data(page, "getState", null).getBoolean("playWhenReady"));
        plug(page, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        // A Bluetooth SCO device does resume.
        assertTrue(data(page, "getState", null).getBoolean("playWhenReady"));
    }
}
