/*
 * Robolectric tests that drive the home pager activity from end to end against a fresh backend.
 * Sessions are parked relative to MONDAY_10 and the activity is started. Views are then found by
 * text or id and clicked, with settle after each step so posted work and timers run. Screens the
 * pager launches are read from its next started intent, and pay builds confirm payment from that
 * intent and pays. Clock.fixed moves time for the countdown and expiry cases and is cleared after
 * each test.
 */
package activesessions

import account.Account
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.passportparking.mobile.ParkFerndaleApp.R
import di.Injector
import io.parking.core.data.MONDAY_10
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.freshBackend
import io.parking.core.data.park
import io.parking.core.data.session.notifications.ActiveSessionCoroutineWorker
import io.parking.core.data.session.notifications.NotificationHelper
import io.parking.core.data.session.notifications.NotificationStore
import io.parking.core.data.session.notifications.SessionNotification
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.controller.ControllerActivity.Type
import io.parking.core.ui.scenes.pager.PagerActivity
import io.parking.core.ui.widgets.LoadingButton
import io.reactivex.processors.FlowableProcessor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.ParkingBackend
import time.Clock

@RunWith(RobolectricTestRunner::class)
class ActiveSessionsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A var because the notification test replaces it with a backend whose callback runs each task
     * at once.
     */
    private var backend = freshBackend()
    private lateinit var pager: ActivityController<PagerActivity>
    private val root get() = pager.get().window.decorView

    @After
    fun tearDown() {
        Clock.fixed = null
    }

    /**
     * Four rounds of a short real sleep followed by 500 ms of main-looper time. Work posted from
     * other threads has time to arrive, and delayed main-thread tasks get to run.
     */
    private fun settle() = repeat(4) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }

    private fun start() {
        pager = Robolectric.buildActivity(PagerActivity::class.java).setup()
        settle()
    }

    /**
     * Clicks the first shown view under within whose text contains the given text, then settles;
     * it throws when no such view is shown.
     */
    private fun click(text: String, within: View = root) = ArrayList<View>().also {
        within.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT)
    }.first { it.isShown }.performClick().also { settle() }

    /**
     * Each call consumes the next queued started intent, so two calls read two different launches.
     */
    private fun started() = shadowOf(pager.get()).nextStartedActivity

    /**
     * The carousel of the given recycler row; in these tests row 0 holds the active sessions.
     */
    private fun cards(row: Int) = root.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(row).findViewById<LinearLayout>(R.id.carouselCards)

    /** The card of that space or plate whose button reads [button]. */
    private fun card(spaceOrPlate: String, button: String = "Add time") = root.findViewById<RecyclerView>(R.id.recyclerView).children
        .mapNotNull { it.findViewById<LinearLayout>(R.id.carouselCards) }.flatMap { it.children }
        .first { it.findViewById<TextView>(R.id.spaceText).text == spaceOrPlate && it.findViewById<Button>(R.id.cardButton).text == button }

    /**
     * Finds a fragment by tag in the pager's fragment manager; null when none with that tag is
     * added.
     */
    private fun fragment(tag: String) = pager.get().supportFragmentManager.findFragmentByTag(tag)

    /** Confirm payment as the app opens it: checks the duration, pays, and returns to the home screen. */
    private fun pay(duration: String) {
        // Builds the confirm-payment activity from the intent the pager just started, consuming
        // it.
        val confirm = Robolectric.buildActivity(ControllerActivity::class.java, started()).setup().get()
        settle()
        assertEquals(duration, confirm.findViewById<TextView>(R.id.durationText).text)
        confirm.findViewById<LoadingButton>(R.id.payButton).button.performClick()
        settle()
        // Paying finishes confirm payment; pausing and resuming the pager then imitates the return
        // to it.
        assertTrue(confirm.isFinishing)
        pager.pause().resume()
        settle()
    }

    /**
     * Clicks the button reading Park again on the recent card for that space or plate.
     */
    private fun parkAgain(spaceOrPlate: String) = card(spaceOrPlate, "Park again").findViewById<Button>(R.id.cardButton).performClick().also { settle() }

    @Test
    fun startShowsActiveSessionsByEndCountingDownAndTheRecentOne() {
        backend.park(MONDAY_10.minusMinutes(60), 102, null, "ABC1234", 30)
        backend.park(MONDAY_10, 101, "3", null, 90)
        backend.park(MONDAY_10, 101, "4", null, 45)
        start()
        // Active cards are ordered by end, so space 4 (45 minutes) comes before space 3 (90
        // minutes).
        assertEquals(listOf("4", "3"), cards(0).children.map { it.findViewById<TextView>(R.id.spaceText).text.toString() }.toList())
        val timeLeft = cards(0).getChildAt(0).findViewById<TextView>(R.id.timeLeftText)
        assertEquals("0:45:00", timeLeft.text)
        Clock.fixed = MONDAY_10.plusSeconds(90)
        settle()
        // Moving the clock 90 seconds takes the countdown from 0:45:00 to 0:43:30.
        assertEquals("0:43:30", timeLeft.text)
        // The zone-102 session, which ended 30 minutes before MONDAY_10, shows as a recent card.
        assertNotNull(card("ABC1234", "Park again"))
        assertEquals("Parking", root.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title)
    }

    private fun rows() = (root.findViewById<RecyclerView>(R.id.recyclerView).adapter as SessionsAdapter).currentList

    @Test
    fun anEndedSessionLeavesTheActiveCarouselAndTheLastLeavesTheRowsOfAStart() {
        backend.park(MONDAY_10, 101, "3", null, 90)
        backend.park(MONDAY_10, 101, "4", null, 45)
        start()
        Clock.fixed = MONDAY_10.plusMinutes(46)
        settle()
        // At 46 minutes the 45-minute session has ended and only space 3 remains.
        assertEquals(listOf("3"), cards(0).children.map { it.findViewById<TextView>(R.id.spaceText).text.toString() }.toList())
        Clock.fixed = MONDAY_10.plusMinutes(91)
        settle()
        val ended = rows().map { it.type to it.sessions?.map { s -> s.id } }
        start()
        // At 91 minutes both have ended; the rows seen then must equal the rows a fresh start
        // builds.
        assertEquals(rows().map { it.type to it.sessions?.map { s -> s.id } }, ended)
    }

    @Test
    fun whileLoadingThePlaceholderRowShows() {
        // The executor given here drops every task, so loading never completes and only the
        // placeholder row is shown.
        Injector.init(app, backend) { }
        start()
        assertEquals(listOf(4), rows().map { it.type })
    }

    @Test
    fun withoutSessionsTheMessageShowsAndNoTitle() {
        start()
        // With no sessions the only row is the no-active-session message, and the toolbar has no
        // title.
        assertEquals(listOf(app.getString(R.string.no_active_session, "Parking")), rows().map { it.text })
        assertTrue(root.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar).title.isNullOrEmpty())
        // A zone message keyed NO_ACTIVE_SESSION replaces that text once the pager resumes.
        backend.accountDetails = backend.accountDetails.copy(zoneMessages = listOf(Account.ZoneMessage("NO_ACTIVE_SESSION", "Park free on Sundays")))
        pager.pause().resume()
        settle()
        assertEquals(listOf("Park free on Sundays"), rows().map { it.text })
    }

    @Test
    fun tappingASessionOpensItsDetail() {
        val session = backend.park(MONDAY_10, 101, "3", null, 90)
        start()
        card("3").performClick()
        val intent = started()
        // Tapping the card launches the session detail controller carrying that session's id.
        assertEquals(Type.SESSION_DETAIL_CONTROLLER, intent.getSerializableExtra("CONTROLLER_KEY"))
        assertEquals(session.id, intent.getLongExtra("SESSION_ID", 0))
    }

    @Test
    fun addTimeOnACardExtendsThatSessionWithEitherPicker() {
        val session = backend.park(MONDAY_10, 101, "3", null, 30)
        start()
        // Two passes on the same session: the older picker buys 1 hr, then the v3 picker buys 45
        // min. Each pass checks that the end moved by exactly that many minutes from where it
        // stood before that pass.
        for ((v3, minutes) in listOf(false to 60L, true to 45L)) {
            val end = backend.session(session.id).endTime
            Injector.preferences.isV3RatePicker = v3
            click("Add time", card("3"))
            val sheet = root.findViewById<ViewGroup>(R.id.activeSessionFragmentContainer)
            // The v3 picker's options sit in durationSelectionContainer; for the older picker the
            // whole sheet is searched.
            if (v3) click("45 min", sheet.findViewById(R.id.durationSelectionContainer)) else click("1 hr", sheet)
            sheet.findViewById<Button>(R.id.buttonConfirm).performClick()
            settle()
            pay(if (v3) "45 min" else "1 hr")
            assertEquals(end.plusMinutes(minutes), backend.session(session.id).endTime)
            // After payment the add-time fragment is no longer present.
            assertNull(fragment("ADD_TIME_FRAGMENT"))
        }
    }

    @Test
    fun parkAgainPaysTheSameParkingAndReportsIt() {
        backend.park(MONDAY_10.minusMinutes(60), 102, null, "ABC1234", 30)
        backend.park(MONDAY_10.minusMinutes(60), 101, "9", null, 15)
        // With these account rules, park again shows a dialog, which is accepted here; the rules
        // are reset before settling.
        backend.accountDetails = backend.accountDetails.copy(rules = Account.Rules(null, true))
        start()
        parkAgain("ABC1234")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        backend.accountDetails = backend.accountDetails.copy(rules = null)
        settle()
        // The quick-park intent carries zone 102. It is started again from the pager so that pay
        // builds confirm payment from it.
        assertEquals("102", started().also { pager.get().startActivity(it) }.getBundleExtra("QUICK_PARK_BUNDLE_KEY")!!.getString("ZONE_NUMBER"))
        pay("30 min")
        // After paying, exactly one session is active, for the same plate.
        val session = backend.sessions(true).single()
        assertEquals("ABC1234", session.vehicle?.licensePlateNumber)
        assertNotNull(card("ABC1234"))
        // The toast shows the $0.75 charge and the wallet balance formatted to two decimals.
        assertEquals(app.getString(R.string.session_started, "$0.75", "$%.2f".format(backend.account().wallet.balance)), ShadowToast.getTextOfLatestToast())
        // The first paid park again opens the app-review dialog; the second, for space 9, opens
        // the SMS prompt.
        assertNotNull(fragment("APP_REVIEW_DIALOG_FRAGMENT"))

        parkAgain("9")
        pay("15 min")
        assertNotNull(fragment("SMS_PREFERENCES_FRAGMENT"))
    }

    @Test
    fun newSessionOpensCreateSessionOrContinuesAQuickPark() {
        backend.park(MONDAY_10.minusMinutes(60), 102, null, "ABC1234", 30)
        start()
        click("New session")
        // With no quick park in progress, New session opens create session.
        assertEquals(Type.CREATE_SESSION_CONTROLLER, started().getSerializableExtra("CONTROLLER_KEY"))
        parkAgain("ABC1234")
        // Consumes the quick-park launch, so the next read sees what New session starts: confirm
        // payment, since a quick park is now in progress.
        started()
        click("New session")
        assertEquals(Type.CONFIRM_PAYMENT_CONTROLLER, started().getSerializableExtra("CONTROLLER_KEY"))
    }

    @Test
    fun menuShowsTheAccountAndSearchFindsParking() {
        start()
        root.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_account, 0)
        settle()
        // A fresh backend's account shows a $100.00 wallet balance.
        assertTrue(root.findViewsWithTextList("Wallet balance: $100.00").isNotEmpty())
        pager.get().onBackPressed()
        settle()
        // The toolbar's image button opens search; choosing zone 102's result launches create
        // session with that zone passed along.
        root.findViewById<MaterialToolbar>(R.id.toolbar).children.first { it is ImageButton }.performClick()
        settle()
        click("102 Woodward Ave")
        val intent = started()
        assertEquals(Type.CREATE_SESSION_CONTROLLER, intent.getSerializableExtra("CONTROLLER_KEY"))
        assertEquals("102", intent.getStringExtra("SELECTED_ZONE_FROM_FIND_PARKING"))
    }

    private fun View.findViewsWithTextList(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun dayLongSessionsGetANotificationAndShortOnesTheWorker() {
        Clock.fixed = null
        // This test uses the real clock and a backend whose callback runs tasks at once.
        // WorkManager tasks are queued and only run by hand below.
        backend = ParkingBackend().also { Injector.init(app, it) { r -> r.run() } }
        val tasks = ArrayDeque<Runnable>()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setTaskExecutor { tasks.add(it) }.build())
        val now = Clock.now()
        val day = backend.park(now, 101, "1", null, 1440)
        // Started 1430 minutes ago for 1440 minutes, so it ends 10 minutes from now.
        backend.park(now.minusMinutes(1430), 101, "2", null, 1440)
        backend.park(now, 101, "3", null, 60)
        // A notification from an hour ago is shown and stored, so start has to clear it.
        val stale = SessionNotification(1, now.minusHours(1), "America/Detroit", 0, 15, "101")
        NotificationHelper.show(app, stale)
        val store = NotificationStore(Injector.sharedPreferences).apply { save(listOf(stale)) }
        start()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Only the day-long session gets an alarm, set 15 minutes before its end in epoch
        // milliseconds.
        assertEquals(listOf(day.endTime.minusMinutes(15).toEpochSecond() * 1000), alarms.map { it.triggerAtTime })
        // The store keeps only the day-long session, and no notification is left showing.
        assertEquals(listOf(day.id), store.load().map { it.id })
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // The expiry work is enqueued, and a sign-in lapse cancels it before it runs.
        Injector.authorizationEventProvider.emit(AuthorizationEventProvider.Event.UNAUTHORIZED)
        settle()
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ActiveSessionCoroutineWorker::class.java.name)
        // Queued WorkManager tasks run only here, after the unauthorized event, so the enqueued
        // work ends up cancelled.
        while (tasks.isNotEmpty()) tasks.removeFirst().run()
        assertEquals(WorkInfo.State.CANCELLED, info.get().single().state)
        pager.pause().resume().pause().stop().destroy()
        // Taking the pager through to destroy must leave no subscriber on the authorization
        // events.
        assertFalse((Injector.authorizationEventProvider.toFlowable() as FlowableProcessor<*>).hasSubscribers())
    }

    @Test
    fun quickParkRefusalsShowTheirMessage() {
        backend.park(MONDAY_10.minusMinutes(60), 105, null, "FERN42", 30)
        backend.park(MONDAY_10.minusMinutes(60), 102, null, "ABC1234", 30)
        start()
        parkAgain("FERN42")
        // Zone 105 refuses quick park with its own toast.
        assertEquals(app.getString(R.string.error_quick_park), ShadowToast.getTextOfLatestToast())
        Clock.fixed = MONDAY_10.withHour(21).withMinute(45)
        parkAgain("ABC1234")
        // At 21:45 the quote is refused as a bad request.
        assertEquals(app.getString(R.string.error_quote_bad_request), ShadowToast.getTextOfLatestToast())
        Clock.fixed = MONDAY_10.withHour(23)
        parkAgain("ABC1234")
        // At 23:00 the zone is closed, shown with the friendly closed message.
        assertEquals(app.getString(R.string.error_zone_closed_friendly_message), ShadowToast.getTextOfLatestToast())
    }
}
