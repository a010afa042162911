/*
 * Launches MainActivity through the Page helper and checks what a launch sets up. It checks the
 * music volume stream, the WaveNative plugin on the bridge and the unplayable-track callback. It
 * also checks that WaveSplash holds the first frame until the page calls webReady or six seconds
 * pass. The launch inputs (a shortcut, shared streams and a join link) wait in MainActivity
 * statics. The page's takeLaunch call, or the take methods, hand each one out once and then clear
 * it.
 */
package com.quabenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.quabenex.app.player.UnplayableTracks;
import com.quabenex.app.player.WaveNativePlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Each test gets its own empty music folder to launch against.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * WaveSplash keeps its state in statics for the whole JVM: the webReady latch and STARTED_AT, the
     * real time of its class initialization. Sets both back so the hold can be seen in any test order.
     */
    private static void splashStartedAt(long millis) throws Exception {
        Field ready = WaveSplash.class.getDeclaredField("webReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        Field started = WaveSplash.class.getDeclaredField("STARTED_AT");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putLong(unsafe.staticFieldBase(started), unsafe.staticFieldOffset(started), millis);
    }

    /** True while the splash holds the first frame (its pre-draw listener cancels drawing). */
    private static boolean splashHeld(Page page) {
        // Runs the pre-draw listeners as a frame would, and returns true when one of them cancels
        // the draw.
        return page.activity.get().findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    private static void clearPending() {
        // Each take both returns and clears its pending value. Calling all three drops leftovers
        // that the statics carried from earlier tests.
        MainActivity.takePendingShortcut();
        MainActivity.takePendingShares();
        MainActivity.takePendingJoinLink();
    }

    @Test
    public void launchBuildsBridgeLoadsPluginAndHoldsSplashUntilWebReady() throws Exception {
        // With the start at Long.MAX_VALUE, now minus start is negative, so the six-second release
        // cannot fire during launch. The clock is then restarted at now.
        splashStartedAt(Long.MAX_VALUE);
        // Cleared first, so a non-null value below proves the launch set it.
        UnplayableTracks.INSTANCE.setOnUnplayable(null);
        Page page = Page.launch(tmp.newFolder("music"), null);
        splashStartedAt(System.currentTimeMillis());
        MainActivity activity = page.activity.get();
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertTrue(activity.getBridge().getPlugin("WaveNative").getInstance() instanceof WaveNativePlugin);
        assertNotNull(UnplayableTracks.INSTANCE.getOnUnplayable());
        assertTrue(splashHeld(page));
        // After webReady succeeds with keepOnScreen false, the pre-draw listener stops cancelling.
        JSONObject answer = page.call("webReady");
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("keepOnScreen"));
        assertFalse(splashHeld(page));
    }

    @Test
    public void splashIsReleasedAfterSixSecondsWithoutWebReady() throws Exception {
        splashStartedAt(Long.MAX_VALUE);
        Page page = Page.launch(tmp.newFolder("music"), null);
        // 5000 ms elapsed still holds and 6000 ms releases, so the cutoff lies between them.
        splashStartedAt(System.currentTimeMillis() - 5_000);
        assertTrue(splashHeld(page));
        splashStartedAt(System.currentTimeMillis() - 6_000);
        assertFalse(splashHeld(page));
    }

    @Test
    public void eachLaunchInputIsHandedToThePageOnce() throws Exception {
        clearPending();
        Page page = Page.launch(tmp.newFolder("music"), new Intent(Intent.ACTION_MAIN).putExtra("wave_shortcut", "shuffle"));
        JSONObject first = page.call("takeLaunch").getJSONObject("data");
        assertEquals("shuffle", first.getString("shortcut"));
        assertEquals(0, first.getJSONArray("shares").length());
        assertTrue(first.isNull("joinLink"));
        // The shortcut was consumed by the first takeLaunch.
        assertTrue(page.call("takeLaunch").getJSONObject("data").isNull("shortcut"));

        // Both later intents queue their input: one shared stream and one join link. The next
        // takeLaunch returns them together.
        page.activity.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/wav")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://shared/1")));
        page.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wavejoin:ABC123")));
        JSONObject second = page.call("takeLaunch").getJSONObject("data");
        assertEquals("content://shared/1", second.getJSONArray("shares").getString(0));
        assertEquals("wavejoin:ABC123", second.getString("joinLink"));
        assertTrue(second.isNull("shortcut"));
        // A third call finds both inputs already handed out.
        JSONObject third = page.call("takeLaunch").getJSONObject("data");
        assertEquals(0, third.getJSONArray("shares").length());
        assertTrue(third.isNull("joinLink"));
    }

    @Test
    public void launchInputRules() throws Exception {
        clearPending();
        Page page = Page.launch(tmp.newFolder("music"),
            new Intent(Intent.ACTION_VIEW, Uri.parse("wave://play")).putExtra("wave_shortcut", "other"));
        assertEquals("play", MainActivity.takePendingShortcut());
        assertNull(MainActivity.takePendingJoinLink());

        page.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("WaveJoin://x1")));
        // The join scheme matches regardless of case and is kept verbatim; an https link is not a
        // join link.
        assertEquals("WaveJoin://x1", MainActivity.takePendingJoinLink());
        page.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x1")));
        assertNull(MainActivity.takePendingJoinLink());
        clearPending();

        page.activity.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://a")));
        page.activity.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, " "));
        page.activity.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://v")));
        assertEquals(Collections.singletonList(Uri.parse("content://a")), MainActivity.takePendingShares());

        page.activity.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://a")));
        page.activity.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putStringArrayListExtra(Intent.EXTRA_STREAM,
            new ArrayList<>(Arrays.asList(" content://b ", "", "content://c"))));
        assertEquals(Arrays.asList(Uri.parse("content://b"), Uri.parse("content://c")), MainActivity.takePendingShares());
        // Taking the shares empties the pending list.
        assertTrue(MainActivity.takePendingShares().isEmpty());
    }
}
