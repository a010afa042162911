/*
 * Records three kinds of launch input from each incoming Intent (a shortcut action, shared stream
 * URIs and a "wavejoin" link) into static fields, each guarded by its own lock. onCreate and
 * onNewIntent feed the same three remember calls. Each take method returns the stored value and
 * clears it, so a second take yields null or an empty list until a new intent arrives. Because the
 * fields are static, they are shared by every activity instance in the process.
 */
package com.quabenex.app;

import a3.a_2;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.quabenex.app.player.WaveNativePlugin;

import d0.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final Object SHORTCUT_LOCK = new Object();
    private static final Object SHARE_LOCK = new Object();
    private static final List<Uri> pendingShares = new ArrayList<>();
    private static final Object JOIN_LOCK = new Object();
    private static String pendingShortcut;
    private static String pendingJoinLink = null;

    /**
     * Accepts a Uri as is, or a non-blank String that is trimmed before parsing. Any other type, a
     * blank string, or a parse that throws gives null, so callers can simply skip the item.
     */
    private static Uri asUri(Object value) {
        if (value instanceof Uri) return (Uri) value;
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.isEmpty()) {
                try {
                    return Uri.parse(text);
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void rememberJoinLink(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // Only the data URI's scheme decides, ignoring case. The full URI string is stored, and a
        // later join link overwrites one that has not been taken.
        if (uri != null && "wavejoin".equalsIgnoreCase(uri.getScheme())) {
            synchronized (JOIN_LOCK) {
                pendingJoinLink = uri.toString();
            }
        }
    }

    private static void rememberShares(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;
        String action = intent.getAction();
        boolean single = Intent.ACTION_SEND.equals(action);
        boolean multiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!single && !multiple) return;
        List<Uri> uris = new ArrayList<>();
        Object stream = intent.getExtras().get(Intent.EXTRA_STREAM);
        // SEND_MULTIPLE delivers a list in EXTRA_STREAM. Each entry is converted and unusable ones
        // are dropped, so a list of three with one blank string yields two URIs.
        if (stream instanceof ArrayList<?>) {
            for (Object item : (ArrayList<?>) stream) {
                Uri uri = asUri(item);
                if (uri != null) uris.add(uri);
            }
        } else {
            Uri uri = asUri(stream);
            if (uri != null) uris.add(uri);
        }
        // An intent with no usable URI leaves earlier pending shares in place. A usable one
        // replaces them rather than appending.
        if (uris.isEmpty()) return;
        synchronized (SHARE_LOCK) {
            pendingShares.clear();
            pendingShares.addAll(uris);
        }
    }

    /**
     * The data URI's host takes precedence, and the "wave_shortcut" extra is used only when there
     * is no host. A join link's host names no shortcut.
     */
    private static void rememberShortcut(Intent intent) {
        if (intent == null) return;
        String action = null;
        Uri uri = intent.getData();
        if (uri != null && !"wavejoin".equalsIgnoreCase(uri.getScheme())) {
            action = uri.getHost();
        }
        if (action == null || action.isEmpty()) {
            action = intent.getStringExtra("wave_shortcut");
        }
        if (action == null || action.isEmpty()) return;
        synchronized (SHORTCUT_LOCK) {
            pendingShortcut = action;
        }
    }

    public static String takePendingJoinLink() {
        synchronized (JOIN_LOCK) {
            String value = pendingJoinLink;
            pendingJoinLink = null;
            return value;
        }
    }

    public static List<Uri> takePendingShares() {
        synchronized (SHARE_LOCK) {
            // The caller gets its own copy, and the shared list is cleared under the same lock.
            if (pendingShares.isEmpty()) return Collections.emptyList();
            List<Uri> copy = new ArrayList<>(pendingShares);
            pendingShares.clear();
            return copy;
        }
    }

    public static String takePendingShortcut() {
        synchronized (SHORTCUT_LOCK) {
            String action = pendingShortcut;
            pendingShortcut = null;
            return action;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // API 31 and up uses one splash helper type, older versions use another. Both get an equal
        // keep-on-screen condition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            f_2 splashScreen = new f_2(this);
            splashScreen.install();
            splashScreen.setKeepOnScreenCondition(new p1.a_2(12));
        } else {
            a_2 splashScreen = new a_2(this);
            splashScreen.install();
            splashScreen.setKeepOnScreenCondition(new p1.a_2(12));
        }
        // Capacitor requires plugins to be registered before super.onCreate, and the pending
        // inputs are stored before the bridge starts as well.
        registerPlugin(WaveNativePlugin.class);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        rememberShortcut(getIntent());
        rememberShares(getIntent());
        rememberJoinLink(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent. Its inputs then
        // overwrite the matching pending values.
        setIntent(intent);
        rememberShortcut(intent);
        rememberShares(intent);
        rememberJoinLink(intent);
    }
}
