package com.quabenex.app;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test: no test pattern matches its name). Under Robolectric it does the host's
 * part and then plays the page: each line of the call file, {"method":…,"options":{…}}, goes
 * through the bridge, and its answer and the events the page would drain are printed.
 * A line {"idle": ms} lets that much time pass first. Properties: wave.music (folder), wave.calls (file or named pipe), and optionally wave.shortcut,
 * wave.share (comma-separated audio files) or wave.link (a wavejoin: link); wave.consent=deny refuses
 * the delete-consent dialog, which is approved otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveHost {
    private static final String END = new String("end");

    @Test
    public void run() throws Exception {
        Page page = Page.launch(new File(System.getProperty("wave.music")), launchIntent());
        page.consent = !"deny".equals(System.getProperty("wave.consent"));
        // Lines are read on their own thread, so the clock keeps running while a pipe is quiet.
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader calls = new BufferedReader(new InputStreamReader(
                    new FileInputStream(System.getProperty("wave.calls")), StandardCharsets.UTF_8))) {
                for (String line; (line = calls.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            lines.add(END);
        });
        reader.start();
        for (String line; (line = lines.poll()) != END; ) {
            if (line == null) {
                Page.idle(50);
                continue;
            }
            if (line.isBlank()) continue;
            JSONObject call = new JSONObject(line);
            if (call.has("idle")) {
                Page.idle(call.getLong("idle"));
            }
            if (!call.has("method")) continue;
            String method = call.getString("method");
            System.out.println("> " + method + " " + page.call(method, call.optJSONObject("options")));
            JSONArray events = page.call("pollEvents", new JSONObject().put("max", 100))
                .getJSONObject("data").getJSONArray("events");
            for (int i = 0; i < events.length(); i++) System.out.println("  event " + events.get(i));
        }
        page.activity.pause().stop().destroy();
        page.service.destroy();
    }

    private static Intent launchIntent() {
        String shortcut = System.getProperty("wave.shortcut");
        String share = System.getProperty("wave.share");
        String link = System.getProperty("wave.link");
        if (shortcut != null) return new Intent(Intent.ACTION_VIEW).putExtra("wave_shortcut", shortcut);
        if (link != null) return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (share != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : share.split(",")) uris.add(Uri.fromFile(new File(path.trim())));
            return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return null;
    }
}
