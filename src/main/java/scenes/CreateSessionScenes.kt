/*
 * Scene functions for the create-session controller. Each one takes the view model's State and
 * reshapes one shared layout: zone lookup, then space or vehicle choice, then rate picking, the
 * quote and payment. showLoadZoneConfiguration has to run first. It stores the search field,
 * space-number, message and error views on the controller and wires the listeners that later
 * scenes rely on. User input goes back to the view model through calls such as setSpace,
 * searchZone, setVehicle and setDuration. Views are looked up by id on each call through v, so
 * every function needs the controller's view to exist.
 */
package scenes

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import app.createsession.CreateSessionController
import app.createsession.CreateSessionViewModel.Screen
import app.createsession.CreateSessionViewModel.State
import com.passportparking.mobile.ParkFerndaleApp.R
import core.ViewIds
import durationpicker.toPickerRates
import formatting.clockHumanReadable
import formatting.toDollarString
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import io.parking.core.ui.widgets.picker.space.SpacePicker
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import location.LocationUtils
import picker.ShortcutPickerView
import ratepicker.Increment
import ratepicker.RatePickerItem
import ratepicker.RatePickerView
import ratepicker.RateState
import shared.ConfirmPaymentSharedViewModel.ConfirmPaymentScreen
import widgets.ZoneSearchField

/**
 * Finds a view in the controller's current view and returns it as whatever type the caller names.
 * The !! throws if the controller has no view yet. A wrong type parameter fails only where the
 * result is used.
 */
private fun <T : View> CreateSessionController.v(id: Int): T = view!!.findViewById(id)

/**
 * Starts or stops the loader bar. Scenes pass true while a request is outstanding and false once
 * their data is on screen.
 */
private fun CreateSessionController.loading(on: Boolean) = v<LoaderBar>(ViewIds.loaderBar).run { if (on) start() else stop() }

/** Shows one of the zone, space and vehicle pickers. */
private fun CreateSessionController.showPicker(picker: Int) {
    // Makes the picker with the given id visible and hides the other two. An id that is none of
    // the three hides all of them.
    for (id in intArrayOf(ViewIds.zonePicker, R.id.spacePicker, R.id.vehiclePicker)) v<View>(id).isVisible = id == picker
}

/** Binds the views, then loads the zone configuration with the zone that find parking chose. */
fun CreateSessionController.showLoadZoneConfiguration(state: State) {
    // The field is kept on the controller so later scenes can change its hint and text.
    zoneSearchField = v<ZoneSearchField>(R.id.zoneSearchField).apply {
        addTextChangedListener(textWatcher)
        // The keyboard action is routed by the current screen. On the space screen the trimmed
        // text becomes a Space. On the two zone screens it starts a zone search. On any other
        // screen it is ignored.
        setOnEditorActionListener { field, _, _ ->
            val typed = field.text.toString().trim()
            when (viewModel.state.value?.screen) {
                Screen.ENTER_SPACE -> viewModel.setSpace(Space(typed, null, null, true))
                Screen.ENTER_ZONE, Screen.MULTI_ZONE_OPTION -> viewModel.searchZone(typed)
                else -> {}
            }
            // Returning true consumes the action on every screen, even when nothing was done with
            // it.
            true
        }
    }
    // These three views are stored on the controller for later scenes such as showZone and
    // selectVehicle; they stay null until this runs.
    spaceNumberView = v(R.id.spaceTextView)
    messageView = v(R.id.messageView)
    errorView = v(R.id.errorView)
    v<ZonePicker>(ViewIds.zonePicker).setListener(zonePickerListener)
    v<SpacePicker>(R.id.spacePicker).setListener(spacePickerListener)
    v<VehiclePicker>(R.id.vehiclePicker).setListener(vehiclePickerListener)
    // Refresh asks for a full quote when fees are enabled, and only for the rates otherwise.
    v<View>(R.id.refreshButton).setOnClickListener { if (preferences.feesEnabled) viewModel.fetchQuote() else viewModel.fetchRates() }
    // The retry button hides itself before retrying, so showRetry has to show it again after
    // another failure.
    v<View>(R.id.retryButton).setOnClickListener { it.isVisible = false; viewModel.retry() }
    // The main pay button pays from the wallet; the other three payment buttons share the listener
    // below.
    v<LoadingButton>(R.id.payButton).button.setOnClickListener { payFromWallet() }
    // Each of the three buttons turns on the pay button's spinner and passes its own label text to
    // startPaymentFlow. Relabelling a button therefore changes what startPaymentFlow receives.
    for (id in intArrayOf(R.id.googlePayButton, R.id.creditCardButton, R.id.payPalButton)) v<Button>(id).setOnClickListener {
        v<LoadingButton>(R.id.payButton).setLoading(true)
        startPaymentFlow((it as Button).text.toString(), false)
    }
    // The loader stays on until a later scene stops it.
    loading(true)
    // Loading starts only when the state marks a scene change; without that flag the call just
    // binds the views. The zone comes from the SELECTED_ZONE_FROM_FIND_PARKING argument, which may
    // be null, along with whether location permission is granted.
    if (state.changeScene) viewModel.loadZoneConfiguration(args.getString("SELECTED_ZONE_FROM_FIND_PARKING"),
        LocationUtils.hasLocationPermission(applicationContext))
}

/**
 * Turns the loader off, shows only the zone picker, sets the hint to the view model's zone label
 * and hands the state's zones to the picker.
 */
fun CreateSessionController.showEnterZone(state: State) {
    loading(false)
    showPicker(ViewIds.zonePicker)
    zoneSearchField?.hint = viewModel.zoneLabel(activity!!)
    v<ZonePicker>(ViewIds.zonePicker).setItems(state.zones)
}

/** Several zones to pick from (those nearby). */
fun CreateSessionController.showMultiZoneOption(state: State) = showEnterZone(state)

/**
 * While availability is checked, only the loader is started; the pickers stay as they were.
 */
fun CreateSessionController.showCheckZoneAvailability(state: State) = loading(true)

/** The zone's title and number over the space or vehicle choice; the field then takes a space number. */
private fun CreateSessionController.showZone(state: State, picker: Int) {
    loading(false)
    showPicker(picker)
    v<TextView>(R.id.spaceTitleTextView).text = buildZoneTitle(state)
    // Only on entering the scene is the field cleared, the zone number copied into the
    // space-number view and the hint switched to the space label. Later state updates on the same
    // screen therefore keep what the user typed.
    if (state.changeScene) {
        setSearchText("")
        spaceNumberView?.text = state.zone?.number
        zoneSearchField?.hint = getString(R.string.location_type_space)
    }
}

fun CreateSessionController.showEnterSpace(state: State) {
    // showZone runs first so the space picker is the visible one before it gets the state's
    // spaces.
    showZone(state, R.id.spacePicker)
    v<SpacePicker>(R.id.spacePicker).setSpaces(state.spaces)
}

/** The zone's vehicles; one added through add-vehicle comes back here and is selected. */
fun CreateSessionController.showEnterVehicle(state: State) {
    showZone(state, R.id.vehiclePicker)
    v<VehiclePicker>(R.id.vehiclePicker).setVehicles(state.vehicles)
    // The observer is added only on a scene change. The value is set back to null before
    // selecting, because LiveData hands its latest value to each new observer. Without that reset,
    // the same added vehicle would be selected again the next time this scene is entered.
    if (state.changeScene) vehicleSharedViewModel.vehicle.observe(this, Observer { added ->
        added ?: return@Observer
        vehicleSharedViewModel.vehicle.value = null
        selectVehicle(added)
    })
}

/**
 * The plate goes into the space-number view in place of a space number, and the view model then
 * records the vehicle.
 */
fun CreateSessionController.selectVehicle(vehicle: Vehicle) {
    spaceNumberView?.text = vehicle.licensePlateNumber
    viewModel.setVehicle(vehicle)
}

/**
 * A space in the state keeps the space picker shown behind the rate; without one the vehicle
 * picker is shown.
 */
fun CreateSessionController.showEnterRate(state: State) = showRate(state, state.space != null)

fun CreateSessionController.showRateQuoteExpired(hasSpace: Boolean) {
    // Redraws the rate scene from the current state, which must not be null, before the expired
    // message is shown.
    showRate(viewModel.state.value!!, hasSpace)
    showMessage(R.string.quote_expired)
}

/** The rate's shortcut pills and, unless it sells shortcuts only, its picker; a pill, or the end of a drag, quotes that duration. */
private fun CreateSessionController.showRate(state: State, hasSpace: Boolean) {
    // Without a rate the function returns at once and leaves the loader and views as they were.
    val rate = state.rate ?: return
    val context = activity!!
    loading(false)
    showPicker(if (hasSpace) R.id.spacePicker else R.id.vehiclePicker)
    // When a vehicle is chosen, the vehicle list is set again and that vehicle's row selected by
    // indexOf; a vehicle missing from the list gives -1.
    state.vehicle?.let { v<VehiclePicker>(R.id.vehiclePicker).run { setVehicles(state.vehicles); setSelectedPosition(state.vehicles.indexOf(it)) } }
    // The notification button shows only for a space that has a policy or at least one
    // notification; with no space it is hidden.
    v<View>(R.id.spaceNotificationButton).isVisible = state.space?.run { spacePolicy != null || !notifications.isNullOrEmpty() } == true
    // Rate layout visible; refresh button and quote details gone.
    setRateVisibility(View.VISIBLE, View.GONE, View.GONE)
    v<ShortcutPicker>(R.id.shortcutPicker).run {
        // The commercial flag is true only when the zone's settings say so; a missing zone or
        // missing settings count as false.
        setShortcuts(rate.shortcuts, state.zone?.settings?.isCommercial == true)
        setListener(object : ShortcutPickerView.ShortcutPickerListener<Rate.Shortcut> {
            override fun onShortcutSelected(item: Rate.Shortcut) = viewModel.setDuration(item.duration)
        })
    }
    val label = v<TextView>(R.id.rateText)
    // Holds the last increment seen while dragging. It stays null until the first
    // onIncrementChanged, so a drag that ends before any change quotes nothing.
    var chosen: Increment? = null
    val picker = RatePickerView(context)
    picker.setListener(object : RatePickerView.RatePickerListener {
        // The quote is asked for only when a drag ends, not on every increment, so one drag makes
        // one setDuration call.
        override fun onDragEnded() { chosen?.let { viewModel.setDuration(it.minutes) } }
        override fun onMinimumReached(minimumIncrement: Increment) {}
        override fun onMaximumReached(maximumIncrement: Increment) {}
        override fun onShortcutReached(shortcut: RatePickerItem.Shortcut) {}
        override fun onIncrementChanged(increment: Increment) {
            chosen = increment
            // The label follows the drag live with the duration and fee; a rate with no currency
            // is formatted as USD.
            label.text = context.getString(R.string.quote_total, clockHumanReadable(increment.minutes, context, false),
                increment.fee.toDollarString(rate.currency ?: "USD", context))
        }
    })
    picker.setRateState(RateState(rate.toPickerRates(), null))
    // A new picker is built each time this scene is drawn and replaces any earlier one in the
    // container. The old listener and its chosen increment go with it.
    v<FrameLayout>(R.id.ratePickerContainer).run { removeAllViews(); addView(picker) }
    // A shortcuts-only rate sells its pills alone, without the picker and its label.
    for (id in intArrayOf(R.id.rateText, R.id.ratePickerContainer)) v<View>(id).isVisible = !rate.isShortcutsOnly
}

/**
 * Sets, in order, the rate layout, refresh button and quote details to the given View visibility
 * constants. Making refresh visible also stops the loader.
 */
fun CreateSessionController.setRateVisibility(picker: Int, refresh: Int, details: Int) {
    v<View>(R.id.rateLayout).visibility = picker
    v<View>(R.id.refreshButton).visibility = refresh
    v<View>(R.id.quoteDetails).visibility = details
    if (refresh == View.VISIBLE) loading(false)
}

fun CreateSessionController.showFetchQuote(state: State) {
    loading(true)
    // The previous quote details are hidden while the new quote loads, so an old total is not
    // shown beside the loader.
    v<View>(R.id.quoteDetails).isVisible = false
}

/** The total, paid from the wallet through confirm-payment, or by card, PayPal or Google Pay when allowed. */
fun CreateSessionController.showQuoteReceived(state: State) {
    // The state must hold a quote here, or the !! throws. The total shows the quote's duration and
    // its amount in the quote's own currency.
    val quote = state.quote!!
    val context = activity!!
    loading(false)
    v<View>(R.id.quoteDetails).isVisible = true
    v<View>(R.id.cardOptions).isVisible = !quote.isWalletOnly()
    v<TextView>(R.id.quoteTotal).text = context.getString(R.string.quote_total,
        clockHumanReadable(quote.duration, context, false), quote.total.toDollarString(quote.currency, context))
}

/**
 * A tap with no quote in the state does nothing. Otherwise the shared view model is told that
 * create session opened confirm payment, and then navigation starts. The label falls back from the
 * space number to the plate to an empty string, and SMS is flagged only when the zone's settings
 * enable it.
 */
private fun CreateSessionController.payFromWallet() {
    val state = viewModel.state.value!!
    val quote = state.quote ?: return
    confirmPaymentSharedViewModel.screen = ConfirmPaymentScreen.CREATE_SESSION_SCREEN
    mainNavigationEventHandler.showConfirmPayment(router, quote.id, quote.duration, state.zone?.name ?: "",
        state.space?.number ?: state.vehicle?.licensePlateNumber ?: "", state.zone?.number ?: "", getString(R.string.wallet),
        quote.isWalletOnly(), state.zone?.settings?.smsEnabled == true)
}

fun CreateSessionController.hideQuoteProgress() {
    loading(false)
    v<View>(R.id.quoteDetails).isVisible = false
    // With a rate already in the state the refresh button is hidden; without one it is shown so
    // the rates can be fetched again.
    v<View>(R.id.refreshButton).isVisible = viewModel.state.value?.rate == null
}

/** A failed load: retry, or after the third failure back home. */
fun CreateSessionController.showRetry(state: State) {
    loading(false)
    showFieldError(R.string.error_load_failed)
    // A RETURN_HOME error finishes the whole activity; any other error type shows the retry button
    // again, which its own listener had hidden.
    if (state.errorType == State.ErrorType.RETURN_HOME) activity?.finish() else v<View>(R.id.retryButton).isVisible = true
}
