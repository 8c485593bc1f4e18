/*
 * Wraps a horizontal indeterminate ProgressBar that starts hidden. start and stop toggle VISIBLE
 * and INVISIBLE, so the bar keeps its space in the layout.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** A thin indeterminate bar, shown while something loads. */
class LoaderBar(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {
    init {
        isIndeterminate = true
        visibility = INVISIBLE
    }

    fun start() { visibility = VISIBLE }

    fun stop() { visibility = INVISIBLE }
}
