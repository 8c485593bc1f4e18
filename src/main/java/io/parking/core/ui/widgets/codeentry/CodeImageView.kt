package io.parking.core.ui.widgets.codeentry

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.passportparking.mobile.ParkFerndaleApp.R

/**
 * The image placeholder of one code digit. Its drawable states (state_empty, state_filled,
 * state_error) let a state-list drawable show each case.
 */
class CodeImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    var isEmpty = true
        set(value) {
            field = value
            refreshDrawableState()
        }

    private var error = false

    fun setError(error: Boolean) {
        this.error = error
        refreshDrawableState()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 2)
        mergeDrawableStates(state, intArrayOf(if (isEmpty) R.attr.state_empty else R.attr.state_filled))
        if (error) mergeDrawableStates(state, intArrayOf(R.attr.state_error))
        return state
    }
}
