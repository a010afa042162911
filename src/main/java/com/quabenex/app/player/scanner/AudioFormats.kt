package com.quabenex.app.player.scanner

import com.quabenex.app.player.MediaImporter
import java.util.Locale

/** The audio formats the app knows, as MediaImporter's table lists them. */
object AudioFormats {
    /** True when the file's extension or its MIME type (parameters dropped) is a known audio format. */
    fun isSupported(path: String, mime: String?): Boolean {
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.US)
        if (ext in MediaImporter.EXTENSION_FOR_MIME.values) return true
        val type = mime?.substringBefore(';')?.trim()?.lowercase(Locale.US) ?: return false
        return type in MediaImporter.EXTENSION_FOR_MIME
    }
}
