/*
 * Checks the event bus that pollEvents reads: it keeps only the newest 128 events and returns them
 * oldest first, at most max per call.
 */
package com.quabenex.app.player;

import static org.junit.Assert.assertEquals;

import com.quabenex.app.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaveEventBusTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void busKeepsTheNewest128AndPollEventsDrainsUpToMax() throws Exception {
        Page page = Page.launch(tmp.newFolder("music"), null);
        // Drains whatever the launch published, so the counts below see only this test's events.
        while (page.call("pollEvents", new JSONObject().put("max", 500)).getJSONObject("data")
            .getJSONArray("events").length() > 0) { }
        // Publishing 130 events into 128 slots drops n 0 and 1, which leaves 2 through 129.
        for (int i = 0; i < 130; i++) WaveEventBus.INSTANCE.publish(new JSONObject().put("n", i));
        JSONArray five = page.call("pollEvents", new JSONObject().put("max", 5)).getJSONObject("data").getJSONArray("events");
        assertEquals(5, five.length());
        assertEquals(2, five.getJSONObject(0).getInt("n"));
        assertEquals(6, five.getJSONObject(4).getInt("n"));
        // Without max, all 123 remaining events come back, so the default limit covers the rest of
        // the buffer.
        JSONArray rest = page.call("pollEvents").getJSONObject("data").getJSONArray("events");
        assertEquals(123, rest.length());
        assertEquals(7, rest.getJSONObject(0).getInt("n"));
        assertEquals(129, rest.getJSONObject(122).getInt("n"));
    }
}
