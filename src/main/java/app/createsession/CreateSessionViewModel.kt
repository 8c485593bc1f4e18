/*
 * Drives the new-session flow as one State in LiveData. Its screen field names the step the
 * controller shows next, and its requested flags mark a step's work as started. A zone lookup
 * leads to its availability, then to spaces or vehicles depending on whether the zone is space
 * based, then to rates and a quote. Each network call runs through client.run and either moves
 * screen forward or sets an errorType, which clearError resets. Calls made through load count
 * their failures and store themselves so that retry can repeat them.
 */
package app.createsession

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.createsession.CreateSessionViewModel.State.ErrorType
import com.passportparking.mobile.ParkFerndaleApp.R
import io.parking.core.data.api.ApiClient
import io.parking.core.data.api.ApiException
import io.parking.core.data.api.ParkingApi
import io.parking.core.data.quote.Quote
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoadingButton
import time.Clock
import zonepicker.ZoneAdapter.Item
import zonepicker.ZoneAdapter.ItemType

/** The steps of a new session: zone, its availability, space or vehicle, rate and duration, quote. */
class CreateSessionViewModel(private val client: ApiClient, private val locations: LocationManager) : ViewModel() {
    /**
     * The steps in flow order. ENTER_RATE_QUOTE_EXPIRED is the rate step shown when an earlier
     * quote has expired.
     */
    enum class Screen {
        LOAD_ZONE_CONFIGURATION, ENTER_ZONE, MULTI_ZONE_OPTION, CHECK_ZONE_AVAILABILITY, FETCH_SPACES, FETCH_VEHICLES, ENTER_SPACE,
        CHECK_SPACE_AVAILABILITY, ENTER_VEHICLE, FETCH_RATES, ENTER_RATE, ENTER_RATE_QUOTE_EXPIRED, FETCH_QUOTE, QUOTE_RECEIVED
    }

    /** [changeScene]: the screen differs from the last state's. */
    data class State(
        val screen: Screen = Screen.LOAD_ZONE_CONFIGURATION,
        val changeScene: Boolean = true,
        val zoneLocked: Boolean = false,
        val zones: List<Item> = emptyList(),
        val zone: Zone? = null,
        val spaces: List<Space> = emptyList(),
        val vehicles: List<Vehicle> = emptyList(),
        val space: Space? = null,
        val vehicle: Vehicle? = null,
        val rate: Rate? = null,
        val duration: Long? = null,
        val quote: Quote? = null,
        val spacesRequested: Boolean = false,
        val vehiclesRequested: Boolean = false,
        val availabilityRequested: Boolean = false,
        val ratesRequested: Boolean = false,
        val rateShown: Boolean = false,
        val fortePayEnabled: Boolean = false,
        val errorType: ErrorType = ErrorType.NONE,
        val errorMessage: String? = null,
        val retainSpaceNumber: Boolean = false,
    ) {
        enum class ErrorType {
            NONE, ZONE_NOT_FOUND, SINGLE_ZONE_NOT_FOUND, ZONE_IS_CLOSED, SPACE_NOT_FOUND, SPACE_CLOSED, FREE_PARKING_COMMUNICATION,
            FETCH_RATES_FAILED, FETCH_QUOTE_FAILED, RETRY_FIRST, RETRY_SECOND, RETURN_HOME
        }
    }

    private val mutableState = MutableLiveData(State())
    val state: LiveData<State> = mutableState
    /**
     * Never null, because the LiveData starts with State().
     */
    private val current get() = mutableState.value!!
    /**
     * Consecutive failures of load calls; any success resets it to 0.
     */
    private var failures = 0
    /**
     * The last failed load, stored so that retry repeats it with the same callback.
     */
    private var retryStep: (() -> Unit)? = null
    /**
     * The next page of spaces to request. It is null while a page is in flight or after a short
     * page, and null makes loadSpaces return.
     */
    private var nextPage: Int? = null

    private fun update(change: State.() -> State) {
        val old = current
        // changeScene is recomputed on every update, so it is true only when this change moved to
        // another screen.
        mutableState.value = old.change().let { it.copy(changeScene = it.screen != old.screen) }
    }

    /** A failed load asks to retry twice, then to return home; [retry] runs it again. */
    private fun <T> load(block: ParkingApi.() -> T, done: (T) -> Unit): Unit = client.run(block) { r ->
        r.data?.let { failures = 0; done(it) } ?: run {
            // Stores the whole call, block and callback, so that retry reruns both.
            retryStep = { load(block, done) }
            // The first failure gives RETRY_FIRST and the second RETRY_SECOND. At the third,
            // failures is 3, index 2 is missing from the list, and getOrElse falls back to
            // RETURN_HOME.
            failures++
            update { copy(errorType = listOf(ErrorType.RETRY_FIRST, ErrorType.RETRY_SECOND).getOrElse(failures - 1) { ErrorType.RETURN_HOME }) }
        }
    }

    fun retry() = retryStep?.invoke()

    /**
     * A single-zone configuration locks its zone; else the zone from find parking, or the recent zones to pick,
     * followed by the nearby ones when [locationAllowed].
     */
    fun loadZoneConfiguration(selectedZone: String?, locationAllowed: Boolean) =
        load({ zones() to sessions(false).map { it.zone }.distinctBy { it.id } }) { (zones, recent) ->
            when {
                // With exactly one zone, that zone is locked and checked directly, and
                // selectedZone is ignored.
                zones.size == 1 -> { update { copy(zoneLocked = true) }; setZoneId(zones[0].id) }
                // A zone passed from find parking is searched. Otherwise the list shows recent
                // zones first, then nearby ones, and distinctBy keeps only the first item per zone
                // id, so a recent zone is not repeated as nearby.
                selectedZone != null -> searchZone(selectedZone)
                else -> update { copy(screen = Screen.ENTER_ZONE, zones = (recent.map { Item(ItemType.TYPE_RECENT, it, "") } +
                    if (locationAllowed) nearby(zones) else emptyList()).distinctBy { it.zone?.id }) }
            }
        }

    fun setZoneId(id: Long) = checkZone { zone(id) }

    /** The zone of that number, else the only one matching the query. */
    fun searchZone(query: String) = checkZone {
        // An exact number match wins; otherwise only a lone search result is taken, and no result
        // or several throw ApiException(404) instead of returning a zone.
        searchZones(query).let { found -> found.find { it.number == query } ?: found.singleOrNull() } ?: throw ApiException(404, null)
    }

    private fun checkZone(find: ParkingApi.() -> Zone) {
        // Starts from a fresh State that keeps only zoneLocked and the zone list, so an earlier
        // zone's space, vehicle, rate and quote are dropped.
        update { State(Screen.CHECK_ZONE_AVAILABILITY, zoneLocked = zoneLocked, zones = zones) }
        client.run(find) { r ->
            val zone = r.data
            update {
                when {
                    // A locked single-zone configuration reports its own error type.
                    zone == null -> copy(screen = Screen.ENTER_ZONE, errorType = if (zoneLocked) ErrorType.SINGLE_ZONE_NOT_FOUND else ErrorType.ZONE_NOT_FOUND)
                    // The zone is closed if it is not open or its occupancy says closed; a null
                    // occupancy does not close it.
                    !zone.isOpen || zone.occupancy?.open == false -> copy(screen = Screen.ENTER_ZONE, zone = zone, errorType = ErrorType.ZONE_IS_CLOSED)
                    else -> copy(screen = if (zone.settings.spaceBased) Screen.FETCH_SPACES else Screen.FETCH_VEHICLES, zone = zone)
                }
            }
        }
    }

    fun fetchSpaces(zone: Zone) {
        update { copy(spacesRequested = true, spaces = emptyList()) }
        // Restarts paging at page 0. spaces was emptied above, so new pages are not appended to an
        // old list.
        nextPage = 0
        loadSpaces()
    }

    /** The next page of the zone's spaces, until a short page ends them. */
    fun loadSpaces() {
        val zone = current.zone ?: return
        // Returns when no page is due, which also ignores calls while a page is loading.
        val page = nextPage ?: return
        // Cleared before the call, so repeated calls do not request the same page twice.
        nextPage = null
        load({ spaces(zone.id, page) }) { found ->
            if (found.size == ParkingApi.PAGE_SIZE) nextPage = page + 1
            // Only the first page moves the screen to ENTER_SPACE; later pages only append.
            update { copy(screen = if (screen == Screen.FETCH_SPACES) Screen.ENTER_SPACE else screen, spaces = spaces + found) }
        }
    }

    fun fetchVehicles(zone: Zone) {
        update { copy(vehiclesRequested = true) }
        load({ vehicles() }) { update { copy(screen = Screen.ENTER_VEHICLE, vehicles = it) } }
    }

    /** A picked or typed space; its availability is checked next. */
    fun setSpace(space: Space) = update {
        // Clears the vehicle and the request flags, so availability and rates are checked again
        // for this space.
        copy(screen = Screen.CHECK_SPACE_AVAILABILITY, space = space, vehicle = null, availabilityRequested = false, ratesRequested = false)
    }

    fun checkSpaceAvailability(space: Space) {
        update { copy(availabilityRequested = true) }
        // Throws if no zone is set in the state.
        val zoneId = current.zone!!.id
        val number = space.number
        client.run({ this.space(zoneId, number) }) { r ->
            val found = r.data
            update {
                // An unknown or unavailable space clears the choice and returns to ENTER_SPACE. An
                // available one moves on to rates, and FREE_PARKING_COMMUNICATION is set when its
                // first notification is required.
                when {
                    found == null -> copy(screen = Screen.ENTER_SPACE, space = null, errorType = ErrorType.SPACE_NOT_FOUND)
                    !found.available -> copy(screen = Screen.ENTER_SPACE, space = null, errorType = ErrorType.SPACE_CLOSED)
                    else -> copy(screen = Screen.FETCH_RATES, space = found,
                        errorType = if (found.notifications?.firstOrNull()?.required == true) ErrorType.FREE_PARKING_COMMUNICATION else ErrorType.NONE)
                }
            }
        }
    }

    fun setVehicle(vehicle: Vehicle) = update {
        // A typed vehicle is added to the list once, so it appears among the choices; space is
        // cleared so the rate is asked for the zone without a space.
        copy(screen = Screen.FETCH_RATES, vehicle = vehicle, vehicles = if (vehicle in vehicles) vehicles else vehicles + vehicle,
            space = null, ratesRequested = false)
    }

    /** A closed rate counts as none; after an expired quote the rate screen says so. */
    fun fetchRates() {
        update { copy(ratesRequested = true) }
        // A snapshot taken now, so the request uses the zone and space present at the call.
        val s = current
        client.run({ rate(s.zone!!.id, s.space?.number) }) { r ->
            val rate = r.data?.takeIf { it.isOpen }
            // On failure, retainSpaceNumber is true only on the vehicle path, where space is null,
            // and the message falls back to the no-active-rate text. On success, the screen is
            // ENTER_RATE_QUOTE_EXPIRED only when a quote exists whose expiresAt is not after now;
            // no quote, or one still valid, gives ENTER_RATE.
            update {
                if (rate == null) copy(errorType = ErrorType.FETCH_RATES_FAILED, retainSpaceNumber = space == null,
                    errorMessage = r.message ?: Rate.RateErrorType.NO_ACTIVE_RATE_FOUND.errorType)
                else copy(screen = if (quote?.expiresAt?.isAfter(Clock.now()) == false) Screen.ENTER_RATE_QUOTE_EXPIRED else Screen.ENTER_RATE,
                    rate = rate, rateShown = false)
            }
        }
    }

    /** The chosen minutes are quoted at once. */
    fun setDuration(minutes: Long) {
        // Marks the rate as shown; the error path of fetchQuote sets it again.
        update { copy(duration = minutes, rateShown = true) }
        fetchQuote()
    }

    /** Quotes the chosen duration; with fees on, before any is chosen, the rate's first shortcut. */
    fun fetchQuote() {
        // Sets ratesRequested as well, so the rate step is not fetched again once quoting has
        // begun.
        update { copy(screen = Screen.FETCH_QUOTE, ratesRequested = true) }
        val s = current
        val zoneId = s.zone!!.id
        client.run({
            // Without a chosen duration, the rate is fetched again and the quote uses its first
            // shortcut's minutes, or 0 when there is no shortcut.
            createQuote(zoneId, s.space?.number, s.vehicle?.licensePlateNumber,
                s.duration ?: rate(zoneId, s.space?.number).shortcuts?.firstOrNull()?.duration ?: 0)
        }) { r ->
            update {
                // Success shows the quote; failure returns to ENTER_RATE with the server's
                // message.
                r.data?.let { copy(screen = Screen.QUOTE_RECEIVED, quote = it) }
                    ?: copy(screen = Screen.ENTER_RATE, rateShown = true, errorType = ErrorType.FETCH_QUOTE_FAILED, errorMessage = r.message)
            }
        }
    }

    /** With location granted: the zones within 5 km of the last known position, nearest first. */
    fun onLocationPermissionResult(granted: Boolean) {
        // A denial leaves the state as it is.
        if (!granted) return
        // An empty nearby list becomes a single TYPE_NO_NEARBY item, so the picker has a row
        // saying there are none.
        load({ zones() }) { zones ->
            update { copy(screen = Screen.MULTI_ZONE_OPTION, zones = nearby(zones).ifEmpty { listOf(Item(ItemType.TYPE_NO_NEARBY, null, "")) }) }
        }
    }

    /** The zones within 5 km of the last known location, nearest first. */
    private fun nearby(zones: List<Zone>): List<Item> {
        // Takes the newest last-known fix among the enabled providers. It is null when no provider
        // has one, and then no zone counts as nearby.
        val here = locations.getProviders(true).mapNotNull { locations.getLastKnownLocation(it) }.maxByOrNull { it.time }
        // Zones without a location get a null distance and are dropped. distanceTo returns meters,
        // so 5000 is 5 km; zones at 1200 m and 300 m list the 300 m one first.
        return zones.associateWith { z -> z.location?.let { here?.distanceTo(Location("").apply { latitude = it.latitude; longitude = it.longitude }) } }
            .filterValues { it != null && it < 5000 }.entries.sortedBy { it.value }.map { Item(ItemType.TYPE_NEARBY, it.key, "") }
    }

    fun zoneLabel(context: Context): String = context.getString(R.string.zone_label)

    /**
     * Clears only the error fields; screen stays, so the controller remains on its current step.
     */
    fun clearError() = update { copy(errorType = ErrorType.NONE, errorMessage = null) }
}

/** Ends the payment button's loading state. */
fun CreateSessionController.hideLoading() = view?.findViewById<LoadingButton>(R.id.payButton)?.setLoading(false)
