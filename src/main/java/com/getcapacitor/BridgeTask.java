package com.getcapacitor;

/**
 * Runnable bound to one Bridge; kinds 0 and 1 pick their own handlers, any other value takes the
 * default.
 */
public final class BridgeTask implements Runnable {
    public final int kind;
    public final Bridge bridge;

    public BridgeTask(Bridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Bridge.attachWebView(bridge);
                return;
            case 1:
                Bridge.detachWebView(bridge);
                return;
            default:
                Bridge.quitPluginThread(bridge);
                return;
        }
    }
}
