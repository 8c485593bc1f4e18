/*
 * Gives a MaterialButton half opacity while pressed or disabled, recomputed each time the
 * framework refreshes its drawable state.
 */
package io.parking.core.ui.widgets

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/** A button that dims while pressed or disabled. */
class AlphaButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {
    override fun drawableStateChanged() {
        super.drawableStateChanged()
        alpha = if (isPressed || !isEnabled) 0.5f else 1f
    }
}
