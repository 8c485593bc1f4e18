/*
 * Helpers for the collapsing app bar and for coloured text.
 */
package extensions

import android.content.Context
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

object ViewUtils {
    /**
     * Jumps to the state without animation.
     */
    fun setExpanded(appBar: AppBarLayout, expanded: Boolean) = appBar.setExpanded(expanded, false)

    /** Lets the collapsing toolbar scroll with the content, or pins it. */
    fun setCollapsingEnabled(layout: CollapsingToolbarLayout, enabled: Boolean) {
        (layout.layoutParams as AppBarLayout.LayoutParams).scrollFlags = if (enabled)
            // The cast requires the layout to be a direct child of an AppBarLayout. A value of 0
            // clears every scroll flag, which pins the toolbar.
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED else 0
    }

    /**
     * The span covers the whole text. Exclusive ends mean text inserted at either edge is left
     * uncoloured.
     */
    fun colorize(spannable: Spannable, context: Context, colorRes: Int) = spannable.setSpan(
        ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
}
