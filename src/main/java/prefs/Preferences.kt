/*
 * Exposes two boolean flags stored in SharedPreferences, both false until set; setters write with
 * apply.
 */
package prefs

import android.content.SharedPreferences

class Preferences(private val prefs: SharedPreferences) {
    var isV3RatePicker: Boolean
        get() = prefs.getBoolean("v3_rate_picker", false)
        set(value) = prefs.edit().putBoolean("v3_rate_picker", value).apply()

    var feesEnabled: Boolean
        get() = prefs.getBoolean("fees_enabled", false)
        set(value) = prefs.edit().putBoolean("fees_enabled", value).apply()
}
