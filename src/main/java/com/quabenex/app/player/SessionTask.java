/*
 * Either forwards a flag, a string and a plugin call to the plugin's status-bar or navigation-bar
 * styling, or creates a media metrics playback session and records its LogSessionId in a shared
 * holder. The generic Object fields are reinterpreted for each kind.
 */
package com.quabenex.app.player;

import a1.q0_2;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;

import com.getcapacitor.PluginCall;

/**
 * kinds 0 and 1 style the status bar or the navigation bar. Any other kind sets up a media metrics
 * session. The field types must match the kind, or the casts throw.
 */
public final class SessionTask implements Runnable {
    public final int kind;
    public final Object context;
    public final boolean flag;
    public final Object state;
    public final Object holder;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.styleStatusBar((WaveNativePlugin) context, flag, (String) state, (PluginCall) holder);
                return;
            case 1:
                WaveNativePlugin.styleNavigationBar((WaveNativePlugin) context, flag, (String) state, (PluginCall) holder);
                return;
            default:
                // The media metrics service can be absent. In that case only a log line is
                // written and the session is left unchanged.
                Context context = (Context) this.context;
                // For the metrics kind, context is an Android Context, state is the player, and
                // holder is the object whose lock guards the recorded session id.
                q0_2 player = (q0_2) state;
                b1.o_2 metricsSession = (b1.o_2) holder;
                MediaMetricsManager mediaMetricsManager =
                        (MediaMetricsManager) context.getSystemService(Context.MEDIA_METRICS_SERVICE);
                b1.n_2 playbackMetrics;
                if (mediaMetricsManager == null) {
                    playbackMetrics = null;
                } else {
                    playbackMetrics = new b1.n_2(context, mediaMetricsManager.createPlaybackSession());
                }
                if (playbackMetrics == null) {
                    Log.w("ExoPlayerImpl", "MediaMetricsService unavailable.");
                } else {
                    // With flag set, the new metrics object is also registered with the player's
                    // session through its i field before the id is recorded.
                    if (flag) {
                        b1.h_2 playerSession = player.s;
                        playerSession.i.a(playbackMetrics);
                    }
                    LogSessionId sessionId = playbackMetrics.d.getSessionId();
                    // Locking on holder keeps the check and the write together, so two concurrent
                    // tasks cannot both see the unset id.
                    synchronized (metricsSession) {
                        h3.i sessionHolder = metricsSession.b;
                        LogSessionId previous = (LogSessionId) sessionHolder.e;
                        // The holder must still contain LOG_SESSION_ID_NONE. A second recorded
                        // session fails this check with an IllegalStateException instead of
                        // replacing the first id.
                        Assertions.checkState(previous.equals(LogSessionId.LOG_SESSION_ID_NONE));
                        sessionHolder.e = sessionId;
                    }
                }
                return;
        }
    }

    public SessionTask(Object context, boolean flag, Object state, Object holder, int kind) {
        this.kind = kind;
        this.context = context;
        this.flag = flag;
        this.state = state;
        this.holder = holder;
    }
}
