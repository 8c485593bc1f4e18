/*
 * Lays out a title above a private ShortcutPickerView of zones. setItems adds a request-location
 * pill when neither location permission is granted, rebuilds the pills, scrolls to the start and
 * focuses the first. Scrolling moves focus to the leftmost visible pill and asks for more at the
 * row's end. A click selects a zone, except on the location pill, which only calls
 * onLocationRequested.
 */
package io.parking.core.ui.widgets.picker.zone

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.passportparking.mobile.ParkFerndaleApp.R
import location.LocationUtils
import picker.ShortcutPickerView
import zonepicker.ZoneAdapter.Item
import zonepicker.ZoneAdapter.ItemType

/** A title over a row of zone pills; without location permission a last pill asks for it. */
class ZonePicker(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    interface Listener {
        fun onLocationRequested()
        fun onLoadMore()
        fun onItemSelected(selectedZone: Item)
        fun onItemFocused(selectedZone: Item?)
    }

    private var listener: Listener? = null
    private var zones: List<Item> = emptyList()
    /**
     * Index of the focused pill, -1 before any items; on scroll it is compared with the new index,
     * so onItemFocused fires only when focus moves.
     */
    private var focused = -1
    private val title = TextView(context)
    private val pills = Pills()

    init {
        orientation = VERTICAL
        addView(title)
        addView(pills)
    }

    fun setListener(listener: Listener) { this.listener = listener }

    fun setTitle(text: String?) { title.text = text }

    /** Shows [items] from the first one, which is focused. */
    fun setItems(items: List<Item>) {
        zones = if (LocationUtils.hasLocationPermission(context)) items else items + Item(ItemType.TYPE_NO_LOCATION, null, "")
        pills.show()
        // Always reports, even if focus was already 0; with an empty list and permission granted,
        // getOrNull gives null, so listeners get onItemFocused(null).
        focus(0)
    }

    private fun focus(position: Int) {
        focused = position
        listener?.onItemFocused(zones.getOrNull(position))
    }

    private inner class Pills : ShortcutPickerView<Item>(context, null) {
        fun show() {
            items = zones
            scrollTo(0, 0)
        }

        override fun label(item: Item): CharSequence = when (item.type) {
            ItemType.TYPE_NO_LOCATION -> context.getString(R.string.find_nearby)
            ItemType.TYPE_NO_NEARBY -> item.query.ifEmpty { context.getString(R.string.no_nearby) }
            else -> item.zone?.number ?: item.query
        }

        override fun onPillClicked(position: Int) {
            val item = zones[position]
            if (item.type == ItemType.TYPE_NO_LOCATION) {
                listener?.onLocationRequested()
            } else {
                setSelectedPosition(position)
                listener?.onItemSelected(item)
            }
        }

        /** The first pill in sight is the focused one; the end of the row asks for more. */
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            // getChildAt(0) is the pill row. The first pill whose right edge lies past the scroll
            // offset is the leftmost one in view. For example, with 100px pills at offset 150,
            // pill 0 ends at 100 and pill 1 at 200, so pill 1 is focused.
            val first = (getChildAt(0) as ViewGroup).children.indexOfFirst { it.right > l }
            if (first != focused) focus(first)
            // Fires on every scroll event at the end, with no once-per-page guard like
            // SpacePicker's askedAt, so onLoadMore handlers must tolerate repeats.
            if (!canScrollHorizontally(1)) listener?.onLoadMore()
        }
    }
}
