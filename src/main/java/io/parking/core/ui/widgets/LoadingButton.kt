/*
 * Stacks a full-width MaterialButton and a centred ProgressBar in a FrameLayout. setLoading swaps
 * which one shows, and isLoadingState reads the spinner's visibility.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton

/** A button (its android:text) that gives way to a spinner while its action loads. */
class LoadingButton(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val button: Button = MaterialButton(context).apply {
        // Reads android:text from the layout attributes; the TypedArray must be recycled, and a
        // missing attribute gives null text.
        text = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
            .run { getText(0).also { recycle() } }
    }
    private val progress = ProgressBar(context).apply { visibility = GONE }
    val isLoadingState get() = progress.visibility == VISIBLE

    init {
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setLoading(loading: Boolean) {
        // INVISIBLE rather than GONE keeps the button's size, so the FrameLayout does not shrink
        // around the spinner.
        button.visibility = if (loading) INVISIBLE else VISIBLE
        progress.visibility = if (loading) VISIBLE else GONE
    }
}
