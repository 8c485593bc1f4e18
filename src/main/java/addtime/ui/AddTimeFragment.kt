/*
 * Lets the user extend an existing parking session. It reads a session id and a rate-picker flag
 * from its arguments, loads the session and, if the zone allows extensions, a rate. It then shows
 * either an embedded RatePickerView with shortcut pills or a child DurationPickerFragment. Picker
 * changes push minutes and fee into ExtendSessionViewModel, whose LiveData drive the duration
 * labels and the confirm button text. Confirming requests a quote and launches ControllerActivity.
 * The shared confirm-payment state, observed afterwards, then either closes this fragment or
 * reloads rates when the quote expired.
 */
package addtime.ui

import alerts.Message
import alerts.MessageBuilder
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.Observer
import base.BaseFragment
import com.jakewharton.rxbinding2.view.clicks
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import durationpicker.DurationPickerFragment
import durationpicker.toPickerRates
import durationpicker.toPickerShortcut
import formatting.clockHumanReadable
import formatting.toDollarString
import formatting.undecoratedDateTime
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.rate.Rate
import io.parking.core.data.reObserve
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.reactivex.rxkotlin.plusAssign
import javax.inject.Inject
import kotlinx.android.synthetic.main.view_add_time.view.*
import navigation.MainNavigationEventHandler
import org.threeten.bp.Duration
import picker.ShortcutPickerView
import ratepicker.Increment
import ratepicker.LogLevel
import ratepicker.RatePickerItem
import ratepicker.RatePickerView
import ratepicker.RateState
import shared.ConfirmPaymentSharedViewModel
import shared.ConfirmPaymentSharedViewModel.ConfirmPaymentScreen
import shared.ConfirmPaymentSharedViewModel.ConfirmPaymentState

class AddTimeFragment : BaseFragment() {
  /**
   * Returned by screenName() as this screen's identifier.
   */
  private var screenName = "add_time"

  @Inject lateinit var mainNavigationEventHandler: MainNavigationEventHandler

  @Inject
  lateinit var viewModel: ExtendSessionViewModel

  @Inject
  lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

  /**
   * Reacts to the outcome of the payment flow that bindControls starts through the shared
   * confirm-payment view model.
   */
  private val _confirmStateObserver = Observer<ConfirmPaymentState> { confirmState ->
    confirmState?.let {
      // The shared state can carry results for other screens; only flows tagged ADD_TIME_SCREEN in
      // bindControls are handled here.
      if (confirmPaymentSharedViewModel.screen != ConfirmPaymentScreen.ADD_TIME_SCREEN) {
        return@let
      }
      when (it) {
        ConfirmPaymentState.SUCCESS -> {
          removeFragment()
        }
        ConfirmPaymentState.QUOTE_EXPIRED -> {
          // Restores the user's previous selection, fades the loading overlay in with the panels
          // invisible, then re-subscribes to the rate store so a fresh rate arrives through
          // _rateObserver.
          viewModel.setRates(confirmPaymentSharedViewModel.previousSelection)
          setPanelsVisibility(true, View.INVISIBLE, View.GONE)
          // Bundle.getLong returns 0 for a missing key, so this block runs whenever arguments
          // exist.
          arguments?.getLong("KEY_SESSION_ID")?.let { sessionId ->
            viewModel.getRateStore(sessionId).reObserve(this@AddTimeFragment, _rateObserver)
          }
        }
        else -> {}
      }
      // Clears the shared state after it is handled; the early return above skips this for states
      // that belong to other screens.
      confirmPaymentSharedViewModel.reset()
    }
  }

  /**
   * Values are minutes, as updateDuration compares them with one day in minutes; null emissions
   * are ignored.
   */
  private val _durationObserver = Observer<Long> {
    it?.let { duration -> updateDuration(duration) }
  }

  /**
   * A null fee is passed through, and updateConfirmButtonText then clears the button text.
   */
  private val _feeObserver = Observer<Float> {
    updateConfirmButtonText(it)
  }

  /**
   * Stores and renders a successful rate only when it carries data; loading is ignored.
   */
  private val _rateObserver = Observer<Resource<Rate>> { resource ->
    when (resource.status) {
      Status.SUCCESS -> {
        resource.data?.let { rate ->
          viewModel.setRate(resource)
          showRates(rate)
        }
      }
      Status.ERROR -> {
        // Any error, client or otherwise, shows the failure survey and closes the fragment.
        if (resource.error?.code in 400..499) {
          showExtensionFailure()
          removeFragment()
        } else {
          showExtensionFailure()
          removeFragment()
        }
      }
      Status.LOADING -> {}
    }
  }

  override fun onAttach(context: Context) {
    // Injection runs before super.onAttach so the @Inject fields are set before any later
    // lifecycle callback uses them.
    Injector.inject(this)
    super.onAttach(context)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.let { args ->
      val sessionId = args.getLong("KEY_SESSION_ID")
      // Gives the view model the session before onViewCreated asks it for getSession().
      viewModel.setSessionId(sessionId)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Missing arguments or a false flag both fall through to the classic layout.
    return when (arguments?.getBoolean("IS_APP_USING_V3_RATEPICKER")) {
      true -> inflater.inflate(R.layout.view_add_time_v3, container, false)
      else -> inflater.inflate(R.layout.view_add_time, container, false)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // removeFragment does nothing if the activity or the tagged fragment is already gone.
    removeFragment()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    clearBackgroundClick(view)

    // Looked up as nullable because these views may be absent from either layout variant.
    view.findViewById<TextView?>(R.id.durationFeesText)?.visibility = View.GONE
    view.findViewById<LoadingButton?>(R.id.parkButton)?.visibility = View.GONE

    // Only an explicit false adds the classic picker; with no arguments no picker is added, and
    // the casts in bindControls and showRates then yield null.
    if (arguments?.getBoolean("IS_APP_USING_V3_RATEPICKER") == false) {
      val ratePickerView = RatePickerView(view.context).apply {
        setLogLevel(LogLevel.VERBOSE)
      }
      view.ratePicker.addView(ratePickerView)
    }

    // Handles the first non-null session once: the observer is removed at once, so the zone check
    // below runs a single time.
    viewModel.getSession().observe(viewLifecycleOwner) { session ->
      session?.let {
        viewModel.getSession().removeObservers(viewLifecycleOwner)

        // Extensions switched off for the zone: report the failure and close
        if (!it.zone.settings.extensionsEnabled) {
          showExtensionFailure()
          removeFragment()
        } else {
          // Both rate sources feed _rateObserver; the v3 path fetches directly, the classic path
          // reads the rate store.
          arguments?.let { args ->
            val sessionId = args.getLong("KEY_SESSION_ID")
            if (requireArguments().getBoolean("IS_APP_USING_V3_RATEPICKER")) {
              viewModel.fetchRate(sessionId).reObserve(this@AddTimeFragment, _rateObserver)
            } else {
              viewModel.getRateStore(sessionId).reObserve(this@AddTimeFragment, _rateObserver)
            }
            viewModel.getDuration().reObserve(this@AddTimeFragment, _durationObserver)
            viewModel.getFees().reObserve(this@AddTimeFragment, _feeObserver)
            // Controls are bound on every session emission from here on, not just the first.
            viewModel.getSession().reObserve(this@AddTimeFragment) {
              bindControls(view)
            }
          }
        }
      }
    }
  }

  override fun screenName(): String {
    return screenName
  }

  private fun updateDuration(duration: Long) {
    // For example, 90 minutes is under 1440 and is shown as a clock duration; 1440 minutes or more
    // shows the park-until string with an empty argument, trimmed.
    view?.durationTextFor?.text = if (duration < Duration.ofDays(1).toMinutes())
      clockHumanReadable(duration, activity as Context, false)
    else activity?.run {
      getString(R.string.park_until, "").trim().toString()
    }

    // Stays null until a rate has been stored, since the end time is computed from the rate's
    // creation time and timezone.
    view?.durationTextUntil?.text = viewModel.getRate().value?.data?.let {
      undecoratedDateTime(activity as Context, duration, it.createdAt, it.timezone)
    }

    // Unlike the check in onViewCreated, this also runs when no arguments exist.
    if (arguments?.getBoolean("IS_APP_USING_V3_RATEPICKER") != true) {
      view?.shortcutPicker?.setDuration(duration)
    }
  }

  private fun updateConfirmButtonText(fee: Float?) {
    // Needs both a fee and a currency from the current rate; otherwise the button text is set to
    // null.
    view?.buttonConfirm?.text = fee?.let { amount ->
      viewModel.getRate().value?.data?.currency?.let { currency ->
        resources.getString(R.string.extend_for, amount.toDollarString(currency, activity as Context))
      }
    }
  }

  private fun showQuoteError(error: String) {
    // Maps a server error type to its display string; an unrecognised type shows nothing.
    val errorString = when (error) {
      QuoteService.QuoteErrorType.INVALID_SESSION.errorType -> QuoteService.QuoteErrorType.INVALID_SESSION.errorString
      QuoteService.QuoteErrorType.INVALID_VEHICLE.errorType -> QuoteService.QuoteErrorType.INVALID_VEHICLE.errorString
      QuoteService.QuoteErrorType.BAD_REQUEST.errorType -> QuoteService.QuoteErrorType.BAD_REQUEST.errorString
      QuoteService.QuoteErrorType.ZONE_CLOSED.errorType -> QuoteService.QuoteErrorType.ZONE_CLOSED.errorString
      QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorType -> QuoteService.QuoteErrorType.SESSION_NOT_FOUND.errorString
      QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorType -> QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED.errorString
      QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorType -> QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED.errorString
      QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorType -> QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE.errorString
      QuoteService.QuoteErrorType.NOT_FOUND.errorType -> QuoteService.QuoteErrorType.NOT_FOUND.errorString
      QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorType -> QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE.errorString
      QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorType -> QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE.errorString
      QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorType -> QuoteService.QuoteErrorType.ARGUMENT_MISSING.errorString
      QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorType -> QuoteService.QuoteErrorType.REQUEST_TIMED_OUT.errorString
      else -> null
    }

    errorString?.let {
      showError(it)
    }
  }

  private fun showExtensionFailure() {
    // The failure is shown as a survey message rather than a plain error.
    val survey = Message.survey(resources.getString(R.string.extension_failure_message))
    activity?.let {
      MessageBuilder(it)
        .setData(survey)
        .show()
    }
  }

  private fun bindControls(view: View) {
    (view.ratePicker?.children?.firstOrNull() as? RatePickerView)?.setListener(object : RatePickerView.RatePickerListener {
      override fun onMinimumReached(increment: Increment) {
        println("We hit our min: $increment")
      }

      override fun onMaximumReached(increment: Increment) {
        Message.warning(resources.getString(R.string.max_duration_reached))
          .also {
            showMessages(it)
          }
      }

      override fun onShortcutReached(shortcut: RatePickerItem.Shortcut) {
        println("We hit a shortcut: $shortcut")
      }

      override fun onIncrementChanged(increment: Increment) {
        // Minutes and fee go to the view model, which sends them back through _durationObserver
        // and _feeObserver to update the labels and button.
        viewModel.setAngle(increment.minutes)
        viewModel.setFees(increment.fee)

        analytics.logEvent("extend_session_picker_change")
      }

      override fun onDragEnded() {}
    })

    // Subscriptions go into the base fragment's disposables so they can be released with it.
    disposables += view.buttonCancel.clicks().subscribe {
      removeFragment()
    }

    disposables += view.buttonConfirm.clicks().subscribe {
      analytics.logEvent("extend_session_pay")
      // Each tap attaches another observer to getQuote() for the view lifecycle. Loading swaps the
      // button for a spinner, and success or error swaps it back.
      viewModel.getQuote().observe(viewLifecycleOwner) { resource ->
        when (resource?.status) {
          Status.SUCCESS -> {
            resource.data?.let {
              analytics.logEvent("extend_session_confirm")

              // Set before observing the shared state so _confirmStateObserver's screen check
              // accepts the result.
              confirmPaymentSharedViewModel.screen = ConfirmPaymentScreen.ADD_TIME_SCREEN
              confirmPaymentSharedViewModel.state.reObserve(this@AddTimeFragment, _confirmStateObserver)

              val bundle = Bundle().apply {
                putLong("QUOTE_ID", it.id)
                // Missing values fall back to 0 for the session and empty strings for zone fields;
                // SPACE_OR_LPN prefers the space number, then the licence plate.
                putLong("SESSION_ID", viewModel.sessionId.value ?: 0L)
                putString("ZONE_NUMBER", viewModel.getSession().value?.zone?.number ?: "")
                putString("ZONE_NAME", viewModel.getSession().value?.zone?.name ?: "")
                putString(
                  "SPACE_OR_LPN",
                  viewModel.getSession().value?.space?.number ?: (viewModel.getSession().value?.vehicle?.licensePlateNumber
                    ?: "")
                )
                putBoolean("IS_WALLET_ONLY", it.isWalletOnly())
              }
              startActivity(
                Intent(activity, ControllerActivity::class.java)
                  .putExtra(
                    "CONTROLLER_KEY",
                    ControllerActivity.Type.ADD_TIME_CONTROLLER
                  )
                  .putExtra("ADD_TIME_BUNDLE_KEY", bundle)
              )
            }
            // The button is restored even when the successful resource has no data.
            view.parkProgress.visibility = View.INVISIBLE
            view.buttonConfirm.visibility = View.VISIBLE
          }
          Status.ERROR -> {
            view.parkProgress.visibility = View.INVISIBLE
            view.buttonConfirm.visibility = View.VISIBLE

            analytics.logEvent("extend_session_pay_error")

            // Only errors with a message are shown, and only if showQuoteError recognises the
            // type.
            resource.message?.let { showQuoteError(it) }
          }
          Status.LOADING -> {
            view.buttonConfirm.visibility = View.INVISIBLE
            view.parkProgress.visibility = View.VISIBLE
          }
          else -> {}
        }
      }
    }
  }

  private fun removeFragment() {
    // Looks up whatever fragment carries ADD_TIME_FRAGMENT_TAG in the activity's manager, not this
    // instance and not the child manager.
    val fragmentManager = activity?.supportFragmentManager
    val fragment =
      fragmentManager?.findFragmentByTag(ADD_TIME_FRAGMENT_TAG)

    if (fragmentManager != null && fragment != null) {
      val transaction = fragmentManager.beginTransaction()
      transaction.remove(fragment)
      transaction.commit()
    }
  }

  private fun clearBackgroundClick(view: View) {
    // Removes the root's click listener so taps on it do nothing.
    view.clickableRoot.setOnClickListener(null)
  }

  private fun setPanelsVisibility(
    fade: Boolean = false,
    panelVisibility: Int,
    spinnerVisibility: Int
  ) {
    // Fade true targets an overlay alpha of 100, false hides the overlay; the spinner container is
    // controlled separately from the three panels.
    if (fade) animateOverlayAlpha(100F) else animateOverlayAlpha(0F)
    view?.rateActionPanel?.visibility = panelVisibility
    view?.solidColorSpace?.visibility = panelVisibility
    view?.durationEntryDetailContainer?.visibility = panelVisibility
    view?.durationEntryRefreshContainer?.visibility = spinnerVisibility
  }

  private fun animateOverlayAlpha(alpha: Float) {
    // A 250 ms eased animation; a missing view or overlay skips it.
    view?.loadingOverlay?.animate()
      ?.alpha(alpha)
      ?.setInterpolator(AccelerateDecelerateInterpolator())
      ?.setDuration(250L)
      ?.start()
  }

  private fun showRates(rate: Rate) {
    // A closed rate reports the failure and closes the fragment before any picker is set up.
    if (rate.isOpen) {
      if (arguments?.getBoolean("IS_APP_USING_V3_RATEPICKER") == true) {
        showRateSelector(rate)
      } else {

        // Commercial styling applies only when the zone setting is true; a missing session or
        // setting counts as false.
        view?.shortcutPicker?.setShortcuts(rate.shortcuts, viewModel.getSession().value?.zone?.settings?.isCommercial == true)

        view?.shortcutPicker?.setListener(object : ShortcutPickerView.ShortcutPickerListener<Rate.Shortcut> {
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

            // Mirrors the chosen pill into the rate picker so both controls agree; shortcuts-only
            // rates have no visible picker.
            if (rate.isShortcutsOnly.not()) {
              (view?.ratePicker?.children?.firstOrNull() as? RatePickerView)
                ?.selectShortcut(item.toPickerShortcut())
            }
          }

          override fun onDrag() {}
        }
        )

        // Shortcuts-only rates hide the picker and preselect the first shortcut; this needs a
        // non-null, non-empty list, or the !! or index access throws.
        if (rate.isShortcutsOnly) {
          view?.ratePicker?.visibility = View.GONE
          view?.shortcutPicker?.setSelectedPosition(0)
          viewModel.setShortcut(rate.shortcuts!![0])
          setPanelsVisibility(fade = false,
            panelVisibility = View.VISIBLE,
            spinnerVisibility = View.GONE)
        } else {
          // Any exception while building or applying the picker state shows a rates error and
          // closes the fragment.
          try {
            (view?.ratePicker?.children?.firstOrNull() as? RatePickerView)?.setRateState(
              RateState(
                rate.toPickerRates(),
                null
              )
            )
            view?.ratePicker?.visibility = View.VISIBLE
            view?.ratePicker?.alpha = 1F
            setPanelsVisibility(fade = false,
              panelVisibility = View.VISIBLE,
              spinnerVisibility = View.GONE)
            // The picker now drives the selection, so any stored shortcut is cleared.
            viewModel.resetShortcut()
          } catch (e: Exception) {
            showError(R.string.error_rates)
            removeFragment()
          }
        }
      }
    } else {
      showExtensionFailure()
      removeFragment()
    }
  }

  private fun showRateSelector(rate: Rate) {
    // Requires non-null increments; each increment's duration becomes one picker entry.
    val durations = rate.increments!!.rates.map { it.increment }.toLongArray()
    val shortcuts = rate.shortcuts
    val isCommercial = viewModel.getSession().value?.zone?.settings?.isCommercial ?: false
    val fragment = DurationPickerFragment.newInstance(
      durations,
      shortcuts as? ArrayList<Rate.Shortcut>,
      isCommercial
    )
    // Without the container nothing is added and the panels stay as they were.
    val container = view?.findViewById<ViewGroup>(R.id.durationSelectionContainer) ?: return
    val transaction = childFragmentManager.beginTransaction()
    // Added to the child manager under the same tag that removeFragment looks up in the activity's
    // manager.
    transaction.add(container.id, fragment, ADD_TIME_FRAGMENT_TAG)
    transaction.commit()
    setPanelsVisibility(fade = false, panelVisibility = View.VISIBLE, spinnerVisibility = View.GONE)
    // For example, a selected 60 finds the increment equal to 60 and sends 60 minutes and its
    // parking fee to the view model; a duration with no match is ignored.
    fragment.getSelectedDuration().observe(this) { duration ->
      duration?.let {
        rate.increments!!.rates.find { rate -> rate.increment == duration }?.let { rate ->
          viewModel.setAngle(rate.increment)
          viewModel.setFees(rate.fees.parkingFee)
        }
      }
    }
  }

  companion object {
    const val ADD_TIME_FRAGMENT_TAG = "ADD_TIME_FRAGMENT"
    /**
     * Stores the session id and picker flag under the keys every lifecycle method reads back.
     */
    fun newInstance(sessionId: Long, isUsingV3Ratepicker: Boolean): AddTimeFragment {
      val fragment = AddTimeFragment()
      val bundle = Bundle()
      bundle.apply {
        putLong("KEY_SESSION_ID", sessionId)
        putBoolean("IS_APP_USING_V3_RATEPICKER", isUsingV3Ratepicker)
      }
      fragment.arguments = bundle
      return fragment
    }
  }
}
