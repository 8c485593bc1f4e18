package io.parking.core.ui.widgets.picker.shortcut

import android.content.Context
import android.util.AttributeSet
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.rate.Rate
import picker.ShortcutPickerView

/** The rate's shortcut pills; the pill whose duration is the chosen one shows selected. */
class ShortcutPicker(context: Context, attrs: AttributeSet?) : ShortcutPickerView<Rate.Shortcut>(context, attrs) {
    private var listener: ShortcutPickerListener<Rate.Shortcut>? = null

    /** A commercial zone's selected pill takes the commercial colour. */
    fun setShortcuts(shortcuts: List<Rate.Shortcut>?, commercial: Boolean) {
        selectedColor = if (commercial) R.color.pillCommercial else R.color.pillSelected
        items = shortcuts.orEmpty()
    }

    fun setListener(listener: ShortcutPickerListener<Rate.Shortcut>) {
        this.listener = listener
    }

    fun setDuration(minutes: Long) = setSelectedPosition(items.indexOfFirst { it.duration == minutes })

    override fun label(item: Rate.Shortcut) = item.label

    override fun onPillClicked(position: Int) {
        setSelectedPosition(position)
        listener?.onShortcutSelected(items[position])
    }
}
