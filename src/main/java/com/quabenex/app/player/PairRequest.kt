package com.quabenex.app.player

/** A guest asking to join the nearby session: its id and display name. */
data class PairRequest(val id: String, val name: String)
