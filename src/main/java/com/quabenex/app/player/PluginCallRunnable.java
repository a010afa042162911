package com.quabenex.app.player;

import androidx.media3.session.MediaBrowser;

import com.getcapacitor.PluginCall;

/**
 * kinds 0 to 3 send, pause, play or sync. kind 4 and any other value stop playback. The
 * constructor takes kind as its first argument.
 */
public final /* synthetic */ class PluginCallRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ MediaBrowser target;
    public final /* synthetic */ PluginCall call;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WaveNativePlugin.sendToController(target, call);
                return;
            case 1:
                WaveNativePlugin.pauseOnController(target, call);
                return;
            case 2:
                WaveNativePlugin.playOnController(target, call);
                return;
            case 3:
                WaveNativePlugin.syncController(target, call);
                return;
            default:
                WaveNativePlugin.stopOnController(target, call);
                return;
        }
    }

    public /* synthetic */ PluginCallRunnable(int i, MediaBrowser controller, PluginCall pluginCall) {
        this.kind = i;
        this.target = controller;
        this.call = pluginCall;
    }
}
