/*
 * Drives the session-detail screen's add-time panel under Robolectric, against a freshly seeded
 * back end, with both the classic slider and the v3 pill picker. Each test opens the detail for a
 * session, picks a duration, confirms it, then pays and compares the session's end time and wallet
 * balance before and after. The helpers must run in order: detail opens the panel, confirm moves
 * to the payment screen, and payAndCheck pays and checks. The clock that freshBackend fixes is
 * cleared after every test.
 */
package addtime.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import io.parking.core.data.MONDAY_10
import io.parking.core.data.freshBackend
import io.parking.core.data.park
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ratepicker.RatePickerView
import time.Clock

@RunWith(RobolectricTestRunner::class)
class AddTimeTest {
    /**
     * Declared before session because park runs on this back end while the test instance is built.
     * JUnit builds a new instance per test, so every test gets its own back end and its own
     * 30-minute session in zone 101, space 5.
     */
    private val backend = freshBackend()
    private val session = backend.park(MONDAY_10, 101, "5", null, 30)

    @After
    fun tearDown() {
        // freshBackend fixes the shared Clock, and resetting it keeps later tests from inheriting
        // a frozen time.
        Clock.fixed = null
    }

    /**
     * Advances the paused main looper by two seconds so posted and delayed work, such as
     * transitions, finishes before the next check.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * findViewsWithText matches a case-insensitive substring, so several views can qualify. The
     * first shown one is clicked and the looper is then settled. first throws if no match is
     * shown.
     */
    private fun click(root: View, text: String) = ArrayList<View>().also {
        root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }.first { it.isShown }.performClick().also { settle() }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Stores the picker choice in preferences before the activity exists, so the panel reads it
     * when it is built. It then opens the session detail for id and taps Add time to open the
     * panel.
     */
    private fun detail(v3: Boolean, id: Long = session.id): ControllerActivity {
        Injector.preferences.isV3RatePicker = v3
        val intent = Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerActivity.Type.SESSION_DETAIL_CONTROLLER)
            .putExtra("SESSION_ID", id)
        return Robolectric.buildActivity(ControllerActivity::class.java, intent).setup().get().also {
            settle()
            click(it.window.decorView, "Add time")
        }
    }

    private fun confirm(root: View) = root.findViewById<Button>(R.id.buttonConfirm).performClick().also { settle() }

    /** Pays on the confirm-payment screen, and checks the back end. */
    private fun payAndCheck(root: View, minutes: Long, total: String, id: Long = session.id) {
        // Takes the end time and balance before paying, so the values after payment can be checked
        // as deltas.
        val end = backend.session(id).endTime
        val balance = backend.account().wallet.balance
        val pay = root.findViewById<LoadingButton>(R.id.payButton)
        // The total label is a sibling of the pay button and is reached through the button's
        // parent.
        assertEquals(total, text(pay.parent as View, R.id.totalText))
        pay.button.performClick()
        settle()
        assertEquals(end.plusMinutes(minutes), backend.session(id).endTime)
        // drop(1) strips the currency sign, so "$1.50" becomes 1.5, which is subtracted from the
        // old balance. The 0.001 tolerance absorbs float rounding.
        assertEquals(balance - total.drop(1).toFloat(), backend.account().wallet.balance, 0.001f)
    }

    @Test
    fun sessionDetailAddsTimeWithTheClassicPicker() {
        val activity = detail(v3 = false)
        val root = activity.window.decorView
        val picker = root.findViewById<FrameLayout>(R.id.ratePickerContainer).getChildAt(0) as RatePickerView
        click(root, "2 hr")
        assertEquals("2 hr", text(root, R.id.durationTextFor))
        assertEquals("Extend for $4.00", text(root, R.id.buttonConfirm))
        // The asserts fit 15-minute steps starting at 15: progress 7 is 15 + 7 × 15 = 120 minutes,
        // and progress 2 below is 45.
        assertEquals(7, picker.progress)
        // Calls the seek callback directly with fromUser true, as a user drag would.
        picker.onProgressChanged(picker, 2, true)
        assertEquals("45 min", text(root, R.id.durationTextFor))
        assertEquals("Extend for $1.50", text(root, R.id.buttonConfirm))
        confirm(root)
        payAndCheck(root, 45, "$1.50")
        // After payment only the detail stays on the backstack, and the add-time layout is gone
        // from the window.
        assertEquals(1, activity.router.backstackSize)
        assertNull(root.findViewById<View>(R.id.rootAddTime))
    }

    @Test
    fun sessionDetailAddsTimeWithTheV3Picker() {
        val activity = detail(v3 = true)
        val root = activity.window.decorView
        // Searching only inside the duration container keeps another view with matching text from
        // being clicked.
        click(root.findViewById<ViewGroup>(R.id.durationSelectionContainer), "90 min")
        assertEquals("Extend for $3.00", text(root, R.id.buttonConfirm))
        confirm(root)
        payAndCheck(root, 90, "$3.00")
        assertEquals(1, activity.router.backstackSize)
    }

    @Test
    fun reopenedClassicPanelShowsTheFirstStep() {
        val root = detail(v3 = false).window.decorView
        // Cancelling and reopening must reset the panel to its first step, 15 min, rather than
        // keep the earlier 2-hour choice.
        click(root, "Cancel")
        click(root, "Add time")
        assertEquals("15 min", text(root, R.id.durationTextFor))
        assertEquals("Extend for $0.50", text(root, R.id.buttonConfirm))
    }

    @Test
    fun secondExtensionOffersOnlyTheMinutesLeft() {
        // A 45-minute plate session in zone 102. After 60 more minutes it covers 105, and the
        // picker then has a single position (max 0) of 15 minutes, which makes 120 in all.
        val id = backend.park(MONDAY_10, 102, null, "ABC1234", 45).id
        val root = detail(v3 = false, id).window.decorView
        click(root, "1 hr")
        confirm(root)
        payAndCheck(root, 60, "$1.50", id)
        click(root, "Add time")
        val picker = root.findViewById<FrameLayout>(R.id.ratePickerContainer).getChildAt(0) as RatePickerView
        assertEquals(0, picker.max)
        assertEquals("15 min", text(root, R.id.durationTextFor))
        confirm(root)
        payAndCheck(root, 15, "$0.38", id)
    }

    @Test
    fun nonExtendableSessionClosesItsSheetAndBackLeavesTheDetail() {
        // For this zone-105 session the test expects the add-time sheet to close on its own,
        // leaving only the detail on the backstack, so back finishes the activity.
        val id = backend.park(MONDAY_10, 105, null, "ABC1234", 30).id
        val activity = detail(v3 = false, id)
        assertEquals(1, activity.router.backstackSize)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
