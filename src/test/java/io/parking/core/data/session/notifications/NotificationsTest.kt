/*
 * Covers session-expiry notifications. NotificationHelper schedules an alarm when the notification
 * time is still ahead, posts at once when the fixed clock has reached it, and dismiss removes the
 * posted notification. The second test runs ActiveSessionCoroutineWorker through a test
 * WorkManager, passes the notification as JSON input, and waits for the work to finish.
 */
package io.parking.core.data.session.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import io.parking.core.data.MONDAY_10
import io.parking.core.data.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.Clock

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val end = MONDAY_10.plusHours(2)
    /**
     * The notification time is lead minutes before the 12:00 end, in epoch milliseconds, so a lead
     * of 15 gives 11:45.
     */
    private fun notification(id: Long, lead: Long) =
        SessionNotification(id, end, "America/Detroit", end.minusMinutes(lead).toEpochSecond() * 1000, lead, "102")
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun tearDown() {
        Clock.fixed = null
    }

    @Test
    fun helperSchedulesAtTheNotificationTimeAndDismissTakesItOffTheScreen() {
        Clock.fixed = MONDAY_10
        val n = notification(3, 15)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        NotificationHelper.show(context, n)
        // At 10:00 the time is still ahead, so an alarm is set for it and nothing is posted yet.
        assertEquals(n.time, alarms.peekNextScheduledAlarm()?.triggerAtTime)
        assertTrue(notifications.isEmpty())

        Clock.fixed = end
        NotificationHelper.show(context, n)
        assertEquals(1, notifications.size)
        NotificationHelper.dismiss(context, n)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun workerPostsTheExpiryNotificationAtItsTime() {
        // Ten minutes before the end, the 11:45 time for a 15-minute lead has already passed, so
        // the worker should post straight away.
        Clock.fixed = end.minusMinutes(10)
        // A coroutine worker still finishes on its own dispatcher, which is why the state is
        // polled below.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val request = OneTimeWorkRequest.Builder(ActiveSessionCoroutineWorker::class.java)
            .setInputData(Data.Builder().putString("configuration", Gson().toJson(notification(4, 15))).build()).build()
        val work = WorkManager.getInstance(context)
        work.beginUniqueWork(ActiveSessionCoroutineWorker::class.java.name, ExistingWorkPolicy.REPLACE, request).enqueue()
        // Polls up to 100 times, about two seconds in all, idling the main looper between sleeps
        // so posted work can run. Once the work is finished, each remaining pass does nothing.
        repeat(100) {
            if (!work.getWorkInfoById(request.id).get().state.isFinished) { idle(); Thread.sleep(20) }
        }
        assertEquals(1, notifications.size)
        // The last constructor argument, "102", must appear in the posted text.
        assertTrue(shadowOf(notifications[0]).contentText.contains("102"))
    }
}
