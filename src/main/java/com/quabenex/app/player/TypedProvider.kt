package com.quabenex.app.player

import android.view.View
import com.quabenex.app.R
import ui.ContextHolder

/** Produces either the plugin's database or an inflated layout, chosen by [kind]. */
internal class TypedProvider(
    private val kind: Int,
    private val target: Any,
) : () -> Any? {
    /**
     * Kind 0 yields the database; any other value inflates a new layout. A target of the wrong
     * type throws ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> (target as WaveNativePlugin).openDatabaseOrNull()
        else -> View.inflate((target as ContextHolder).context, R.layout.activity_main, null)
    }
}
