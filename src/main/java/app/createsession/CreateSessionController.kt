/*
 * Drives a Conductor screen where the user builds a parking session step by step, choosing a zone,
 * then a space or vehicle, then a rate or quote, then a payment method. CreateSessionViewModel
 * publishes a State whose screen value stateObserver maps either to a scene helper or to a
 * one-time fetch that is guarded by a "requested" flag. After each state it also rebinds the space
 * view and shows and then clears any error. The zone, space and vehicle picker listeners push user
 * choices back into the view model, and shared view models scoped to the host activity carry
 * payment confirmation and wallet-funding results back here. onInitialize must inject first,
 * because the activity-scoped view models and the observers it registers depend on injected
 * fields.
 */
package app.createsession

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import base.BaseController

import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router

import com.google.android.material.appbar.MaterialToolbar

import com.passportparking.mobile.ParkFerndaleApp.R

import com.tbruyelle.rxpermissions2.RxPermissions

import core.ViewIds

import di.Injector

import extensions.addDisposable

import io.parking.core.data.quote.QuoteService
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.space.SpacePicker
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import io.parking.core.ui.widgets.picker.zone.ZonePicker

import javax.inject.Inject

import location.LocationUtils

import logging.Logger

import navigation.MainNavigationEventHandler

import notifications.showNotificationBanner
import notifications.showNotificationDialog

import payment.PaymentSelection

import policy.showSpacePolicy

import prefs.Preferences

import scenes.hideQuoteProgress
import scenes.selectVehicle
import scenes.setRateVisibility
import scenes.showCheckZoneAvailability
import scenes.showEnterRate
import scenes.showEnterSpace
import scenes.showEnterVehicle
import scenes.showEnterZone
import scenes.showFetchQuote
import scenes.showLoadZoneConfiguration
import scenes.showMultiZoneOption
import scenes.showQuoteReceived
import scenes.showRateQuoteExpired
import scenes.showRetry

import shared.PaymentSharedViewModel
import shared.PurchaseWalletSharedViewModel

import theme.AppTheme

import vehicle.VehicleSharedViewModel

import wallet.PurchaseWalletViewModel

import picker.ShortcutPickerView
import widgets.ZoneSearchField

import shared.ConfirmPaymentSharedViewModel

import zonepicker.ZoneAdapter

class CreateSessionController(args: Bundle) : BaseController(args) {

    companion object {
        /**
         * Stores requiresMenu under "showMenu" and the zone under
         * "SELECTED_ZONE_FROM_FIND_PARKING"; a null selectedZone is put in the bundle as a null
         * string.
         */
        fun newInstance(requiresMenu: Boolean, selectedZone: String?): CreateSessionController {
            val bundle = Bundle()
            bundle.putBoolean("showMenu", requiresMenu)
            bundle.putString("SELECTED_ZONE_FROM_FIND_PARKING", selectedZone)
            return CreateSessionController(bundle)
        }
    }


    // Enums
    enum class FocusTarget {
        SPACE,
        SPACE_AVAILABILITY,
        SPACE_LIST,
        VEHICLE,
        RATES,
        NONE
    }

    /**
     * Severity passed to the notification banner and dialog helpers: DEFAULT for zone
     * notifications when spaces or vehicles are fetched, WARNING for space notifications on tap,
     * ERROR for required notifications of a closed zone.
     */
    enum class MessageLevel {
        DEFAULT,
        WARNING,
        ERROR
    }

    init {
        // RETAIN_DETACH keeps the view hierarchy when the controller detaches, so the view lookups
        // in the observers find the same views again after reattach.
        retainViewMode = Controller.RetainViewMode.RETAIN_DETACH
    }

    // View members
    var childRouter: Router? = null
    /**
     * All four views are nullable and every use goes through a safe call, so any update made while
     * they are unset is skipped silently.
     */
    var zoneSearchField: ZoneSearchField? = null
    var spaceNumberView: TextView? = null
    var messageView: TextView? = null
    var errorView: TextView? = null

    // Data members
    var isReserved: Boolean = false
    var quoteId: Long? = null

    // ViewModels
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var viewModel: CreateSessionViewModel
    @Inject
    lateinit var purchaseWalletViewModel: PurchaseWalletViewModel
    /**
     * Not injected; onInitialize fills these from the host activity's ViewModelProvider, and
     * reading them before that throws UninitializedPropertyAccessException.
     */
    lateinit var paymentSharedViewModel: PaymentSharedViewModel
    lateinit var purchaseWalletSharedViewModel: PurchaseWalletSharedViewModel
    @Inject
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel
    lateinit var vehicleSharedViewModel: VehicleSharedViewModel

    // App Members
    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    @Inject
    lateinit var preferences: Preferences

    // App Overrides
    override val screenName: String = "create_session"

    // Observers
    private val fundWalletFailedObserver: Observer<Boolean> = Observer { fundWalletFailed ->
        if (fundWalletFailed) {
            hideLoading()
            purchaseWalletSharedViewModel.fundWalletFailed.value = false
        }
    }

    /**
     * Runs for every State emission, including the value LiveData delivers again when the
     * controller becomes active. That is why each fetch branch checks its own requested flag
     * before calling the view model.
     */
    private val stateObserver: Observer<CreateSessionViewModel.State> = Observer { state ->
        Logger.debug("screen: ${state.screen}, changeScene: ${state.changeScene}")
        when (state.screen) {
            CreateSessionViewModel.Screen.LOAD_ZONE_CONFIGURATION -> showLoadZoneConfiguration(state)
            CreateSessionViewModel.Screen.ENTER_ZONE -> showEnterZone(state)
            CreateSessionViewModel.Screen.MULTI_ZONE_OPTION -> showMultiZoneOption(state)
            CreateSessionViewModel.Screen.CHECK_ZONE_AVAILABILITY -> showCheckZoneAvailability(state)
            // The zone is asserted non-null on this screen; if it is null, the !! throws a
            // NullPointerException. The zone's notifications are shown as a banner only together
            // with the first fetch, not on later redeliveries.
            CreateSessionViewModel.Screen.FETCH_SPACES -> {
                view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.start()
                if (!state.spacesRequested) {
                    viewModel.fetchSpaces(state.zone!!)
                    state.zone!!.notifications?.let { notifications ->
                        showNotificationBanner(notifications, MessageLevel.DEFAULT, true)
                    }
                }
                // Recolours the toolbar's back icon for the zone's commercial flag once a zone is
                // known.
                tintNavigationIcon(view)
            }
            CreateSessionViewModel.Screen.FETCH_VEHICLES -> {
                view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.start()
                if (!state.vehiclesRequested) {
                    viewModel.fetchVehicles(state.zone!!)
                    state.zone!!.notifications?.let { notifications ->
                        showNotificationBanner(notifications, MessageLevel.DEFAULT, true)
                    }
                }
                tintNavigationIcon(view)
            }
            CreateSessionViewModel.Screen.ENTER_SPACE -> showEnterSpace(state)
            // Unlike the fetch branches above, this branch neither shows notifications nor tints
            // the icon; it only starts the loader and checks the selected space, which it asserts
            // is non-null.
            CreateSessionViewModel.Screen.CHECK_SPACE_AVAILABILITY -> {
                view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.start()
                if (!state.availabilityRequested) {
                    viewModel.checkSpaceAvailability(state.space!!)
                }
            }
            CreateSessionViewModel.Screen.ENTER_VEHICLE -> showEnterVehicle(state)
            CreateSessionViewModel.Screen.FETCH_RATES -> {
                view?.findViewById<LoaderBar>(ViewIds.loaderBar)?.start()
                if (!state.ratesRequested) {
                    // With fees enabled the flow asks for a quote; otherwise it asks for plain
                    // rates. In both cases ratesRequested guards the call.
                    if (preferences.feesEnabled) {
                        viewModel.fetchQuote()
                    } else {
                        viewModel.fetchRates()
                    }
                }
            }
            CreateSessionViewModel.Screen.ENTER_RATE -> {
                // rateShown keeps the rate picker from being rebuilt on every later emission that
                // still reports ENTER_RATE.
                if (!state.rateShown) showEnterRate(state)
            }
            // Passes whether a space is selected, so the expired-quote scene can tell a
            // space-based session from a vehicle-based one.
            CreateSessionViewModel.Screen.ENTER_RATE_QUOTE_EXPIRED -> showRateQuoteExpired(state.space != null)
            CreateSessionViewModel.Screen.FETCH_QUOTE -> showFetchQuote(state)
            CreateSessionViewModel.Screen.QUOTE_RECEIVED -> showQuoteReceived(state)
            else -> {
            }
        }
        // Runs after every screen, including the empty else branch, so the space view and the
        // error display always follow the latest state.
        bindSpaceView(state)

        handleErrorState(state)
    }


    /**
     * Acts only when the shared confirmation model names CREATE_SESSION_SCREEN as its screen.
     * After handling, it calls reset() so the same result is not acted on again.
     */
    private val confirmPaymentObserver: Observer<ConfirmPaymentSharedViewModel.ConfirmPaymentState> = Observer { result ->
        result?.let {
            if (confirmPaymentSharedViewModel.screen == ConfirmPaymentSharedViewModel.ConfirmPaymentScreen.CREATE_SESSION_SCREEN) {
                when (it) {
                    ConfirmPaymentSharedViewModel.ConfirmPaymentState.SUCCESS -> {
                        activity?.finish()
                    }
                    // Re-applies the current space if there is one, otherwise the current vehicle,
                    // to restart rate retrieval. The vehicle branch asserts both the state and the
                    // vehicle are non-null.
                    ConfirmPaymentSharedViewModel.ConfirmPaymentState.QUOTE_EXPIRED -> {
                        if (viewModel.state.value!!.space != null) {
                            viewModel.setSpace(viewModel.state.value!!.space!!)
                        } else {
                            viewModel.setVehicle(viewModel.state.value!!.vehicle!!)
                        }
                        setRateVisibility(View.INVISIBLE, View.INVISIBLE, View.VISIBLE)
                    }
                    // Opens the app review or SMS prompt only when the matching session id is set;
                    // a null id skips navigation, and reset() still runs afterwards.
                    ConfirmPaymentSharedViewModel.ConfirmPaymentState.SUCCESS_SHOW_APP_REVIEW -> {
                        confirmPaymentSharedViewModel.appReviewSessionId?.let { sessionId ->
                            mainNavigationEventHandler.showAppReview(router, sessionId)
                        }
                    }
                    ConfirmPaymentSharedViewModel.ConfirmPaymentState.SUCCESS_SHOW_SMS -> {
                        confirmPaymentSharedViewModel.smsSessionId?.let { sessionId ->
                            mainNavigationEventHandler.showSmsPrompt(router, sessionId)
                        }
                    }
                    else -> { /* Empty Block */
                    }
                }

                confirmPaymentSharedViewModel.reset()
            }
        }
    }


    // Callbacks
    // Zone
    val zonePickerListener: ZonePicker.Listener = object : ZonePicker.Listener {
        // Returns early while detached. If location permission is already granted, nothing is
        // requested and the view model is not called from here.
        override fun onLocationRequested() {
            if (activity == null || applicationContext == null) {
                return
            }

            val locationPermissionsNotGranted = !LocationUtils.hasLocationPermission(applicationContext)
            if (locationPermissionsNotGranted) {
                analytics.logEvent("location_prompt")
                val activity = activity as Activity
                val locationPermissions = RxPermissions(activity)
                val permissions = arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )

                // Collects whether any of the requested permissions was granted
                var granted = false
                disposables.addDisposable(
                    locationPermissions.requestEach(*permissions).subscribe { permission ->
                        granted = permission.granted or granted
                        // The result is reported once, when the entry for the last permission in
                        // the array arrives, so the view model sees the combined answer instead of
                        // one call per permission.
                        if (permission.name == permissions.last()) {
                            viewModel.onLocationPermissionResult(granted)
                        }
                    }
                )
            }
        }

        override fun onLoadMore() {
        }

        // Nearby and recent items carry a zone and are applied directly. A no-nearby item carries
        // only the typed query, which is either searched or rejected.
        override fun onItemSelected(selectedZone: ZoneAdapter.Item) {
            when (selectedZone.type) {
                ZoneAdapter.ItemType.TYPE_NEARBY,
                ZoneAdapter.ItemType.TYPE_RECENT -> {
                    val zone = selectedZone.zone

                    // Set the temporary zone number, will go away after response from backend
                    spaceNumberView?.text = selectedZone.zone?.number
                    zoneSearchField?.setQuery(zone?.number ?: "", true)
                    analytics.logEvent("create_session_zone_pill", bundleOf("zone_number" to spaceNumberView?.text.toString()))

                    zone?.run {
                        // A locked zone is not replaced by a picker tap; a null zoneLocked counts
                        // as unlocked.
                        if (viewModel.state.value?.zoneLocked != true) {
                            viewModel.setZoneId(zone.id)
                        }
                    }
                }
                ZoneAdapter.ItemType.TYPE_NO_NEARBY -> {
                    // An empty query cannot be searched, so the field shows the
                    // zone-does-not-exist error instead.
                    if (selectedZone.query.isEmpty()) {
                        showFieldError(R.string.error_zone_does_not_exist)
                    } else {
                        viewModel.searchZone(selectedZone.query)
                    }
                }
                else -> {
                }
            }
        }

        // Labels the picker for the focused item: empty when nothing is focused, Nearby or Recent
        // for those item types, and the view model's zone label for any other type.
        override fun onItemFocused(selectedZone: ZoneAdapter.Item?) {
            view?.findViewById<ZonePicker>(ViewIds.zonePicker)?.let { zonePicker ->
                val title = when (selectedZone?.type) {
                    null -> ""
                    ZoneAdapter.ItemType.TYPE_NEARBY -> resources?.getString(R.string.nearby)
                    ZoneAdapter.ItemType.TYPE_RECENT -> resources?.getString(R.string.recent)
                    else -> viewModel.zoneLabel(activity as Context)
                }

                zonePicker.setTitle(title)
            }
        }
    }

    val spacePickerListener = object : ShortcutPickerView.Listener<Space> {
        // While the space picker is filtering, paging is suppressed. A missing picker yields a
        // null hasFilter, which still allows loading.
        override fun onLoadMore() {
            val spacePicker = view?.findViewById<SpacePicker>(R.id.spacePicker)
            if (spacePicker?.hasFilter != true) {
                viewModel.loadSpaces()
            }
        }

        // Sets the shown space number before handing the space to the view model, then mirrors it
        // into the search query with the cursor at the end.
        override fun onItemSelected(selectedSpace: Space) {
            spaceNumberView?.text = selectedSpace.number

            // The analytics event is sent only when the state already holds a zone with a number.
            viewModel.state.value?.zone?.number?.let { zoneNumber ->
                analytics.logEvent("create_session_space_pill", bundleOf("zone_number" to zoneNumber, "space_number" to selectedSpace.number))
            }

            viewModel.setSpace(selectedSpace)
            setSearchText(selectedSpace.number, setCursorAtEnd = true)
        }
    }

    val vehiclePickerListener: VehiclePicker.Listener = object : VehiclePicker.Listener {
        override fun onItemSelected(selectedVehicle: VehiclePicker.Item) {
            analytics.logEvent("create_session_select_vehicle_pill")
            this@CreateSessionController.selectVehicle(selectedVehicle.vehicle)
        }

        override fun onLoadMore() {
        }

        // Asserts the state is non-null. A zone without settings counts as non-commercial.
        override fun onAddClicked() {
            analytics.logEvent("create_session_add_vehicle")
            val selectedZone = viewModel.state.value!!.zone
            val commercial =
                selectedZone?.settings?.isCommercial ?: false

            // When the zone has a location, the add-vehicle screen receives it with the commercial
            // flag, and the early return skips the plain call below.
            selectedZone?.location?.let { location ->
                mainNavigationEventHandler.showAddVehicle(parentController = router, location = location, isCommercial = commercial)
                return
            }
            mainNavigationEventHandler.showAddVehicle(parentController = router)
        }
    }


    /**
     * Created on first use; any edit to a field it is attached to clears the error display.
     */
    val textWatcher: TextWatcher by lazy {
        object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearErrorState()
            }
        }
    }

    // Helpers
    fun setSearchText(text: String, setCursorAtEnd: Boolean = false) {
        zoneSearchField?.setQuery(text, setCursorAtEnd)
    }

    /**
     * Does nothing for NONE. Otherwise it shows the error and then calls clearError, so a
     * redelivered state does not show the same error twice.
     */
    private fun handleErrorState(state: CreateSessionViewModel.State) {
        if (state.errorType != CreateSessionViewModel.State.ErrorType.NONE) {
            when (state.errorType) {
                CreateSessionViewModel.State.ErrorType.ZONE_IS_CLOSED -> {
                    // The dialog lists only notifications marked required. The zone is asserted
                    // non-null for this error type.
                    state.zone!!.notifications?.let { notifications ->
                        showNotificationDialog(notifications.filter { it.required }, MessageLevel.ERROR)
                    }
                    showFieldError(R.string.error_zone_closed_friendly_message)
                }
                CreateSessionViewModel.State.ErrorType.ZONE_NOT_FOUND -> showFieldError(R.string.error_zone_does_not_exist)
                CreateSessionViewModel.State.ErrorType.SPACE_CLOSED -> showError(R.string.error_space_closed)
                CreateSessionViewModel.State.ErrorType.FREE_PARKING_COMMUNICATION -> showSpaceNotification(state.space)
                CreateSessionViewModel.State.ErrorType.SPACE_NOT_FOUND -> showFieldError(R.string.error_space_does_not_exist)
                // After the error is shown, the hosting activity is finished.
                CreateSessionViewModel.State.ErrorType.SINGLE_ZONE_NOT_FOUND -> {
                    showError(R.string.error_zone_not_found)
                    activity?.finish()
                }
                CreateSessionViewModel.State.ErrorType.FETCH_RATES_FAILED -> {
                    setRateVisibility(View.INVISIBLE, View.VISIBLE, View.GONE)
                    showRateErrorMessage(state.errorMessage)

                    // Unless retainSpaceNumber is set, a rate failure also empties both the shown
                    // space number and the search query, so the user enters the space again.
                    if (!state.retainSpaceNumber) {
                        spaceNumberView?.text = ""; setSearchText("")
                    }
                }
                CreateSessionViewModel.State.ErrorType.FETCH_QUOTE_FAILED -> {
                    hideQuoteProgress()
                    // A quote failure with no error message only hides the progress indicator.
                    state.errorMessage?.run { showQuoteErrorMessage(this) }
                }
                CreateSessionViewModel.State.ErrorType.RETRY_FIRST, CreateSessionViewModel.State.ErrorType.RETRY_SECOND, CreateSessionViewModel.State.ErrorType.RETURN_HOME -> showRetry(state)
                else -> { /* Empty Block */
                }
            }

            viewModel.clearError()
        }
    }

    // Concrete Methods
    fun startPaymentFlow(
        paymentType: String,
        isUnlimited: Boolean
    ) {
        when {
            // Replaces the selection in both payment view models before opening the payment screen
            // with isFortePay set.
            paymentType == getString(R.string.google_pay) -> {
                paymentSharedViewModel.setSelection(PaymentSelection(""))
                purchaseWalletViewModel.setSelection(PaymentSelection(""))
                mainNavigationEventHandler.showPayment(parentController = router, quoteId = viewModel.state.value?.quote?.id, targetController = this, isFortePay = true)
            }
            paymentType == getString(R.string.credit_card) -> {
                // The credit card path uses the same payment screen only when fortePayEnabled is
                // true; false or a missing state opens the add-card screen, with isUnlimited also
                // passed as allowUnlimited.
                if (viewModel.state.value?.fortePayEnabled == true) {
                    mainNavigationEventHandler.showPayment(parentController = router, quoteId = viewModel.state.value?.quote?.id, targetController = this, isFortePay = true)
                } else {
                    mainNavigationEventHandler.showAddCard(parentController = router, quoteId = viewModel.state.value?.quote?.id, isUnlimited = isUnlimited, allowUnlimited = isUnlimited)
                }
            }
            paymentType == getString(R.string.paypal) -> {
                mainNavigationEventHandler.showPayPal(parentController = router, quoteId = viewModel.state.value?.quote?.id, isUnlimited = isUnlimited, allowUnlimited = isUnlimited)
            }
        }
    }

    /**
     * Shows the space policy, if any, and then a WARNING dialog for the selected space's
     * notifications when that list is non-empty.
     */
    private fun onNotificationClicked(
        state: CreateSessionViewModel.State,
        space: Space,
        view: View
    ) {
        startPaymentFlowForSpace(space)

        // CHECK FOR SPECIAL SPACE NOTIFICATIONS
        state.space?.notifications?.takeIf { it.isNotEmpty() }?.apply {
            showNotificationDialog(this, MessageLevel.WARNING)
        }
    }

    /**
     * Only a space with a policy does anything here. The callback given to the policy helper
     * resets the error styling.
     */
    private fun startPaymentFlowForSpace(space: Space) {
        space.spacePolicy?.run {
            analytics.logEvent("create_session_space_policy", bundleOf("zone_number" to space.number))
            this@CreateSessionController.showSpacePolicy(this) {
                clearErrorState()
            }
        }
    }

    /**
     * A commercial zone takes priority over its own name, and a zone with neither the commercial
     * flag nor a name gets the entered-zone label built from the view model's zone label.
     */
    fun buildZoneTitle(state: CreateSessionViewModel.State): String? {
        val showCommercialBadge = state.zone?.settings?.isCommercial ?: false
        return when {
            showCommercialBadge -> {
                activity?.getString(R.string.commercialZone)
            }
            state.zone?.name != null -> state.zone?.name
            else -> {
                activity?.getString(R.string.entered_zone_label, viewModel.zoneLabel(activity as Context))
            }
        }
    }

    fun bindSpaceView(state: CreateSessionViewModel.State) {
        // Rebuilds the layout params on each state so the space number stays centered and below
        // the space title.
        view?.findViewById<RelativeLayout>(R.id.spaceTextLayout)?.let { spaceTextLayout ->
            spaceTextLayout.findViewById<TextView>(R.id.spaceTextView)?.let { spaceNumberView ->
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                layoutParams.addRule(RelativeLayout.BELOW, R.id.spaceTitleTextView)
                spaceNumberView.layoutParams = layoutParams
            }
        }

        val notificationButton = view?.findViewById<ImageView>(R.id.spaceNotificationButton)
        val space = state.space
        // The notification button gets a listener only while a space is selected, and that
        // listener captures the state from this emission.
        space?.run {
            notificationButton?.let { button ->
                button.setOnClickListener { view ->
                    onNotificationClicked(state, space, view)
                }
            }
        }
    }

    /**
     * Only the first notification is examined, and nothing is shown unless it is required. A
     * required notice that forbids free parking is shown in the error colour; any other required
     * notice, with freeParkingAllowed true or null, uses the success colour.
     */
    private fun showSpaceNotification(space: Space?) {
        val selectedSpaceRequiresFeeNotification = space?.notifications?.firstOrNull()?.required == true
        val nonNullSpace: Space = space ?: return
        when {
            selectedSpaceRequiresFeeNotification && nonNullSpace.notifications?.firstOrNull()?.freeParkingAllowed == false -> showMessage(
                nonNullSpace.notifications?.firstOrNull()?.message,
                ContextCompat.getColor(activity as Context, R.color.error)
            )
            selectedSpaceRequiresFeeNotification -> {
                showMessage(
                    nonNullSpace.notifications?.firstOrNull()?.message,
                    ContextCompat.getColor(activity as Context, R.color.success)
                )
            }
        }
    }

    /**
     * Reverses showMessage and showFieldError: hides the error line, restores the helper message
     * to half opacity, and returns the space number to the normal text colour.
     */
    private fun clearErrorState() {
        errorView?.visibility = View.GONE
        messageView?.alpha = 0.5f
        val navTintColor = ContextCompat.getColor(activity as Context, R.color.textColor)
        spaceNumberView?.setTextColor(navTintColor)
    }

    /**
     * Fades the helper message out completely so the error line takes its place, and colours both
     * the space number and the error text with the given colour.
     */
    private fun showMessage(
        message: String?,
        color: Int
    ) {
        errorView?.visibility = View.VISIBLE
        messageView?.alpha = 0f
        spaceNumberView?.setTextColor(color)
        errorView?.setTextColor(color)
        errorView?.text = message
    }

    /**
     * Same layout change as showMessage, but always uses the error colour and a string resource.
     */
    fun showFieldError(messageRes: Int) {
        errorView?.visibility = View.VISIBLE
        messageView?.alpha = 0f
        val errorColor = ContextCompat.getColor(activity as Context, R.color.error)
        spaceNumberView?.setTextColor(errorColor)
        errorView?.text = resources?.getString(messageRes)
    }

    /**
     * Maps a server rate error code to its matching message. A null or unknown code shows nothing.
     */
    private fun showRateErrorMessage(errorType: String?) {
        when (errorType) {
            Rate.RateErrorType.VEHICLE_ALLOW_LIST_CONDITION_NOT_MET.errorType -> showError(Rate.RateErrorType.VEHICLE_ALLOW_LIST_CONDITION_NOT_MET.errorString)
            Rate.RateErrorType.BILLING_TYPE_CONDITION_NOT_MET.errorType -> showError(Rate.RateErrorType.BILLING_TYPE_CONDITION_NOT_MET.errorString)
            Rate.RateErrorType.LPN_ENTRY_MAX_CONDITION_NOT_MET.errorType -> showError(Rate.RateErrorType.LPN_ENTRY_MAX_CONDITION_NOT_MET.errorString)
            Rate.RateErrorType.LPN_ENTRY_MIN_CONDITION_NOT_MET.errorType -> showError(Rate.RateErrorType.LPN_ENTRY_MIN_CONDITION_NOT_MET.errorString)
            Rate.RateErrorType.VEHICLE_FUEL_TYPE_CONDITION_NOT_MET.errorType -> showError(Rate.RateErrorType.VEHICLE_FUEL_TYPE_CONDITION_NOT_MET.errorString)
            Rate.RateErrorType.VEHICLE_YEAR_CONDITION_NOT_MET.errorType -> showError(Rate.RateErrorType.VEHICLE_YEAR_CONDITION_NOT_MET.errorString)
            Rate.RateErrorType.RATE_CONDITION_NOT_MET.errorType -> showError(Rate.RateErrorType.RATE_CONDITION_NOT_MET.errorString)
            Rate.RateErrorType.NO_ACTIVE_RATE_FOUND.errorType -> showError(Rate.RateErrorType.NO_ACTIVE_RATE_FOUND.errorString)
        }
    }

    /**
     * Maps a server quote error code to its matching message. An unknown code shows nothing.
     */
    private fun showQuoteErrorMessage(errorType: String) {
        when (errorType) {
            QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> showError(QuoteService.QuoteErrorType.INVALID_SESSION.errorString)
            QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> showError(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString)
            QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> showError(QuoteService.QuoteErrorType.BAD_REQUEST.errorString)
            QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> showError(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString)
            QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> showError(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> showError(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString)
            QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> showError(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.NOT_FOUND.errorType -> showError(QuoteService.QuoteErrorType.NOT_FOUND.errorString)
            QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> showError(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString)
            QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> showError(QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString)
            QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> showError(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString)
            QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> showError(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString)
        }
    }

    /**
     * Skips silently when there is no view, no toolbar or no navigation icon.
     */
    private fun tintNavigationIcon(view: View?) {
        if (view != null) {
            val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
            if (toolbar != null) {
                val icon = toolbar.navigationIcon
                icon?.setTint(getNavigationTint())
            }
        }
    }

    // Overrides
    override fun onAttach(view: View) {
        // The toolbar is set up on every attach, since a retained view can be attached again.
        super.onAttach(view)

        val toolbar = view.findViewById<MaterialToolbar>(ViewIds.toolbar)
        setupToolbar(toolbar, true)
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {
        // attachToRoot is false because Conductor adds the returned view to the container itself.
        return inflater.inflate(R.layout.view_create_session, container, false)
    }

    override fun onInitialize() {
        super.onInitialize()
        // Injection must come first: the payment shared model below needs the injected factory,
        // and the observers use the injected view models.
        Injector.inject(this)

        // Scoped to the host FragmentActivity, so other controllers in the same activity get the
        // same instances. A missing activity throws. The two models without a factory are created
        // by the default factory.
        vehicleSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(VehicleSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        purchaseWalletSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity).get(PurchaseWalletSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        paymentSharedViewModel = activity?.let {
            ViewModelProvider(it as FragmentActivity, viewModelFactory).get(PaymentSharedViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // All three observers use this controller as lifecycle owner, so LiveData delivers values
        // only while the controller's lifecycle is active.
        viewModel.state.observe(this, stateObserver)
        confirmPaymentSharedViewModel.state.observe(this, confirmPaymentObserver)
        purchaseWalletSharedViewModel.fundWalletFailed.observe(this, fundWalletFailedObserver)
    }

    // Getters and Setters
    fun getNavigationTint(): Int {
        // Get the value of isCommercial to check the zone's type
        val isCommercial =
            viewModel.state.value!!.zone?.settings?.isCommercial ?: false

        // Use the AppTheme class to get the color based on the isCommercial boolean and context
        return AppTheme.navigationTintColor(activity as Context, isCommercial)
    }
}
