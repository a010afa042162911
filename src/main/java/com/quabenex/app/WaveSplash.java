package com.quabenex.app;

public final class WaveSplash {
    // Upper bound for holding the splash while the web layer is not ready.
    private static final long MAX_HOLD_MS = 6_000L;
    /**
     * Measured from class initialization, not from activity start.
     */
    private static final long STARTED_AT = System.currentTimeMillis();
    private static volatile boolean webReady = false;

    private WaveSplash() {
    }

    public static void markWebReady() {
        webReady = true;
    }

    /**
     * Holds the splash until markWebReady() is called or 6 s have passed, whichever comes first.
     */
    public static boolean shouldKeepOnScreen() {
        if (webReady) return false;
        return System.currentTimeMillis() - STARTED_AT < MAX_HOLD_MS;
    }
}
