package com.quabenex.app.player

/**
 * Process-wide slots through which the sleep timer is set, cancelled and read.
 */
object SleepTimerHolder {
    /**
     * Volatile, so a slot filled on one thread is seen by others; each slot stays null until
     * filled.
     */
    @Volatile var set: ((Int?, Boolean) -> Unit)? = null
    @Volatile var cancel: (() -> Unit)? = null
    @Volatile var snapshot: (() -> State?)? = null

    data class State(val endsAtEpochMs: Long, val endOfTrack: Boolean)
}
