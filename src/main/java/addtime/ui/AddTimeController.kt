/*
 * Lets the user extend a running parking session and pay for the extra time. The
 * IS_APP_USING_V3_RATEPICKER argument chooses the layout and one of two pickers: an embedded
 * RatePickerView with a shortcut picker, or a DurationPickerFragment. Data arrives in stages from
 * ExtendSessionViewModel: the session first, then the rate, then duration and fees, and each stage
 * binds its part of the screen. Picker choices go back into the view model through setAngle,
 * setFees and setShortcut. Confirming requests a quote and opens the confirm-payment screen; its
 * result returns through ConfirmPaymentSharedViewModel's state and either closes this controller
 * or triggers a rate refetch.
 */
package addtime.ui

import account.Account
import activesessions.ActiveSessionViewModel
import alerts.Message
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Observer
import base.BaseController
import com.bluelinelabs.conductor.Controller
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import durationpicker.DurationPickerFragment
import durationpicker.toPickerRates
import durationpicker.toPickerShortcut
import extensions.addDisposable
import extensions.throttledClicks
import formatting.clockHumanReadable
import formatting.toDollarString
import formatting.undecoratedDateTime
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.ui.widgets.AlphaButton
import io.parking.core.ui.widgets.LoadingButton
import io.parking.core.ui.widgets.picker.shortcut.ShortcutPicker
import javax.inject.Inject
import navigation.MainNavigationEventHandler
import org.threeten.bp.Duration
import picker.ShortcutPickerView
import ratepicker.Increment
import ratepicker.LogLevel
import ratepicker.RatePickerItem
import ratepicker.RatePickerView
import ratepicker.RateState
import shared.ConfirmPaymentSharedViewModel

/**
 * Everything it needs comes from args: "sessionId" and the IS_APP_USING_V3_RATEPICKER flag. The
 * flag is read again in each method that branches on it, so one instance always stays on a single
 * picker path.
 */
class AddTimeController(args: Bundle) : BaseController(args) {

     /**
      * Callback for the target controller. It runs just before close() whenever extending is
      * impossible: extensions are disabled for the zone, the rate is closed, or the rate request
      * fails with a 4xx code.
      */
     interface Dismissable {

        fun dismiss()
    }
    companion object {
        /**
         * The bundle keys written here must match those read through args later, or getLong and
         * getBoolean fall back to 0 and false. The target becomes targetController, which is later
         * cast to Dismissable; a target that does not implement it is simply not notified.
         */
        fun <T> newInstance(
            sessionId: Long,
            target: T,
            isAppUsingV3RatePicker: Boolean
        ): AddTimeController where T : Controller {
            return AddTimeController(Bundle().apply {
                putLong("sessionId", sessionId)
                putBoolean("IS_APP_USING_V3_RATEPICKER", isAppUsingV3RatePicker)
            }).apply {
                targetController = target
            }
        }
    }

    override var screenName = "add_time"

    @Inject
    lateinit var mainNavigationEventHandler: MainNavigationEventHandler

    @Inject
    lateinit var viewModel: ExtendSessionViewModel

    @Inject
    lateinit var rateStore: ActiveSessionViewModel

    @Inject
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

    @Inject
    lateinit var preferences: SharedPreferences

    /**
     * Any pause of the host activity calls close(), so the add-time screen does not remain open
     * after the activity resumes.
     */
    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        close()
    }

    override fun inflateView(inflater: LayoutInflater, container: ViewGroup): View {

        // Both layouts must provide rootAddTime, buttonCancel, buttonConfirm and progressBar,
        // because those lookups are used without null checks. The other views are looked up with
        // safe calls.
        val layoutId = if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            R.layout.view_add_time_v3
        } else {
            R.layout.view_add_time
        }

        return inflater.inflate(
            layoutId,
            container,
            false
        )
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        // Removes any click listener on the root frame before the rest of the screen is bound.
        clearRootClick(view)

        val feesTextView = view.findViewById<TextView>(R.id.durationFeesText)
        // Safe calls let a layout omit the fee text or the park button. When present, both stay
        // hidden on this screen.
        feesTextView?.visibility = View.GONE
        val parkButton = view.findViewById<LoadingButton>(R.id.parkButton)
        parkButton?.visibility = View.GONE


        // Only the non-v3 path builds the RatePickerView in code. It becomes the first child of
        // ratePickerContainer, and setupRatePicker and bindRate find it again through
        // children.firstOrNull(), so no other view may be added ahead of it.
        if (!args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            val ratePickerView = RatePickerView(view.context)
            ratePickerView.setLogLevel(LogLevel.VERBOSE)
            view.findViewById<FrameLayout>(R.id.ratePickerContainer)
                .addView(ratePickerView)
        }

        // The account only feeds account details into the view model. The session observer on the
        // next line starts the rest of the binding chain.
        viewModel.getAccount().reObserve(this, accountObserver)
        viewModel.getSession().observe(this, onSessionChanged(view))
    }




    /**
     * Injection has to happen here, because onAttach and every observer use lateinit fields that
     * would throw if still unset.
     */
    override fun onInitialize() {
        super.onInitialize()

        Injector.inject(this)

        // The view model needs the session id before getSession(), fetchRate and getQuote are
        // observed in onAttach and later.
        viewModel.setSessionId(args.getLong("sessionId"))
    }

    /**
     * Receives a duration in minutes. At 1440 minutes (Duration.ofDays(1)) or more, the "for" text
     * becomes park_until formatted with an empty argument and then trimmed. For example, 90
     * minutes goes through clockHumanReadable instead. The "until" text needs the current rate's
     * createdAt and timezone, and is set to null while no rate has loaded.
     */
    private val durationObserver =
        Observer<Long> { duration ->
            duration?.let {
                view?.findViewById<TextView>(R.id.durationTextFor)?.text =
                    if (it >= Duration.ofDays(1).toMinutes()) {
                        activity?.getString(R.string.park_until, "")?.trim()
                    } else {
                        clockHumanReadable(it, activity as Context, hoursOnly = false)
                    }
                view?.findViewById<TextView>(R.id.durationTextUntil)?.text =
                    viewModel.getRate().value?.data?.let { rate ->
                        undecoratedDateTime(
                            activity as Context,
                            duration,
                            rate.createdAt,
                            rate.timezone
                        )
                    }
                // On the non-v3 path, keeps the shortcut picker in step with durations that come
                // from the rate picker or the view model.
                if (!args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
                    view?.findViewById<ShortcutPicker>(R.id.shortcutPicker)?.let { picker ->
                        picker.setDuration(it)
                    }
                }
            }
        }

    /**
     * The confirm button text becomes extend_for with the fee formatted in the rate's currency. If
     * the fee, the rate or the currency is null, the text is set to null.
     */
    private val feesObserver =
        Observer<Float> { fees ->
            view?.findViewById<Button>(R.id.buttonConfirm)?.text =
                fees?.let {
                    viewModel.getRate().value?.data?.let { rate ->
                        rate.currency?.let { currency ->
                            resources?.getString(
                                R.string.extend_for,
                                it.toDollarString(currency, activity as Context)
                            )
                        }
                    }
                }
        }

    /**
     * Only SUCCESS is acted on; loading and error emissions leave the account details unchanged.
     * The details passed on may still be null.
     */
    private val accountObserver = Observer<Resource<Account>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                viewModel.setAccountDetails(resource.data?.details)
            }
            else -> {
            }
        }
    }

    /**
     * Wires the rate picker listener and both buttons. It is called from the session observer set
     * up in onSessionChanged, so it runs again on each later session emission.
     */
    private fun setupRatePicker(view: View) {

        if (!args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            (view
                .findViewById<FrameLayout>(R.id.ratePickerContainer)
                ?.children
                ?.firstOrNull() as? RatePickerView)?.setListener(object :
                    RatePickerView.RatePickerListener {
                    override fun onDragStarted() {
                        super.onDragStarted()
                    }

                    // Reaching the minimum only prints to standard output; no message is shown.
                    override fun onMinimumReached(minimumIncrement: Increment) {
                        println("We hit our min: $minimumIncrement")
                    }

                    // The warning falls back to an empty string when resources are unavailable,
                    // for example after the controller is detached.
                    override fun onMaximumReached(maximumIncrement: Increment) {
                        showMessages(
                            Message.warning(
                                resources?.getString(R.string.max_duration_reached) ?: ""
                            )
                        )
                    }

                    override fun onShortcutReached(shortcut: RatePickerItem.Shortcut) {
                        println("We hit a shortcut: $shortcut")
                    }

                    override fun onDragEnded() {}

                    // Each drag step pushes the increment's minutes and fee into the view model.
                    // Those values come back through durationObserver and feesObserver to update
                    // the texts and the button label, and every change is logged to analytics.
                    override fun onIncrementChanged(increment: Increment) {
                        viewModel.setAngle(increment.minutes)
                        viewModel.setFees(increment.fee)
                        analytics.logEvent("extend_session_picker_change")
                    }
                })
        }

        disposables.addDisposable(
            view
                .findViewById<Button>(R.id.buttonCancel)
                .throttledClicks()
                .subscribe {
                    // The cancel button closes without touching the view model or the quote.
                    close()
                }
        )

        disposables.addDisposable(
            view
                .findViewById<Button>(R.id.buttonConfirm)
                .throttledClicks()
                .subscribe {
                    // Each confirm tap calls getQuote() and observes the LiveData it returns. That
                    // status swaps the confirm button and the progress bar, so only one of the two
                    // is visible at a time.
                    analytics.logEvent("extend_session_pay")

                    viewModel
                        .getQuote()
                        .observe(
                            this,
                            Observer { resource ->
                                when (resource?.status) {
                                    Status.SUCCESS -> {
                                        resource.data?.let { quote ->

                                            analytics.logEvent("extend_session_confirm")

                                            // The screen must be set before the state is observed.
                                            // confirmStateObserver ignores any state while the
                                            // shared view model is marked for a different screen.
                                            confirmPaymentSharedViewModel.screen =
                                                ConfirmPaymentSharedViewModel.ConfirmPaymentScreen.ADD_TIME_SCREEN

                                            confirmPaymentSharedViewModel.state
                                                .reObserve(
                                                    this,
                                                    confirmStateObserver
                                                )

                                            // For spaceNumber, the session's space number is used
                                            // first, then the vehicle's plate, then "". For
                                            // example, a vehicle-based session with no space sends
                                            // its licence plate. Zone name and station number fall
                                            // back to "" in the same way.
                                            mainNavigationEventHandler.showConfirmPayment(
                                                router =
                                                    router,
                                                routeId =
                                                    quote.id,
                                                duration =
                                                    viewModel.getSelectedDuration()
                                                        .value,
                                                zoneName =
                                                    viewModel.getSession().value?.zone?.name
                                                        ?: "",
                                                spaceNumber =
                                                    viewModel.getSession().value?.space?.number
                                                        ?: viewModel.getSession().value?.vehicle?.licensePlateNumber
                                                        ?: "",
                                                stationNumber =
                                                    viewModel.getSession().value?.zone?.number
                                                        ?: "",
                                                paymentMethod =
                                                    viewModel.getPaymentMethod(
                                                        activity as Context
                                                    ),
                                                walletOnly =
                                                    quote.isWalletOnly()
                                            )
                                        }

                                        // The button is restored even when the quote data is null,
                                        // in which case no navigation happens.
                                        view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                            View.INVISIBLE
                                        view.findViewById<Button>(R.id.buttonConfirm).visibility =
                                            View.VISIBLE
                                    }

                                    Status.ERROR -> {
                                        view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                            View.INVISIBLE
                                        view.findViewById<Button>(R.id.buttonConfirm).visibility =
                                            View.VISIBLE

                                        analytics.logEvent("extend_session_pay_error")
                                        // The error is shown only when the message is non-null and
                                        // matches a known quote error type.
                                        resource.message?.let(::showQuoteError)
                                    }

                                    Status.LOADING -> {
                                        view.findViewById<Button>(R.id.buttonConfirm).visibility =
                                            View.INVISIBLE
                                        view.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                            View.VISIBLE
                                    }

                                    else -> {
                                    }
                                }
                            }
                        )
                }
        )
    }

    /**
     * Compares errorMessage with each QuoteErrorType's errorType, in the order written. A match
     * passes that type's errorString to showMessage, and an unmatched or null message shows
     * nothing.
     */
    private fun showQuoteError(errorMessage: String?) {
        QuoteService.QuoteErrorType.INVALID_SESSION.errorType
            .takeIf { it == errorMessage }
            ?.let { showMessage(QuoteService.QuoteErrorType.INVALID_SESSION.errorString) }
            ?: QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType.takeIf { it == errorMessage }
                ?.let { showMessage(QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString) }
            ?: QuoteService.QuoteErrorType.BAD_REQUEST.errorType.takeIf { it == errorMessage }
                ?.let { showMessage(QuoteService.QuoteErrorType.BAD_REQUEST.errorString) }
            ?: QuoteService.QuoteErrorType.ZONE_CLOSED.errorType.takeIf { it == errorMessage }
                ?.let { showMessage(QuoteService.QuoteErrorType.ZONE_CLOSED.errorString) }
            ?: QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType.takeIf { it == errorMessage }
                ?.let { showMessage(QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString) }
                    ?: QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType.takeIf { it == errorMessage }
                            ?.let { showMessage(QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString) }
                    ?: QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType.takeIf { it == errorMessage }
                            ?.let { showMessage(QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString) }
                    ?: QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType.takeIf { it == errorMessage }
                            ?.let { showMessage(QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString) }
                    ?: QuoteService.QuoteErrorType.NOT_FOUND.errorType.takeIf { it == errorMessage }
                            ?.let { showMessage(QuoteService.QuoteErrorType.NOT_FOUND.errorString) }
                    ?: QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType.takeIf { it == errorMessage }
                            ?.let { showMessage(QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString) }
                    ?: QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType.takeIf { it == errorMessage }
                            ?.let {
                                showMessage(
                                    QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString
                                )
                            }
                    ?: QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType.takeIf { it == errorMessage }
                            ?.let { showMessage(QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString) }
                    ?: QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType.takeIf { it == errorMessage }
                            ?.let { showMessage(QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString) }
    }

    /**
     * Reacts to the result of the confirm-payment screen, but only while the shared view model is
     * marked ADD_TIME_SCREEN. States meant for other screens return before reset(), so they are
     * left for those screens. SUCCESS closes this controller.
     */
    private val confirmStateObserver =
        Observer<ConfirmPaymentSharedViewModel.ConfirmPaymentState> { state ->
            state?.let {
                if (confirmPaymentSharedViewModel.screen !=
                    ConfirmPaymentSharedViewModel.ConfirmPaymentScreen.ADD_TIME_SCREEN
                ) return@Observer

                when (it) {
                    ConfirmPaymentSharedViewModel.ConfirmPaymentState.SUCCESS -> {
                        close()
                    }
                    // An expired quote restores the previous selection into the view model. It
                    // then shows the loading overlay, hides the picker and refetches the rate,
                    // which rateObserver binds again.
                    ConfirmPaymentSharedViewModel.ConfirmPaymentState.QUOTE_EXPIRED -> {
                        viewModel.setRates(confirmPaymentSharedViewModel.previousSelection)
                        setPickerVisibility(
                            bindingInProgress = true,
                            pickerVisibility = View.INVISIBLE,
                            refreshVisibility = View.GONE
                        )

                        viewModel.fetchRate(args.getLong("sessionId")).reObserve(
                            this,
                            rateObserver
                        )
                    }
                    else -> {
                    }
                }
                // Resetting after each handled state stops a later reObserve from acting on the
                // same result twice.
                confirmPaymentSharedViewModel.reset()
            }
        }

    /**
     * If the first non-null session's zone has extensions disabled, the target is dismissed and
     * this controller closes. Otherwise the session observers are dropped, so this setup runs only
     * once. The v3 path fetches the rate from the network, while the other path reads it from
     * getRateStore. Duration and fees are then observed, and the session is re-observed only to
     * run setupRatePicker.
     */
    private fun onSessionChanged(view: View) = Observer<Session> {
        it?.let { session ->
            if (!session.zone.settings.extensionsEnabled) {
                (targetController as? Dismissable)?.dismiss()
                close()
                return@Observer
            }

            viewModel.getSession().removeObservers(this)
            if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
                viewModel.fetchRate(args.getLong("sessionId"))
                    .reObserve(this, rateObserver)
            } else {
                viewModel.getRateStore(args.getLong("sessionId"))
                    .reObserve(this, rateObserver)
            }
            viewModel.getDuration().reObserve(this, durationObserver)
            viewModel.getFees().reObserve(this, feesObserver)
            // Because removeObservers cleared this owner's session observers just above, this
            // lambda becomes the only one left. It runs as soon as the session value is delivered.
            viewModel.getSession()
                .reObserve(this) {
                    setupRatePicker(view)
                }
        }
    }

    private fun clearRootClick(view: View) {
        view.findViewById<FrameLayout>(R.id.rootAddTime).setOnClickListener(null)
    }

    /**
     * A SUCCESS with data stores the rate in the view model before binding, so durationObserver
     * and feesObserver can read it. A 4xx error such as 404 dismisses and closes. Any other error,
     * for example 500 or a null code, hides the picker and shows the refresh button.
     */
    private val rateObserver = Observer<Resource<Rate>> { resource ->
        when (resource.status) {
            Status.SUCCESS -> {
                resource.data?.let { rate ->
                    viewModel.setRate(resource)
                    bindRate(rate)
                }
            }
            Status.ERROR -> {
                if (resource.error?.code in 400..499) {
                    (targetController as? Dismissable)?.dismiss()
                    close()
                } else {
                    setPickerVisibility(
                        pickerVisibility = View.INVISIBLE,
                        refreshVisibility = View.VISIBLE
                    )
                    bindRefreshButton()
                }
            }
            else -> {
            }
        }
    }


    /**
     * A closed rate ends the flow the same way a disabled extension does. A v3 rate is handed to
     * the duration fragment; otherwise the shortcut picker and the RatePickerView are bound.
     */
    private fun bindRate(rate: Rate) {

        if (!rate.isOpen) {
            (targetController as? Dismissable)?.dismiss()
            close()
            return
        }
        if (args.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
            showDurationPickerV3(rate)
            return
        }
        val shortcutsPicker =
            view?.findViewById<ShortcutPicker>(
                R.id.shortcutPicker
            )
        // The commercial flag comes from the zone settings and defaults to false while no session
        // is loaded.
        shortcutsPicker?.setShortcuts(
            rate.shortcuts,
            commercial = viewModel.getSession().value?.zone?.settings?.isCommercial ?: false
        )
        shortcutsPicker?.setListener(object : ShortcutPickerView.ShortcutPickerListener<Rate.Shortcut> {
            override fun onCustomDurationSelected() {}

            override fun onPickerOpened() {
                super.onPickerOpened()
            }

            override fun onPickerClosed() {
                super.onPickerClosed()
            }

            override fun onShortcutDeselected(shortcut: Rate.Shortcut) {
                super.onShortcutDeselected(shortcut)
            }

            // Selecting a pill logs its fields and stores the shortcut in the view model. Unless
            // the rate is shortcuts-only, it also moves the rate picker to the matching position,
            // which in turn reports an increment change.
            override fun onShortcutSelected(item: Rate.Shortcut) {
                analytics.logEvent(
                    "extend_session_shortcut_pill",
                    bundleOf(
                        "shortcut_description" to item.description,
                        "shortcut_label" to item.label,
                        "shortcut_name" to item.name,
                        "shortcut_duration" to item.duration
                    )
                )
                viewModel.setShortcut(item)
                if (!rate.isShortcutsOnly) {
                    val ratePicker = (view
                        ?.findViewById<FrameLayout>(R.id.ratePickerContainer)
                        ?.children
                        ?.firstOrNull() as? RatePickerView)

                    ratePicker?.selectShortcut(item.toPickerShortcut())
                }
            }


        })

        // A shortcuts-only rate hides the rate picker and preselects the first pill in both the
        // picker and the view model. This requires a non-null, non-empty shortcuts list.
        if (rate.isShortcutsOnly) {
            view?.findViewById<FrameLayout>(R.id.ratePickerContainer)
                ?.visibility = View.GONE

            shortcutsPicker?.setSelectedPosition(
                0
            )

            viewModel.setShortcut(rate.shortcuts!![0])

            setPickerVisibility(
                pickerVisibility = View.VISIBLE,
                refreshVisibility = View.GONE
            )
        } else {
            // If building or applying the picker rates throws, error_rates is shown and the
            // controller closes, rather than showing an empty picker.
            try {
                (view?.findViewById<FrameLayout>(R.id.ratePickerContainer)
                    ?.children?.firstOrNull() as? RatePickerView)
                    ?.setRateState(RateState(rate.toPickerRates(), null))

                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)
                    ?.visibility = View.VISIBLE

                view?.findViewById<FrameLayout>(R.id.ratePickerContainer)
                    ?.alpha = 1f
                setPickerVisibility(
                    pickerVisibility = View.VISIBLE,
                    refreshVisibility = View.GONE
                )

                // Clears any shortcut kept from an earlier bind, so duration and fees come from
                // the rate picker.
                viewModel.resetShortcut()
            } catch (ex: Exception) {
                showMessage(R.string.error_rates)
                close()
            }


        }


    }

    /**
     * Passes the rate's increment minutes to the fragment as a long array. The shortcuts are
     * passed only when the list is an ArrayList, and null otherwise. The fragment replaces
     * whatever sits in durationSelectionContainer under a fixed tag. Without an AppCompatActivity
     * or that container it is never attached, but its selection is still observed.
     */
    private fun showDurationPickerV3(rate: Rate) {
        val ratesList = rate.increments!!.rates
            .map { it.increment }
            .toLongArray()
        val shortcutsList = rate.shortcuts as? ArrayList<Rate.Shortcut>
        val fragment = DurationPickerFragment.newInstance(
            data = ratesList,
            shortcutList = shortcutsList,
            commercial = viewModel.getSession().value?.zone?.settings?.isCommercial ?: false
        )
        (activity as? AppCompatActivity)?.supportFragmentManager?.let { fragmentManager ->
            val container = view?.findViewById<ViewGroup>(R.id.durationSelectionContainer)
                ?: return@let
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(container.id, fragment, "RATE_PICKER_V3_FRAGMENT")
            transaction.commit()
        }


        setPickerVisibility(
            pickerVisibility = View.VISIBLE,
            refreshVisibility = View.GONE
        )

        // A selected duration is matched back to a rate increment by exact minutes. With
        // increments 15, 30 and 60, choosing 30 sets angle 30 and that increment's parking fee; a
        // value with no match changes nothing.
        fragment.getSelectedDuration()
            .observe(this, Observer { durationMinutes ->
                if (durationMinutes == null) return@Observer

                val selectedRate =
                    rate.increments!!.rates.firstOrNull { it.increment == durationMinutes }
                if (selectedRate != null) {
                    viewModel.setAngle(selectedRate.increment)
                    viewModel.setFees(selectedRate.fees.parkingFee)
                }
            })
    }

    /**
     * Only bound after a non-4xx rate error, when the refresh container becomes visible.
     */
    private fun bindRefreshButton() {
        view?.findViewById<AlphaButton>(R.id.durationEntryRefreshButton)
            ?.setOnClickListener { onRefreshClicked() }
    }

    /**
     * Shows the overlay and hides the picker and the refresh control until the refetched rate
     * reaches rateObserver.
     */
    private fun onRefreshClicked() {
        setPickerVisibility(
            bindingInProgress = true,
            pickerVisibility = View.INVISIBLE,
            refreshVisibility = View.GONE
        )
        viewModel.fetchRate(args.getLong("sessionId")).reObserve(
            this,
            rateObserver
        )
    }

    /**
     * Fades the loading overlay in or out with bindingInProgress. One visibility is applied to the
     * three picker containers and another to the refresh container, so callers decide which of the
     * two areas is shown.
     */
    private fun setPickerVisibility(
        bindingInProgress: Boolean = false,
        pickerVisibility: Int,
        refreshVisibility: Int
    ) {
        if (bindingInProgress) {
            setLoadingOverlayAlpha(100f)
        } else {
            setLoadingOverlayAlpha(0f)
        }

        view?.findViewById<LinearLayout>(R.id.ratePickerProgressContainer)
            ?.visibility = pickerVisibility
        view?.findViewById<LinearLayout>(R.id.durationSelectionContainer)
            ?.visibility = pickerVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryDetailContainer)
            ?.visibility = pickerVisibility
        view?.findViewById<ConstraintLayout>(R.id.durationEntryRefreshContainer)
            ?.visibility = refreshVisibility
    }

    /**
     * The overlay is animated over 250 ms, so repeated calls such as a refresh right after an
     * error each start a new fade.
     */
    private fun setLoadingOverlayAlpha(alphaValue: Float) {
        view?.findViewById<View>(R.id.loadingOverlay)
            ?.animate()
            ?.alpha(alphaValue)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setDuration(250)
            ?.start()
    }
}
