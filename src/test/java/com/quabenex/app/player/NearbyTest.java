/*
 * Tests nearby sharing end to end. A Page over one scanned WAV starts sharing on a free local
 * port, and the test talks to that server with raw HTTP/1.1 requests over sockets while the main
 * looper keeps turning. The tests cover pair requests and their approval or denial, the code that
 * the library, state, audio and art routes require, byte ranges and error statuses, the HTML join
 * page, and NSD registration and discovery through Robolectric's ShadowNsdManager. share sets the
 * fields that every helper reads, so each test calls it first.
 */
package com.quabenex.app.player;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.quabenex.app.Page;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

/** The nearby server over HTTP on 127.0.0.1, and discovery through the NSD host. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * All five fields are set by share and read by the helpers; until share runs, page is null and
     * port is 0.
     */
    private Page page;
    private int port;
    private String code;
    private String song;
    private File wav;

    /** Launches over one 2 s song, scans it, drains old events and shares on a free port. */
    private void share(String name) throws Exception {
        File music = new File(tmp.getRoot(), "music");
        wav = Page.wav(new File(music, "Song.wav"), 2000);
        page = Page.launch(music, null);
        assertTrue(page.call("scanLibrary").getBoolean("success"));
        song = page.call("getSongs").getJSONObject("data").getJSONArray("songs").getJSONObject(0).getString("id");
        // An empty prefix matches every event, so this drains whatever the launch and scan queued,
        // and later events calls see only what follows.
        events("");
        // Binding port 0 and then closing the socket gives a port that was free a moment ago,
        // which startSharing then listens on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The returned code is what guests must send as code= on the protected routes.
        code = data(page.call("startSharing", new JSONObject().put("name", name).put("port", port))).getString("code");
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // When success is false, the assertion fails with the whole answer as its message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /** Drains the events and keeps those whose name starts with prefix. */
    private List<JSONObject> events(String prefix) throws Exception {
        JSONArray all = data(page.call("pollEvents")).getJSONArray("events");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("event").startsWith(prefix)) out.add(all.getJSONObject(i));
        }
        return out;
    }

    /**
     * One GET to 127.0.0.1 over a raw socket, off the main thread while the main looper turns; the
     * whole answer as ISO-8859-1 text (one char a byte).
     */
    private String get(String target, String... headers) throws Exception {
        FutureTask<String> task = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                StringBuilder req = new StringBuilder("GET " + target + " HTTP/1.1\r\n");
                // A Host header is added only when the caller passes no headers; callers that pass
                // headers supply their own Host, which the join page reads.
                if (headers.length == 0) req.append("Host: 127.0.0.1:").append(port).append("\r\n");
                for (String h : headers) req.append(h).append("\r\n");
                s.getOutputStream().write(req.append("\r\n").toString().getBytes(ISO_8859_1));
                // readAllBytes returns only when the server closes the connection, so the whole
                // answer, status line, headers and body, comes back as one string.
                return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
            }
        });
        // The socket runs on its own thread, and Page.idle keeps the main looper's clock running
        // until the task is done.
        new Thread(task).start();
        while (!task.isDone()) Page.idle(50);
        return task.get();
    }

    private static String body(String answer) {
        // The body is everything after the first blank line, where the headers end at CRLF CRLF.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    private JSONObject json(String target) throws Exception {
        String answer = get(target);
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        return new JSONObject(body(answer));
    }

    private String bytes(long from, long to) throws IOException {
        byte[] all = Files.readAllBytes(wav.toPath());
        // Both ends are inclusive, as in HTTP ranges: bytes(44, 99) gives 56 bytes, because
        // copyOfRange excludes its end and so gets to + 1.
        return new String(Arrays.copyOfRange(all, (int) from, (int) to + 1), ISO_8859_1);
    }

    @Test
    public void sharesTheLibraryWithAnApprovedGuest() throws Exception {
        // A cover picture beside the song is its album's art.
        BufferedImage cover = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // Every pixel of the 4 by 4 image is 0xCC3300, so any pixel read back must have that
        // color.
        for (int i = 0; i < 16; i++) cover.setRGB(i % 4, i / 4, 0xCC3300);
        // newFolder creates the same music folder that share writes Song.wav into, so cover.png
        // sits beside the song.
        ImageIO.write(cover, "png", new File(tmp.newFolder("music"), "cover.png"));
        share("Den");
        assertEquals("Den", json("/wave/info").getString("name"));

        // The first pair request stays pending, and status gives no code until the host approves.
        assertTrue(json("/wave/pair?id=guest-0001&name=Tab").getBoolean("pending"));
        JSONObject waiting = json("/wave/pair/status?id=guest-0001");
        assertEquals("pending", waiting.getString("status"));
        assertFalse(waiting.has("code"));
        List<JSONObject> asked = events("wavePairRequest");
        assertEquals(1, asked.size());
        assertEquals("Tab", asked.get(0).getString("name"));
        JSONArray requests = data(page.call("getPairRequests")).getJSONArray("requests");
        assertEquals("guest-0001", requests.getJSONObject(0).getString("id"));
        // The answer to approvePair lists the requests still open, so an approved request is no
        // longer among them.
        JSONObject approved = data(page.call("approvePair", new JSONObject().put("id", "guest-0001")));
        assertEquals(0, approved.getJSONArray("requests").length());
        JSONObject allowed = json("/wave/pair/status?id=guest-0001");
        assertEquals("allowed", allowed.getString("status"));
        assertEquals(code, allowed.getString("code"));

        String c = "code=" + code;
        assertEquals(song, json("/wave/library?" + c).getJSONArray("songs").getJSONObject(0).getString("id"));
        // With nothing queued, state reports idle; after setQueue with play false, it names the
        // queued song and a count of 1.
        assertTrue(json("/wave/state?" + c).getBoolean("idle"));
        data(page.call("setQueue", new JSONObject().put("ids", new JSONArray().put(song)).put("play", false)));
        JSONObject state = json("/wave/state?" + c);
        assertEquals(song, state.getString("mediaId"));
        assertEquals(1, state.getInt("count"));

        long length = wav.length();
        String full = get("/wave/audio?id=" + song + "&" + c);
        assertTrue(full.startsWith("HTTP/1.1 200"));
        assertTrue(full.contains("Content-Type: audio/x-wav\r\n"));
        assertEquals(bytes(0, length - 1), body(full));
        // Bytes 44-99 are the first 56 sample bytes after the 44-byte WAV header; the 206 answer's
        // Content-Range gives the total file length after the slash.
        String part = get("/wave/audio?id=" + song + "&" + c, "Host: x", "Range: bytes=44-99");
        assertTrue(part.startsWith("HTTP/1.1 206"));
        assertTrue(part.contains("Content-Range: bytes 44-99/" + length + "\r\n"));
        assertEquals(bytes(44, 99), body(part));

        String picture = get("/wave/art?id=" + song + "&" + c);
        assertTrue(picture.contains("Content-Type: image/png\r\n"));
        // The body went through ISO-8859-1 both ways, one char per byte, so its bytes are the
        // served PNG.
        BufferedImage served = ImageIO.read(new ByteArrayInputStream(body(picture).getBytes(ISO_8859_1)));
        // Masking off the top byte leaves only the RGB value to compare.
        assertEquals(0xCC3300, served.getRGB(3, 3) & 0xFFFFFF);

        // The join page shows the code to a visitor who already sends it.
        assertTrue(get("/j?" + c).contains("<dd class=\"code\">" + code + "</dd>"));

        assertTrue(data(page.call("stopSharing")).getBoolean("stopped"));
        // After stopSharing, nothing listens on the port any more, so the connect in get throws.
        try {
            get("/wave/info");
            fail("still listening");
        } catch (Exception expected) {
            // refused
        }
    }

    @Test
    public void servesRangesAndRefusesBadFileRequests() throws Exception {
        share("Den");
        long length = wav.length();
        String audio = "/wave/audio?code=" + code + "&id=" + song;
        // An open range 100- runs to the last byte, length - 1.
        String open = get(audio, "Host: x", "Range: bytes=100-");
        assertTrue(open.startsWith("HTTP/1.1 206"));
        assertTrue(open.contains("Content-Range: bytes 100-" + (length - 1) + "/" + length + "\r\n"));
        assertEquals(bytes(100, length - 1), body(open));
        // An end far past the file is clamped to length - 1.
        String clamped = get(audio, "Host: x", "Range: bytes=0-99999999");
        assertTrue(clamped.contains("Content-Range: bytes 0-" + (length - 1) + "/" + length + "\r\n"));
        String beyond = get(audio, "Host: x", "Range: bytes=" + length + "-");
        assertTrue(beyond.startsWith("HTTP/1.1 416"));
        assertTrue(beyond.contains("Content-Range: bytes */" + length + "\r\n"));

        // A wrong or missing code gives 403, a right code without an id gives 400, an id naming no
        // song gives 404, and art for a song with no picture beside it also gives 404.
        assertTrue(get("/wave/audio?id=" + song + "&code=WRONG1").startsWith("HTTP/1.1 403"));
        assertTrue(get("/wave/library").startsWith("HTTP/1.1 403"));
        assertTrue(get("/wave/state?code=WRONG1").startsWith("HTTP/1.1 403"));
        assertTrue(get("/wave/audio?code=" + code).startsWith("HTTP/1.1 400"));
        assertTrue(get(audio + "x").startsWith("HTTP/1.1 404"));
        assertTrue(get("/wave/art?code=" + code + "&id=" + song).startsWith("HTTP/1.1 404"));
    }

    @Test
    public void handsTheCodeOverOnceAndKeepsDeniedGuestsOut() throws Exception {
        share("Den");
        // The first request carries no name, and its event reports Android, as checked below.
        json("/wave/pair?id=guest-000A");
        json("/wave/pair?id=guest-000A&name=Again");
        json("/wave/pair?id=guest-000B&name=Bo");
        List<JSONObject> asked = events("wavePairRequest");
        // guest-000A asked twice but raised one event; guest-000B raised the second.
        assertEquals(2, asked.size());
        assertEquals("Android", asked.get(0).getString("name"));

        data(page.call("approvePair", new JSONObject().put("id", "guest-000A")));
        // Only the first status after approval carries the code; the next one says allowed without
        // it.
        assertEquals(code, json("/wave/pair/status?id=guest-000A").getString("code"));
        JSONObject again = json("/wave/pair/status?id=guest-000A");
        assertEquals("allowed", again.getString("status"));
        assertFalse(again.has("code"));

        data(page.call("denyPair", new JSONObject().put("id", "guest-000B")));
        JSONObject denied = json("/wave/pair/status?id=guest-000B");
        assertEquals("denied", denied.getString("status"));
        assertFalse(denied.has("code"));
        // An id that never asked is reported as expired.
        assertEquals("expired", json("/wave/pair/status?id=guest-000C").getString("status"));

        // short77 is refused with 400 although guest- ids are accepted, and a status request
        // without any id is also refused with 400.
        assertTrue(get("/wave/pair?id=short77").startsWith("HTTP/1.1 400"));
        assertTrue(get("/wave/pair/status").startsWith("HTTP/1.1 400"));
        // With A approved and B denied, C and D are still accepted, and E is then refused with
        // 429.
        json("/wave/pair?id=guest-000C");
        json("/wave/pair?id=guest-000D");
        assertTrue(get("/wave/pair?id=guest-000E").startsWith("HTTP/1.1 429"));

        // E was refused, so the host has no request under that id to approve.
        JSONObject unknown = page.call("approvePair", new JSONObject().put("id", "guest-000E"));
        assertEquals("Unknown pair request: guest-000E", unknown.getJSONObject("error").getString("message"));
        assertEquals("Missing id", page.call("denyPair").getJSONObject("error").getString("message"));
        data(page.call("stopSharing"));
        // Once sharing has stopped, getPairRequests fails with Not sharing.
        assertEquals("Not sharing", page.call("getPairRequests").getJSONObject("error").getString("message"));
    }

    @Test
    public void joinPageShowsTheCodeOnlyToItsHolderInTheVisitorsLanguage() throws Exception {
        share("Den & Co");
        // The Host header wave.local:8080 is split into h and p for the intent link, whose
        // fallback URL is percent-encoded and ends in e=1.
        String right = body(get("/j?code=" + code, "Host: wave.local:8080"));
        // The share name is HTML-escaped, so & shows as &amp;.
        assertTrue(right.contains("Den &amp; Co is sharing its music with you."));
        assertTrue(right.contains("<dd>wave.local:8080</dd>"));
        assertTrue(right.contains("intent://j?h=wave.local&p=8080&c=" + code + "#Intent;scheme=wavejoin;"
                + "package=com.quabenex.app;S.browser_fallback_url=http%3A%2F%2Fwave.local%3A8080%2Fj%3Fe%3D1;end"));
        assertTrue(right.contains("<dd class=\"code\">" + code + "</dd>"));
        // With a right code and no e, the page speaks to a camera-app visitor and includes a
        // location.href redirect.
        assertTrue(right.contains("Your camera app opened this page."));
        assertTrue(right.contains("location.href"));
        assertTrue(right.contains("<html lang=\"en\" dir=\"ltr\">"));

        // A wrong code shows neither the code nor an intent link that carries it.
        String wrong = body(get("/j?code=WRONG1", "Host: wave.local:8080"));
        assertFalse(wrong.contains("c=WRONG1") || wrong.contains("class=\"code\""));
        assertTrue(wrong.contains("Ask the host for the code"));

        // e=1 marks the fallback visit: the page says the app is not installed and has no
        // redirect. Because this Host has no port, the page shows the sharing port.
        String missing = body(get("/j?e=1&code=" + code, "Host: wave.local"));
        assertTrue(missing.contains("<dd>wave.local:" + port + "</dd>"));
        assertTrue(missing.contains("Wave Player does not appear to be installed on this device."));
        assertFalse(missing.contains("camera app") || missing.contains("location.href"));

        // Accept-Language fa-IR selects Persian with right-to-left direction, and the Host value
        // <b> does not appear raw in the page.
        String persian = body(get("/j", "Host: <b>", "Accept-Language: fa-IR,fa;q=0.9"));
        assertTrue(persian.contains("<html lang=\"fa\" dir=\"rtl\">"));
        assertFalse(persian.contains("<b>"));
    }

    @Test
    public void discoveryReportsFoundAndLostPeersButNotItself() throws Exception {
        share("Den");
        // The shadow records registrations and listeners, so the test plays the NSD host's side by
        // calling those listeners itself.
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        ShadowNsdManager host = shadowOf(nsd);
        // A service info with the same name and type finds the registration made by sharing; its
        // port and its songs attribute, 1 for the single song, are checked.
        NsdServiceInfo self = new NsdServiceInfo();
        self.setServiceName("Den");
        self.setServiceType(NearbyDiscovery.SERVICE_TYPE);
        NsdServiceInfo advertised = host.getRegisteredServiceInfo(host.getRegistrationListener(self));
        assertEquals(port, advertised.getPort());
        assertEquals("1", new String(advertised.getAttributes().get("songs")));

        // Calling startDiscovery twice leaves a single discovery listener.
        data(page.call("startDiscovery"));
        data(page.call("startDiscovery"));
        List<NsdManager.DiscoveryListener> finders = host.getDiscoveryListeners(NearbyDiscovery.SERVICE_TYPE);
        assertEquals(1, finders.size());
        NsdServiceInfo peer = new NsdServiceInfo();
        peer.setServiceName("Peer");
        peer.setServiceType(NearbyDiscovery.SERVICE_TYPE);
        finders.get(0).onServiceFound(peer);
        // Finding the same peer twice starts only one resolve.
        finders.get(0).onServiceFound(peer);
        List<NsdManager.ResolveListener> resolvers = host.getResolveListeners(peer);
        assertEquals(1, resolvers.size());
        NsdServiceInfo second = new NsdServiceInfo();
        second.setServiceName("Second");
        second.setServiceType(NearbyDiscovery.SERVICE_TYPE);
        finders.get(0).onServiceFound(second);
        assertNotNull(host.getResolveListeners(second));
        // The resolved peer gets a host, port 4000, and the attributes songs 12 and id other.
        peer.setHost(InetAddress.getByName("127.0.0.1"));
        peer.setPort(4000);
        peer.setAttribute("songs", "12");
        peer.setAttribute("id", "other");
        resolvers.get(0).onServiceResolved(peer);
        advertised.setHost(InetAddress.getByName("127.0.0.1"));
        // Resolving the device's own advertised service raises no event, so only Peer's found and
        // lost events follow.
        resolvers.get(0).onServiceResolved(advertised);
        finders.get(0).onServiceLost(peer);

        List<JSONObject> seen = events("waveDevice");
        assertEquals(2, seen.size());
        JSONObject found = seen.get(0);
        assertEquals("waveDeviceFound", found.getString("event"));
        assertEquals("Peer", found.getString("name"));
        assertEquals("127.0.0.1", found.getString("host"));
        assertEquals(4000, found.getInt("port"));
        assertEquals(12, found.getInt("songs"));
        assertEquals("waveDeviceLost", seen.get(1).getString("event"));
        assertEquals("Peer", seen.get(1).getString("name"));

        // A failed start with error code 3 raises waveDiscoveryError with stage start, and a later
        // startDiscovery registers exactly one listener again.
        finders.get(0).onStartDiscoveryFailed(NearbyDiscovery.SERVICE_TYPE, 3);
        JSONObject error = events("waveDiscoveryError").get(0);
        assertEquals("start", error.getString("stage"));
        assertEquals(3, error.getInt("code"));
        data(page.call("startDiscovery"));
        assertEquals(1, host.getDiscoveryListeners(NearbyDiscovery.SERVICE_TYPE).size());
        data(page.call("stopDiscovery"));
        // The host forgets a service type once its last finder stops.
        assertNull(host.getDiscoveryListeners(NearbyDiscovery.SERVICE_TYPE));
        // stopSharing unregisters the advertised service, so no registration listener remains for
        // self.
        data(page.call("stopSharing"));
        assertNull(host.getRegistrationListener(self));
    }
}
