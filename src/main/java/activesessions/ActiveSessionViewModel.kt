/*
 * Keeps the home screen's session state as one ViewState in LiveData, changed only through update,
 * which builds on the last state or a default one. load and refresh fetch the active sessions, the
 * recent sessions, the account and, when a quick-park quote is pending, that quote, all in one
 * client.run call. startQuickPark quotes a recent session again and keeps it in pending.
 * continueToPayment and requestQuote turn that quote into quoteId and deliver it to the LiveData
 * from observeQuote, so observeQuote must be called before requestQuote. pendingAction tells the
 * screen which dialog to show until clearStatus resets it.
 */
package activesessions

import account.Account
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.api.ApiClient
import io.parking.core.data.quote.Quote
import io.parking.core.data.session.Session
import io.parking.core.data.zone.Zone
import time.Clock

/** Active sessions, the recent ones offered for quick park, and the quick-park quote flow. */
class ActiveSessionViewModel(private val client: ApiClient) : ViewModel() {
    data class ViewState(
        val sessions: List<Session> = emptyList(),
        val quickParkSessions: List<Session> = emptyList(),
        val hasRecentSessions: Boolean = false,
        val isLoading: Boolean = false,
        val details: Account.Details? = null,
        val zone: Zone? = null,
        val pendingAction: PendingAction? = null,
        val quoteId: Long? = null,
        val quoteError: String? = null,
        val zoneNumber: String? = null,
        val zoneName: String? = null,
        val spaceOrLpn: String? = null,
        val zoneSmsEnabled: Boolean? = null,
        val commercialZoneSelected: Boolean? = null,
    ) {
        /**
         * clearStatus sets NONE; a fresh state's null pendingAction also means nothing to show.
         */
        enum class PendingAction { NONE, QUOTE_REQUEST, QUICK_PARK_UNAVAILABLE, SESSIONS_UNAVAILABLE, ZONE_REQUEST, SINGLE_ZONE_CLOSED }
    }

    /**
     * Everything one refresh fetches, gathered so that a single callback can apply it.
     */
    private class Loaded(val active: List<Session>, val recent: List<Session>, val account: Account, val quote: Quote?)

    private val mutableState = MutableLiveData<ViewState>()
    val state: LiveData<ViewState> = mutableState

    /** Ticks each second while observed. */
    val clock: LiveData<Long> = object : LiveData<Long>() {
        private val handler = Handler(Looper.getMainLooper())
        // Posts itself again every 1000 ms on the main looper, so each value is set on the main
        // thread.
        private val tick = object : Runnable {
            override fun run() {
                value = Clock.now().toEpochSecond()
                handler.postDelayed(this, 1000)
            }
        }

        // Ticks at once when the first observer arrives; onInactive removes the queued tick, so
        // the timer stops when nothing observes.
        override fun onActive() = tick.run()
        override fun onInactive() = handler.removeCallbacks(tick)
    }

    /** The quick-park quote waiting to be paid. */
    private var pending: Quote? = null
    /**
     * Set by observeQuote. requestQuote captures it before its call, so a later observeQuote does
     * not receive an earlier request's result.
     */
    private var quoteTarget: MutableLiveData<Quote>? = null

    /**
     * True only while a quote is pending, unpaid, and its expiresAt is still in the future; false
     * when no quote is pending.
     */
    val isSessionFlowActive get() = pending?.let { !it.paid && it.expiresAt.isAfter(Clock.now()) } == true

    private fun update(change: ViewState.() -> ViewState) {
        // Builds on the latest value, so changes apply one after another on the main thread;
        // before the first update a default ViewState is the base.
        mutableState.value = (mutableState.value ?: ViewState()).change()
    }

    fun load() {
        update { copy(isLoading = true) }
        refresh()
    }

    fun refresh() {
        // The pending quote's id is captured now, so the check after the call can tell whether
        // pending changed meanwhile.
        val quoteId = pending?.id
        client.run({ Loaded(sessions(true), sessions(false), account(), quoteId?.let { quote(it) }) }) { result ->
            val loaded = result.data
                ?: return@run update { copy(isLoading = false, pendingAction = ViewState.PendingAction.SESSIONS_UNAVAILABLE) }
            // Replaces pending with the refreshed quote only if it is still the one requested; a
            // quote set or cleared during the call is kept.
            if (pending?.id == quoteId) pending = loaded.quote
            // A session's identity for quick park is its zone id plus its space number, or its
            // plate when it has no space; two recent sessions in zone 7 at space A1 share the key
            // (7, A1).
            val key = { s: Session -> s.zone.id to (s.space?.number ?: s.vehicle?.licensePlateNumber) }
            // Quick-park rows are the recent sessions, one per key with the first kept, minus any
            // whose key is already active. hasRecentSessions still counts the unfiltered recent
            // list.
            val activeKeys = loaded.active.map(key).toSet()
            update {
                copy(
                    sessions = loaded.active,
                    quickParkSessions = loaded.recent.distinctBy(key).filter { key(it) !in activeKeys },
                    hasRecentSessions = loaded.recent.isNotEmpty(),
                    isLoading = false,
                    details = loaded.account.details,
                )
            }
        }
    }

    /** Drops the session [id] that has ended from the active ones at once, then reloads the lists as at a start. */
    fun sessionEnded(id: Long) {
        // The row vanishes before the network answers; refresh then replaces the list with the
        // server's.
        update { copy(sessions = sessions.filter { it.id != id }) }
        refresh()
    }

    /** The quick-park sessions in the zones [zoneIds]. */
    fun filterQuickPark(zoneIds: List<Long>?) = state.value?.quickParkSessions.orEmpty().filter { zoneIds?.contains(it.zone.id) == true }

    /** Quotes the recent [session]'s zone, space or plate and duration again. */
    fun startQuickPark(session: Session) {
        // Only an explicit false stops here; when details are unknown (null), a quote is still
        // tried.
        if (state.value?.details?.isQuickParkAvailable == false) return update { copy(pendingAction = ViewState.PendingAction.QUICK_PARK_UNAVAILABLE) }
        // The recent session's length in whole minutes, truncated: 10:00:00 to 11:29:50 is 5390 s,
        // so 89 minutes.
        val minutes = (session.endTime.toEpochSecond() - session.startTime.toEpochSecond()) / 60
        // Fetches the zone first and asks for a quote only when the zone is open and allows quick
        // park, so both answers arrive in one callback.
        client.run({
            zone(session.zone.id).let { zone ->
                zone to if (zone.isOpen && zone.settings.quickParkEnabled)
                    createQuote(zone.id, session.space?.number, session.vehicle?.licensePlateNumber, minutes) else null
            }
        }) { result ->
            val (zone, quote) = result.data
                ?: return@run update { copy(pendingAction = ViewState.PendingAction.QUOTE_REQUEST, quoteError = result.message) }
            when {
                // A closed zone is reported before a missing quote, so the user hears that the
                // zone is closed rather than that quick park is unavailable.
                !zone.isOpen -> update { copy(pendingAction = ViewState.PendingAction.SINGLE_ZONE_CLOSED, zoneNumber = zone.number) }
                quote == null -> update { copy(pendingAction = ViewState.PendingAction.QUICK_PARK_UNAVAILABLE) }
                else -> {
                    // pending keeps the quote for payment; the quoteId set in the state tells the
                    // screen to go on to payment.
                    pending = quote
                    update {
                        copy(quoteId = quote.id, zoneNumber = zone.number, zoneName = zone.name,
                            spaceOrLpn = quote.spaceNumber ?: quote.licensePlateNumber,
                            zoneSmsEnabled = zone.settings.smsEnabled, commercialZoneSelected = zone.settings.isCommercial)
                    }
                }
            }
        }
    }

    /** Offers the pending quote for payment again. */
    fun continueToPayment() {
        // Does nothing when no quote is pending.
        pending?.let { quote -> update { copy(quoteId = quote.id) } }
    }

    /** A fresh LiveData that [requestQuote] fills with quote [id]. */
    fun observeQuote(id: Long): LiveData<Quote> = MutableLiveData<Quote>().also { quoteTarget = it }

    /** Reads the state's quote for the observer of [observeQuote]; the state's quoteId is then spent. */
    fun requestQuote() {
        val id = state.value?.quoteId ?: return
        val target = quoteTarget
        // quoteId is cleared before the call, so an observer reacting to it cannot start a second
        // request for the same id.
        update { copy(quoteId = null) }
        client.run({ quote(id) }) { result ->
            result.data?.let { pending = it; target?.value = it }
                ?: update { copy(pendingAction = ViewState.PendingAction.QUOTE_REQUEST, quoteError = result.message) }
        }
    }

    fun clearQuote() {
        // With pending gone, isSessionFlowActive turns false and refresh stops fetching a quote.
        pending = null
        update { copy(zone = null, quoteId = null) }
    }

    /**
     * Resets only the dialog fields once the screen has shown them; the lists and the quote fields
     * stay.
     */
    fun clearStatus() = update { copy(pendingAction = ViewState.PendingAction.NONE, quoteError = null) }

    /** What the pending quote parks: a space or a license plate. */
    fun locationType(context: Context): String =
        context.getString(if (pending?.spaceNumber != null) R.string.location_type_space else R.string.location_type_plate)
}
