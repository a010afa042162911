package com.quabenex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.media3.session.MediaLibraryService;

import com.getcapacitor.MessageHandler;
import com.quabenex.app.player.WavePlaybackService;

import host.MediaIndexProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part and the page's part around the app, for the start and the tests: the media index
 * over a music folder, the playback service bound as Android binds it, MainActivity launched, and
 * plug-in calls sent through the bridge's MessageHandler as the page sends them.
 */
public final class Page {
    public final ServiceController<WavePlaybackService> service;
    public final ActivityController<MainActivity> activity;
    public final WebView webView;
    private final MessageHandler handler;
    private int nextId;
    /** The user's answer to a delete-consent dialog that opens while a call waits; null leaves it open. */
    public Boolean consent;

    private Page(File music, Intent launch) {
        MediaIndexProvider.root = music;
        Robolectric.setupContentProvider(MediaIndexProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(MediaLibraryService.SERVICE_INTERFACE)
            .setComponent(new ComponentName(app, WavePlaybackService.class));
        service = Robolectric.buildService(WavePlaybackService.class, bind).create();
        IBinder binder = service.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        webView = findWebView(activity.get().findViewById(android.R.id.content));
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Launches the app over a music folder, with the launch intent (null for a plain launch). */
    public static Page launch(File music, Intent launch) {
        return new Page(music, launch != null ? launch : new Intent(Intent.ACTION_MAIN));
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper's clock for ms, with short real pauses so other threads move too. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sends one plug-in call and waits for its answer: {success, data} or {success:false, error}.
     */
    public JSONObject call(String method, JSONObject options) throws JSONException {
        return answer(post(method, options));
    }

    /** Sends one plug-in call without waiting; returns its callbackId. */
    public String post(String method, JSONObject options) throws JSONException {
        String callbackId = "c" + (++nextId);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", "WaveNative")
            .put("methodName", method)
            .put("options", options != null ? options : new JSONObject());
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Waits, with the clock running, for the answer to the call posted under callbackId. */
    public JSONObject answer(String callbackId) throws JSONException {
        ShadowWebView web = shadowOf(webView);
        for (int i = 0; i < 1200; i++) {
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
            }
            if (consent != null) answerConsent(consent);
            idle(50);
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /**
     * Plays the consent dialog of a delete request as the host does: approved, the asked-for items
     * (the intent's ClipData) are deleted through the resolver and the app gets RESULT_OK; refused,
     * RESULT_CANCELED.
     */
    private void answerConsent(boolean approve) {
        ShadowActivity shadow = shadowOf((Activity) activity.get());
        ShadowActivity.IntentForResult dialog = shadow.peekNextStartedActivityForResult();
        if (dialog == null || !MediaIndexProvider.ACTION_DELETE_REQUEST.equals(dialog.intent.getAction())) return;
        shadow.getNextStartedActivityForResult();
        ClipData items = dialog.intent.getClipData();
        for (int i = 0; approve && i < items.getItemCount(); i++) {
            activity.get().getContentResolver().delete(items.getItemAt(i).getUri(), null, null);
        }
        shadow.receiveResult(dialog.intent, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    public JSONObject call(String method) throws JSONException {
        return call(method, null);
    }

    /** Writes a mono 16-bit PCM WAV tone of the given length. */
    public static File wav(File file, int millis) throws IOException {
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(i * 0.3)));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
