/*
 * Provides the base for horizontal pickers. Setting items rebuilds one TextView pill per item.
 * Each pill is labelled by the subclass's label and wired to onPillClicked with its index, and
 * then the selection is cleared. setSelectedPosition paints the matching pill with selectedColor
 * and the others with the plain pill colour.
 */
package picker

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.passportparking.mobile.ParkFerndaleApp.R

/** A scrolling row of pills, one per item, of which one at most is selected. */
abstract class ShortcutPickerView<T>(context: Context, attrs: AttributeSet?) :
    HorizontalScrollView(context, attrs) {

    interface Listener<T> {
        fun onLoadMore()
        fun onItemSelected(item: T)
    }

    interface ShortcutPickerListener<T> {
        fun onShortcutSelected(item: T)
        fun onCustomDurationSelected() {}
        fun onPickerOpened() {}
        fun onPickerClosed() {}
        fun onShortcutDeselected(shortcut: T) {}
        fun onDrag() {}
    }

    private val row = LinearLayout(context).also { addView(it) }
    protected var selectedColor = R.color.pillSelected
    protected var items: List<T> = emptyList()
        set(value) {
            field = value
            row.removeAllViews()
            value.forEachIndexed { position, item ->
                row.addView(TextView(context).apply {
                    text = label(item)
                    setPadding(32, 16, 32, 16)
                    setOnClickListener { onPillClicked(position) }
                })
            }
            // A new list always starts unselected, so any earlier selection must be set again by
            // the caller.
            setSelectedPosition(-1)
        }

    protected abstract fun label(item: T): CharSequence

    protected abstract fun onPillClicked(position: Int)

    /**
     * An index outside the row, such as -1 or a failed indexOfFirst result, leaves every pill
     * unselected. A changed selectedColor only shows after this runs.
     */
    fun setSelectedPosition(position: Int) = row.children.forEachIndexed { index, pill ->
        pill.isSelected = index == position
        pill.setBackgroundColor(
            ContextCompat.getColor(context, if (pill.isSelected) selectedColor else R.color.pill)
        )
    }
}
