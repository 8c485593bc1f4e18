/*
 * Exercises RatePickerView's listener callbacks with a three-step rate of 15, 30 and 60 minutes,
 * 30 preselected, a 600-pixel layout and raw touch events. The whole event sequence is asserted at
 * once, so any extra, missing or reordered callback fails.
 */
package ratepicker

import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatePickerViewTest {
    @Test
    fun reportsChangesEndsAndShortcuts() {
        val events = mutableListOf<String>()
        val picker = RatePickerView(RuntimeEnvironment.getApplication())
        picker.setListener(object : RatePickerView.RatePickerListener {
            override fun onDragStarted() { events += "start" }
            override fun onDragEnded() { events += "end" }
            override fun onMinimumReached(minimumIncrement: Increment) { events += "min ${minimumIncrement.minutes}" }
            override fun onMaximumReached(maximumIncrement: Increment) { events += "max ${maximumIncrement.minutes}" }
            override fun onShortcutReached(shortcut: RatePickerItem.Shortcut) { events += shortcut.label }
            override fun onIncrementChanged(increment: Increment) { events += "${increment.minutes} ${increment.fee}" }
        })
        // Setting the state reports the preselected 30-minute increment before any touch.
        picker.setRateState(RateState(listOf(Increment(15, 1f), Increment(30, 2f), Increment(60, 4f)), Increment(30, 2f)))
        picker.layout(0, 0, 600, 60)
        // A touch at the right edge, x 600, jumps to 60 and reports the maximum. A touch at x 0
        // goes to 15 and reports the minimum. Each touch sits between a start and an end event.
        drag(picker, 600f)
        drag(picker, 0f)
        // The shortcut reports just its label, and progress then reads 2.
        picker.selectShortcut(RatePickerItem.Shortcut("45 min", 45))

        assertEquals(
            listOf("30 2.0", "start", "60 4.0", "max 60", "end", "start", "15 1.0", "min 15", "end", "45 min"),
            events
        )
        assertEquals(2, picker.progress)
    }

    /**
     * Sends a press and a release at the same point, so each drag is a tap without movement.
     */
    private fun drag(picker: RatePickerView, x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        val now = SystemClock.uptimeMillis()
        picker.onTouchEvent(MotionEvent.obtain(now, now, it, x, 30f, 0))
    }
}
