package io.parking.core.ui.widgets.picker.space

import android.content.Context
import android.util.AttributeSet
import io.parking.core.data.space.Space
import picker.ShortcutPickerView

/** A row of the zone's spaces loaded so far; [filter] keeps those whose number starts with it. */
class SpacePicker(context: Context, attrs: AttributeSet? = null) : ShortcutPickerView<Space>(context, attrs) {
    private var listener: Listener<Space>? = null
    private var spaces: List<Space> = emptyList()
    private var askedAt = -1
    var filter = ""
        set(value) {
            field = value
            items = spaces.filter { it.number.startsWith(value, true) }
        }
    val hasFilter get() = filter.isNotEmpty()

    fun setListener(listener: Listener<Space>) { this.listener = listener }

    fun setSpaces(spaces: List<Space>) {
        this.spaces = spaces
        filter = filter
    }

    override fun label(item: Space): CharSequence = item.number

    override fun onPillClicked(position: Int) {
        setSelectedPosition(position)
        listener?.onItemSelected(items[position])
    }

    /** Scrolled to the end, it asks once per page for more. */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (!canScrollHorizontally(1) && spaces.size != askedAt) {
            askedAt = spaces.size
            listener?.onLoadMore()
        }
    }
}
