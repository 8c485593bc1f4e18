/*
 * Robolectric tests of ActiveSessionViewModel against a backend created fresh for each test.
 * Sessions are parked relative to MONDAY_10, and the model's state is checked after idle() lets
 * pending requests finish. The tests cover splitting active from quick-park sessions, a quick-park
 * quote leading on to payment, and the ways quick park is refused. Clock.fixed is cleared after
 * each test so a moved clock does not carry over.
 */
package activesessions

import activesessions.ActiveSessionViewModel.ViewState.PendingAction
import di.Injector
import io.parking.core.data.MONDAY_10
import io.parking.core.data.await
import io.parking.core.data.freshBackend
import io.parking.core.data.idle
import io.parking.core.data.park
import io.parking.core.data.session.Session
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.Clock

@RunWith(RobolectricTestRunner::class)
class ActiveSessionViewModelTest {
    private val backend = freshBackend()
    private val vm = Injector.viewModelFactory.create(ActiveSessionViewModel::class.java)
    /**
     * Throws if read before the view model has published any state.
     */
    private val state get() = vm.state.value!!

    @After
    fun tearDown() {
        Clock.fixed = null
    }

    /**
     * Parks a session that starts minutes plus 10 before MONDAY_10 and lasts minutes. It therefore
     * ends 10 minutes before MONDAY_10; with the default 30 it starts 40 minutes before.
     */
    private fun recent(zone: Long, plate: String = "ABC1234", minutes: Long = 30): Session =
        backend.park(MONDAY_10.minusMinutes(minutes + 10), zone, null, plate, minutes)

    private fun loaded() = vm.also { it.load(); idle() }

    @Test
    fun loadSplitsActiveAndQuickParkSessions() {
        backend.park(MONDAY_10.minusMinutes(60), 101, "5", null, 30)
        backend.park(MONDAY_10.minusMinutes(120), 102, null, "ABC1234", 15)
        val latest = recent(102)
        val library = recent(105, "FERN42")
        val active = backend.park(MONDAY_10, 101, "5", null, 60)

        // Of the five sessions, only the one starting at MONDAY_10 is listed as active. The
        // quick-park set holds exactly the two recent ones, not the older zone-102 session or the
        // space session in zone 101.
        vm.load()
        // The loading flag is set as soon as load starts and cleared once idle() lets the request
        // finish.
        assertTrue(state.isLoading)
        idle()
        assertFalse(state.isLoading)
        assertEquals(listOf(active.id), state.sessions.map { it.id })
        assertEquals(setOf(latest.id, library.id), state.quickParkSessions.map { it.id }.toSet())
        assertTrue(state.hasRecentSessions)
        // Filtering by zone 105 keeps only that zone's quick-park session.
        assertEquals(listOf(library.id), vm.filterQuickPark(listOf(105L)).map { it.id })

        // Moving the clock 31 days on and refreshing ends in SESSIONS_UNAVAILABLE.
        Clock.fixed = MONDAY_10.plusDays(31)
        vm.refresh()
        idle()
        assertEquals(PendingAction.SESSIONS_UNAVAILABLE, state.pendingAction)
    }

    @Test
    fun quickParkQuotesTheSameParkingAndLeadsToPayment() {
        val session = recent(102)
        loaded().startQuickPark(session)
        idle()
        val quoteId = state.quoteId!!
        val quote = vm.observeQuote(quoteId)
        vm.requestQuote()
        // The quote repeats the earlier parking: zone 102, the same plate and the same 30 minutes.
        assertEquals(quoteId, quote.await()?.id)
        assertEquals(102L, quote.value?.zoneId)
        assertEquals("ABC1234", quote.value?.licensePlateNumber)
        assertEquals(30L, quote.value?.duration)
        assertEquals("102", state.zoneNumber)
        // After the request the quote id is cleared while the session flow stays active.
        // continueToPayment puts the id back, and clearQuote clears it and ends the flow.
        assertNull(state.quoteId)
        assertTrue(vm.isSessionFlowActive)

        vm.continueToPayment()
        assertEquals(quoteId, state.quoteId)
        vm.clearQuote()
        assertNull(state.quoteId)
        assertFalse(vm.isSessionFlowActive)
    }

    @Test
    fun quickParkRefusals() {
        // Started 120 minutes before MONDAY_10 for 120 minutes, so it ends exactly at MONDAY_10.
        val woodward = backend.park(MONDAY_10.minusMinutes(120), 102, null, "ABC1234", 120)
        val library = recent(105, "FERN42")
        loaded().startQuickPark(library)
        idle()
        assertEquals(PendingAction.QUICK_PARK_UNAVAILABLE, state.pendingAction)

        // At hour 21 the quote is refused with BAD_REQUEST; clearStatus then resets both the
        // action and the error.
        Clock.fixed = MONDAY_10.withHour(21)
        vm.startQuickPark(woodward)
        idle()
        assertEquals(PendingAction.QUOTE_REQUEST, state.pendingAction)
        assertEquals("BAD_REQUEST", state.quoteError)
        vm.clearStatus()
        assertEquals(PendingAction.NONE, state.pendingAction)
        assertNull(state.quoteError)

        // At hour 23 the zone reports closed, with its number in the state and no quote id.
        Clock.fixed = MONDAY_10.withHour(23)
        vm.startQuickPark(woodward)
        idle()
        assertEquals(PendingAction.SINGLE_ZONE_CLOSED, state.pendingAction)
        assertEquals("102", state.zoneNumber)
        assertNull(state.quoteId)
    }
}
