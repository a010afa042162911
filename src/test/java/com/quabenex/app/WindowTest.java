/*
 * Checks that the window plug-in calls change the activity's real window. Each call goes through
 * Page, which posts it over the bridge and waits for the answer. The test then reads the window
 * flags, the bar colors and the decor view's system-UI bits, and compares them with the data the
 * answer echoes. A second test sends calls without their required options and checks the error
 * messages. Each test launches its own Page over an empty temporary music folder.
 */
package com.quabenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a one-key options object that callers can extend with further put calls, as the
     * setStatusBar call does with color.
     */
    private static JSONObject options(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }

    /**
     * Each change is checked twice: in the answer's data and on the window itself. The deprecation
     * warning is suppressed because the system-UI visibility flags and their getter are deprecated
     * platform APIs.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void keepScreenOnStatusBarAndNavigationBarChangeTheWindow() throws Exception {
        Page page = Page.launch(tmp.newFolder("music"), null);
        Window window = page.activity.get().getWindow();
        View decor = window.getDecorView();

        assertTrue(page.call("setKeepScreenOn", options("enabled", true)).getJSONObject("data").getBoolean("enabled"));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(page.call("setKeepScreenOn", options("enabled", false)).getJSONObject("data").getBoolean("enabled"));
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The color string is ARGB hex: #FF112233 must become the int 0xFF112233 on the window,
        // and the answer echoes the string as given.
        JSONObject status = page.call("setStatusBar", options("light", true).put("color", "#FF112233")).getJSONObject("data");
        assertEquals(0xFF112233, window.getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue(status.getBoolean("light"));
        assertEquals("#FF112233", status.getString("color"));

        // Alpha 0x80 must reach the window unchanged, so a half-transparent color is compared bit
        // for bit and not as opaque.
        JSONObject nav = page.call("setNavigationBar", options("light", true).put("color", "#80102030")).getJSONObject("data");
        assertEquals(0x80102030, window.getNavigationBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
        assertEquals("#80102030", nav.getString("color"));

        // Without a color only the light flag changes; each bar keeps its own flag and color.
        nav = page.call("setNavigationBar", options("light", false)).getJSONObject("data");
        assertFalse(nav.getBoolean("light"));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(0x80102030, window.getNavigationBarColor());
        assertEquals(0xFF112233, window.getStatusBarColor());
    }

    /**
     * Each rejected call answers success false with an error object whose message names the
     * missing option; setStatusBar given only color still fails on light.
     */
    @Test
    public void missingOptionsAreRejected() throws Exception {
        Page page = Page.launch(tmp.newFolder("music"), null);
        // With no options argument, call sends an empty object, so enabled is absent.
        JSONObject keep = page.call("setKeepScreenOn");
        assertFalse(keep.getBoolean("success"));
        assertEquals("Missing enabled", keep.getJSONObject("error").getString("message"));
        assertEquals("Missing light", page.call("setStatusBar", options("color", "#FF000000"))
            .getJSONObject("error").getString("message"));
        assertEquals("Missing light", page.call("setNavigationBar").getJSONObject("error").getString("message"));
    }
}
