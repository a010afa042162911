package com.quabenex.app.player

import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Buffers native playback events until the Capacitor bridge drains them.
 *
 * At most [MAX_QUEUE] events are kept; when more arrive, the oldest ones
 * are dropped.
 */
internal object WaveEventBus {
  private const val MAX_QUEUE = 128
  private val queue = ConcurrentLinkedQueue<JSONObject>()

  fun publish(event: JSONObject) {
    queue.offer(event)
    // Trimmed after adding, so the newest event is always kept and the oldest are dropped first.
    while (queue.size > MAX_QUEUE) {
      queue.poll()
    }
  }

  /**
   * Returns up to max events in arrival order; a negative max throws from the ArrayList
   * constructor.
   */
  fun drain(max: Int): List<JSONObject> {
    val out = ArrayList<JSONObject>(max)
    while (out.size < max) {
      val event = queue.poll() ?: break
      out += event
    }
    return out
  }
}
