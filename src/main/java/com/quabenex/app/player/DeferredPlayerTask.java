/*
 * Runs one of two unrelated jobs, picked by the constructor. The (controller, timestamp, call)
 * form seeks the media controller and reports through the plugin call. The (playerSource, target,
 * timestamp) form dispatches a rendered-first-frame event for target.
 */
package com.quabenex.app.player;

import a1.k0_2;
import a1.q0_2;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

public final class DeferredPlayerTask implements Runnable {
    public final int kind;
    public final Object source;
    public final Object target;
    public final long timestamp;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.applySeek((MediaBrowser) source, timestamp, (PluginCall) target);
                return;
            default:
                // Walks from the source to the player state and its session, takes a snapshot, and
                // passes it with target and timestamp to the session's rendered-first-frame
                // dispatch.
                k0_2 playerHolder = ((c1.v_2) source).b;
                q0_2 playerState = playerHolder.a;
                b1.h_2 playerSession = playerState.s;
                b1.a_2 snapshot = playerSession.o();
                playerSession.p(snapshot, AnalyticsListener.EVENT_RENDERED_FIRST_FRAME,
                        new a1.i0_2(snapshot, target, timestamp));
                // The listener event is sent only when target is the very object held in the
                // player state's R field (reference equality). Otherwise only the session dispatch
                // above happens.
                if (playerState.R == target) {
                    playerState.m.f(Player.EVENT_RENDERED_FIRST_FRAME, new a1.r_2(2));
                    return;
                }
                return;
        }
    }

    public DeferredPlayerTask(MediaBrowser controller, long timestamp, PluginCall call) {
        this.kind = 0;
        this.source = controller;
        this.timestamp = timestamp;
        this.target = call;
    }

    public DeferredPlayerTask(c1.v_2 playerSource, Object target, long timestamp) {
        this.kind = 1;
        this.source = playerSource;
        this.target = target;
        this.timestamp = timestamp;
    }
}
