package com.quabenex.app.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * What the nearby service needs to answer: the current state, the library, and individual files.
 */
interface NearbyContent {
    fun nearbyState(): JSONObject?
    /**
     * The ids in this listing are the ones nearbyFile resolves.
     */
    fun nearbyLibrary(): JSONArray
    /** Resolves a library id to a file that may be served. */
    fun nearbyFile(id: String, artwork: Boolean): NearbyFile?
}
