/*
 * NotificationHelper.show posts a session's expiry notification at once if its time has passed.
 * Otherwise it sets a wake-up alarm whose broadcast goes to SessionNotificationReceiver, carrying
 * the notification as JSON, and the receiver posts it. The session id, narrowed with toInt to its
 * low 32 bits, is both the notification id and the alarm's request code. A later show for the same
 * session therefore replaces the pending alarm and the posted notification.
 */
package io.parking.core.data.session.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.passportparking.mobile.ParkFerndaleApp.R
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import time.Clock

/** A session's expiry notification: posted at its time (at once when that has passed). */
object NotificationHelper {
    /**
     * Channel id used on Android 8 and later.
     */
    private const val CHANNEL = "sessions"
    /**
     * Intent extra key holding the notification as JSON.
     */
    private const val EXTRA = "notification"

    fun show(context: Context, notification: SessionNotification) {
        // time is in epoch milliseconds. The alarm fires at that wall-clock time and wakes the
        // device.
        if (notification.time <= Clock.now().toInstant().toEpochMilli()) post(context, notification)
        else alarms(context).set(AlarmManager.RTC_WAKEUP, notification.time, pending(context, notification))
    }

    /** Takes a posted notification off the screen; its schedule stays. */
    fun dismiss(context: Context, notification: SessionNotification) {
        // Same id as post, so only this session's notification is removed.
        manager(context).cancel(notification.id.toInt())
    }

    internal fun post(context: Context, n: SessionNotification) {
        // Android 8 and later need a channel. Creating one that already exists changes nothing.
        if (Build.VERSION.SDK_INT >= 26) manager(context).createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_HIGH)
        )
        // End time in the session's time zone, formatted as e.g. "4:30 PM" in the default locale.
        val end = n.endTime.atZoneSameInstant(ZoneId.of(n.timeZone)).format(DateTimeFormatter.ofPattern("h:mm a"))
        // Auto-cancel removes the notification when tapped.
        manager(context).notify(n.id.toInt(), NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(context.getString(R.string.notification_session_ending_title))
            .setContentText(context.getString(R.string.notification_session_ending, n.zoneNumber, end))
            .setAutoCancel(true)
            .build())
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extra of an intent already pending for this id.
     * FLAG_IMMUTABLE is required from Android 12.
     */
    private fun pending(context: Context, n: SessionNotification) = PendingIntent.getBroadcast(
        context, n.id.toInt(),
        Intent(context, SessionNotificationReceiver::class.java).putExtra(EXTRA, Gson().toJson(n)),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun alarms(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun manager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Returns null when the extra is absent.
     */
    internal fun fromIntent(intent: Intent): SessionNotification? =
        intent.getStringExtra(EXTRA)?.let { Gson().fromJson(it, SessionNotification::class.java) }
}

/** Posts the notification whose alarm NotificationHelper set. */
class SessionNotificationReceiver : BroadcastReceiver() {
    /**
     * An intent without the extra posts nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        NotificationHelper.fromIntent(intent)?.let { NotificationHelper.post(context, it) }
    }
}
