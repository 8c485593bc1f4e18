/*
 * Drives a SeekBar from a list of increments, so step i is increments[i]. setRateState loads the
 * list and reports the selected increment, and selectShortcut jumps to a shortcut's position. User
 * drags report the new increment, plus minimum or maximum at the ends. Every callback goes through
 * report, which logs under VERBOSE and then calls the optional listener.
 */
package ratepicker

import android.content.Context
import android.util.Log
import android.widget.SeekBar

enum class LogLevel { NONE, VERBOSE }

sealed class RatePickerItem {
    data class Shortcut(val label: String, val minutes: Long) : RatePickerItem()
}

/**
 * Declared outside RatePickerItem but still extending the sealed class, so a when over
 * RatePickerItem covers both Shortcut and Increment.
 */
data class Increment(val minutes: Long, val fee: Float) : RatePickerItem()

data class RateState(val increments: List<Increment>, val selected: Increment?)

/** A plain draggable picker over a rate's increments: each SeekBar step is one increment. */
class RatePickerView(context: Context) : SeekBar(context), SeekBar.OnSeekBarChangeListener {

    interface RatePickerListener {
        fun onDragStarted() {}
        fun onDragEnded()
        fun onMinimumReached(minimumIncrement: Increment)
        fun onMaximumReached(maximumIncrement: Increment)
        fun onShortcutReached(shortcut: RatePickerItem.Shortcut)
        fun onIncrementChanged(increment: Increment)
    }

    private var logLevel = LogLevel.NONE
    private var listener: RatePickerListener? = null
    private var increments = emptyList<Increment>()

    init {
        setOnSeekBarChangeListener(this)
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setListener(listener: RatePickerListener) {
        this.listener = listener
    }

    /** Shows the increments with the selected one (else the first) picked, and reports it. */
    fun setRateState(state: RateState) {
        increments = state.increments
        // Four increments give steps 0 to 3. The state needs at least one increment, since
        // increments[progress] is read below.
        max = increments.size - 1
        // indexOf gives -1 for a null or absent selection, which is raised to 0, the first
        // increment.
        progress = maxOf(0, increments.indexOf(state.selected))
        val increment = increments[progress]
        report("change $increment") { onIncrementChanged(increment) }
    }

    /** Moves to the first increment that covers the shortcut's minutes, else to the maximum. */
    fun selectShortcut(shortcut: RatePickerItem.Shortcut) {
        // Increments of 30, 60 and 90 minutes with a 45-minute shortcut pick index 1 (60 minutes);
        // a 120-minute shortcut matches none and moves to max.
        val index = increments.indexOfFirst { it.minutes >= shortcut.minutes }
        progress = if (index < 0) max else index
        report("shortcut $shortcut") { onShortcutReached(shortcut) }
    }

    override fun onProgressChanged(seekBar: SeekBar, position: Int, fromUser: Boolean) {
        // Progress set by setRateState or selectShortcut is not fromUser and stops here; those
        // methods report through their own calls.
        if (!fromUser) return
        val increment = increments[position]
        report("change $increment") { onIncrementChanged(increment) }
        if (position == 0) report("minimum") { onMinimumReached(increment) }
        if (position == max) report("maximum") { onMaximumReached(increment) }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = report("drag started") { onDragStarted() }

    override fun onStopTrackingTouch(seekBar: SeekBar) = report("drag ended") { onDragEnded() }

    private fun report(event: String, call: RatePickerListener.() -> Unit) {
        if (logLevel == LogLevel.VERBOSE) Log.v("RatePickerView", event)
        listener?.call()
    }
}
