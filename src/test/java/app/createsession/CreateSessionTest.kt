/*
 * Walks the create-session flow under Robolectric against a fresh back end. A zone number is
 * typed, pills pick the space or vehicle and a duration, the quote is checked, and the pay button
 * is pressed until the back end holds the session. The activity is built lazily on first use, so
 * each test can seed preferences, grant permissions or park earlier sessions before it launches.
 * The helpers idle the main looper after each action so the screen has caught up before the next
 * lookup.
 */
package app.createsession

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import io.parking.core.data.MONDAY_10
import io.parking.core.data.freshBackend
import io.parking.core.data.idle
import io.parking.core.data.park
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import smspreferences.SmsPreferencesFragment
import stubs.BillingController
import time.Clock

@RunWith(RobolectricTestRunner::class)
class CreateSessionTest {
    private val backend = freshBackend()
    /**
     * Lazy, so setup done at the start of a test is in place before onCreate reads it.
     */
    private val activity by lazy {
        Robolectric.buildActivity(ControllerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerActivity.Type.CREATE_SESSION_CONTROLLER)).setup().get()
    }

    @After
    fun tearDown() {
        Clock.fixed = null
    }

    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    /** Taps the pill labelled [label] in the picker [id]. */
    private fun pill(id: Int, label: String) {
        (find<ViewGroup>(id).getChildAt(0) as ViewGroup).children.first { (it as TextView).text == label }.performClick()
        // Pills sit inside the picker's first child and are matched on their exact text, and first
        // throws when no pill has the label. Idling lets the tap's effects show before the caller
        // looks.
        idle()
    }

    private fun enterZone(number: String) {
        // Idling first creates the lazy activity and lets it settle before the field is looked up.
        // The Done editor action then submits the number.
        idle()
        find<EditText>(R.id.zoneSearchField).run { setText(number); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        idle()
    }

    /**
     * Presses the button inside the LoadingButton wrapper, not the wrapper itself.
     */
    private fun pay(id: Int) {
        find<LoadingButton>(id).button.performClick()
        idle()
    }

    @Test
    fun spaceBasedZoneToAPaidSessionWhoseSmsPromptEndsTheFlow() {
        enterZone("101")
        pill(R.id.spacePicker, "5")
        pill(R.id.shortcutPicker, "2 hr")
        assertEquals("2 hr · \$4.00", find<TextView>(R.id.quoteTotal).text)
        // The pay button is pressed twice before the back end is read. single() then demands
        // exactly one active session.
        pay(R.id.payButton)
        pay(R.id.payButton)

        val session = backend.sessions(true).single()
        assertEquals(101L, session.zone.id)
        assertEquals("5", session.space?.number)
        assertEquals(session.startTime.plusMinutes(120), session.endTime)
        assertEquals(4f, session.total)
        // 96 is the starting 100 minus the 4.00 total.
        assertEquals(96f, backend.account().wallet.balance)
        // A fragment tagged "prompt" follows the payment, and declining it finishes the activity.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("prompt") is SmsPreferencesFragment)
        find<View>(R.id.negativeButton).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shortcutsOnlyRateOffersItsPillsAlone() {
        enterZone("103")
        pill(R.id.vehiclePicker, "ABC1234")
        // Zone 103's rate shows no slider, so the container stays hidden and only the shortcut
        // pills set the quote.
        assertFalse(find<View>(R.id.ratePickerContainer).isShown)
        pill(R.id.shortcutPicker, "1 hr")
        assertEquals("1 hr · \$3.00", find<TextView>(R.id.quoteTotal).text)
    }

    @Test
    fun heldLocationPermissionAddsTheNearbyZonesToTheRecentOnes() {
        // An earlier session in zone 102 makes it a recent zone, and recent zones head the list.
        backend.park(MONDAY_10.minusMinutes(60), 102, null, "ABC1234", 30)
        // The permission and the location fix must be in place before the lazy activity starts;
        // the find below is its first use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(Injector.locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 42.465; longitude = -83.13 })
        idle()
        // The zone picker's second child holds the row of pills. Recent 102 comes first, followed
        // by the remaining zones.
        val pills = ((find<ViewGroup>(R.id.zonePicker).getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup).children
        assertEquals(listOf("102", "105", "104", "103", "101"), pills.map { (it as TextView).text.toString() }.toList())
    }

    @Test
    fun plateBasedZoneWithAnAddedVehicle() {
        // Written before the activity launches, so the flow starts with this flag already true.
        Injector.sharedPreferences.edit().putBoolean("first_session_paid", true).apply()
        enterZone("102")
        pill(R.id.vehiclePicker, "Add vehicle")
        find<EditText>(R.id.plateField).setText("mi 7734")
        pay(R.id.saveButton)
        // The plate typed as "mi 7734" is shown upper-cased and without the space.
        assertEquals("MI7734", find<TextView>(R.id.spaceTextView).text)
        pill(R.id.shortcutPicker, "1 hr")

        // The card button pushes a BillingController. Coming back must leave the pay button out of
        // its loading state.
        find<View>(R.id.creditCardButton).performClick()
        idle()
        assertTrue(activity.router.backstack.last().controller() is BillingController)
        activity.onBackPressed()
        idle()
        assertFalse(find<LoadingButton>(R.id.payButton).isLoadingState)

        pay(R.id.payButton)
        pay(R.id.payButton)
        assertEquals("MI7734", backend.sessions(true).single().vehicle?.licensePlateNumber)
        assertTrue(activity.isFinishing)
    }
}
