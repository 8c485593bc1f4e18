/*
 * Shows the user's active and Quick Park parking sessions as a list of carousel rows and starts
 * the create-session, payment, session-detail and add-time flows from them. onCreate loads the
 * view model and observes its clock and state, plus the shared payment view model. Each state
 * change goes through onViewStateChanged, which rebuilds the rows in refreshCarousels, schedules
 * expiry work and notifications once sessions are loaded, and acts on the pending action. Row
 * clicks come back through clicksFromCarousels and are routed in onSessionEvent, while clock ticks
 * reach every row through clockSubject. The adapter is created in onViewCreated, and
 * refreshCarousels needs it, so it cannot run before then.
 */
package activesessions

import account.ZoneMessageKeys
import addtime.ui.AddTimeFragment
import alerts.ConfirmationHelper
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import appreview.AppReviewDialog
import base.BaseFragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.passportparking.mobile.ParkFerndaleApp.R
import core.ViewIds
import extensions.ViewUtils
import extensions.addDisposable
import formatting.toDollarString
import io.parking.core.data.Resource
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.quote.Quote
import io.parking.core.data.quote.QuoteService
import io.parking.core.data.quote.isWalletOnly
import io.parking.core.data.reObserve
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.session.notifications.ActiveSessionCoroutineWorker
import io.parking.core.data.session.notifications.NotificationHelper
import io.parking.core.data.session.notifications.NotificationStore
import io.parking.core.data.session.notifications.SessionNotification
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.scenes.pager.CarouselViewInScroll
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import prefs.AppSettings
import prefs.Preferences
import shared.ConfirmPaymentSharedViewModel
import smspreferences.SmsPreferencesFragment
import time.Clock

class ActiveSessionsFragment : BaseFragment() {

    lateinit var viewModel: ActiveSessionViewModel
    lateinit var recyclerView: RecyclerView

    lateinit var settingsRepo: AppSettings
    lateinit var preferences: Preferences
    lateinit var sessionRepository: SessionRepository
    lateinit var appSettings: AppSettings
    lateinit var authorizationEventProvider: AuthorizationEventProvider
    lateinit var sharedPreferences: SharedPreferences
    lateinit var confirmPaymentSharedViewModel: ConfirmPaymentSharedViewModel

    private lateinit var sessionsAdapter: SessionsAdapter
    private lateinit var activeSessionObserver: Observer<Session>

    /**
     * Holds the current subscription to authorization events, so that observeSessions can remove
     * the old one from disposables before it subscribes again.
     */
    private var authorizationDisposable: Disposable? = null

    /**
     * Returned by screenName as this screen's name.
     */
    private var sessionDetailsKey = "parking_session_active_details"
    /**
     * Shared by every SessionModel row. updateClock pushes Clock.now() into it on each tick of
     * viewModel.clock, and as a PublishSubject it gives a new subscriber only the ticks that come
     * after it subscribes.
     */
    private val clockSubject: PublishSubject<OffsetDateTime> = PublishSubject.create()
    /**
     * One stream shared by all rows for their click events. It is subscribed once in onCreate and
     * the subscription is kept in disposables.
     */
    private val clicksFromCarousels: PublishSubject<SessionEvent> = PublishSubject.create()

    /**
     * The observers are kept as fields, so the same instances are handed to reObserve and observe
     * every time they are used.
     */
    private val clockObserver = Observer<Long> { updateClock(it) }
    private val sessionStateObserver = Observer<ActiveSessionViewModel.ViewState> { onViewStateChanged(it) }
    private val eventObserver = Observer<ConfirmPaymentSharedViewModel.ConfirmPaymentState> { onEventCommand(it) }

    /**
     * Sets the accent-tinted search icon, which opens Find Parking, only when the details ask for
     * Find Parking or carry a search text. Otherwise it leaves the toolbar as it is.
     */
    private fun setupNavigationIcon(toolbar: MaterialToolbar) {

        val sessionViewState = viewModel.state.value
        // With a null state both tests are false: "== true" fails, and the negated isNullOrEmpty
        // of null is false. No icon is set in that case.
        if (sessionViewState?.details?.showFindParking == true ||
          !sessionViewState?.details?.searchText.isNullOrEmpty()
        ) {
            toolbar.navigationIcon = ContextCompat.getDrawable(activity as Context, R.drawable.ic_search)
            toolbar.navigationIcon?.setTint(
              ContextCompat.getColor(
                activity as Context,
                R.color.colorAccent
              ))
            toolbar.setNavigationOnClickListener { onNavigationClick(it)}
        }
    }

    private fun onNavigationClick(clickedView: View) {
        (activity as PagerActivity).navigateTo(PagerActivity.Destination.FIND_PARKING)
        analytics.logEvent("parking_session_find_parking_icon")
    }

    /**
     * Shows the app name when at least one active or Quick Park session exists. Otherwise it
     * clears the title, which includes a null state.
     */
    private fun updateTitle(viewState: ActiveSessionViewModel.ViewState?) {

        if (viewState?.sessions?.isNotEmpty() == true || viewState?.quickParkSessions?.isNotEmpty() == true) {
            view?.let { setCollapsingTitle(it) }
        }

        else{
            view?.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar)?.title = ""
        }
    }
    /**
     * Rebuilds all rows from the current state in a fixed order: active sessions (type 2), Quick
     * Park (type 3), a type 4 row with no text or sessions, then the message row (type 1). Every
     * row shares the same click and clock subjects.
     */
    private fun refreshCarousels() {
        val adapterList = mutableListOf<SessionModel>()
        val sessionViewState = viewModel.state.value
        val sessions = sessionViewState?.sessions ?: arrayListOf()
        var quickParkSessions = sessionViewState?.quickParkSessions ?: arrayListOf()
        // Quick Park counts as available unless the details say false, so a null state or null
        // details still count as available.
        val isQuickParkAvailable = sessionViewState?.details?.isQuickParkAvailable != false

        if (sessions.isNotEmpty()) {
            val title = activity?.resources?.getString(R.string.active_sessions) ?: "Active Sessions"
            // Active sessions are sorted by endTime, so the one that ends first comes first.
            adapterList.add(SessionModel(
              title,
              2,
              viewModel,
              sessions.sortedBy { it.endTime },
              clicksFromCarousels,clockSubject
            ))

        }
        // When the details list quickParkIds, the view model's filtered list replaces the state's
        // list. That filtered list feeds the type 3 row and the message test below, but the type 4
        // test still reads the unfiltered state list.
        if (sessionViewState?.details?.quickParkIds?.isNotEmpty() == true) {
            quickParkSessions = viewModel.filterQuickPark(sessionViewState.details.quickParkIds)
        }
        if (isQuickParkAvailable && quickParkSessions.isNotEmpty()) {
            val title = activity?.resources?.getString(R.string.quick_park) ?: "Quick Park"
            adapterList.add(SessionModel(
              title,
              3,
              viewModel,
              quickParkSessions,
              clicksFromCarousels,clockSubject
            ))
        }
        // The type 4 row appears only when there are no active or Quick Park sessions in the state
        // and the state is either loading or has recent sessions.
        if (sessionViewState?.sessions.isNullOrEmpty()) {
            if (sessionViewState?.quickParkSessions.isNullOrEmpty() && (sessionViewState?.isLoading == true || sessionViewState?.hasRecentSessions == true)) {
                adapterList.add(SessionModel(null,
                  4, null,null,
                  clicksFromCarousels,clockSubject))
            }
        }
        // The message row appears when there is no state at all, or when nothing is loading, there
        // are no active sessions and no Quick Park sessions are usable. For example, with no
        // sessions, isLoading false and an empty filtered Quick Park list, the message is added.
        if (sessionViewState == null || ((sessionViewState.sessions.isEmpty() && !sessionViewState.isLoading && (!isQuickParkAvailable || quickParkSessions.isEmpty())) || (sessionViewState.sessions.isEmpty() && sessionViewState.quickParkSessions.isEmpty() && !sessionViewState.isLoading && !sessionViewState.hasRecentSessions))) {
            val noSessionKey = ZoneMessageKeys.noSessionKey()
            // Prefers the zone message whose key matches noSessionKey, then the app's
            // no-active-session string formatted with the app name, then an empty string.
            val message =
              sessionViewState?.details?.zoneMessages?.firstOrNull { it.key == noSessionKey }?.message
                ?: view?.resources?.getString(R.string.no_active_session,
                  view?.resources?.getString(R.string.app_name)) ?: ""
            adapterList.add(SessionModel(
              message,
              1, null,null,
              clicksFromCarousels,clockSubject))

        }

        sessionsAdapter.submitList(adapterList)
        // Reads the state again rather than taking it as a parameter, so refreshes triggered by
        // click events also update the title.
        updateTitle(viewModel.state.value)

    }


    /**
     * Shows a notification for each session that lasted at least 24 hours and whose alert time is
     * still ahead. It then dismisses stored notifications that are no longer wanted and saves the
     * new set. Nothing happens without a context.
     */
    private fun sendSessionNotifications(sessions: List<Session>) {
        context?.let {
            val sessionNotifications = sessions.mapNotNull { session ->
                val currentTime = ZonedDateTime.now(ZoneId.of(session.zone.timeZone))
                val timeRemaining = getNotificationLeadMinutes(session)
                // Whole minutes, truncated. For example, 08:00 on one day to 10:00 the next gives
                // 1560, which passes the 1440 test, while a 2-hour session gives 120 and is
                // skipped.
                val initialDuration =
                  ((session.endTime.toEpochSecond() - session.startTime.toEpochSecond()) / 60)
                // The alert is due at the end time minus the lead minutes. With an end of 10:00
                // and a lead of 15 it is due at 09:45, and isBefore compares instants, so the zone
                // only affects display.
                val notificationTimeWithinTimeZone =
                  session.endTime.atZoneSameInstant(ZoneId.of(session.zone.timeZone))
                    .minusMinutes(timeRemaining)
                if (notificationTimeWithinTimeZone.isBefore(currentTime)) {
                    return@mapNotNull null
                }

                if (initialDuration < 1440) {
                    return@mapNotNull null
                }
                // The trigger is stored in epoch milliseconds and the lead field is 0 here, unlike
                // in scheduleExpiryWorker, which stores thresholdMin.
                SessionNotification(
                  session.id,
                  session.endTime,
                  session.zone.timeZone,
                  notificationTimeWithinTimeZone.toEpochSecond() * 1000,
                  0,
                  session.zone.number
                )
            }
            sessionNotifications.forEach { sessionNotification ->
                NotificationHelper.show(
                  it,
                  sessionNotification
                )
            }
            // Dismisses each stored notification that is not among the new ones. The subtraction
            // relies on SessionNotification equality, and the stored list is then replaced by the
            // new one.
            val storedNotifications = NotificationStore(sharedPreferences).load()
            (storedNotifications - sessionNotifications.toSet())
              .forEach { notification -> NotificationHelper.dismiss(it, notification) }
            NotificationStore(sharedPreferences).save(sessionNotifications)
        }
    }

    /**
     * Called only for a state that is not loading and has at least one session, so notifications
     * are recomputed on each such state.
     */
    private fun handleSessionsLoaded(viewState: ActiveSessionViewModel.ViewState) {
        //set session expiry observer
        observeSessions()
        sendSessionNotifications(viewState.sessions)
    }

    /**
     * Recycler View and Adapter
     */

    private fun setupRecyclerView(view: View): RecyclerView {
        // sessionsAdapter is lateinit and set only here, so refreshCarousels throws if it runs
        // before onViewCreated.
        sessionsAdapter = SessionsAdapter()
        // The list view is looked up as a CarouselViewInScroll. The returned view is kept in
        // recyclerView so that onDetach can clear its adapter.
        val carouselRecyclerView = view.findViewById<CarouselViewInScroll>(ViewIds.recyclerView)
        carouselRecyclerView.layoutManager = LinearLayoutManager(activity)
        carouselRecyclerView.adapter = sessionsAdapter
        return carouselRecyclerView
    }

    /**
     *Model
     */

    class SessionEvent(val type: EventType, val data: Any?) {
        /**
         * onSessionEvent requires Long data for ADD_TIME and SESSION_DETAIL_REQ and a Session for
         * QUICK_PARK. SESSION_EXPIRED only triggers a rebuild of the rows.
         */
        enum class EventType {
            ADD_TIME, SESSION_DETAIL_REQ, QUICK_PARK, SESSION_EXPIRED
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SessionEvent) return false
            if (type != other.type) return false
            return data == other.data
        }

        /**
         * Matches equals, and null data adds 0. For example, ADD_TIME with data 7 hashes to
         * ADD_TIME.hashCode()*31 plus the hash of 7.
         */
        override fun hashCode() = type.hashCode() * 31 + (data?.hashCode() ?: 0)

        override fun toString() = "Event(type=$type, data=$data)"
    }

    /**
     * Active Session
     */

    private fun observeSessions() {
        // Observes the session that expires first, with the arguments true and 1440L, and each
        // emission reschedules the expiry worker. It also stops the worker's service whenever an
        // UNAUTHORIZED event arrives.
        activeSessionObserver = Observer { onActiveSessionChanged(it) }
        reObserve(
          sessionRepository.getSessionExpiringFirst(
            true,
            1440L
          ), this, activeSessionObserver
        )
        // observeSessions runs on every loaded state that has sessions, so the earlier
        // subscription is disposed and this field holds only the latest one.
        authorizationDisposable?.let { disposables.remove(it) }
        authorizationDisposable =
          authorizationEventProvider.toFlowable().subscribe {
              if (it == AuthorizationEventProvider.Event.UNAUTHORIZED) {
                  ActiveSessionCoroutineWorker.stopService(context)
              }
          }.also { disposables.addDisposable(it) }
    }

    private fun onActiveSessionChanged(activeSession: Session?) {
        // A null emission is ignored, so no worker is scheduled or replaced for it.
        val session = activeSession ?: return
        scheduleExpiryWorker(session, getNotificationLeadMinutes(session))
    }
    /**
     * Toolbar
     */

    private fun setupToolbar(view: View) {
        // Starts with the app bar collapsed. Collapsing and the app bar itself are enabled only
        // when the view model already holds a state at the moment the view is created.
        view.findViewById<AppBarLayout>(ViewIds.appBarLayout)?.let {
            ViewUtils.setExpanded(it, false)
        }

        val toolbar = view.findViewById<AppBarLayout>(ViewIds.appBarLayout)
          .findViewById<MaterialToolbar>(ViewIds.toolbar)
        val collapsingToolbarLayout =
          view.findViewById<AppBarLayout>(ViewIds.appBarLayout)
            .findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar)
        initToolbar(
          toolbar,
          false
        )
        val hasState = viewModel.state.value != null
        ViewUtils.setCollapsingEnabled(
          collapsingToolbarLayout,
          hasState
        )
        view.findViewById<AppBarLayout>(ViewIds.appBarLayout).isEnabled = hasState
    }


    /**
     * Shows the add-time screen for the session and passes on the rate-picker preference.
     */
    private fun showAddTimeDialog(sessionId: Long) {
        showFragment(
            AddTimeFragment.newInstance(sessionId, preferences.isV3RatePicker),
            "ADD_TIME_FRAGMENT"
        )
    }

    private fun showAppReviewDialog(appReviewSessionId:Long) {
        showFragment(
            AppReviewDialog.newInstance(
                appReviewSessionId
              )
            , "APP_REVIEW_DIALOG_FRAGMENT")
    }

    /**
     * Replaces whatever sits in the activity's container, so at most one of the add-time,
     * app-review and SMS-preference screens is shown at a time. No back-stack entry is added.
     * Nothing happens without an activity.
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.activeSessionFragmentContainer, fragment, tag)
            ?.commit()
    }

    private fun showSmsPreferences(sessionId:Long) {
        showFragment(
            SmsPreferencesFragment
                .newInstance(sessionId), "SMS_PREFERENCES_FRAGMENT")
    }


    /**
     * Clears the pending session, then watches the session until both its total and its wallet
     * balance can be formatted. At that point it stops watching and shows the started message with
     * both amounts. A null id does nothing.
     */
    private fun observeSessionData(sessionId: Long?) {
        sessionId?.let { sessionIdLocal ->

            confirmPaymentSharedViewModel.setPendingSession(null)
            val sessionData = sessionRepository.get(sessionIdLocal)
            sessionData.observe(this) { resource: Resource<Session> ->
                val totalPrice = resource.data?.total?.let {
                    it.toDollarString(resource.data!!.currency, activity as Context)
                }
                val balance = resource.data?.wallet?.balance?.let {
                    it.toDollarString(resource.data!!.currency, activity as Context)
                }
                // A resource that has no total or no wallet balance keeps the observer attached,
                // waiting for a later emission.
                if (totalPrice != null && balance != null) {
                    sessionData.removeObservers(this)
                    showMessage(R.string.session_started, totalPrice, balance)
                }
            }
        }
    }

    /**
     * Order per state: handle loaded sessions, rebuild rows, open create-session for a chosen
     * zone, update the title, fetch a quote, handle the pending action, then set the navigation
     * icon.
     */
    private fun onViewStateChanged(viewState: ActiveSessionViewModel.ViewState) {

        if (!viewState.isLoading && viewState.sessions.isNotEmpty()) {
            handleSessionsLoaded(viewState)
        }
        refreshCarousels()

        // A chosen zone opens create-session when its occupancy is open, when it is open, or while
        // the session flow is active. The quote is cleared in every case.
        viewState.zone?.let {
            if (it.occupancy?.open == true || it.isOpen || viewModel.isSessionFlowActive) {
                openCreateSession()
            }
            viewModel.clearQuote()
        }

        updateTitle(viewState)

        // Registers the quote observer for this id before requesting the quote. The payment screen
        // opens when the quote arrives.
        viewState.quoteId?.let {
            reObserve(viewModel.observeQuote(it), this,
              Observer { quote -> openPaymentController(it, viewState, quote) })
            viewModel.requestQuote()
        }

        viewState.pendingAction?.let {
            view?.findViewById<LoadingButton>(ViewIds.newSessionButton)?.let { button ->
                val shouldReset =
                  it == ActiveSessionViewModel.ViewState.PendingAction.NONE && button.isLoadingState
                button.setLoading(shouldReset)
            }
            // Each handled action is followed by clearStatus. NONE and any other action fall
            // through without clearing.
            when (it) {
                ActiveSessionViewModel.ViewState.PendingAction.QUOTE_REQUEST -> {
                    // A null quoteError shows nothing, but the status is still cleared.
                    viewState.quoteError?.let { error -> showQuoteError(error) }
                    viewModel.clearStatus()
                }
                ActiveSessionViewModel.ViewState.PendingAction.QUICK_PARK_UNAVAILABLE -> {
                    showError(R.string.error_quick_park)
                    viewModel.clearStatus()
                }
                ActiveSessionViewModel.ViewState.PendingAction.SESSIONS_UNAVAILABLE -> {
                    showUnavailableMessage()
                    viewModel.clearStatus()
                }
                ActiveSessionViewModel.ViewState.PendingAction.ZONE_REQUEST -> {
                    viewModel.clearStatus()
                }
                ActiveSessionViewModel.ViewState.PendingAction.SINGLE_ZONE_CLOSED -> {
                    analytics.logEvent(
                      "create_session_single_zone_closed",
                      bundleOf("zone_number" to viewState.zoneNumber)
                    )
                    showError(R.string.error_zone_closed_friendly_message)
                    viewModel.clearStatus()
                }
                else -> {
                }
            }
        }

        // Once details exist, the search icon is set if the toolbar has no navigation icon yet. A
        // later state can then add the icon that onToolbarCreated could not set without details.
        if (viewState.details != null) {
            findToolbar()?.let { toolbar ->
                if (findToolbar()?.navigationIcon == null) {
                    setupNavigationIcon(toolbar)
                }
            }
        }

    }

    /**
     * Stops the button's loading state and tags the shared view model with this screen, so that
     * onEventCommand reacts to the payment result. It then opens the confirm-payment controller
     * with a bundle of quote and zone values, defaulting missing strings to empty and missing
     * flags to false.
     */
    private fun openPaymentController(
      quoteId: Long,
      viewState: ActiveSessionViewModel.ViewState,
      quote: Quote
    ) {
        view?.findViewById<LoadingButton>(ViewIds.newSessionButton)?.setLoading(false)

        confirmPaymentSharedViewModel.screen =
          ConfirmPaymentSharedViewModel.ConfirmPaymentScreen.ACTIVE_SESSION_SCREEN

        val data = Bundle().apply {
            putLong("QUOTE_ID", quoteId)
            putString("ZONE_NUMBER", viewState.zoneNumber ?: "")
            putString("ZONE_NAME", viewState.zoneName ?: "")
            putString("SPACE_OR_LPN", viewState.spaceOrLpn ?: "")
            putBoolean("ZONE_SMS_ENABLED", viewState.zoneSmsEnabled ?: false)
            putString("LOCATION_TYPE",
              viewModel.locationType(activity as Context))
            putBoolean("IS_COMMERCIAL_ZONE_SELECTED", viewState.commercialZoneSelected
              ?: false)
            putBoolean("IS_WALLET_ONLY",
              quote.isWalletOnly())
        }

        startActivity(
          Intent(activity, ControllerActivity::class.java)
            .putExtra(
              "CONTROLLER_KEY",
              ControllerActivity.Type.CONFIRM_PAYMENT_CONTROLLER
            )
            .putExtra("QUICK_PARK_BUNDLE_KEY", data)
        )


    }

    /**
     * Clock
     */

    private fun updateClock(now: Long?) {
        clockSubject.onNext(Clock.now())
    }

    /**
     * Looks at the session length in seconds and walks extensionOptions from last to first, taking
     * the first option whose threshold is below that length. If none qualifies, it falls back to
     * the last option.
     */
    private fun getNotificationLeadMinutes(session: Session): Long {
        val thresholdSeconds =
          session.endTime.toEpochSecond() - session.startTime.toEpochSecond()
        return try {
            // For example, with thresholds [0, 3600, 86400] in list order and a 7200-second
            // session, the reversed walk skips 86400 and stops at 3600, returning that option's
            // minutes.
            settingsRepo.config.extensionOptions.reversed().first { it.threshold < thresholdSeconds }.minutes
        } catch (ex: NoSuchElementException) {
            settingsRepo.config.extensionOptions.last().minutes
        }
    }

    /**
     * Ignores null states and states meant for other screens. After the app review or SMS screen
     * is shown, or for any other state on this screen, the shared view model is reset so the same
     * state is not handled twice.
     */
    private fun onEventCommand(state: ConfirmPaymentSharedViewModel.ConfirmPaymentState?) {
        if (state != null && confirmPaymentSharedViewModel.screen == ConfirmPaymentSharedViewModel.ConfirmPaymentScreen.ACTIVE_SESSION_SCREEN) {

            when (state) {

                ConfirmPaymentSharedViewModel.ConfirmPaymentState.SUCCESS_SHOW_APP_REVIEW -> {
                    confirmPaymentSharedViewModel.appReviewSessionId?.let {
                        showAppReviewDialog(it)
                    }
                }

                ConfirmPaymentSharedViewModel.ConfirmPaymentState.SUCCESS_SHOW_SMS -> {
                    confirmPaymentSharedViewModel.smsSessionId?.let {
                        showSmsPreferences(it)
                    }
                }
                else ->{

                }
            }
            confirmPaymentSharedViewModel.reset()
        }
    }

    /**
     * Compares the error against the listed quote error types and shows the string of the first
     * match. An error type not in the list shows nothing.
     */
    private fun showQuoteError(errorType: String) {
        for (quoteError in listOf(
          QuoteService.QuoteErrorType.INVALID_SESSION,
          QuoteService.QuoteErrorType.INVALID_VEHICLE,
          QuoteService.QuoteErrorType.BAD_REQUEST,
          QuoteService.QuoteErrorType.ZONE_CLOSED,
          QuoteService.QuoteErrorType.SESSION_NOT_FOUND,
          QuoteService.QuoteErrorType.ZONE_NOT_VEHICLE_BASED,
          QuoteService.QuoteErrorType.VALIDATION_NOT_ENABLED,
          QuoteService.QuoteErrorType.VALIDATION_CODE_REUSE,
          QuoteService.QuoteErrorType.NOT_FOUND,
          QuoteService.QuoteErrorType.INVALID_VALIDATION_CODE,
          QuoteService.QuoteErrorType.USER_VALIDATION_CODE_REUSE,
          QuoteService.QuoteErrorType.ARGUMENT_MISSING,
          QuoteService.QuoteErrorType.REQUEST_TIMED_OUT
        )) {
            if (errorType == quoteError.errorType) {
                showError(quoteError.errorString)
                return
            }
        }
    }


    /**
     * Serialises a SessionNotification with Gson as the "configuration" input. The trigger is the
     * end time minus thresholdMin, in epoch milliseconds; for example, an end of 12:00 with 15
     * minutes gives 11:45. Unique work named after the worker class uses REPLACE, so each call
     * replaces any pending expiry worker.
     */
    private fun scheduleExpiryWorker(session: Session, thresholdMin: Long) {
        val context = context
            ?: return
        val builder = OneTimeWorkRequest.Builder(ActiveSessionCoroutineWorker::class.java)
        val sessionNotification = SessionNotification(
          session.id,
          session.endTime,
          session.zone.timeZone,
          session.endTime.minusMinutes(thresholdMin).toEpochSecond() * 1000,
          thresholdMin,
          session.zone.number
        )
        val data =
          Data.Builder().putString("configuration",
            Gson().toJson(sessionNotification)).build()
        builder.setInputData(data)
        WorkManager.getInstance(context)
          .beginUniqueWork(ActiveSessionCoroutineWorker::class.java.name, ExistingWorkPolicy.REPLACE,
            builder.build())
          .enqueue()
    }

    /**
     * Startup
     * A new session has been requested.
     */

    private fun openCreateSession() {
        // Logs the event and clears the button's loading state while the session flow is active.
        // It then asks for confirmation when the rules require it before starting the
        // create-session controller.
        analytics.logEvent("parking_session_new")
        if (viewModel.isSessionFlowActive) {
            view?.findViewById<LoadingButton>(ViewIds.newSessionButton)?.setLoading(false)
        }
        ConfirmationHelper.confirm(activity as Activity, viewModel.state.value?.details?.rules?.requiresConfirmation)
        {
            startActivity(Intent(activity, ControllerActivity::class.java)
              .putExtra("CONTROLLER_KEY",
                ControllerActivity.Type.CREATE_SESSION_CONTROLLER)
              .putExtra("IS_APP_USING_V3_RATEPICKER",
                preferences.isV3RatePicker))
        }
    }

    /**
     * BaseFragment
     */

    override fun screenName(): String =
      sessionDetailsKey



    /**
     * BaseFragment
     * @param toolbar the toolbar
     */

    override fun onToolbarCreated(toolbar: MaterialToolbar) {
        // Titles the account item with an accent-coloured "menu" string. A click on it opens the
        // account page, and any other item falls back to onOptionsItemSelected.
        super.onToolbarCreated(toolbar)

        toolbar.inflateMenu(R.menu.menu_active_session)
        val menu = SpannableString(getString(R.string.menu))
        ViewUtils.colorize(menu, activity as Context, R.color.colorAccent)
        toolbar.menu.findItem(R.id.action_account).title = menu

        toolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.action_account) {
                (activity as PagerActivity).navigateTo(PagerActivity.Destination.ACCOUNT)
                analytics.logEvent("parking_session_profile")
                true
            } else {
                super.onOptionsItemSelected(menuItem)
            }
        }
        setupNavigationIcon(toolbar)

    }

    /**
     * Loads the view model first, then observes the clock, the state and the payment state. The
     * click subscription is tied to disposables.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.load()
        reObserve(viewModel.clock,this, clockObserver)
        reObserve(viewModel.state, this, sessionStateObserver)
        confirmPaymentSharedViewModel.state.observe(this, eventObserver)

        disposables.addDisposable(
          clicksFromCarousels.subscribe { onSessionEvent(it) })
    }


    /**
     * @param event: Click events from carousel adapters.
     */

    private fun onSessionEvent(event: SessionEvent) {
        // ADD_TIME and SESSION_DETAIL_REQ cast their data to Long, and that cast throws for any
        // other type. QUICK_PARK uses a safe cast and ignores data that is not a Session.
        when (event.type) {
            SessionEvent.EventType.SESSION_DETAIL_REQ ->  {
                startActivity(Intent(activity, ControllerActivity::class.java)
                  .putExtra("CONTROLLER_KEY",
                    ControllerActivity.Type.SESSION_DETAIL_CONTROLLER)
                  .putExtra("SESSION_ID", event.data as Long)
                  .putExtra("IS_APP_USING_V3_RATEPICKER",
                    preferences.isV3RatePicker))
            }
            SessionEvent.EventType.ADD_TIME -> {
                analytics.logEvent("parking_session_active_extend")
                showAddTimeDialog(event.data as Long)
            }
            SessionEvent.EventType.SESSION_EXPIRED -> {
                refreshCarousels()
            }
            SessionEvent.EventType.QUICK_PARK -> (event.data as? Session)?.let {
                // Puts the new-session button into its loading state, then starts Quick Park for
                // the chosen session after any confirmation the rules require.
                view?.findViewById<LoadingButton>(ViewIds.newSessionButton)?.setLoading(true)
                analytics.logEvent("parking_session_quickpark_park_again")
                ConfirmationHelper.confirm(activity as Context,
                  viewModel.state.value?.details?.rules?.requiresConfirmationQuickPark) {
                    viewModel.startQuickPark(it)
                }
            }
        }
    }


    /**
     * Lifecycle
     */

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.view_active_sessions, container,
          false)
    }

    override fun onDetach() {
        super.onDetach()
        // Detaches the adapter from the list view kept in onViewCreated.
        recyclerView.adapter = null
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume and observes sessionIds again. onSessionIdChanged removes that
        // observer on the first value, so each resume handles at most one session id.
        viewModel.refresh()
        reObserve(confirmPaymentSharedViewModel.sessionIds,this, Observer<Long> {

            onSessionIdChanged(it)
        })
    }

    private fun onSessionIdChanged(sessionId: Long?) {
        confirmPaymentSharedViewModel.sessionIds.removeObservers(this)
        observeSessionData(sessionId)
    }


    /**
     * BaseFragment
     * Setup the toolbar and adapter/recycler.
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = setupRecyclerView(view)
        refreshCarousels()
        setupToolbar(view)
        // Clicks reach the button inside the LoadingButton, not the LoadingButton itself.
        view.findViewById<LoadingButton>(ViewIds.newSessionButton).button?.setOnClickListener { onNewSessionClicked(view, it) }
    }


    /**
     * While the session flow is active, the button shows loading and the flow continues to
     * payment. Otherwise create-session starts.
     */
    private fun onNewSessionClicked(view: View, clickedView: View) {
        if (viewModel.isSessionFlowActive) {
            view.findViewById<LoadingButton>(ViewIds.newSessionButton)?.setLoading(true)
            viewModel.continueToPayment()
        } else {
            openCreateSession()
        }
    }
    /**
     * Collapsing Title
     */

    private fun setCollapsingTitle(view: View) {
        val title: String =view.resources.getString(R.string.app_name)
        view.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).title = title
    }

    /**
     * One row of the list. The type codes are as built in refreshCarousels: 1 is the message, 2 is
     * active sessions, 3 is Quick Park and 4 is the row with no text or sessions. Equality and the
     * hash cover all six fields, including the view model and both subjects.
     */
    class SessionModel(
      val text: String?,
      val type: Int?,
      val viewModel: ActiveSessionViewModel?,
      val sessions: List<Session>?,
      val clicksFromCarousels: PublishSubject<SessionEvent>,
      val clockSubject: PublishSubject<OffsetDateTime>,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SessionModel) return false
            if (this.text != other.text) return false
            if (this.type != other.type) return false
            if (this.viewModel != other.viewModel) return false
            if (this.sessions != other.sessions) return false
            if (this.clicksFromCarousels != other.clicksFromCarousels) return false
            if (this.clockSubject != other.clockSubject) return false
            return true
        }

        override fun hashCode(): Int {
            var result = text?.hashCode() ?: 0
            result = result * 31 + (type?.hashCode() ?: 0)
            result = result * 31 + (viewModel?.hashCode() ?: 0)
            result = result * 31 + (sessions?.hashCode() ?: 0)
            result = result * 31 + clicksFromCarousels.hashCode()
            return result * 31 + clockSubject.hashCode()
        }

        override fun toString(): String =
          "SessionModel(text=$text, type=$type, viewModel=$viewModel, session=$sessions, clicksFromCarousels=$clicksFromCarousels, clockSubject=$clockSubject)"
    }
}
