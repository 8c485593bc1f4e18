/*
 * Persists the last scheduled SessionNotification list as one JSON string in SharedPreferences
 * through Gson. save replaces the whole list, and load returns an empty list when nothing has been
 * saved yet.
 */
package io.parking.core.data.session.notifications

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.parking.core.data.session.notifications.SessionNotification

/** The session notifications last scheduled, kept as JSON. */
class NotificationStore(private val prefs: SharedPreferences) {
    fun load(): List<SessionNotification> = prefs.getString(KEY, null)
        ?.let { Gson().fromJson<List<SessionNotification>>(it, object : TypeToken<List<SessionNotification>>() {}.type) }
        ?: emptyList()

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * load right after still sees the new list.
     */
    fun save(list: List<SessionNotification>) = prefs.edit().putString(KEY, Gson().toJson(list)).apply()

    private companion object {
        const val KEY = "session_notifications"
    }
}
