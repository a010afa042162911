package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

/**
 * kinds 0 to 3 skip to a queue item, pause, play or prepare. kind 4 and any other value stop playback. The
 * constructor takes kind as its first argument.
 */
public final class PluginCallRunnable implements Runnable {
    public final int kind;
    public final MediaBrowser controller;
    public final PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.skipToOnController(controller, call);
                return;
            case 1:
                WaveNativePlugin.pauseOnController(controller, call);
                return;
            case 2:
                WaveNativePlugin.playOnController(controller, call);
                return;
            case 3:
                WaveNativePlugin.prepareOnController(controller, call);
                return;
            default:
                WaveNativePlugin.stopOnController(controller, call);
                return;
        }
    }

    public PluginCallRunnable(int kind, MediaBrowser controller, PluginCall call) {
        this.kind = kind;
        this.controller = controller;
        this.call = call;
    }
}
