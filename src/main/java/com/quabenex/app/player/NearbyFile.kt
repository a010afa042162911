/*
 * Pairs a file on disk with the MIME type it is served with.
 */
package com.quabenex.app.player

import java.io.File

class NearbyFile(val file: File, val mime: String)
